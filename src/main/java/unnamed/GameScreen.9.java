/*
 * Advances the main game scene by one frame: unit timers, enemy spawning, projectiles, spreading
 * area effects and obstacle states. `updateStage` picks a stage mode from `bossRows[0][20]`. In
 * mode 0 it prunes three entity lists, moves the boss and hands the rest to `renderer`. In mode 1
 * it drives chasers and the boss through `renderer`. `updateEntities` counts timers down and moves
 * door sprites and bullets; when one expires it spawns projectiles or sprites and may push a
 * spread record through `queueTile` into `eventQueue`. `spreadRecords` grows each record ring by
 * ring, gathering cells with `spreadToNeighbors` and hitting units with `applyAreaEffects`. Across
 * the row arrays, column 11 equal to -1 marks an inactive entry that the loops skip.
 */
package unnamed;

/**
 * 游戏主场景的逐帧更新：单位计时、投射物、区域扩散效果与障碍物状态。
 */
public final class GameScreen extends GameBase {
	/**
	 * Bullets in `updateEntities` are processed only while this equals 5.
	 */
	public int phase = 2;

	public EntityController renderer = null;

	/**
	 * Drops by one on each `updateEntities` call and wraps from 0 back to 18, so it cycles through
	 * 19 values.
	 */
	public int fontSize = 18;

	/**
	 * Each entry drops by one per frame while positive and stops at zero.
	 */
	public int[] counters = new int[] { 0, 0 };
	/**
	 * Selects the spawn mode: with 0 only the enemy at index 0 can be activated, with 1 the enemy
	 * at quotient minus one is activated at each interval.
	 */
	private int phase2 = 1;

	private byte[][] boardTiles;
	private Messenger effectBuffer = new Messenger();
	private Messenger eventQueue = new Messenger();
	private byte[][] moveOptionsA;
	private byte[][] directionOptions;

	private byte[][] aiStates;

	private byte[] flags2;
	private byte[][] actors;
	private byte[][] aiTimers;
	private short[][] playerUnits;
	private int playerIndex;
	private short[][] enemyUnits;
	/**
	 * Index 0 is the spawn tick and index 1 the spawn switch; spawning runs only while index 1 is
	 * 1, and it is cleared once the computed enemy index passes the end of `enemyUnits`.
	 */
	private int[] counter;
	private short[][] board;
	private short[][] bulletSprites;
	private short[][] doorSprites;
	private short[][] layerA;
	private short[][] bullets;
	private short[][] layerB;
	private short[][] layerC;
	private byte[] bytesC;
	private byte[] bytesD;
	private byte[] bytesE;
	private byte[] bytesG;

	private short[][] chasers;
	private short[][] bossRows;
	private short[][] effectRows;
	private short[][] blockers;
	private short[][] foregroundTiles;

	private byte[] attackMask;
	/**
	 * Row 0 columns 4 and 5 are the cell width and height in pixels. Row 1 holds the grid origin
	 * in columns 0 and 1 and the grid width and height in columns 2 and 3.
	 */
	private byte[][] cellSizes;
	private byte[][] cellFlags;
	private short[][] gridAA;
	private short[][] blockMap;

	private void updateStage() {
		// Mode 0 updates three separate entity lists itself, while mode 1 hands chaser projectiles
		// and triggers to `renderer`; any other value does nothing this frame.
		if (bossRows[0][20] == 0) {
			removeDead(bytesC, layerA);
			removeDead(bytesD, layerB);
			removeDead(bytesE, layerC);
			advanceActor(bossRows[0], cellSizes, attackMask, 0);

			runBehavior(aiStates, 0, bossRows);

			// Runs after the dead entries are removed and the boss has advanced, so `renderer`
			// sees this frame's positions.
			renderer.updateAll(layerC, bytesE, playerUnits, playerIndex, cellSizes, attackMask, unitTable, pathTable,
					actors, aiStates, aiTimers, turnCount, enemyUnits, targetTable);

			updateAll(layerA, bytesC);
			moveAll(layerB, bytesD);
		} else if (bossRows[0][20] == 1) {
			removeDead(bytesG, chasers);
			advanceActor(bossRows[0], cellSizes, attackMask, 0);

			renderer.runBossBehavior(aiStates, 0, bossRows, chasers);
			renderer.updateProjectiles(chasers, bytesG, playerUnits, playerIndex, attackMask, board);
			renderer.checkTrigger(aiStates, playerUnits, playerIndex, actors, effectRows, effectBuffer);
		}
	}

