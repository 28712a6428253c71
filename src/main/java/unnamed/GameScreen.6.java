/*
 * Runs the per-frame rules of a level on rows of short-valued units, where column 11 set to -1
 * marks a row inactive, columns 12/13 hold a cell, 14/15 a pixel offset and 16/17 a box size.
 * Pickups are resolved against units, trigger tiles move the player between phases once a phase is
 * cleared, and the last phase collects condition bits until they match the required set. Then it
 * counts down, saves progress and switches state. The pairs stepCounters[0]/[10] and [1]/[11] act
 * as counter and limit, and waveFlags[0] holds the required bits while waveFlags[1] holds the bits
 * gained.
 */
package unnamed;
import java.util.Random;
import javax.microedition.media.Player;

public final class GameScreen
extends GameBase {
    public Hud input = null;
    public SoundManager soundManager = null;
    public int midiTrack = -1;
    public Player player = null;
    /**
     * Set together when the end-of-stage countdown starts: [0] gets the steps left
     * (stepCounters[11] - stepCounters[1]) and [1] gets 20.
     */
    public int[] counters = new int[]{0, 0};
    /**
     * Third value of the trigger triple the player last stepped on.
     */
    private int jumpTarget = -1;
    private boolean busy = false;
    private int flagged = 0;
    /**
     * Shuffled list of spawn cell indices from buildSpawnList, read at stepCounters[1] + 99 during
     * the timed spawns of maps 20 and 52.
     */
    private short[] levelData = null;
    /**
     * Spawn budget from pickSpawnParams; each spawn step decrements its highest non-zero entry and
     * uses that index into spriteIds.
     */
    private int[] counts2 = null;
    /**
     * Trigger marker state: [0]/[1] screen position, [2] direction 0-3, [3] -1 hidden or 1 shown,
     * [4]/[5] offsets that flip between 0 and ±3.
     */
    private int[] counters3 = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Index pairs 0/10 and 1/11 are always reset together as a counter and its limit.
     */
    private byte[] stepCounters;
    /**
     * Save slot; advance steps are kept at saveBuffer[slot + 2], the actor id at saveBuffer[slot +
     * 4], and per-entry states in record slot * 11 + 9.
     */
    private int slot = 0;
    private byte[] saveBuffer;
    /**
     * Indexed by pickup type (or type + 3 for pickups touched by a sprite); an entry of 1 stops
     * showEffect for that index.
     */
    private byte[] flags2;
    private short[][] gridA;
    private int state;
    private short[][] playerUnits;
    private int playerIndex;
    private short[][] enemyUnits;
    private short[][] board;
    private short[][] bossRows;
    private short[][] blockers;
    private short[][] backgroundTiles;
    private short[][] foregroundTiles;
    private byte[][] cellSizes;
    private byte[][] cellFlags;
    private byte[][] cellMap;
    private short[][] blockMap;

    /**
     * Tests every active pickup in source against unit target[triggered], using a 24x24 box one
     * cell above the pickup's cell and the unit's box with its bottom at the unit's position. A
     * pickup touched by the unit gets its type effect (column 18), a common spawn, an optional
     * showEffect and is deactivated. Pickups of type 5 to 7 that the unit missed are then tested
     * against each sprite instead.
     */
    private void attackUnits(int triggered, short[][] source, short[][] target, short[][] sprites) {
        for (int i = 0; i < source.length; ++i) {
            if (source[i][11] == -1) continue;
            // Unit box top is cell * 24 + offset - height, so rows store their foot position; a
            // pickup at cell (3, 5) tests pixels x 72..95, y 96..119.
            if (target[triggered][11] != -1 && Geometry.overlaps(target[triggered][12] * 24 + target[triggered][14], target[triggered][13] * 24 + target[triggered][15] - target[triggered][17], target[triggered][16], target[triggered][17], source[i][12] * 24, source[i][13] * 24 - 24, 24, 24)) {
                // Types 0 to 3 only count up their gridA[1] slot.
                if (source[i][18] <= 3) {
                    gridA[1][source[i][18]]++;
                } else {
                    switch (source[i][18]) {
                        case 4: {
                            // Heals a third of the maximum from healthTable, capped at the
                            // maximum: with a maximum of 90, 50 becomes 80, 70 becomes 90 and 90
                            // is left as is.
                            if (target[triggered][25] + healthTable[target[triggered][23]][0][healthLevels[target[triggered][23]][0]] / 3 < healthTable[target[triggered][23]][0][healthLevels[target[triggered][23]][0]]) {
                                target[triggered][25] += healthTable[target[triggered][23]][0][healthLevels[target[triggered][23]][0]] / 3;
                                break;
                            }
                            if (target[triggered][25] >= healthTable[target[triggered][23]][0][healthLevels[target[triggered][23]][0]]) break;
                            target[triggered][25] = (short)healthTable[target[triggered][23]][0][healthLevels[target[triggered][23]][0]];
                            break;
                        }
                        case 5: {
                            for (int j = 0; j < sprites.length; ++j) {
                                if (sprites[j][11] == -1) continue;
                                // Sets column 20 to 50 on every active sprite, with a matching
                                // spawn on each; case 6 does the same for column 21.
                                sprites[j][20] = (short)50;
                                EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, -12, 6, 1, 3, j, 50);
                            }
                            break;
                        }
                        case 6: {
                            for (int j = 0; j < sprites.length; ++j) {
                                if (sprites[j][11] == -1) continue;
                                sprites[j][21] = (short)50;
                                EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, -12, 1, 1, 3, j, 50);
                            }
                            break;
                        }
                        case 7: {
                            target[triggered][22] = (short)100;
                            EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, 0, 0, 1, 4, triggered, 100);
                        }
                    }
                }
                // Runs for every collected pickup, whatever its type.
                EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, 12, 9, 0, 7, 0, 0);
                if (flags2[source[i][18]] != 1) {
                    this.showEffect(source[i][18]);
                }
                // Deactivating here keeps a pickup from being collected again on the next frame.
                source[i][11] = -1;
                continue;
            }
            // Types below 5 only react to the unit itself.
            if (source[i][18] < 5) continue;
            for (int j = 0; j < sprites.length; ++j) {
                if (sprites[j][11] == -1 || !Geometry.overlaps(sprites[j][12] * 24 + sprites[j][14], sprites[j][13] * 24 + sprites[j][15] - sprites[j][17], sprites[j][16], sprites[j][17], source[i][12] * 24, source[i][13] * 24 - 24, 24, 24)) continue;
                switch (source[i][18]) {
                    case 5: {
                        target[triggered][20] = (short)30;
                        EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, -12, 6, 1, 4, triggered, 30);
                        // Sprite-side effects use flags2 and showEffect at type + 3, so types 5
                        // and 6 use entries 8 and 9.
                        if (flags2[source[i][18] + 3] == 1) break;
                        this.showEffect(source[i][18] + 3);
                        break;
                    }
                    case 6: {
                        target[triggered][21] = (short)50;
                        EntityController.spawnSprite(board, target[triggered][12], target[triggered][13], target[triggered][14], target[triggered][15], 12, -12, 1, 1, 4, triggered, 50);
                        if (flags2[source[i][18] + 3] == 1) break;
                        this.showEffect(source[i][18] + 3);
                        break;
                    }
                    case 7: {
                        sprites[j][22] = (short)50;
                        EntityController.spawnSprite(board, sprites[j][12], sprites[j][13], sprites[j][14], sprites[j][15], 12, 0, 0, 1, 3, j, 50);
                    }
                }
                // A pickup is spent on the first sprite it overlaps; the break stops further
                // sprites from using it.
                source[i][11] = -1;
                break;
            }
        }
    }

    /**
     * Triggers are stored as triples of background tile index, target phase and jump value for
     * each map and phase. On the last phase the work is handed to resolveTurn. A phase marked
     * cleared in flagArray turns its trigger tiles on, updates the marker for the first forward
     * trigger and starts a transition when the player touches a trigger. An uncleared phase only
     * checks whether every enemy is down, so the triggers open on the following call.
     */
    private void advanceTurn(short[][][] source, int mapId, int route, byte[] flagArray) {
        if (this.phase == this.sequences[mapId].length - 1) {
            this.resolveTurn(source, mapId, route);
        } else if (flagArray[this.phase] == 1) {
            for (int i = 0; i < this.triggers[mapId][this.phase].length; i += 3) {
                // Column 19 set to 1 marks the tile as an active trigger.
                this.backgroundTiles[this.triggers[mapId][this.phase][i]][19] = (short)1;
            }
            for (int i = 0; i < this.triggers[mapId][this.phase].length; i += 3) {
                // Only the first trigger that leads to the next phase drives the marker; the loop
                // always breaks after it.
                if (this.triggers[mapId][this.phase][i + 1] != this.phase + 1) continue;
                // Hides the marker when the tile lies within 120 pixels plus one cell of the
                // player on both axes; with 24-pixel cells that is |dx| and |dy| up to 144.
                if (Geometry.absolute(this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14])) <= 120 + this.cellSizes[0][4] && Geometry.absolute(this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15])) <= 120 + this.cellSizes[0][5]) {
                    this.counters3[3] = -1;
                    break;
                }
                this.counters3[3] = 1;
                // Clamps the marker to a screen edge when the tile is off to one side; with
                // 24-pixel cells, dx 280 gives 216, dx -150 gives 0, and otherwise the tile pixel
                // minus the scroll value in blockMap[0][0] is used.
                this.counters3[0] = this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) > 120 - this.cellSizes[0][4] ? 240 - this.cellSizes[0][4] : (this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) < -120 ? 0 : this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - this.blockMap[0][0]);
                this.counters3[1] = this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) > 120 - this.cellSizes[0][5] ? 240 - this.cellSizes[0][5] : (this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) < -120 ? 0 : this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - this.blockMap[0][1]);
                // The larger axis picks the direction, with ties going to the vertical: dx 30 and
                // dy -200 give 0, dy 200 gives 1, and dx -200 with dy 30 gives 2.
                this.counters3[2] = Math.abs(this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14])) <= Math.abs(this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15])) ? (this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5] - (this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15]) >= 0 ? 1 : 0) : (this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4] - (this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14]) >= 0 ? 3 : 2);
                switch (this.counters3[2]) {
                    case 0: {
                        // Each call flips the offset between 0 and 3, so the marker moves every
                        // other call.
                        this.counters3[5] = this.counters3[5] != 0 ? 0 : 3;
                        break;
                    }
                    case 1: {
                        this.counters3[5] = this.counters3[5] != 0 ? 0 : -3;
                        break;
                    }
                    case 2: {
                        this.counters3[4] = this.counters3[4] != 0 ? 0 : 3;
                        break;
                    }
                    case 3: {
                        this.counters3[4] = this.counters3[4] != 0 ? 0 : -3;
                    }
                }
                break;
            }
            for (int i = 0; i < this.triggers[mapId][this.phase].length; i += 3) {
                // The player must overlap the tile and also share its column 18 value.
                if (!Geometry.overlaps(this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14], this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15] - this.playerUnits[this.playerIndex][17], this.playerUnits[this.playerIndex][16], this.playerUnits[this.playerIndex][17], this.backgroundTiles[this.triggers[mapId][this.phase][i]][12] * this.cellSizes[0][4], this.backgroundTiles[this.triggers[mapId][this.phase][i]][13] * this.cellSizes[0][5], this.cellSizes[0][4], this.cellSizes[0][5]) || this.playerUnits[this.playerIndex][18] != this.backgroundTiles[this.triggers[mapId][this.phase][i]][18]) continue;
                this.busy = true;
                this.jumpTarget = this.triggers[mapId][this.phase][i + 2];
                // The phase only moves when the target is next to the current one; any other
                // target leaves the phase unchanged but still sets jumpTarget.
                if (this.triggers[mapId][this.phase][i + 1] == this.phase - 1) {
                    --this.phase;
                } else if (this.triggers[mapId][this.phase][i + 1] == this.phase + 1) {
                    ++this.phase;
                }
                this.clearUnitOrders(this.playerIndex, this.playerUnits);
                this.stepCounters[0] = 0;
                // Starts a 35-step counter for state 21.
                this.stepCounters[10] = 35;
                this.state = 21;
                break;
            }
        } else if (this.isWaveCleared()) {
            flagArray[this.phase] = 1;
        }
    }

    /**
     * True when every enemy's health (column 25) is zero or less, and also for an empty enemy
     * array.
     */
    private boolean isWaveCleared() {
        boolean allDefeated = true;
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            if (this.enemyUnits[i][25] <= 0) continue;
            allDefeated = false;
        }
        return allDefeated;
    }

    /**
     * When the gained condition bits equal the required ones, a countdown runs one step per call
     * until stepCounters[1] reaches stepCounters[11]. The step after that saves route progress,
     * plays midiTrack, resets phase, flags and counters, and switches to state 23. Until the bits
     * match, each call tests this map's conditions and ORs in the bits of those that hold.
     */
    private void resolveTurn(short[][][] source, int mapId, int route) {
        if (GameBase.isStopped()) {
            return;
        }
        if (this.waveFlags[0] == this.waveFlags[1]) {
            this.busy = true;
            this.playerUnits[this.playerIndex][22] = 50;
            // A countdown step: maps other than 20 and 52 only act on step 0, switching the music
            // to source 7.
            if (this.stepCounters[1] != this.stepCounters[11]) {
                if (mapId != 20 && mapId != 52) {
                    if (this.stepCounters[1] == 0) {
                        this.counters[0] = this.stepCounters[11] - this.stepCounters[1];
                        this.counters[1] = 20;
                        this.soundManager.stop(this.player);
                        this.soundManager.openSource(7, "sound");
                        this.player = this.soundManager.createPlayer(this.soundManager.getSlot(7), "mid", 1);
                    }
                } else if (this.stepCounters[1] != -100) {
                    for (int i = this.counts2.length - 1; i >= 0; --i) {
                        if (this.counts2[i] == 0) continue;
                        this.counts2[i]--;
                        // A cell index becomes coordinates as index % width plus origin and index
                        // / width plus origin; with width 16 and origin (0, 2), index 37 gives (5,
                        // 4).
                        int cellX = this.levelData[this.stepCounters[1] + 99] % this.cellSizes[0][2] + this.cellSizes[0][0];
                        int cellY = this.levelData[this.stepCounters[1] + 99] / this.cellSizes[0][2] + this.cellSizes[0][1];
                        EntityController.spawnEffect(this.foregroundTiles, cellX, cellY + 1, 0, 0, 12, 0, this.spriteIds[i], 0, i, 100);
                        EntityController.spawnSprite(board, cellX, cellY + 1, 0, 0, 0, 0, 0, 0, 7, 0, 0);
                        break;
                    }
                } else {
                    int table = 0;
                    // Map 52 uses the second spawnCounts table, and map 20 uses the first.
                    if (mapId == 52) {
                        table = 1;
                    }
                    this.counters[0] = this.stepCounters[11] - this.stepCounters[1];
                    this.counters[1] = 20;
                    this.soundManager.stop(this.player);
                    this.soundManager.openSource(7, "sound");
                    this.player = this.soundManager.createPlayer(this.soundManager.getSlot(7), "mid", 1);
                    byte stageId = this.sequences[this.actorIds[route][0]][this.phase];
                    this.levelData = this.buildSpawnList(this.levelData, stageId);
                    this.counts2 = GameScreen.pickSpawnParams(this.spawnCounts, table, this.counts2);
                }
                this.stepCounters[1]++;
                return;
            }
            int entry = 0;
            // Looks for the open entry (state -1) for this map, marks it done and opens the next
            // entry, except on map 52, which also sets flagged.
            while (entry < source[route].length) {
                if (source[route][entry][1] == mapId && source[route][entry][0] == -1) {
                    source[route][entry][0] = 1;
                    if (mapId == 0) {
                        source[route][entry + 1][0] = -1;
                        this.actorIds[route][0] = source[route][entry + 1][1];
                    } else if (mapId == 20) {
                        source[route][entry + 1][0] = -1;
                        this.actorIds[route][0] = source[route][entry + 1][1];
                        // Map 0 adds no steps to the saved count, maps 20 and 52 add 4, and any
                        // other map adds 1.
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 4);
                    } else if (mapId == 52) {
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 4);
                        flagged = 1;
                    } else {
                        saveBuffer[this.slot + 2] = (byte)(saveBuffer[this.slot + 2] + 1);
                        source[route][entry + 1][0] = -1;
                        this.actorIds[route][0] = source[route][entry + 1][1];
                    }
                    // The entry states are cut to bytes and written to this slot's record, so the
                    // opened route survives a reload.
                    byte[] states = new byte[source[route].length];
                    for (int i = 0; i < states.length; ++i) {
                        states[i] = (byte)source[route][i][0];
                    }
                    this.writeMapRecord(this.slot * 11 + 9, states);
                    break;
                }
                ++entry;
            }
            this.soundManager.playTrack(this.player, this.midiTrack);
            // The actor id chosen above is stored in the slot and the whole save buffer is written
            // as record 1.
            saveBuffer[this.slot + 4] = (byte)this.actorIds[route][0];
            this.writeMapRecord(1, saveBuffer);
            this.state = 23;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 20;
            this.stepCounters[1] = 0;
            this.stepCounters[11] = 10;
            this.input.setMode((byte)0);
            this.stageCache = null;
            this.phase = 0;
            this.waveFlags[0] = 0;
            this.waveFlags[1] = 0;
        } else {
            for (int i = 0; i < this.conditionTable[route][mapId].length; ++i) {
                // Each listed condition id that passes checkCondition adds its mask from
                // conditionBits to waveFlags[1].
                if ((this.conditionTable[route][mapId][i] & this.waveFlags[1]) != 0 || !this.checkCondition(this.conditionTable[route][mapId][i])) continue;
                this.waveFlags[1] |= this.conditionBits[this.conditionTable[route][mapId][i]];
            }
        }
    }

    /**
     * Evaluates one stage condition by id; unknown ids give false.
     */
    private boolean checkCondition(int condition) {
        boolean result = false;
        switch (condition) {
            case 2: {
                for (int i = 0; i < this.blockers.length; ++i) {
                    // Condition 2 holds while the player overlaps any blocker whose type (column
                    // 18) is 25.
                    if (this.blockers[i][18] != 25 || !Geometry.overlaps(this.playerUnits[this.playerIndex][12] * this.cellSizes[0][4] + this.playerUnits[this.playerIndex][14], this.playerUnits[this.playerIndex][13] * this.cellSizes[0][5] + this.playerUnits[this.playerIndex][15] - this.playerUnits[this.playerIndex][17], this.playerUnits[this.playerIndex][16], this.playerUnits[this.playerIndex][17], this.blockers[i][12] * this.cellSizes[0][4], this.blockers[i][13] * this.cellSizes[0][5], this.blockers[i][16], this.blockers[i][17])) continue;
                    result = true;
                    break;
                }
                break;
            }
            case 0: 
            case 3: {
                boolean allDefeated = true;
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    if (this.enemyUnits[i][25] <= 0) continue;
                    allDefeated = false;
                }
                // Conditions 0 and 3 also need the boss row, when there is one, to have column 22
                // at zero or less.
                if (this.bossRows != null && this.bossRows[0][22] > 0) {
                    allDefeated = false;
                }
                if (!allDefeated) break;
                result = true;
                break;
            }
            case 1: {
                boolean allCleared = false;
                int trapped = 0;
                int defeated = 0;
                // Condition 1 skips enemy 0 and counts the rest that are defeated or inactive
                // inside a type-26 blocker; it holds when that count equals enemyUnits.length - 1.
                for (int i = 1; i < this.enemyUnits.length; ++i) {
                    if (this.enemyUnits[i][25] <= 0) {
                        ++defeated;
                    }
                    if (this.enemyUnits[i][11] == -1) {
                        for (int j = 0; j < this.blockers.length; ++j) {
                            if (this.blockers[j][18] != 26 || !Geometry.overlaps(this.enemyUnits[i][12] * this.cellSizes[0][4] + this.enemyUnits[i][14], this.enemyUnits[i][13] * this.cellSizes[0][5] + this.enemyUnits[i][15] - this.enemyUnits[i][17], this.enemyUnits[i][16], this.enemyUnits[i][17], this.blockers[j][12] * this.cellSizes[0][4], this.blockers[j][13] * this.cellSizes[0][5], this.blockers[j][16], this.blockers[j][17])) continue;
                            ++trapped;
                            break;
                        }
                    }
                }
                if (defeated + trapped == this.enemyUnits.length - 1) {
                    allCleared = true;
                }
                if (!allCleared) break;
                result = true;
            }
        }
        return result;
    }

    // Swaps neighbouring blocks of the given size; each pass grows the block size by one.
    private static short[] interleave(short[] values, int blockSize, int passes) {
        short[] current = new short[values.length];
        short[] result = new short[values.length];
        System.arraycopy(values, 0, current, 0, values.length);
        for (int i = 0; i < passes; ++i) {
            // Leftover values that do not fill a whole pair of blocks are not swapped.
            int end = current.length - current.length % (blockSize * 2);
            for (int j = 0; j < end; j += blockSize * 2) {
                for (int k = 0; k < blockSize; ++k) {
                    // With block size 2, [a, b, c, d] becomes [c, d, a, b]; the next pass uses
                    // block size 3, and for four values end is then 0, so nothing moves.
                    result[j + blockSize + k] = current[j + k];
                    result[j + k] = current[j + blockSize + k];
                }
            }
            ++blockSize;
            // Copying back makes each pass work on the result of the one before.
            for (int j = 0; j < result.length; ++j) {
                current[j] = result[j];
            }
        }
        return result;
    }

    // Splits the table's total into two random positive parts and picks one entry from each choice list.
    private static int[] pickSpawnParams(byte[][][] table, int index, int[] current) {
        Random random = new Random();
        // nextInt() % (total - 1) lies within ±(total - 2), so after abs and + 1 the first part
        // lies in 1..total-1; a total of 5 gives 1 to 4, with the second part 4 to 1.
        int first = Math.abs(random.nextInt() % (table[index][0][0] + 0 - 1)) + 1;
        int second = table[index][0][0] - first;
        // abs of the remainder stays below the list length, so it is a valid index.
        byte firstChoice = table[index][1][Math.abs(random.nextInt() % table[index][1].length)];
        byte secondChoice = table[index][2][Math.abs(random.nextInt() % table[index][2].length)];
        return new int[]{first, second, firstChoice, secondChoice};
    }

    /**
     * Collects every cell of layer 0 that can take a spawn, then mixes the order with interleave.
     * Because the mixing has no randomness, the same map always gives the same order. Returns null
     * when the game is stopped.
     */
    private short[] buildSpawnList(short[] previous, int stageId) {
        if (GameBase.isStopped()) {
            return null;
        }
        short[] candidates = new short[this.cellMap[0].length];
        for (int i = 0; i < this.cellMap[0].length; ++i) {
            candidates[i] = -1;
        }
        int count = 0;
        for (short s = 0; s < this.cellMap[0].length; s = (short)(s + 1)) {
            boolean blocked;
            int cellX = s % this.cellSizes[0][2] + this.cellSizes[0][0];
            int cellY = s / this.cellSizes[0][2] + this.cellSizes[0][1];
            // Stage 60 excludes the block x 4..11, y 5..11, and empty cells (-1) are always
            // skipped.
            if (stageId == 60 && cellX >= 4 && cellX <= 11 && cellY >= 5 && cellY <= 11 || this.cellMap[0][s] == -1) continue;
            // Only cells whose tile has flag byte 0 (every fourth byte of cellFlags[0]) are
            // candidates.
            byte cellFlag = this.cellFlags[0][this.cellMap[0][s] * 4];
            if (cellFlag == 0) {
                // A cell outside the region rectangle in cellSizes[1] is taken unless some
                // blocker's columns 0 and 1 equal its coordinates.
                if (this.cellSizes[1][0] > cellX || this.cellSizes[1][1] > cellY || this.cellSizes[1][0] + this.cellSizes[1][2] <= cellX || this.cellSizes[1][1] + this.cellSizes[1][3] <= cellY) {
                    blocked = false;
                    for (int i = 0; i < this.blockers.length; ++i) {
                        if (this.blockers[i][0] != cellX || this.blockers[i][1] != cellY) {
                            continue;
                        }
                        blocked = true;
                        break;
                    }
                    if (blocked) continue;
                    candidates[count] = s;
                    ++count;
                    continue;
                }
                // The region index is local to the rectangle: with origin (3, 4) and width 5, cell
                // (6, 6) gives 3 + 2 * 5 = 13.
                int regionIndex = cellX - this.cellSizes[1][0] + (cellY - this.cellSizes[1][1]) * this.cellSizes[1][2];
                // Inside the region, a cell is only used if layer 1 is empty there.
                if (this.cellMap[1][regionIndex] != -1) continue;
                blocked = false;
                for (int i = 0; i < this.blockers.length; ++i) {
                    if (this.blockers[i][0] != cellX || this.blockers[i][1] != cellY) {
                        continue;
                    }
                    blocked = true;
                    break;
                }
                if (blocked) continue;
                candidates[count] = s;
                ++count;
            }
        }
        short[] cells = new short[count];
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = candidates[i];
        }
        // Six pair-swapping passes with block sizes 2 to 7, then one pass with quarter-length
        // blocks; for 8 cells the last pass swaps blocks of 2.
        short[] shuffled = GameScreen.interleave(cells, 2, 6);
        return GameScreen.interleave(shuffled, shuffled.length / 4, 1);
    }

    /**
     * Runs in two calls. The first call to see isStageGoalReached marks waveFlags[1] with -1 and
     * starts a 10-step counter. The next call switches to state 25, resets the input mode and
     * flags, and sets a 25-step countdown.
     */
    private void updateState(int first, int second, short[][] units, int index) {
        if (this.waveFlags[1] == -1) {
            this.state = 25;
            this.input.setMode((byte)0);
            this.waveFlags[0] = 0;
            this.waveFlags[1] = 0;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 20;
            this.stepCounters[1] = 0;
            this.stepCounters[11] = 25;
        } else if (this.isStageGoalReached(first, second, units, index)) {
            this.waveFlags[1] = -1;
            this.stepCounters[0] = 0;
            this.stepCounters[10] = 10;
        }
    }
}
