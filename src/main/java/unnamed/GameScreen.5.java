/*
 * Handles per-frame entity bookkeeping for a tile-based game screen. It builds a draw list of the
 * player, enemies, layer A objects, projectiles and the boss, and sorts that list by y. It picks
 * animations, runs end-of-animation transitions including a two-variant boss attack sequence, and
 * turns projectile hits and queued tile events into sprites and effects. Entity rows are short
 * arrays whose columns share meaning across methods: [0] is a flag that setState writes and
 * onAnimationEnd tests, [1] and [2] are a frame position and count, [5] is the animation id, [11]
 * is -1 when inactive, [12]/[13] are tile column and row, and [14]/[15] are pixel offsets.
 * buildDrawOrder must run before sortDrawOrder, because the sort works on the list it allocates.
 */
package unnamed;
import java.util.Random;

public final class GameScreen extends GameBase {
	/**
	 * Slot 0 is decremented once for each enemy that updateAnimations removes for running out of
	 * health.
	 */
	private int[] activeCounts = {0, 0};
	/**
	 * Receives the tile events that updateTargets queues through queueTile.
	 */
	private Messenger eventQueue = new Messenger();
	private byte[][] actors;
	private byte[][] mainStateTable;
	private short[][] playerUnits;
	private int playerIndex;
	private short[][] enemyUnits;
	private short[][] board;
	private short[][] projectiles;
	private short[][] doorSprites;
	private short[][] layerC;
	private short[][] layerE;
	private short[][] jsonBoss;
	private short[][] bossProjectiles;
	private short[][] layerA;
	private short[][] foregroundTiles;
	/**
	 * Per-cell marks indexed by ArrayUtil.toIndex; processCommands acts only on marks other than
	 * -1 and then resets them to -1, so a cell is handled once until it is marked again.
	 */
	private int[] tileMarks;
	private byte[][] cellSizes;
	private int[][] mainUnitStates;
	private short[][] levelTileMap;