	// 将格子坐标加像素偏移换算为所在格子（向上取整后减一），并生成一条扩散记录
	private void queueTile(byte frameSize, byte startColumn, byte startRow, byte frameDelay, byte unused, byte type,
			byte vfx, Messenger out) {
		// Worked example with a cell width of 16: column 3 with offset 5 gives 53 px, which rounds
		// up to 4 and then drops to cell 3. Offset 0 gives exactly 48 px, which stays 3 and drops
		// to 2, so an exact boundary lands in the cell to its left.
		int endColumn = 0;
		int endRow = 0;
		int startPx = startColumn * cellSizes[0][4] + frameDelay;
		int startPy = startRow * cellSizes[0][5] + unused;

		if (startPx % cellSizes[0][4] > 0) {
			endColumn = startPx / cellSizes[0][4] + 1;
		} else {
			endColumn = startPx / cellSizes[0][4];
		}

		if (startPy % cellSizes[0][5] > 0) {
			endRow = startPy / cellSizes[0][5] + 1;
		} else {
			endRow = startPy / cellSizes[0][5];
		}

		--endColumn;
		--endRow;

		// Record layout: 0 column, 1 row, 2 current radius starting at 1, 3 divisor for the growth
		// steps, 4 step counter, 5 last step allowed, 6 effect id passed to area effects and
		// sprites.
		byte[] data = new byte[7];
		data[0] = (byte) endColumn;
		data[1] = (byte) endRow;
		data[2] = 1;
		data[3] = frameSize;
		data[4] = 0;
		data[5] = type;
		data[6] = vfx;

		out.add(data);
	}

	/**
	 * Walks the list backwards so that `remove(i)` does not shift records that are still
	 * unvisited. Every record is copied with the length of `peek()`, so all records are expected
	 * to share the 7-byte layout from `queueTile`.
	 */
	private void spreadRecords(Messenger recBuf, Messenger contBuf, byte[][] cao) {
		byte[] record;
		for (int i = recBuf.size - 1; i >= 0; --i) {
			record = new byte[recBuf.peek().length];
			System.arraycopy(recBuf.get(i), 0, record, 0, record.length);

			// On its first tick a record only gathers its centre cell; no area effect is applied
			// for radius 0.
			if (record[4] == 0) {
				spreadToNeighbors((byte) 0, record[0], record[1], contBuf, cao, cellSizes, directionOptions[2],
						(byte) 2);
			}

			// Once the step counter passes record[5] the record is dropped.
			if (record[4] <= record[5]) {
				// 到达下一扩散阶段时半径加一，并对新的一圈施加效果
				if (record[4] >= record[5] * record[2] / record[3]) {
					record[2]++;
					record[4]++;

					// `record` is a copy, so the advanced counters must be written back or the
					// record would never progress.
					recBuf.set(i, record);

					spreadToNeighbors((byte) ((byte) (record[2] - 1)), record[0], record[1], contBuf, cao, cellSizes,
							directionOptions[2], (byte) 2);

					applyAreaEffects((byte) ((byte) (record[2] - 1)), record[0], record[1], record[6], playerUnits,
							enemyUnits, cellSizes);
					updateSprites((byte) ((byte) (record[2] - 1)), record[0], record[1], record[6], blockers, cellSizes);
				} else {
					record[4]++;
					recBuf.set(i, record);
				}
			} else {
				recBuf.remove(i);
			}
		}
	}

