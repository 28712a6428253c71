/*
 * Builds and updates the level tables behind a tile-based game screen, with each object held as a
 * short array indexed by slot: 11 equal to -1 marks an entry that is skipped, 12 and 13 hold the
 * cell, 18 the type and 19 the strength. loadLayer unpacks the level's map record into a size
 * header, an attack mask and two tile layers, and loadObjectList reads object records from a level
 * resource. buildTriggers then fills blocker defaults and records the blocking cells in gridAB; it
 * needs bytesH from loadLayer. spawnEnemies or spawnTanks build enemyUnits together with the
 * parallel aiTimers and actorTargets arrays. applyAreaEffects damages objects and opens door
 * pairs, while loadMapData, the write helpers and restoreState move fixed byte records through two
 * Animation stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    /**
     * Only element 0 is read; spawnTanks gives every spawned unit this class.
     */
    private int[] enemyKind = null;
    public InputHandler input = null;
    /**
     * Stays -1 until showEffect stores the id of the last effect shown.
     */
    private int currentEffect = -1;
    /**
     * showEffect sets element 0 to 3.
     */
    private byte[] bufferA;

    /**
     * Record store opened on "tank3"; loadMapData fills it, and writeMapRecord and restoreState
     * use it.
     */
    private Animation dataReaderA;

    /**
     * Record store opened on "tank3_sms"; loadMapData seeds it and writeSmsRecord overwrites
     * single records.
     */
    private Animation animation;

    /**
     * restoreState copies record 1 of dataReaderA into it, so it must be at least as long as that
     * record.
     */
    private byte[] saveBuffer;

    /**
     * Element 11 is the counter used by handleFire.
     */
    private byte[] flags2;
    /**
     * One 21-byte row per entry of enemyUnits, rebuilt whenever the units are spawned.
     */
    private byte[][] aiTimers;
    /**
     * One 31-short row per unit, with every slot starting at -1 before the spawn code fills it.
     */
    private short[][] enemyUnits;
    /**
     * One 3-byte row per unit; element 0 starts at -1.
     */
    private byte[][] actorTargets;
    /**
     * List that receives the projectile spawned when a door pair opens.
     */
    private short[][] doorSprites;
    private short[][] blockers;
    /**
     * Rebuilt by loadObjectList from the second section of the level resource, 20 shorts per
     * object.
     */
    private short[][] mapObjects;
    /**
     * Replaced by a single fresh entry each time showEffect runs.
     */
    private short[][] explosions;
    private byte[] attackMask;
    /**
     * Two bytes from the level record; element 0 is the row width used for cell offsets in
     * buildTriggers.
     */
    private byte[] bytesH;
    /**
     * Loaded lazily by loadLayer and released at the end of every call, so each call reads the
     * table again.
     */
    private byte[][] levelData2;
    /**
     * Six-byte header per layer: bytes 2 and 3 give the cell map's width and height, and bytes 4
     * and 5 are forced to 24 and act as tile width and height.
     */
    private byte[][] cellSizes;
    /**
     * Four bytes per tile for each layer.
     */
    private byte[][] cellFlags;
    private byte[][] cellMap;
    /**
     * Rows of {index in blockers, cell offset}; applyAreaEffects sets the offset to -1 to free a
     * cell.
     */
    private short[][] gridAB;

    //Applies a hit of the given radius around (cellX, cellY) to every object it overlaps
    private void applyAreaEffects(byte radius, byte cellX, byte cellY, byte damage, short[][] listcap, byte[][] w)
    {
        for(int i = 0; i < listcap.length; i++){ 
            // Skip entries whose slot 11 is -1.
            if(listcap[i][11] == -1) continue; 
            // Only types 0 to 3, 9 and 33 react; all others are ignored even when inside the area.
            if((listcap[i][18] >= 0 && listcap[i][18] <= 3) || listcap[i][18] == 9 || listcap[i][18] == 33){  
                // The object's box is its cell scaled by the tile size, with y moved up one tile;
                // the area is a square of 2*radius+1 cells centred on the hit. With radius 1,
                // cellX 5 and 24-pixel tiles, the area spans x 96 to 168.
                boolean collision = ArrayUtil.overlaps((listcap[i][12] * w[0][4]), (listcap[i][13] * w[0][5] - w[0][5]), w[0][4], w[0][5], (cellX - radius) * w[0][4], (cellY - radius) * w[0][5], ((radius*2) + 1) * w[0][4], ((radius * 2) + 1) * w[0][5]);  
                if(collision == true){  
                    // The double negative is true only for types 0 to 3, which take damage; types
                    // 9 and 33 go to the door branch.
                    if((listcap[i][18] != 0 && listcap[i][18] != 1 && listcap[i][18] != 2 && listcap[i][18] != 3) == false){
                        // Strength may drop below zero, and later hits keep subtracting.
                        listcap[i][19] -= damage;  
                        if(listcap[i][19] <= 0) //Unblock the object's grid cell once its strength is used up
                        {
                            // Every gridAB row owned by this object gets its cell offset cleared,
                            // so the cell no longer matches any blocked position.
                            for(int j = 0; j < gridAB.length; j++)
                            {
                                if(i == gridAB[j][0])
                                {
                                    gridAB[j][1] = -1;
                                }
                            }
                        }
                    } else { 
                        switch(listcap[i][18]) { 
                            case 9: 
                                int key = (listcap[i][12] + 1); //The sibling door sits one cell to the right
                                int siblingDoorIdx = -1;
                                // Takes the first type-33 object at that x; the sibling index
                                // stays -1 when none exists.
                                for(int k = 0; k < listcap.length; k++)
                                {
                                    if(listcap[k][12] == key && listcap[k][18] == 33)
                                    {
                                        siblingDoorIdx = k;
                                        break;
                                    }
                                }
                                // A slot-20 value of -50 marks a door that can open; setting both
                                // halves to 128 keeps later hits from opening the pair again.
                                if(listcap[i][20] == -50){ 
                                    listcap[i][20] = 128;  
                                    listcap[siblingDoorIdx][20] = 128;
                                    // Only the type-9 half spawns the door projectile, at its own
                                    // cell and offsets.
                                    EntityController.spawnProjectile(doorSprites, listcap[i][12], listcap[i][13], listcap[i][14], listcap[i][15], 24, 0, 1, 0, 0, 0, 0, 0, 20);
                                }   
                                break;
                            case 33:
                                int key2 = (listcap[i][12] - 1); //The sibling door sits one cell to the left
                                int siblingDoorIdx2 = -1;
                                for(int l = 0; l < listcap.length; l++)
                                {
                                    if(listcap[l][12] == key2 && listcap[l][18] == 9)
                                    {
                                        siblingDoorIdx2 = l;
                                        break;
                                    }
                                }
                                // Hitting the right half opens the pair too, but spawns nothing.
                                if(listcap[i][20] == -50){
                                    listcap[i][20] = 128;
                                    listcap[siblingDoorIdx2][20] = 128;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }  
            }
        }
    }

    private void updateEffects(ByteRecordList byteRecordList)
    {
        // Walking from the end keeps remove(i) from shifting entries that have not been visited
        // yet.
        for(int i = byteRecordList.size - 1; i >= 0; i--){
            // The copy is sized like a freshly created record, so only that many leading bytes of
            // record i are kept.
            byte[] data = new byte[byteRecordList.createRecord().length]; 
            System.arraycopy(byteRecordList.get(i), 0, data, 0, data.length); 
            //Entry 0 holds the index of the owning unit
            if(enemyUnits[data[0]][11] == -1){ 
                byteRecordList.remove(i);
            } else if(data[6] == 0) {
                byteRecordList.remove(i);
            } else {
                data[6]--;
                byteRecordList.set(i, data); //Store the decremented counter
            }
        }
    }

    /**
     * Resets slots 19 and 28 of the actor to -1.
     */
    private static void clearTarget(short[] actor)
    {
        actor[19] = -1;
        actor[28] = -1;
    }

    /**
     * Finds the record for pos in levelIndices and reads it in order: 2 bytes of bytesH, a length
     * byte and the attack mask, then per layer a 6-byte header, a tile count byte, four bytes per
     * tile and width*height cell bytes. A layer header of width 10 and height 8 takes 80 cell
     * bytes.
     */
    private void loadLayer(int pos)
    {
        int idx = ArrayUtil.indexOf(levelIndices, 0, pos);
        if(levelData2 == null){
            levelData2 = ArrayUtil.loadTable(levelData2, "map");
        }
        int offset = 0; //Data offset within the current level's record
        bytesH = new byte[(byte)2];
        System.arraycopy(levelData2[idx], offset, bytesH, 0, bytesH.length);
        offset += bytesH.length;
        attackMask = new byte[levelData2[idx][offset++]];
        System.arraycopy(levelData2[idx], offset, attackMask, 0, attackMask.length);
        offset += attackMask.length;
        cellSizes = new byte[2][];
        cellFlags = new byte[2][];
        cellMap = new byte[2][];
        //Two layers, each with a header, a tile set and a cell map
        for(int i = 0; i < 2; i++) 
        {
            cellSizes[i] = new byte[6]; //Layer header
            System.arraycopy(levelData2[idx], offset, cellSizes[i], 0, cellSizes[i].length);
            // The stored tile size is replaced by 24 by 24 for both layers.
            cellSizes[i][4] = (byte)24;
            cellSizes[i][5] = (byte)24;
            offset += cellSizes[i].length;
            byte attackMaskA = levelData2[idx][offset++];
            cellFlags[i] = new byte[attackMaskA * 4];
            System.arraycopy(levelData2[idx], offset, cellFlags[i], 0, cellFlags[i].length); //Tile set

            offset += cellFlags[i].length;
            cellMap[i] = new byte[cellSizes[i][2] * cellSizes[i][3]];
            System.arraycopy(levelData2[idx], offset, cellMap[i], 0, cellMap[i].length); //Cell map

            offset += cellMap[i].length;
        }
        // Drops the table once the level is unpacked; the next call reloads it.
        levelData2 = null;
    }

    //Splits the tile image into frame rectangles {x, y, width, height}, one per tile
    private void buildTileGrid(Image src, byte[][] height)
    {
        if(src != null){
            int rowLength = (src.getWidth() / height[0][4]) * 4; //Four values per tile across one row of the image
            int yI = 0;

            // Total values = values per row times the number of tile rows; a 96 by 48 image with
            // 24-pixel tiles gives 16 * 2 = 32 values, or 8 frames.
            short[] gridBounds = new short[rowLength * (src.getHeight() / height[0][5])];
            gridBounds[0] = 0;
            gridBounds[1] = (short)yI;
            gridBounds[2] = (short)height[0][4];
            gridBounds[3] = (short)height[0][5];

            // Every index is visited, but only indices on a multiple of 4 start a frame; a row
            // boundary resets x to 0 and advances y by one tile height.
            if(gridBounds.length > 4){
                for(int i = 4; i < gridBounds.length; i++)
                {
                    if(i % rowLength == 0){
                        yI += height[0][5];
                        gridBounds[i] = 0;
                        gridBounds[i + 1] = (short)yI;
                        gridBounds[i + 2] = (short)height[0][4];
                        gridBounds[i + 3] = (short)height[0][5];
                    } else {
                        if(i % 4 == 0){
                            // x steps one tile width from the previous frame, giving 0, 24, 48, 72
                            // before the next row starts at (0, 24).
                            gridBounds[i] = (short)(gridBounds[i - 4] + height[0][4]);
                            gridBounds[i + 1] = (short)yI;
                            gridBounds[i + 2] = (short)height[0][4];
                            gridBounds[i + 3] = (short)height[0][5];
                        }
                    }
                }
            }

            int k = 0; //Read position in gridBounds
            // Regroups the flat list into rows of four values, one per frame.
            frames = new short[gridBounds.length / 4][4];
            for(int i = 0; i < frames.length; i++)
            {
                for(int j = 0; j < frames[i].length; j++)
                {
                    frames[i][j] = gridBounds[k];
                    k++;
                }
            }
        }
    }

    /**
     * Returns null at once if isExpired reports true. Otherwise it reads from the resource a
     * header byte, oblenth skipped blocks, a discarded short, then a count byte and that many
     * object records, followed by a short count of map objects. On any exception it prints the
     * trace and returns whatever dsrfg holds by then.
     */
    private short[][] loadObjectList(short[][] dsrfg, String level, int oblenth)
    {
        DataInputStream dsrc = null;

        if(GameBase.isExpired())
        {
            return null;
        }
        try
        {	
            // A leading slash makes getResourceAsStream-style lookups absolute rather than
            // relative to the class's package.
            String file = "/" + level;
			
            dsrc = new DataInputStream(GameBase.openResource(new java.lang.Object().getClass(), file));
            dsrc.readByte();
            
            for(int i = 0; i < oblenth; i++)
            {
                // Each preceding block starts with its length as a short, so oblenth selects which
                // block is read.
                dsrc.skip(dsrc.readShort()); //Skip the records of the preceding levels
            }
            dsrc.readShort();
            dsrfg = new short[dsrc.readByte()][];
            
            for(int i = 0; i < dsrfg.length; i++)
            {		
                dsrfg[i] = new short[23];
                dsrc.readByte();
                dsrfg[i][11] = (byte)0;
                dsrfg[i][12] = dsrc.readByte(); //CellX
                dsrfg[i][13] = dsrc.readByte(); //CellY
                dsrfg[i][14] = (byte)0;
                dsrfg[i][15] = (byte)0;
                dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                dsrfg[i][18] = dsrc.readByte(); //TypeID
                // Two count-prefixed lists of two-byte entries are skipped per object.
                dsrc.skip(dsrc.readByte() * 2);
                dsrc.skip(dsrc.readByte() * 2);
            }
            short lengbn = dsrc.readShort(); 
            mapObjects = new short[lengbn][20];
            
            // Each map object takes 11 bytes: x, y, type, three skipped, strength, two skipped.
            for(int b = 0; b < lengbn; b++)
            {	
                mapObjects[b][11] = (byte)0;
                mapObjects[b][12] = dsrc.readByte();
                mapObjects[b][13] = dsrc.readByte();
                mapObjects[b][14] = (byte)0;
                mapObjects[b][15] = (byte)0;
                // The type is stored one lower than in the file.
                mapObjects[b][18] = ((short)(dsrc.readByte()-1));
                dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                mapObjects[b][19] = dsrc.readByte();
                dsrc.readByte();
                dsrc.readByte();
                mapObjects[b][16] = (short)24;
                mapObjects[b][17] = (short)24;
            }
            
            dsrc.close();
					
        } catch(Exception qq) {
            qq.printStackTrace();
        } 
        return dsrfg;
    }

    /**
     * The first pass sets defaults on every blocker and counts those of types 0 to 7, 9, 19 to 24
     * and 33. The second pass stores their index and row-major cell offset, which needs bytesH
     * from loadLayer first.
     */
    private void buildTriggers()
    {
        int tc = 0;
		
        for(int r = 0; r < blockers.length; r++)
        {
            blockers[r][0] = 1;
            // The type in slot 18 indexes unitSizes directly, so it must lie inside that table.
            blockers[r][5] = unitSizes[blockers[r][18]][0];
            blockers[r][6] = 12;
            if (blockers[r][18] == 9) //Doors
            {
                blockers[r][6] = 24;
            }
            blockers[r][7] = 24;
            blockers[r][16] = 24;
            blockers[r][17] = 24;
            blockers[r][20] = 0;
            blockers[r][19] = 10; //Default strength
            if((blockers[r][18] == 0 || blockers[r][18] == 1 || blockers[r][18] == 2|| blockers[r][18] == 3))
            {  
                // Types 0 to 3 take 200 damage to break; with 25 damage per hit in
                // applyAreaEffects that is 8 hits.
                blockers[r][19] = 200;
                blockers[r][20] = 0;
            }
            if((blockers[r][18] == 4 || blockers[r][18] == 5 || blockers[r][18] == 6|| blockers[r][18] == 7))
            {
                // Types 4 to 7 get 49, 99, 149 and 199; for type 6, (6-4)*50+49 = 149.
                blockers[r][20] = (short)((((blockers[r][18] - 4)*50)+49));
            }
            if((blockers[r][18] == 0 || blockers[r][18] == 1 || blockers[r][18] == 2|| blockers[r][18] == 3|| blockers[r][18] == 4|| blockers[r][18] == 5|| blockers[r][18] == 6
					|| blockers[r][18] == 7|| blockers[r][18] == 9|| blockers[r][18] == 19|| blockers[r][18] == 20 || blockers[r][18] == 21|| blockers[r][18] == 22 || blockers[r][18] == 23|| blockers[r][18] == 24|| blockers[r][18] == 33))
            {
                tc++;
            }
        }
        gridAB = new short[tc][2]; //Each entry holds the index in blockers and the object's cell offset in the level
        int c = 0;
        for(int q = 0; q < blockers.length; q++)
        {
            if((blockers[q][18] == 0 || blockers[q][18] == 1 || blockers[q][18] == 2|| blockers[q][18] == 3|| blockers[q][18] == 4|| blockers[q][18] == 5|| blockers[q][18] == 6
					|| blockers[q][18] == 7|| blockers[q][18] == 9|| blockers[q][18] == 19|| blockers[q][18] == 20 || blockers[q][18] == 21|| blockers[q][18] == 22 || blockers[q][18] == 23|| blockers[q][18] == 24|| blockers[q][18] == 33))
            {
                 gridAB[c][0] = (short)q;
                 // With a row width of 20, cell (3, 2) gives 2*20+3 = 43.
                 gridAB[c][1] = (short)(blockers[q][13] * bytesH[0] + blockers[q][12]); 
                 c++;
            }
        }
    }
    

    /**
     * Uses the spawnTable row whose element 0 equals lev, or row 0 if none does. Element 1 is the
     * number of type pairs, which follow from element 2; the unit count is the sum of the counts.
     */
    private void spawnEnemies(int lev)
    {
            int wLev = 0;
            for(int c = 0; c < spawnTable.length; c++)
            {
                if(spawnTable[c][0] == lev)
                {
                    wLev = c;
                    break;
                }
            }
            int sp = 0;
            int[] wrdata = new int[(int)(spawnTable[wLev][1] * 2)];
            for(int k = 0; k < spawnTable[wLev][1]; k++)
            {
                sp += spawnTable[wLev][3 + (k * 2)]; 
                wrdata[(k * 2)] = spawnTable[wLev][2 + (k * 2)]; //TypeID in the even slots
                wrdata[(k * 2) + 1] = spawnTable[wLev][3 + (k * 2)]; //Count of that type in the odd slots
            }
            enemyUnits = new short[sp][31];
            for(int w = 0; w < enemyUnits.length; w++)
            {
                 for(int s = 0; s < enemyUnits[w].length; s++)
                {
                    enemyUnits[w][s] = -1;
                }
            }
            int wh = 0;
            for(int t = 0; t < blockers.length; t++)
            {
                // The first type-27 blocker is used; if none exists, blocker 0 is used.
                if(blockers[t][18] == 27) //Enemy spawn point
                {
                    wh = t;
                    break;
                }
            }
            int p = 0;
            // Counts are never decremented, so every unit picks from the same set of types.
            for(int i = 0; i < enemyUnits.length; i++)
            {
                int typel = 0;
                for(int r = 0; r < wrdata.length; r+=2)
                {
                    if(wrdata[r + 1] != 0)
                    {
                        typel++; //Number of types with a non-zero count
                    }
                }
                int fIns = 0;
                int lberr = i;
                Random svm = new Random();
                // The seed mixes the unit index with a value from a freshly created Random.
                svm.setSeed(lberr + svm.nextInt());
                //Pick a random one among the types with a non-zero count
                int intsd = svm.nextInt() % (typel - fIns - 1 + 1);
                intsd = Math.abs(intsd);
                intsd += 1;
                int iwc = 0;
                // Each pair with a non-zero count consumes one pick, and iwc counts the pairs
                // passed. For pairs {2,3, 5,0, 1,4} with a pick of 2, the walk stops at the third
                // pair, so type 1 is chosen.
                for(int u = 0; u < wrdata.length; u+=2)
                {
                    if(wrdata[u + 1] != 0)
                    {
                        iwc++;
                        intsd--;
                    } else {
                        iwc++;
                    }
                    if(intsd == 0){
                        break;
                    }
                }	
                iwc = iwc - 1; 
                // Only types 0 to 4 fill a slot; otherwise p does not advance and the remaining
                // rows stay all -1.
                if(wrdata[iwc * 2] <= 4)
                {
                    enemyUnits[p][18] = 1;
                    enemyUnits[p][19] = (byte)1;
                    enemyUnits[p][23] = (short)wrdata[iwc * 2]; //Class
                    enemyUnits[p][20] = -1;
                    enemyUnits[p][21] = -1;
                    enemyUnits[p][6] = 12;
                    enemyUnits[p][7] = 0;
                    enemyUnits[p][24] = typeStats[enemyUnits[p][23]][0]; 
                    enemyUnits[p][25] = typeStats[enemyUnits[p][23]][1];
                    enemyUnits[p][16] = 24;
                    enemyUnits[p][17] = 24;
                    // Units start inactive, so updateEffects drops any record owned by them.
                    enemyUnits[p][11] = (byte)-1;
                    enemyUnits[p][12] = (byte)blockers[wh][12];
                    // Units appear one cell below the spawn point.
                    enemyUnits[p][13] = (byte)(blockers[wh][13] + 1);
                    enemyUnits[p][14] = (byte)0;
                    enemyUnits[p][15] = (byte)0;
                    enemyUnits[p][30] = 2;
                    p++;
                }
            }
            aiTimers = new byte[enemyUnits.length][21];
            for(int e = 0; e < aiTimers.length; e++)
            {
                aiTimers[e][6] = 0;
                aiTimers[e][7] = 5;
                aiTimers[e][16] = 0;
                aiTimers[e][17] = 5;
            }
            actorTargets = new byte[enemyUnits.length][3];
            for(int i = 0; i < actorTargets.length; i++)
            {
                actorTargets[i][0] = -1;
                actorTargets[i][1] = 0;
                actorTargets[i][2] = 0;
            }
            // Overrides unit 0's first stat; this needs at least one unit.
            enemyUnits[0][24] = 11;
    }

    /**
     * Returns without touching the arrays when isLocked reports true. Otherwise every blocker of
     * type 12 to 18 or 28 to 32 becomes one active unit one cell below it, with stats copied from
     * typeStats by class.
     */
    private void spawnTanks()
    {
            if(GameBase.isLocked()){
                return;
            }
            int sp = 0;
            for(int r = 0; r < blockers.length; r++)
            {
                if((blockers[r][18] >= 12 && blockers[r][18] <= 18) || (blockers[r][18] >= 28 && blockers[r][18] <= 32))
                {
                    sp++;
                }
            }			
            enemyUnits = new short[sp][31];
            for(int w = 0; w < enemyUnits.length; w++)
            {
                 for(int s = 0; s < enemyUnits[w].length; s++)
                {
                    enemyUnits[w][s] = -1;
                }
            }
            int p = 0;
            for(int i = 0; i < blockers.length; i++)
            {
                if(((blockers[i][18] >= 12 && blockers[i][18] <= 18) || (blockers[i][18] >= 28 && blockers[i][18] <= 32)))
                {  
					enemyUnits[p][4] = (byte)1;
                    enemyUnits[p][6] = 0;
                    enemyUnits[p][7] = 1;
                    //Enemy tank types
                    if(blockers[i][18] >= 12 && blockers[i][18] <= 18)
                    {
                        enemyUnits[p][23] = (short)enemyKind[0]; //Class
                    } else if(blockers[i][18] >= 28 && blockers[i][18] <= 32){
						enemyUnits[p][23] = (short)enemyKind[0];
                    }
                    enemyUnits[p][24] = typeStats[enemyUnits[p][23]][0]; 
                    enemyUnits[p][25] = typeStats[enemyUnits[p][23]][1];
                    enemyUnits[p][26] = typeStats[enemyUnits[p][23]][2]; 
                    enemyUnits[p][27] = typeStats[enemyUnits[p][23]][3];
                    enemyUnits[p][30] = typeStats[enemyUnits[p][23]][4];
                    enemyUnits[p][18] = 1; //typeID
                    enemyUnits[p][20] = -1;
                    enemyUnits[p][21] = -1;
                    // Column 16 plus slot 18 (always 1 here) selects column 17 of the class row in
                    // typeTable.
                    short mgInd = typeTable[enemyUnits[p][23]][16 + enemyUnits[p][18]]; 
                    setState(enemyUnits, p, 3, 0, mgInd);
                    enemyUnits[p][1] = 0;
                    enemyUnits[p][8] = 0;
                    // Set again after setState, overriding the values written earlier in this
                    // block.
                    enemyUnits[p][6] = 12;
                    enemyUnits[p][7] = 0;
                    // Slot 30 comes from typeStats column 4, and a value of 1 also sets slot 29.
                    if(enemyUnits[p][30] == 1)
                    {
                        enemyUnits[p][29] = (byte)4;
                    }
                    enemyUnits[p][16] = 23;
                    enemyUnits[p][17] = 23;
                    enemyUnits[p][11] = (byte)1;
                    enemyUnits[p][12] = (byte)blockers[i][12];
                    enemyUnits[p][13] = (byte)(blockers[i][13] + 1);  
                    enemyUnits[p][14] = (byte)0;
                    enemyUnits[p][15] = (byte)0;
                    p++;
                }
            }
            aiTimers = new byte[enemyUnits.length][21];
             for(int e = 0; e < aiTimers.length; e++)
            {
                aiTimers[e][1] = 2;		
                aiTimers[e][2] = 6;
				aiTimers[e][3] = 8;
				aiTimers[e][4] = 0;
				aiTimers[e][5] = -1;
				
                aiTimers[e][6] = 0;
                aiTimers[e][7] = 5;
				aiTimers[e][8] = -1;
				aiTimers[e][9] = 0;
				
				aiTimers[e][11] = 2;	
                aiTimers[e][12] = 6;
				aiTimers[e][13] = 8; 
				
                aiTimers[e][16] = 0;
                aiTimers[e][17] = 5;
				
				aiTimers[e][19] = 20;
				aiTimers[e][20] = 0;
				
            }
            actorTargets = new byte[enemyUnits.length][3];
            for(int i = 0; i < actorTargets.length; i++)
            {
                actorTargets[i][0] = -1;
                actorTargets[i][1] = 0;
				actorTargets[i][2] = 0;
            }
    }

    /**
     * Only tw equal to 1 acts. A negative flags2[11] counts up by one per call, so -3 takes three
     * calls to reach 0; the next call sets it to 1 and shows effect 11, after which calls do
     * nothing.
     */
    private void handleFire(int tw)
    {
        if(tw == 1){
            if(flags2[11] < 0)
            {
                flags2[11] = (byte)(flags2[11] + 1);
                return;
            }
            if(flags2[11] == 1){
                return;					
            } else {
                flags2[11] = 1;
                showEffect(11);
            }					
        }
    }

    /**
     * Ids 0 to 7 use effectIds[is] directly, ids 8 and 9 reuse entries 5 and 6 with is-3 as the
     * variant, and larger ids spawn nothing; in every case the explosion list is reset, the id is
     * stored and the input mode goes to 0.
     */
    private void showEffect(int is)
    {
        bufferA[0] = (byte)3;
        explosions = new short[1][20];
        clearFlags(explosions);
            if(is <= 7)
            {
            int egs = effectIds[is];
            EntityController.spawnEffect(explosions, 0, 0, 108, 105, 12, 0, egs, 0, is, 100);
            } else if(is <= 9) {
            int egs = effectIds[is - 3];
            EntityController.spawnEffect(explosions, 0, 0, 108, 105, 12, 0, egs, 0, is - 3, 100);
            }
        this.currentEffect = is;
        this.input.setMode((byte)0);
    }
    private void loadMapData(int map)
    {
        // Segment boundaries inside the first 125 bytes of rawData; segment s covers beh[s] to
        // beh[s+1].
        short[] beh = {0, 6, 9, 12, 15, 18, 21, 24, 32, 85, 98, 100, 125};
        byte[][] mapData = new byte[23][];
        byte[] allData = new byte[beh[beh.length-1]];
        System.arraycopy(rawData, 0, allData, 0, allData.length);
        dataReaderA = new Animation("tank3");
        if(dataReaderA.status() == 0){ //Empty store: write every record
            for(int b = 0; b < mapData.length; b++)
            {
                int wstart = b;
                // Records 12 to 22 reuse segments 1 to 11; for b = 14, wstart is 3, giving bytes
                // 12 to 14.
                if(b >= 12){
                    wstart = 1 + (b - 12);
                }
                mapData[b] = new byte[beh[wstart + 1] - beh[wstart]];
                System.arraycopy(allData, beh[wstart], mapData[b], 0, mapData[b].length);
                dataReaderA.write(mapData[b], 0, mapData[b].length);
            }
        } else if(map >= 0){
            // map 0 rewrites f 1 to 11 as store records 2 to 12, and map 1 rewrites f 12 to 22 as
            // records 13 to 23; a negative map rewrites nothing.
            for(int f = 1 + (map * 11); f < (1 + (map * 11)) + 11; f++) 
            {
                int wstart = f;
                if(f >= 12){
                    wstart = 1 + (f - 12);
                }
                mapData[f] = new byte[beh[wstart + 1] - beh[wstart]];
                System.arraycopy(allData, beh[wstart], mapData[f], 0, mapData[f].length);
                writeMapRecord(f + 1, mapData[f]);
            }
        }
        dataReaderA.close();
		byte[][] stateData = {{0, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0}, {0, 0, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, 
                                                       {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
		animation = new Animation("tank3_sms");
		// The state records are written only when the store reports status 0.
		if(animation.status() == 0){        
			for(int im = 0; im < stateData.length; im++)
			{
				animation.write(stateData[im], 0, stateData[im].length);
			}
		}
		animation.close();					
    }
    

    //Replacement of record data
    private void writeSmsRecord(int innfo, byte[] bval)
    {
        // Overwrites record innfo with all of bval, then closes the store.
        animation.write(innfo, bval, 0, bval.length);
        animation.close();
    }

    private void writeMapRecord(int innfo, byte[] bval)
    {
        // Overwrites record innfo of the map store with all of bval, then closes it.
        dataReaderA.write(innfo, bval, 0, bval.length);
        dataReaderA.close();
    }
    
    public final short[][] getTiles()
	{
		return tiles;
	}
	
	public final int getLives()
	{
		return lives;
	}

    /**
     * The loop body runs once. Record 1 is read twice, first for its length and then for its data,
     * with the store closed after each read, and the data lands at the start of saveBuffer.
     */
    private void restoreState()
    {
        for(int f = 1; f < 2; f++){
            byte[] remdat = new byte[dataReaderA.read(1).length];
            dataReaderA.close();
            byte[] remdatstate = dataReaderA.read(1);
            System.arraycopy(remdatstate, 0, remdat, 0, remdat.length);
            dataReaderA.close();
            System.arraycopy(remdat, 0, saveBuffer, 0, remdat.length); 
        }		
    }
}