	// Counts the visible entities first, then fills the draw list with {kind, index, x, y}
	private void buildDrawOrder() {
		mainUnitStates = null;
		// The counting pass must use exactly the same conditions as the filling pass below; if
		// they differ, w runs past num and the fill throws ArrayIndexOutOfBoundsException, or
		// unused trailing rows stay {0, 0, 0, 0}, which reads as a player entry.
		int num = 0;
		
		// The player is listed only while [25] is positive, and inRange is never applied to it.
		if (playerUnits[playerIndex][25] > 0) {
			num++;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i][11] != -1 && inRange(enemyUnits[i], levelTileMap, 0)) {
				num++;
			}
		}
		for (int i = 0; i < layerA.length; i++) {
			if (layerA[i][18] == 9 && inRange(layerA[i], levelTileMap, 0)) {
				num++;
			}
			// The four groups of [18] values (9; 4-7; 0-3 with [19] positive; 19-27) do not
			// overlap, so each layer A entry is counted at most once.
			if ((layerA[i][18] == 4 || layerA[i][18] == 5 || layerA[i][18] == 6 || layerA[i][18] == 7) && inRange(layerA[i], levelTileMap, 0)) {
				num++;
			}
			if ((layerA[i][18] == 0 || layerA[i][18] == 1 || layerA[i][18] == 2 || layerA[i][18] == 3) && layerA[i][19] > 0 && inRange(layerA[i], levelTileMap, 0)) {
				num++;
			}			
			if ((layerA[i][18] == 19 || layerA[i][18] == 20 || layerA[i][18] == 21 || layerA[i][18] == 22|| 
					layerA[i][18] == 23 || layerA[i][18] == 24 || layerA[i][18] == 25|| layerA[i][18] == 26 || 
					layerA[i][18] == 27)&& inRange(layerA[i], levelTileMap, 0)) {
				num++;
			}
		}
		for (int i = 0; i < projectiles.length; i++) {
			if (projectiles[i][11] != -1 && inRange(projectiles[i], levelTileMap, 0)) {
				num++;
			}
		}
		// The boss is left out when it is inactive and also when mainStateTable[0][8] is 2 or 3.
		if (jsonBoss != null && jsonBoss[0][11] != -1 && mainStateTable[0][8] !=2 && mainStateTable[0][8] !=3) {
			num++;
		}
		mainUnitStates = new int[num][4];

		int w = 0;
		if (playerUnits[playerIndex][25] > 0) {
			mainUnitStates[0][0] = 0;
			mainUnitStates[0][1] = 0;
			// Pixel position is the tile index times 24 plus the sub-tile offset, e.g. column 3
			// with offset 10 gives x = 82.
			mainUnitStates[0][2] = (playerUnits[playerIndex][12] * 24 + playerUnits[playerIndex][14]);
			mainUnitStates[0][3] = (playerUnits[playerIndex][13] * 24 + playerUnits[playerIndex][15]);
			w++;
		}

		for (int q = 0; q < enemyUnits.length; q++) {
			if (enemyUnits[q][11] != -1 && inRange(enemyUnits[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 1;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (enemyUnits[q][12] * 24 + enemyUnits[q][14]);
				mainUnitStates[w][3] = (enemyUnits[q][13] * 24 + enemyUnits[q][15]);
				w++;
			}
		}

		for (int q = 0; q < layerA.length; q++) {
			if (layerA[q][18] == 9 && inRange(layerA[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				// Layer A objects have no sub-tile offset, and their y is the lower edge of their
				// tile, e.g. row 5 gives 5 * 24 + 24 = 144.
				mainUnitStates[w][2] = (layerA[q][12] * 24);
				mainUnitStates[w][3] = (layerA[q][13] * 24 + 24);
				w++;
			}
			if ((layerA[q][18] == 4 || layerA[q][18] == 5 || layerA[q][18] == 6 || layerA[q][18] == 7) && inRange(layerA[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (layerA[q][12] * 24);
				mainUnitStates[w][3] = (layerA[q][13] * 24 + 24);
				w++;
			}
			if ((layerA[q][18] == 0 || layerA[q][18] == 1 || layerA[q][18] == 2 || layerA[q][18] == 3) && layerA[q][19] > 0 && inRange(layerA[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (layerA[q][12] * 24);
				mainUnitStates[w][3] = (layerA[q][13] * 24 + 24);
				w++;
			}
			if ((layerA[q][18] == 19 || layerA[q][18] == 20 || layerA[q][18] == 21 || layerA[q][18] == 22|| 
					layerA[q][18] == 23 || layerA[q][18] == 24 || layerA[q][18] == 25|| layerA[q][18] == 26 || 
					layerA[q][18] == 27)&& inRange(layerA[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 2;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (layerA[q][12] * 24);
				mainUnitStates[w][3] = (layerA[q][13] * 24 + 24);
				w++;
			}
		}
		for (int q = 0; q < projectiles.length; q++) {
			if (projectiles[q][11] != -1 && inRange(projectiles[q], levelTileMap, 0)) {
				mainUnitStates[w][0] = 3;
				mainUnitStates[w][1] = q;
				mainUnitStates[w][2] = (projectiles[q][12] * 24 + projectiles[q][14]);
				mainUnitStates[w][3] = (projectiles[q][13] * 24 + projectiles[q][15]);
				w++;
			}
		}
		// The boss fills the last row, so no further w increment is needed.
		if (jsonBoss != null && jsonBoss[0][11] != -1 && mainStateTable[0][8] !=2 && mainStateTable[0][8] !=3){
			mainUnitStates[w][0] = 4;
			mainUnitStates[w][1] = 0;
			mainUnitStates[w][2] = (jsonBoss[0][12] * 24 + jsonBoss[0][14]);
			mainUnitStates[w][3] = (jsonBoss[0][13] * 24 + jsonBoss[0][15]);
		}
	}

	// Bubble sort of the draw list by y
	private void sortDrawOrder() {
		int[] arr = null;
		// Rows swap only on a strictly greater y, so entries with equal y keep the order
		// buildDrawOrder gave them (player, enemies, layer A, projectiles, boss); whole row
		// references are swapped, and an empty list leaves both loops idle.
		for (int i = 0; i < mainUnitStates.length; i++) {
			for (int j = 0; j < mainUnitStates.length - i - 1; j++) {
				if (mainUnitStates[j][3] > mainUnitStates[j + 1][3]) {
					arr = mainUnitStates[j];
					mainUnitStates[j] = mainUnitStates[j + 1];
					mainUnitStates[j + 1] = arr;
				}
			}
		}
	}

	/**
	 * Tests whether tile column [12] lies between mainGrid[l][4] and [6] and row [13] between [5]
	 * and [7], each widened by one tile; e.g. with [4] = 10 and [6] = 20, columns 9 through 21
	 * pass.
	 */
	private static boolean inRange(short[] ents, short[][] mainGrid, int l) {
		if (ents[12] <= mainGrid[l][6] + 1 
				&& ents[12] >= mainGrid[l][4] - 1
				&& ents[13] <= mainGrid[l][7] + 1 
				&& ents[13]>= mainGrid[l][5] - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs transitions for row u of g once its animation ends, with i naming the caller's group.
	 * Only rows with [0] equal to 0 whose frame [1] has reached [2] - 1 are handled. Group 4
	 * clears actors[u][4], 7 deactivates the row, 9 restarts the base animation, 5 steps the boss
	 * through mainStateTable[u][4], 17 handles boss projectiles, and 6 turns the row into a
	 * doorSprites projectile.
	 */
	private void onAnimationEnd(short[][] g, int u, int i) {
		switch (g[u][0]) {
		case 0:
			if (g[u][1] == g[u][2] - 1) {
				if (i == 4) {
					actors[u][4] = 0;
					return;
				}
				if (i == 7) {
					g[u][11] = -1;
					return;
				}
				if (i == 9) {
					setState(g, u, 9, 0, unitTable[g[u][18]][0]);
					return;
				}
				if (i == 5) {
					// jsonBoss[0][20] selects one of two step sequences; any other value falls
					// through to the break with no change.
					if (jsonBoss[0][20] == 0){
						if (mainStateTable[u][4] == 0){
							return;
						}else if (mainStateTable[u][4] == 1){
							// Step 1 only adds 2 to mainStateTable[u][8]; step 0 waits.
							mainStateTable[u][8] +=2;
							return;
						}else if (mainStateTable[u][4] == 3){
							mainStateTable[u][4] = 4;
							// Step 3 spawns one entity, into layerE or layerC on a coin flip, one
							// column right of and one row above the boss. It then resets the boss
							// frame counters, plays animation 9 or 2 depending on
							// mainStateTable[0][8], and moves to step 4.
							if(ArrayUtil.nextRandom()%2==0){
								EntityController.spawnEntity(layerE, (byte)(jsonBoss[0][12]+1), (byte)(jsonBoss[0][13]-1), (byte)0, (byte)0, cellSizes);
							}else{								
								spawnEntity(layerC, (byte)(jsonBoss[0][12]+1), (byte)(jsonBoss[0][13]-1), (byte)0, (byte)0);
							}
							jsonBoss[0][1] = 0;
							jsonBoss[0][8] = 0;
							if (mainStateTable[0][8] == 1 || mainStateTable[0][8] == 3){
								setState(jsonBoss, 0, 5, 3, 9);
							}else{
								setState(jsonBoss, 0, 5, 3, 2);
							}
							return;
						}else if (mainStateTable[u][4] == 4){
							// Step 4 moves to 5 with animation 10 or 3; every other step returns
							// to 0.
							mainStateTable[u][4] = 5;
							jsonBoss[0][1] = 0;
							jsonBoss[0][8] = 0;
							if (mainStateTable[0][8] == 1 || mainStateTable[0][8] == 3){
								setState(jsonBoss, 0, 5, 3, 10);
							}else{
								setState(jsonBoss, 0, 5, 3, 3);
							}							
							return;
						}else{
							mainStateTable[u][4] = 0;
							return;
						}					
					}else if (jsonBoss[0][20] == 1){
						if (mainStateTable[u][4] == 0){
							return;
						}else if (mainStateTable[u][4] == 1){								
							mainStateTable[u][2] = 0;
							mainStateTable[u][8] +=2;
							return;
						}else if (mainStateTable[u][4] == 3){
							// Step 3 of the second sequence aims bossProjectiles[1] at player unit
							// 0 by copying its column, row and both offsets, then activates it
							// with [11] = 2 and animation 7.
							for (int i2 = 0; i2 < 4; i2++) {
								bossProjectiles[1][12 + i2] = playerUnits[0][12 + i2];
							}
							bossProjectiles[1][11] = 2;
							bossProjectiles[1][5] = 7;
							bossProjectiles[1][0] = 0;
							mainStateTable[u][4] = 0;
							return;
						}						
						else if (mainStateTable[u][4] == 4){								
							mainStateTable[u][4] = 0;
							return;
						}else if (mainStateTable[u][4] == 5){
							// Step 5 sets mainStateTable[0][10] to 50, clears [0][2] and returns
							// to step 0.
							mainStateTable[0][10] = 50;						
							mainStateTable[0][2] = 0;						
							mainStateTable[u][4] = 0;
							return;
						}else if (mainStateTable[u][4] == 6){
							// Step 6 launches bossProjectiles[1] from one column left of and one
							// row below the boss, with animation 13 and [11] = 1.
							bossProjectiles[1][5] = 13;
							bossProjectiles[1][0] = 1;
							mainStateTable[u][4] = 0;							
							bossProjectiles[1][11] = 1;
							bossProjectiles[1][12] = (short)(jsonBoss[0][12]-1);
							bossProjectiles[1][13] = (short)(jsonBoss[0][13]+1);
							bossProjectiles[1][14] = jsonBoss[0][14];
							bossProjectiles[1][15] = jsonBoss[0][15];
							mainStateTable[u][2] = 0;								
							return;
						}else{
							mainStateTable[u][4] = 0;
							return;
						}
					}
					break;
				}
				// Group 17 reads row 1 of g, not row u. Animation 7 switches to 8. Each time 8
				// ends, the projectile is re-aimed with 7 while counter mainStateTable[0][13] is
				// above zero, which decrements it. At zero the projectile is deactivated and the
				// boss gets step 6 with animation 16. For example, a counter of 2 yields three
				// aimed passes before step 6.
				if (i == 17) {
					if (g[1][5] == 7){
						bossProjectiles[1][5] = 8;
						bossProjectiles[1][0] = 0;
						return;
					}
					if (g[1][5] == 8){						
						if (mainStateTable[0][13] == 0){
							bossProjectiles[1][11] = -1;
							mainStateTable[0][4] = 6;						
							setState(jsonBoss, 0, 5, 3, 16);
							return;
						}
						mainStateTable[0][13]--;
						for (int i2 = 0; i2 < 4; i2++) {
							bossProjectiles[1][12 + i2] = playerUnits[0][12 + i2];
						}
						bossProjectiles[1][11] = 2;
						bossProjectiles[1][5] = 7;
						bossProjectiles[1][0] = 0;
						return;
					}
					// A row in animation 6 restarts with animation 12 + u and [0] = 1; for
					// example, row 2 gets 14.
					if (g[u][5] == 6) {
						g[u][11] = 1;
						g[u][5] = (short) (12 + u);
						g[u][0] = 1;
						return;
					}
					break;
				}
				// Group 6 with animation 0 retires the row and spawns a doorSprites projectile at
				// its exact tile and offset.
				if (i == 6 && g[u][5] == 0) {
					g[u][11] = -1;
					EntityController.spawnProjectile(doorSprites, g[u][12], g[u][13], g[u][14], g[u][15], 24,  0, 1, 1, 1, 0, 0, -30, 20);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks each unit's animation by comparing current and stored values ([16] vs [6] for
	 * movement, [17] vs [7] for jumping). Tables are indexed by type [23] and a base column plus
	 * [18], so [18] must be 0-3. In frameTable the bases are 0 stand, 4 and 8 for the two charge
	 * levels, 12 move, 20 aerial and 24 jump. In actionFrames they are 0 stand, 12 move, 16 aerial
	 * and 20 jump.
	 */
	private void updateAnimations(byte[][] g1, byte[][] g2, short[][] g3, short[][] g4) {
		for (int i = 0; i < g1.length; i++) {
			if (g1[i][16] != g1[i][6]) {// if moved
				// Moving or jumping resets the charge value [4] to 0.
				setState(g3, i, 4, 5, frameTable[g3[i][23]][12 +g3[i][18]]);
				g1[i][4] = 0;
			}else if (g3[i][23] == 2 && g3[i][29] !=0){
				if (g1[i][4] == 2){
					setState(g3, i, 4, 4, frameTable[g3[i][23]][8 +g3[i][18]]);
				}else{					
					setState(g3, i, 4, 5, new int[]{29, 30, 31, 32}[g3[i][18]]);
				}				
			}else if (g1[i][17] != g1[i][7]) {// if jumping
				setState(g3, i, 4, 6, frameTable[g3[i][23]][24 +g3[i][18]]);
				g1[i][4] = 0;
			}else if (g1[i][4] != 0) { // if charge
				if (g1[i][4] == 1) {
					// Charge animations use codes 3 and 4, which set [0] to 0, so onAnimationEnd
					// handles their last frame and its group 4 clears [4].
					setState(g3, i, 4, 3, frameTable[g3[i][23]][4 +g3[i][18]]);
				} else if (g1[i][4] == 2) {
					setState(g3, i, 4, 4, frameTable[g3[i][23]][8 +g3[i][18]]);
				}
			}else if (g3[i][19] == -1) { // if aerial
				short frame = frameTable[g3[i][23]][20 + g3[i][18]];
				setState(playerUnits, playerIndex, 4, 0, frame);
			} else {// if stand
				short frame = frameTable[g3[i][23]][0 + g3[i][18]];
				setState(playerUnits, playerIndex, 4, 1, frame);
			}
		}		
		for (int i = 0; i < g2.length; i++) {
			// Setting [11] to -1 below stops the row from matching again, so activeCounts[0] is
			// decremented only once per removed enemy.
			if (g4[i][11] != -1 && g4[i][25] <= 0){
				/* selfDestruct flicker	*/	
				Random rn = new Random();
				rn.setSeed(i + rn.nextInt());
				// Math.abs keeps sprType in 0-2: values 0 and 1 spawn different effects, and 2
				// spawns none.
				int sprType = Math.abs(rn.nextInt() % 3);
				byte tileType;	
				// Rounds to the nearest cell: an offset past half the cell width moves to the next
				// column. For example, with a width of 24, an offset of 13 uses column + 1, while
				// 12 keeps the column.
				if (g4[i][14] > (cellSizes[0][4] / 2)){
					tileType = (byte)(g4[i][12]+1);
				}else{
					tileType = (byte)(g4[i][12]);
				}								
				byte tileType2;	
				if (g4[i][15] > (cellSizes[0][5] / 2)){
					tileType2 = (byte)(g4[i][13]+1);
				}else{
					tileType2 = (byte)(g4[i][13]);
				}
				// Enemies with [30] = 2 are removed without an effect.
				if (g4[i][30] != 2){
					if (sprType == 0) {
						EntityController.spawnEffect(foregroundTiles, tileType, tileType2, 0, 0, 12, 0, 0, 0, 0, 100);
					} else if (sprType == 1) {
						EntityController.spawnEffect(foregroundTiles, tileType, tileType2, 0, 0, 12, 0, 1, 0, 1, 100);
					}				
				}
				g4[i][11] = -1;
				activeCounts[0]--;
			}
			// Animation selection still runs for a row removed just above; with no move or jump,
			// the idle animation is set only while [4] is 0.
			if (g2[i][16] != g2[i][6]) {// if moved
				setState(g4, i, 3, 5, actionFrames[g4[i][23]][12 +g4[i][18]]);
			} else if (g2[i][17] != g2[i][7]) {
				setState(g4, i, 3, 6, actionFrames[g4[i][23]][20 +g4[i][18]]);
			} else if (g2[i][4] == 0) {
				if (g4[i][19] == -1) {
					setState(g4, i, 3, 0, actionFrames[g4[i][23]][16 +g4[i][18]]);											
				} else {
					setState(g4, i, 3, 1, actionFrames[g4[i][23]][0 +g4[i][18]]);											
				} 
			}	
		}
	}

	/**
	 * Writes flag [0] and animation id [5] of row index in g, where level picks the caller's group
	 * and code the action. For levels 3, 4, 5 and 9, codes 3 and 4 (only 3 for level 9) set [0] to
	 * 0, which onAnimationEnd requires; the other listed codes set it to 1. Level 2 code 1 and
	 * levels 7 and 8 change only [0] and ignore aa, and any level or code not listed leaves the
	 * row untouched.
	 */
	private static void setState(short[][] g, int index, int level, int code, int aa) {
		switch (level) {
		case 2:
			switch (code) {
			case 1:
				g[index][0] = 1;
				break;
			}
			break;	
		case 3:
		case 4:
			switch (code) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
			case 4:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			}
			break;
		case 5:
			switch (code) {
			case 1:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
			case 4:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			case 5:
			case 6:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;			
			}
			break;
		case 7:
			switch (code) {			
			case 0:
			case 1:
				g[index][0] = 0;
				break;			
			}
			break;
		case 8:
			switch (code) {			
			case 0:
				g[index][0] = 1;
				break;			
			}
			break;
		case 9:
			switch (code) {
			case 0:
			case 1:
				g[index][0] = 1;
				g[index][5] = (short) aa;
				break;
			case 3:
				g[index][0] = 0;
				g[index][5] = (short) aa;
				break;
			}
			break;		
		}
	}
	
	/**
	 * Each entry of q maps through ArrayUtil.toIndex to a cell index shared by tileMarks and
	 * projSound[1]. A marked cell may spawn an effect one row below it, and then both values are
	 * reset to -1.
	 */
	private void processCommands(Messenger q, byte[][] projSound) {
		if (q.size != 0){
			for (int c1 = 0; c1 < q.size; c1++) {
				if (tileMarks[ArrayUtil.toIndex(q.get(c1))] != -1){					
					// Cell index to grid: column = index % width and row = index / width, with
					// width cellSizes[1][2], then shifted by the origin cellSizes[1][0] and
					// [1][1]. For example, width 20 and index 47 give column 7 and row 2, and
					// origin (5, 3) turns that into (12, 5).
					int tCol = (ArrayUtil.toIndex(q.get(c1)) % cellSizes[1][2]);
					int tRow = (ArrayUtil.toIndex(q.get(c1)) / cellSizes[1][2]);					
					int destX = tCol + cellSizes[1][0];
					int destY = tRow + cellSizes[1][1];
					
					// aud 0 or 1 spawns a plain effect, 4 a sound-linked effect, and 2, 3 or 5
					// nothing; the aud >= 0 test would also reject a negative remainder.
					int aud = ArrayUtil.nextRandom()%6;
					short stage = stageTables[stageIndex][0];
					// Stages whose tile flag [0] is 1 get no effects, but their marks are still
					// cleared below.
					if (stageTileFlags[stageIndex][stage][0] != 1){
						if (aud>=0 && aud<=1){
							EntityController.spawnEffect(foregroundTiles, destX, destY+1, 0, 0, 12, 0, 0, 0, 0, 100);
						}
						else if (aud==4){
							// probPos lies in 0-99 and is passed with the sound-table row to
							// pickIndex.
							int probPos = (int) (GameBase.timeMillis() % 100L);
							byte tileType = tileTypes[stageTables[stageIndex][0]][variant];
							int tRow1;
							// Tile types 1-17 use sound row 0 and 18-23 use row 1; every other
							// value, including 0 and negatives, uses row 2.
							if (tileType >= 1 && tileType <= 17) {
								tRow1 = 0;
							} else if (tileType >= 18 && tileType <= 23) {
								tRow1 = 1;
							} else {
								tRow1 = 2;
							}
							byte pick = ArrayUtil.pickIndex(tRow1, soundTables, probPos);
							EntityController.spawnEffect(foregroundTiles, destX, destY+1, 0, 0, 12, 0, soundIds[soundTables[tRow1][1][pick]], 0, soundTables[tRow1][1][pick], 100);
						}
					}
							
					projSound[1][ArrayUtil.toIndex(q.get(c1))] = -1;
					tileMarks[ArrayUtil.toIndex(q.get(c1))] = -1;					
				}
			}
		}
	}

	/**
	 * Walks a1 from the last index down and applies each value to the matching projectile. Values
	 * 1 and 3 spawn an impact sprite on board, 2 removes the projectile without one, and any other
	 * value does nothing. clearStates(a1) runs after the loop, including when a1 is null.
	 */
	private void updateTargets(byte[] a1, short[][] projs) {
		if (null != a1) {
			for (int i = (a1.length - 1); i >= 0; i--) {
				
				if (a1[i] == 1 || a1[i] == 3) {
					// Both tables are indexed by kind [20] and then [18], so [18] must be 0-3.
					// Each gdsData pair supplies spawnSprite's x and y arguments, and lengthPair
					// supplies the argument that follows them.
					int[][][] gdsData = new int[][][] { { { 0, 24 }, { 0, 24 },
							{ 12, 24 }, { 12, 24 } }, { { 6, -6 }, { 6, 12 },
							{ -12, 12 }, { 24, 12 } },
							{ { -48, 12 }, { -48, 96 }, { -96, 48 }, { 0, 48 } },
							{ { -6, 0 }, { -6, 24 }, { 0, 12 }, { 24, 12 } } };

					int[][] lengthPair = new int[][] { { 0, 0, 0, 0 },
							{ 7, 7, 7, 7 }, { 10, 12, 13, 11 }, { 6, 6, 6, 6 } };
					// Kinds outside 0-3 spawn nothing but still go through the removal logic
					// below.
					switch (projs[i][20]) {
					case 0:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[0][projs[i][18]][0], gdsData[0][projs[i][18]][1], lengthPair[0][projs[i][18]], 0, 7, 0, 0);
						break;
					case 1:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[1][projs[i][18]][0], gdsData[1][projs[i][18]][1], lengthPair[1][projs[i][18]], 0, 7, 0, 0);
						break;
					case 2:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[2][projs[i][18]][0], gdsData[2][projs[i][18]][1], lengthPair[2][projs[i][18]], 0, 7, 0, 0);
						// Kind 2 also queues a tile event beside the projectile, two rows up or
						// down or one column left or two right depending on [18], passing
						// projs[i][21] as the final value.
						int[][] arrCoords2 = {{0, -2, 0, 0},{0, 2, 0, 0},{-1, 0, 0, 0},{2, 0, 0, 0}};
						queueTile((byte) 1, (byte)(projs[i][12] + arrCoords2[projs[i][18]][0]), (byte)(projs[i][13] + arrCoords2[projs[i][18]][1]), (byte)(projs[i][14] + arrCoords2[projs[i][18]][2]), (byte)(projs[i][15] + arrCoords2[projs[i][18]][3]), (byte) 1, (byte)projs[i][21], eventQueue);
						break;
					case 3:
						EntityController.spawnSprite(board, projs[i][12], projs[i][13], projs[i][14], projs[i][15], gdsData[3][projs[i][18]][0], gdsData[3][projs[i][18]][1], lengthPair[3][projs[i][18]], 0, 7, 0, 0);
						// Kind 3 queues one cell up, down or right, with no shift when [18] is 2,
						// and passes a fixed 80.
						int[][] arrCoords3 = {{0, -1, 0, 0},{0, 1, 0, 0},{0, 0, 0, 0},{1, 0, 0, 0}};
						queueTile((byte) 2, (byte)(projs[i][12] + arrCoords3[projs[i][18]][0]), (byte)(projs[i][13] + arrCoords3[projs[i][18]][1]), (byte)(projs[i][14] + arrCoords3[projs[i][18]][2]), (byte)(projs[i][15] + arrCoords3[projs[i][18]][3]), (byte)6, (byte)80, eventQueue);
						break;
					default:
						break;
					}
										
					// Value 3 always removes the projectile. Value 1 spends one of the counts left
					// in [23] and removes the projectile only when none remain, so [23] = 2
					// survives two hits and is removed on the third.
					if (a1[i] == 3) {
						projs[i][11] = -1;
					} else {
						if (projs[i][23] > 0) {
							projs[i][23]--;
						} else {
							projs[i][11] = -1;	
						}				
					}
				} else if (a1[i] == 2) {
					projs[i][11] = -1;
				}

			}
		}
		clearStates(a1);
	}
}