	// 遍历以起点为中心、半径为 range 的方框四条边上的格子
	private void spreadToNeighbors(byte range, byte startColumn, byte startRow, Messenger nextRecBuf, byte[][] cao,
			byte[][] cellInfo, byte[] directionList, byte state) {

		// Each pair of edge loops covers the corner cells, so corners can be added twice; with
		// range 0 the centre is checked four times.
		for (int col = startColumn - range; col <= startColumn + range; col++) {
			int coordX = col;
			int coordY = startRow - range;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				// Finds the `moveOptionsA` row whose column 0 equals this direction; it stays -1
				// when none matches and the cell is then rejected.
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				// The cell must lie inside the grid from `cellInfo[1]`. Its value in `cao[1]` must
				// not be -1, and `cellFlags[1]` at that value times 4 must equal the direction.
				// The option's column 2 must be 1, and `state` must be 2. The linear index is
				// width*(y-originY)+(x-originX); with origin (2,1) and width 10, cell (5,3) gives
				// 23.
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Bottom edge of the square, same test as the top edge.
		for (int col = startColumn - range; col <= startColumn + range; col++) {
			int coordX = col;
			int coordY = startRow + range;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Left edge, walking rows instead of columns.
		for (int row = startRow - range; row <= startRow + range; row++) {
			int coordX = startColumn - range;
			int coordY = row;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

		// Right edge.
		for (int row = startRow - range; row <= startRow + range; row++) {
			int coordX = startColumn + range;
			int coordY = row;
			for (int i = 0; i < directionList.length; i ++) {
				int optionIndex = -1;
				for (int k = 0; k < moveOptionsA.length; k++) {
					if (moveOptionsA[k][0] == directionList[i]) {
						optionIndex = k;
						break;
					}
				}
				if (coordX >= cellInfo[1][0] && coordY >= cellInfo[1][1]
						&& coordX < cellInfo[1][0] + cellInfo[1][2]
						&& coordY < cellInfo[1][1] + cellInfo[1][3]
						&& cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])] != -1
						&& cellFlags[1][cao[1][cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])]
								* 4] == directionList[i]
						&& optionIndex != -1 && state == 2 && moveOptionsA[optionIndex][2] == 1) {
					nextRecBuf.add(Geometry
							.toBytes(cellInfo[1][2] * (coordY - cellInfo[1][1]) + (coordX - cellInfo[1][0])));
				}
			}
		}

	}

	/**
	 * The affected area is a pixel square (2*range+1) cells wide, starting at the top-left of the
	 * ring. With range 1, column 5 and 16 px cells it spans x 64 to 112, which covers columns 4 to
	 * 6.
	 */
	private void applyAreaEffects(byte range, byte startColumn, byte startRow, byte type, short[][] rows,
			short[][] ts, byte[][] cao) {

		// A unit's box starts at column*cellWidth+[14] horizontally and at
		// row*cellHeight+[15]-[17] vertically, with width [16] and height [17].
		for (int i = 0; i < rows.length; i++) {
			if (Geometry
					.intersects(rows[i][12]
							* cao[0][4] + rows[i][14],
							rows[i][13] * cao[0][5]
									+ rows[i][15]
									- rows[i][17], rows[i][16], rows[i][17],
							(startColumn - range) * cao[0][4],
							(startRow - range) * cao[0][5],
							(range * 2 + 1) * cao[0][4], (range * 2 + 1)
									* cao[0][5])) {
				// Only hits when the actor's column 7 timer has reached its limit in column 17, a
				// limit `updateEntities` counts up to. The effect is applied to `rows[0]` with
				// `actors[0]` and category 4.
				if (actors[i][7] == actors[i][17]) {
					if (rows[0][22] == -1 && rows[0][23] != 0) {
						renderer.applyEffect(effectBuffer, rows[0], 0, actors[0], type, (byte) 4, (short) 2);
					}
				}
			}
		}

		// Enemies are category 3 and use their own `aiTimers` row.
		for (int i = 0; i < ts.length; i++) {
			if (ts[i][11] == -1) {
				continue;
			}

			if (Geometry.intersects(
							ts[i][12] * cao[0][4]
									+ ts[i][14],
							ts[i][13] * cao[0][5]
									+ ts[i][15] - ts[i][17],
							ts[i][16], ts[i][17], (startColumn - range)
									* cao[0][4],
							(startRow - range) * cao[0][5],
							(range * 2 + 1) * cao[0][4],
							(range * 2 + 1) * cao[0][5])) {
				renderer.applyEffect(effectBuffer, ts[i], i, aiTimers[i], type, (byte) 3, (short) 2);
			}
		}

		if (bossRows != null) {
			// The boss is not hit while its AI state column 8 is 2 or 3. Returning here is safe
			// because the boss check is the last step.
			if (aiStates[0][8] == 2) {
				return;
			} else if (aiStates[0][8] == 3) {
				return;
			}

			if (Geometry.intersects(
							bossRows[0][12] * cao[0][4]
									+ bossRows[0][14],
							bossRows[0][13] * cao[0][5]
									+ bossRows[0][15]
									- bossRows[0][17], bossRows[0][16],
							bossRows[0][17], (startColumn - range)
									* cao[0][4], (startRow - range)
									* cao[0][5], (range * 2 + 1)
									* cao[0][4], (range * 2 + 1)
									* cao[0][5])) {
				renderer.applyEffect(effectBuffer, bossRows[0], 0, aiStates[0], type, (byte) 5, (short) 2);
			}
		}
	}

	private void updateEntities() {
		fontSize = fontSize - 1 < 0 ? 18 : fontSize - 1;

		for (int i = 0; i < counters.length; i++) {
			if (counters[i] > 0) {
				counters[i]--;
			}
		}

		// Enemy spawning runs only when a schedule exists and its switch is on. The tick advances
		// only while enemy 0's column 11 is not 1.
		if (null != counter && counter[1] == 1) {
			if (enemyUnits[0][11] != 1) {
				counter[0]++;
			}

			// Finds the `spawnTable` row for the current wave id; if none matches, row 0 is used.
			// The spawn interval is that row's last column.
			short cw = waves[waveIndex][0];
			int tg = 0;
			for (int i = 0; i < spawnTable.length; i++) {
				if (spawnTable[i][0] == cw) {
					tg = i;
					break;
				}
			}

			// With an interval of 30, tick 30 targets enemy index 0 and tick 60 targets index 1.
			if (counter[0] % spawnTable[tg][spawnTable[tg].length - 1] == 0) {
				if (phase2 == 0) {
					if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 == 0) {
						if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 < enemyUnits.length) {
							enemyUnits[counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1][11] = 1;
						} else {
							counter[1] = 0;
						}
					}
				} else if (phase2 == 1) {
					if (counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1 < enemyUnits.length) {
						enemyUnits[counter[0] / spawnTable[tg][spawnTable[tg].length - 1] - 1][11] = 1;
					} else {
						counter[1] = 0;
					}
				}
			}
		}

		// Counts column 4 up to column 0. When it reaches one below that limit, a negative
		// flags2[12] is raised by one and effect 12 is shown.
		if (gridAA[playerIndex][4] < gridAA[playerIndex][0]) {
			gridAA[playerIndex][4]++;

			if (gridAA[playerIndex][4] == gridAA[playerIndex][0] - 1) {
				if (flags2[12] < 0) {
					flags2[12]++;
					showEffect(12);
				}
			}
		}

		// Player timers 20 to 22 use -1 as off, so they stop at -1. Timer 29 stops at 0.
		if (playerUnits[playerIndex][20] != -1) {
			playerUnits[playerIndex][20]--;
		}

		if (playerUnits[playerIndex][21] != -1) {
			playerUnits[playerIndex][21]--;
		}

		if (playerUnits[playerIndex][22] != -1) {
			playerUnits[playerIndex][22]--;
		}

		if (playerUnits[playerIndex][29] != 0) {
			playerUnits[playerIndex][29]--;
		}

		// This count-up is the readiness check used by `applyAreaEffects`.
		if (actors[playerIndex][7] != actors[playerIndex][17]) {
			actors[playerIndex][7]++;
		}

		if (actors[playerIndex][20] != 0) {
			actors[playerIndex][20]--;
		}

		if (bossRows != null) {
			if (aiStates[0][7] != aiStates[0][17]) {
				aiStates[0][7]++;
			}

			if (aiStates[0][20] != 0) {
				aiStates[0][20]--;
			}
		}

		// Only enemies whose column 11 is not -1 have their timers advanced.
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i][11] != -1) {
				if (enemyUnits[i][20] != -1) {
					enemyUnits[i][20]--;
				}
				if (enemyUnits[i][21] != -1) {
					enemyUnits[i][21]--;
				}
				if (enemyUnits[i][22] != -1) {
					enemyUnits[i][22]--;
				}
				if (aiTimers[i][7] != aiTimers[i][17]) {
					aiTimers[i][7]++;
				}
				if (aiTimers[i][20] != 0) {
					aiTimers[i][20]--;
				}
			}
		}

		for (int i = 0; i < foregroundTiles.length; i++) {
			if (foregroundTiles[i][11] == -1) {
				continue;
			}

			// Column 19 is the remaining lifetime; the tile is switched off once it reaches zero.
			if (foregroundTiles[i][19] <= 0) {
				foregroundTiles[i][11] = -1;
			} else {
				foregroundTiles[i][19]--;
			}
		}

		for (int i = 0; i < board.length; i++) {
			if (board[i][11] == -1) {
				continue;
			}

			// Kinds 4 and 5 live for column 20 frames. Kind 4 also copies the position, columns 12
			// to 15, of the player whose index is in column 19.
			if (board[i][18] == 4 || board[i][18] == 5) {
				if (board[i][20] <= 0) {
					board[i][11] = -1;
				} else {
					board[i][20]--;
				}
				if (board[i][18] == 4) {
					for (int i2 = 0; i2 < 4; i2++) {
						board[i][i2 + 12] = playerUnits[board[i][19]][i2 + 12];
					}
				}
			} else if (board[i][18] == 3) {
				// Kind 3 follows the enemy indexed by column 19 and ends as soon as that enemy is
				// inactive or its own lifetime runs out.
				if (enemyUnits[board[i][19]][11] == -1) {
					board[i][11] = -1;
				}
				if (board[i][20] <= 0) {
					board[i][11] = -1;
				} else {
					board[i][20]--;
				}
				for (int i2 = 0; i2 < 4; i2++) {
					board[i][i2 + 12] = enemyUnits[board[i][19]][i2 + 12];
				}
			}
		}

		for (int i = 0; i < doorSprites.length; i++) {
			if (doorSprites[i][11] == -1) {
				continue;
			}

			// Column 21 is the flight time. When it runs out, the sprite's kind in column 5
			// decides the payload, and then the sprite is switched off.
			if (doorSprites[i][21] <= 0) {
				if (doorSprites[i][5] == 1) {
					// Kind 1 launches a pair of projectiles from player 0's position, one of them
					// 25 rows higher.
					EntityController.spawnProjectile(doorSprites, playerUnits[0][12],
							playerUnits[0][13] - 25, playerUnits[0][14], doorSprites[i][15], 6, 0, 1, 8, 1, 1, 0, 30, 20);
					EntityController.spawnProjectile(doorSprites, playerUnits[0][12],
							playerUnits[0][13], playerUnits[0][14], playerUnits[0][15], -50, 56, 1, 9, 1, 1, 0, 0, 20);
				} else if (doorSprites[i][5] == 8) {
					EntityController.spawnSprite(board, doorSprites[i][12],
							doorSprites[i][13], doorSprites[i][14], doorSprites[i][15], 0, 24, 6, 0, 7, 0, 0);
					// The spread record starts one row below and 10 px to the right of the sprite,
					// with divisor 2 and last step 4. As traced in `spreadRecords`, it reaches
					// rings 1 and 2.
					queueTile((byte) 2, (byte) doorSprites[i][12],
							(byte) (doorSprites[i][13] + 1),
							(byte) (doorSprites[i][14] + 10),
							(byte) doorSprites[i][15],
							(byte) 4, (byte) 80, eventQueue);
				}

				doorSprites[i][11] = -1;
			} else {
				// Columns 19 and 20 are per-frame pixel velocities added to the pixel offsets
				// before the sprite is snapped to cell size.
				doorSprites[i][14] += doorSprites[i][19];
				doorSprites[i][15] += doorSprites[i][20];

				snapToCell(doorSprites[i], cellSizes[0][5], cellSizes[0][4]);

				doorSprites[i][21]--;
			}
		}

		if (phase == 5) {
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i][11] == -1) {
					continue;
				}

				if (bullets[i][21] <= 0) {
					// Kind 24 fires from the boss when one exists. Otherwise it fires from each
					// enemy index listed in `boardTiles[playerIndex]` up to a -1 terminator; an
					// empty list only clears player actor column 21.
					if (bullets[i][5] == 24) {
						if (bossRows != null) {
							EntityController.spawnProjectile(bullets, bossRows[0][12],
									bossRows[0][13] - 25, bossRows[0][14], bullets[i][15], 12, 12, 1, 25, 1, 1, 0, 60, 10);
							EntityController.spawnProjectile(bullets, bossRows[0][12],
									bossRows[0][13], bossRows[0][14], bossRows[0][15], 12, -12, 1, 26, 1, 1, 0, 0, 10);
						} else {
							if (boardTiles[playerIndex][0] == -1) {
								actors[playerIndex][21] = 0;
							} else {
								for (int i2 = 0; i2 < boardTiles[playerIndex].length; i2++) {
									if (boardTiles[playerIndex][i2] == -1) {
										break;
									}

									EntityController.spawnProjectile(bullets,
											enemyUnits[boardTiles[playerIndex][i2]][12],
											enemyUnits[boardTiles[playerIndex][i2]][13] - 25,
											enemyUnits[boardTiles[playerIndex][i2]][14],
											bullets[i][15], 12, 12, 1, 25, 1, 1,
											0, 60, 10);
									EntityController.spawnProjectile(bullets,
											enemyUnits[boardTiles[playerIndex][i2]][12],
											enemyUnits[boardTiles[playerIndex][i2]][13],
											enemyUnits[boardTiles[playerIndex][i2]][14],
											enemyUnits[boardTiles[playerIndex][i2]][15], 12,
											-12, 1, 26, 1, 1, 0, 0, 10);
								}
							}
						}
					} else if (bullets[i][5] == 25) {
						EntityController.spawnSprite(board, bullets[i][12],
								bullets[i][13], bullets[i][14], bullets[i][15], 12, 24, 8, 0, 7, 0, 0);
						// Divisor 1 with last step 1 gives one growth step: the record hits ring 1
						// on its second tick and is removed on the third.
						queueTile((byte) 1, (byte) bullets[i][12],
								(byte) bullets[i][13], (byte) bullets[i][14],
								(byte) bullets[i][15], (byte) 1,
								(byte) playerUnits[playerIndex][26], eventQueue);
						actors[playerIndex][21] = 0;
					}

					bullets[i][11] = -1;
				} else {
					bullets[i][14] += bullets[i][19];
					bullets[i][15] += bullets[i][20];

					snapToCell(bullets[i], cellSizes[0][5], cellSizes[0][4]);

					bullets[i][21]--;
				}
			}
		}

		for (int i = 0; i < blockers.length; i++) {
			// Kind 9 counts column 20 down to -50 together with the kind 33 blocker directly to
			// its right in the same row. That partner must exist; otherwise `fi` stays -1 and the
			// array access throws.
			if (blockers[i][18] == 9) {
				if (blockers[i][20] > -50) {
					int c = blockers[i][12] + 1;
					short r = blockers[i][13];
					int fi = -1;
					for (int i2 = 0; i2 < blockers.length; i2++) {
						if (blockers[i2][13] == r && blockers[i2][12] == c) {
							if (blockers[i2][18] == 33) {
								fi = i2;
								break;
							}
						}
					}

					blockers[i][20]--;
					blockers[fi][20]--;

					// Frame column 1 is shown while counting; at exactly -50 the frame returns to
					// column 0, and below that nothing changes.
					blockers[i][5] = frameTable[blockers[i][18]][1];
				} else if (blockers[i][20] == -50) {
					blockers[i][5] = frameTable[blockers[i][18]][0];
				}
			} else if (blockers[i][18] == 10) {
				if (blockers[i][20] > 0) {
					blockers[i][20]--;
				}
			} else {
				if (blockers[i][18] == 4 || blockers[i][18] == 5 || blockers[i][18] == 6
						|| blockers[i][18] == 7) {
					// Kinds 4 to 7 cycle column 20 through 199 down to 0, a 200-frame loop. At
					// 199, 149, 99 and 49 the value/50+4 picks frame rows 7, 6, 5 and 4.
					if (blockers[i][20] == 199 || blockers[i][20] == 49 || blockers[i][20] == 99
							|| blockers[i][20] == 149) {
						setState(blockers, i, 9, 0, frameTable[blockers[i][20] / 50 + 4][0]);
					}

					if (blockers[i][20] == 0) {
						blockers[i][20] = 199;
					} else {
						blockers[i][20]--;
					}
					continue;
				} else if (blockers[i][18] == 0 || blockers[i][18] == 1 || blockers[i][18] == 2 || blockers[i][18] == 3) {
					// Kinds 0 to 3 fire only when column 19 is positive and `inRange` passes.
					// Column 20 counts up to 25, then a shot is fired and the count resets, so one
					// shot comes every 26 in-range frames.
					if (blockers[i][19] > 0) {
						if (inRange(blockers[i], blockMap, 0)) {
							if (blockers[i][20] == 25) {
								setState(blockers, i, 9, 3, frameTable[blockers[i][18]][1]);
								// Per-kind pixel offset for the shot, indexed by kind; only kind 2
								// shifts, by -6 in x.
								int[][] ds = new int[][] { { 0, 0 }, { 0, 0 }, { -6, 0 }, { 0, 0 } };
								renderer.spawnShot(
										blockers[i][12], (short) (blockers[i][13] + 1),
										blockers[i][14], blockers[i][15], (short) 1,
										blockers[i][16], blockers[i][17],
										(byte) blockers[i][18], (short) 10, (short) 3, (short) 0,
										bulletSprites, attackMask,
										ds[blockers[i][18]][0], ds[blockers[i][18]][1]);
								blockers[i][20] = 0;
							} else {
								blockers[i][20]++;
							}
						}
					}
				}
			}
		}

	}

}
