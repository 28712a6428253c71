/*
 * Loads a game stage in small steps and then handles player and menu keys for it. runStageStep
 * does one numbered loading step per call. It loads images, data and sound, spawns units and sets
 * up a boss, and when the step counter reaches its end value it switches state to
 * st_load_all_done. setupBoss builds the boss row and its helper pools for the two boss types.
 * handleKeys2 is a key handler driven by the mode in bufferA[0]: 0 is play, 1 is the menu, 2 is
 * paused and 3 waits for a timed acknowledgment. All three share the many array fields declared
 * here, which the loading steps fill before input is read.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase {

    /**
     * Value runStageStep writes into state once stepCounters[0] reaches stepCounters[10].
     */
    final int st_load_all_done = 30;

    /**
     * Passed as the frame index for self_animation and self_data, and on to spawnShot and
     * initActor.
     */
    public int phase = 2;
    /**
     * One-element holder for the enemy kind, created in step 15 only for uncleared stages and
     * passed to loadData in step 16.
     */
    private int[] enemyKind = null;
    public Hud input = null;
    public EntityController renderer = null;
    public SoundManager soundManager = null;
    public int midiTrack = -1;
    public int musicFlag = -1;
    public Player player = null;
    private String[][] optionLabels;
    public int[] counts = new int[3];
    public int[] counters = {0, 0};
    /**
     * Set to 1 at the start of each stage load and to 0 for the flagged final stage. While it is
     * 0, handleKeys2 ignores direction and action input in play mode.
     */
    private int phase2 = 1;
    /**
     * -1 means no pending effect. In mode 3, 11 saves nothing, 12 saves flags2 unchanged, and any
     * other value sets flags2 at that index to 1 before saving.
     */
    private int currentEffect = -1;
    /**
     * Both entries are set in step 18 from enemyUnits.length.
     */
    private int[] cameraPos = {0, 0};
    private int jumpTarget = -1;
    /**
     * Passed to initActor in step 18 and zeroed in the final loading step.
     */
    private int[] moveDir = {0, 0};
    private boolean busy = false;
    private ByteRecordList activeBuffer = null;
    private byte[][] moveOptionsA;
    /**
     * Fixed slots, one per asset kind (for example 0 self, 1 enemy, 13 tile image, 24 menu). Calls
     * to loadImages reassign the whole array.
     */
    private Image[] animations = new Image[56];
    private int flagged = 0;
    private byte[] bufferA;
    /**
     * Index 0 is the loading step and index 10 its end value. Indexes 1 and 11 are set by the boss
     * step. Index 2 counts up to index 12 as the mode-3 acknowledgment delay.
     */
    private byte[] stepCounters;
    private int slot = 0;
    /**
     * Per-effect status saved with writeMapRecord at record (slot * 11) + 10. Entry 11 is set to
     * -2 at each stage load.
     */
    private byte[] flags2;
    private int difficulty;
    private int state;
    /**
     * Menu state: [2] is the open page, [0] the entry opened by the up key, [1] the latest
     * selection and [3] is cleared on leaving a page.
     */
    private byte[] bytesA;
    private byte[][] actors;
    private byte[][] aiStates;
    private short[][] playerUnits;
    private int playerIndex;
    private short[][] enemyUnits;
    private int[] turnFlags;
    private short[][] spiritEffect;
    private short[][] ghostsA;
    private byte[] bytesC;
    private short[][] ghostsB;
    private byte[] bytesD;
    private short[][] ghostsC;
    private byte[] bytesE;
    private byte[] bytesG;
    private short[][] tankRows;
    private short[][] bossRows;
    private short[][] effectRows;
    private short[][] blockers;
    private short[][] supportUnits;
    private short[][] effectSlots;
    private short[][] menuEffects;
    private int[] cellValues;
    private byte[] attackMask;
    private byte[][] cellSizes;
    private byte[][] cellFlags;
    private byte[][] cellMap;
    private short[][] gridAA;
    private short[][] blockMap;
    private short[] costs;

    /**
     * Each call runs only the step numbered by stepCounters[0] and then increments it, so the
     * caller must keep calling. Empty steps still use up one call. When the counter equals
     * stepCounters[10], no step runs: state becomes st_load_all_done and the counter resets to 0.
     * For example, with an end value of 35, steps 0 to 34 take 35 calls and the 36th call
     * finishes.
     */
    private void runStageStep() {
        if (stepCounters[0] == stepCounters[10]) {
            this.state = this.st_load_all_done;
            this.stepCounters[0] = 0;
            return;
        } else {
            // Step 0 clears the per-stage runtime fields before the layer loads, so nothing from
            // the previous stage carries over.
            if (stepCounters[0] == 0) {
                flags2[11] = -2;
                counts[1] = 0;
                counters[0] = 0;
                counters[1] = 0;
                phase2 = 1;
                currentEffect = 0;
                flagged = 0;
                busy = false;
                resetAll();
                // Reallocated every stage as 40 rows of 20, then passed through clearFlags.
                effectSlots = new short[40][20];
                clearFlags(effectSlots);
                // On a map's first stage, stageCleared gets one entry per stage of the map,
                // allocated only if it is null. If stage 0 is not marked cleared (1), every entry
                // is reset to -1. Otherwise earlier progress is kept.
                if (stageIndex == 0) {
                    if (stageCleared == null) {
                        stageCleared = new byte[stageNpcs[currentMaps[campaign][0]].length];
                    }
                    if (stageCleared[stageIndex] != 1) {
                        for (int i1 = 0; i1 < stageCleared.length; i1++) {
                            stageCleared[i1] = -1;
                        }
                    }
                }
                loadLayer(stageNpcs[currentMaps[campaign][0]][stageIndex]);
                // One entry per element of cellMap[1].
                cellValues = new int[cellMap[1].length];
            } else if (stepCounters[0] == 1) {
                // Single-element holder for the image_data frame chosen by NPC id below.
                int[] musicPath = new int[1];
                byte npcId = stageNpcs[currentMaps[campaign][0]][stageIndex];

                animations[14] = loadImage(animations[14], "npc_1_animation");

                int index = 0;
                // Each NPC id range, plus one extra id, selects the image_data frame, the sound
                // index and in some cases an extra NPC animation slot. For example, id 20 falls in
                // 17..27 and gives frame 3, index 3 and slot 16. An id matching no range leaves
                // frame 0 and index 0.
                if (npcId >= 0 && npcId <= 8 || npcId == 61) {
                    musicPath[0] = 5;
                    animations[17] = loadImage(animations[17], "npc_4_animation");
                    index = 1;
                } else if (npcId >= 9 && npcId <= 16 || npcId == 64) {
                    musicPath[0] = 6;
                    animations[15] = loadImage(animations[15], "npc_2_animation");
                    index = 2;
                } else if (npcId >= 17 && npcId <= 27 || npcId == 63) {
                    musicPath[0] = 3;
                    animations[16] = loadImage(animations[16], "npc_3_animation");
                    index = 3;
                } else if (npcId >= 28 && npcId <= 35 || npcId == 62) {
                    musicPath[0] = 2;
                    index = 4;
                } else if (npcId >= 36 && npcId <= 46 || npcId == 65) {
                    musicPath[0] = 1;
                    animations[18] = loadImage(animations[18], "npc_5_animation");
                    index = 5;
                } else if (npcId >= 47 && npcId <= 60 || npcId == 66) {
                    musicPath[0] = 0;
                    index = 6;
                }
                // The current player is released before the field is replaced by the player for
                // the new track.
                soundManager.release(player);
                soundManager.load(index, "sound");
                player = soundManager.createPlayer(soundManager.trackName(index), "mid", -1);
                // Step 2 builds the tile grid from this image, so this step must come first.
                animations[13] = loadImageAt(animations[13], "image_data", musicPath[0]);

            } else if (stepCounters[0] == 2) {
                // Build tile grid
                buildTileGrid(animations[13], cellSizes);
            } else if (stepCounters[0] == 3) {
                // Load game menu
                animations[24] = loadImage(animations[24], "game_menu_animation");
                loadData(12, 270, "game_menu_data", null, 0);
            } else if (stepCounters[0] == 4) {
                // Init effect spirit object
                spiritEffect = new short[1][18];
                clearFlags(spiritEffect);

                // The single spiritEffect row, cleared above, is filled by spawnShot with the
                // current phase.
                EntityController.spawnShot(spiritEffect, 0, 0, 0, 320, 0, 0, phase, 1);

            } else if (stepCounters[0] == 5) {
            } else if (stepCounters[0] == 6) {
                // Skip
            } else if (stepCounters[0] == 7) {
                // Load vision images
                animations = loadImages(animations, "vision_animation", frameCounts[14]);
                // Halo image goes in slot 29, after loadImages may have replaced the array.
                animations[29] = loadImage(animations[29], "halo_animation");
            } else if (stepCounters[0] == 8) {
                // Load vision data
                loadData(7, 7082, "vision_data", null, 0);
            } else if (stepCounters[0] == 9) {
                // Load self images
                animations[0] = loadImageAt(animations[0], "self_animation", phase);
            } else if (stepCounters[0] == 10) {
                // Load self data
                loadData(4, 24728, "self_data", new int[]{phase}, 1);
            } else if (stepCounters[0] == 11) {
                // Load trap images
                if ((stageNpcs[currentMaps[campaign][0]][stageIndex] != 16) && (stageNpcs[currentMaps[campaign][0]][stageIndex] != 27))
                    animations[19] = loadImage(animations[19], "trap_animation");
            } else if (stepCounters[0] == 12) {
                // Load trap data
                if ((stageNpcs[currentMaps[campaign][0]][stageIndex] != 15) && (stageNpcs[currentMaps[campaign][0]][stageIndex] != 27))
                    loadData(6, 3246, "trap_data", null, 0);
            } else if (stepCounters[0] == 13) {
                // Skip
            } else if (stepCounters[0] == 14) {
                // Load NPC data
                int npcId = stageNpcs[currentMaps[campaign][0]][stageIndex];
                // The blocker list for this NPC id is replaced before buildTriggers runs.
                blockers = loadObjectList(blockers, "npc", npcId);
                buildTriggers();
            } else if (stepCounters[0] == 15) {
                // Load enemy images
                if (stageCleared[stageIndex] != 1) {
                    enemyKind = new int[1];
                    // For maps whose first flag is 1, the kind comes from column 2 of the
                    // stageEnemies row whose column 0 matches the map, or from row 0 if none
                    // matches. Otherwise maps up to 10 use kind 0, maps 11 to 20 use nextRandom()
                    // % 3 and later maps use nextRandom() % 4.
                    if (mapFlags[campaign][currentMaps[campaign][0]][0] == 1) {
                        int index = 0;
                        for (int i1 = 0; i1 < stageEnemies.length; i1++) {
                            if (stageEnemies[i1][0] == currentMaps[campaign][0]) {
                                index = i1;
                                break;

                            }
                        }
                        enemyKind[0] = stageEnemies[index][2];
                    } else if ((currentMaps[campaign][0] <= 10)) {
                        enemyKind[0] = 0;
                    } else if (currentMaps[campaign][0] <= 20) {
                        enemyKind[0] = (int) (GameBase.nextRandom() % 3);
                    } else {
                        enemyKind[0] = (int) (GameBase.nextRandom() % 4);
                    }

                    System.out.println("kind enemy : "+enemyKind[0]);

                    // Enemy image frame is the chosen kind.
                    animations[1] = loadImageAt(animations[1], "enemy_animation", enemyKind[0]);
                }
            } else if (stepCounters[0] == 16) {
                // Load enemy data
                if (stageCleared[stageIndex] != 1)
                    loadData(3, 8366, "enemy_data", enemyKind, 4);
            } else if (stepCounters[0] == 17) {
            } else if (stepCounters[0] == 18) {
                // Init units
                renderer.initActor(
                        1, playerUnits, playerIndex, phase, stageIndex
                    , stageCleared, 0, 0, campaign
                    , currentMaps, unitInfo, unitData, moveDir, supportUnits, jumpTarget, actors
                );
                // On the map's last stage, a flagged map spawns enemies, sets turnFlags to {0, 1},
                // sets phase2 to 0, points both cameraPos entries at the last enemy index and
                // initialises renderer state 2 for enemyUnits[0]. An unflagged map spawns tanks
                // instead.
                short map = currentMaps[campaign][0];
                if (stageIndex == stageNpcs[map].length - 1) {
                    if (mapFlags[campaign][map][0] == 1) {
                        spawnEnemies(map);
                        turnFlags = new int[2];
                        turnFlags[0] = 0;
                        turnFlags[1] = 1;
                        phase2 = 0;
                        cameraPos[0] = enemyUnits.length-1;
                        cameraPos[1] = enemyUnits.length-1;
                        renderer.initState(2, enemyUnits[0], blockMap, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                    } else {
                        spawnTanks();
                        cameraPos[0] = enemyUnits.length;
                        cameraPos[1] = enemyUnits.length;
                    }
                }
                else {
                    // On an already cleared stage, every enemy row gets -1 in column 11, the
                    // marker the pools here also use for empty rows, and cameraPos becomes {0,
                    // enemy count}.
                    if (stageCleared[stageIndex] == 1) {
                        for (int i1 = 0; i1 < enemyUnits.length; i1++) {
                            enemyUnits[i1][11] = -1;
                        }
                        cameraPos[0] = 0;
                        cameraPos[1] = enemyUnits.length;
                    } else {
                        spawnTanks();
                        cameraPos[0] = enemyUnits.length;
                        cameraPos[1] = enemyUnits.length;
                    }
                }
                // Player state is initialised only after enemy setup, then units are bound and the
                // move table is built from cellFlags.
                renderer.initState(1, playerUnits[playerIndex], blockMap, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                renderer.bindUnits(playerIndex, playerUnits, gridAA, unitData);
                moveOptionsA = buildMoveTable(moveOptionsA, cellFlags);
            } else if (stepCounters[0] == 19) {
                // Load Boss data
                int npcId = stageNpcs[currentMaps[campaign][0]][stageIndex];
                short map = currentMaps[campaign][0];
                // NPC id 16 loads the desert boss (index 0) and id 27 the ocean boss (index 1).
                if ((npcId == 16) || (npcId == 27)) {
                    int bossIndex = 0;
                    try {
                        if (npcId == 16) {
                            // Desert
                            animations[8] = loadImage(animations[8], "desert_boss_animation");
                            bossIndex = 0;
                        } else if (npcId == 27) {
                            // Ocean
                            animations = loadImages(animations, "ocean_boss_animation", frameCounts[3]);
                            bossIndex = 1;
                        }
                        // If either load throws, the rest of the try block, including setupBoss,
                        // is skipped and the trace is printed. The counters below are still set.
                        loadData(5, 5642, "boss_data", new int[]{bossIndex}, 1);
                        setupBoss(bossIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Boss stages get -100 and 2 in these counters. Other stages drop bossRows and
                    // use 0 and either 0 or 50, depending on the map flag.
                    stepCounters[1] = -100;
                    stepCounters[11] = 2;
                } else {
                    if (mapFlags[campaign][map][0] != 0) {
                        bossRows = null;
                        stepCounters[1] = 0;
                        stepCounters[11] = 0;
                    } else {
                        bossRows = null;
                        stepCounters[1] = 0;
                        stepCounters[11] = 50;
                    }
                }

            } else if (stepCounters[0] == 20) {
            } else if (stepCounters[0] == 21) {
            } else if (stepCounters[0] == 22) {

            } else if (stepCounters[0] == 23) {
                // Load item images
                animations[26] = loadImage(animations[26], "item_animation");
                loadData(15, 2738, "item_data", null, 0);
            } else if (stepCounters[0] == 24) {
                // Load material images
                animations[25] = loadImage(animations[25], "materials_animation");
                loadData(14, 400, "materials_data", null, 0);
            } else if (stepCounters[0] == 25) {

            } else if (stepCounters[0] == 26) {

            } else if (stepCounters[0] == 27) {
                // Initial data
                computeTileMask(mapInfo[campaign][currentMaps[campaign][0]][1]);
                // Mode 0 puts handleKeys2 in play mode, and soft-key mode 4 goes with it; every
                // return to mode 0 restores it.
                bufferA[0] = 0;
                input.setSoftKeyMode((byte)4);
            } else if (stepCounters[0] == 28) {

            } else if (stepCounters[0] == 29) {

            } else if (stepCounters[0] == 30) {

            } else if (stepCounters[0] == 31) {

            } else if (stepCounters[0] == 32) {

            } else if (stepCounters[0] == 33){

            } else if (stepCounters[0] == 34) {
                moveDir[0] = 0;
                moveDir[1] = 0;
                // Last step: movement is cleared and the stage music starts on midiTrack.
                soundManager.play(player, midiTrack);
            }
            stepCounters[0]++;
        }
    }

    /**
     * Builds one 24-column boss row filled with -1. Column 11 is set to 1, column 20 to the type,
     * and six bossSpawns values go into columns 12, 13, 21, 22, 16 and 17. A matching 22-byte AI
     * row gets its starting values.
     */
    private void setupBoss(int type) {
        // Initial boss data
        bossRows = new short[1][];
        for (short i1 = 0; i1 < bossRows.length; i1++) {
            bossRows[i1] = new short[24];
            for (int j = 0; j < bossRows[i1].length; j++) {
                bossRows[i1][j] = -1;
            }
        }
        aiStates = new byte[1][];
        for(int i1 = 0; i1 < aiStates.length; i1++){
            aiStates[i1] = new byte[22];
        }
        bossRows[0][11] = 1;
        bossRows[0][6] = 24;
        bossRows[0][6] = 24;
        bossRows[0][20] = (short)type;
        bossRows[0][12] = bossSpawns[type][0];
        bossRows[0][13] = bossSpawns[type][1];
        bossRows[0][21] = bossSpawns[type][2];
        bossRows[0][22] = bossSpawns[type][3];
        bossRows[0][16] = bossSpawns[type][4];
        bossRows[0][17] = bossSpawns[type][5];

        aiStates[0][0] = 50;
        aiStates[0][1] = 120;
        aiStates[0][17] = 10;
        aiStates[0][9] = 0;
        aiStates[0][19] = 30;

        // Type 0 gets three pools of 30 rows of 25 shorts. Each row has -1 in column 11 and a
        // companion byte of -1, marking it empty.
        if(bossRows[0][20] == 0 ){
            ghostsA = new short[30][];
            bytesC = new byte[30];
            for (int i = 0; i < bytesC.length; i++) {
                ghostsA[i] = new short[25];
                ghostsA[i][11] = -1;
                bytesC[i] = -1;
            }

            ghostsB = new short[30][];
            bytesD = new byte[30];
            for (int i = 0; i < bytesD.length; i++) {
                ghostsB[i] = new short[25];
                ghostsB[i][11] = -1;
                bytesD[i] = -1;
            }

            ghostsC = new short[30][];
            bytesE = new byte[30];
            for (int i = 0; i < bytesE.length; i++) {
                ghostsC[i] = new short[25];
                ghostsC[i][11] = -1;
                bytesE[i] = -1;
            }

        }else if(bossRows[0][20] == 1){
            effectRows = new short[4][];
            // Four cells around the boss position at (12, 13). A boss at (10, 5) gives (9, 3), (9,
            // 6), (13, 3) and (13, 6).
            short[][] cornerCells = {
                {(short) (bossRows[0][12]-1), (short) (bossRows[0][13]-2)},
                {(short) (bossRows[0][12]-1), (short) (bossRows[0][13]+1)},
                {(short) (bossRows[0][12]+3), (short) (bossRows[0][13]-2)},
                {(short) (bossRows[0][12]+3), (short) (bossRows[0][13]+1)}
            };

            for(int i1 = 0; i1 < effectRows.length; i1++){
                effectRows[i1] = new short[20];
                effectRows[i1][11] = 1;
                effectRows[i1][6] = 8;
                effectRows[i1][6] = 0;
                effectRows[i1][12] = cornerCells[i1][0];
                effectRows[i1][13] = cornerCells[i1][1];

                // Each corner row gets its own value in column 5, from 12 to 15.
                effectRows[i1][5] = (short)(12 + i1);
                effectRows[i1][0] = 1;

            }

            // Type 1 also gets a 30-row tank pool, marked empty like the ghost pools.
            tankRows = new short[30][];
            bytesG = new byte[30];

            for (int i = 0; i < bytesG.length; i++) {
                tankRows[i] = new short[25];
                tankRows[i][11] = -1;
                bytesG[i] = -1;
            }
        }
    }
    /**
     * Dispatches on bufferA[0] using key masks taken from fixed Hud.keyMasks indexes. Nothing
     * happens while GameBase.inputBlocked() is true.
     */
    private void handleKeys2(int[] inputBits) {
        final int mg_k_kb_up = Hud.keyMasks[6];
        final int mg_k_kb_down = Hud.keyMasks[7];
        final int mg_k_kb_left = Hud.keyMasks[21];
        final int mg_k_kb_right = Hud.keyMasks[23];
        final int mg_k_kb_speed = Hud.keyMasks[14];

        if (GameBase.inputBlocked())
            return;

        // Play mode: up opens the menu (mode 1) with 8 empty menuEffects rows, down pauses (mode
        // 2), and both stop the music. Otherwise unit input is read only while actors columns 16
        // and 6 are equal.
        if (bufferA[0] == 0) {
            if ((inputBits[0] & mg_k_kb_up) != 0) {
                bufferA[0] = 1;
                SoundManager.stop(player);
                input.setSoftKeyMode((byte)0);
                menuEffects = new short[8][];
                for (int i1 = 0; i1 < menuEffects.length; i1++) {
                    menuEffects[i1] = new short[20];
                    menuEffects[i1][11] = -1;
                }
            }

            else if ((inputBits[0] & mg_k_kb_down) != 0) {
                bufferA[0] = 2;
                SoundManager.stop(player);
                input.setSoftKeyMode((byte)0);
            }

            else if (actors[playerIndex][16] == actors[playerIndex][6]) {
                if (phase2 == 0) {
                    return;
                } else if ((playerUnits[playerIndex][20] < 0) && (actors[playerIndex][14] == 0)
                    && (actors[playerIndex][16] == actors[playerIndex][6])) {

                    // Select direction
                    if (input.actionKey() != -1 ) {
                        playerUnits[playerIndex][28] = 1;
                        actors[playerIndex][8] = 100;
                    } else if (((inputBits[0] & mg_k_kb_left) != 0) || ((inputBits[0] & mg_k_kb_right) != 0)) {
                        playerUnits[playerIndex][28] = 2;
                        actors[playerIndex][8] = 100;
                    }
                    if (input.direction() != -1 ) {
                        actors[playerIndex][8] = 100;
                        if (playerUnits[playerIndex][21] >= 0) {
                            playerUnits[playerIndex][19] = (short)input.altDirection();
                        } else {
                            playerUnits[playerIndex][19] = (short)input.direction();
                        }
                    }
                } else {
                    // In any other state, only a unit with 3 in column 23 still takes left or
                    // right.
                    if (playerUnits[playerIndex][23] == 3) {
                        // left right
                        if (((inputBits[0] & mg_k_kb_left) != 0) || ((inputBits[0] & mg_k_kb_right) != 0)) {
                            playerUnits[playerIndex][28] = 2;
                            actors[playerIndex][8] = 100;
                        }
                    }
                }
            }
        } else if (bufferA[0] == 1) {
            // Menu page 0: up opens the entry in bytesA[0], and down decrements the page.
            if (bytesA[2] == 0) {
                if ((inputBits[0] & mg_k_kb_up) != 0) {
                    bytesA[2] = bytesA[0];
                    if(bytesA[2] == 3){
                        difficulty = 0;
                    }
                    if (bytesA[2] == 2) {
                        // Page 2 lays out option text and spawns one effect per menuLayout item.
                        // Each row has its item count in [1] and pairs of item id and column from
                        // [2]. The x position is 27 + column * 24, so column 2 gives 75.
                        optionLabels = TextLayout.split(menuTexts, 12, 9);
                        for (int i1 = 0; i1 < menuLayout.length; i1++) {
                            for (int k = 0; k < menuLayout[i1][1]; k++) {
                                EntityController.spawnEffect(
                                    menuEffects,
                                    0, 0, 0, 27 + menuLayout[i1][3 + k*2] * 24, 12, 0,
                                    itemKinds[menuLayout[i1][2 + k*2]],
                                    1, menuLayout[i1][2 + k*2], 100
                                );
                            }
                        }
                    }
                } else if ((inputBits[0] & mg_k_kb_down) != 0) {
                    bytesA[2]--;

                }
                if (input.selection() != -1)
                    bytesA[1] = input.selection();
            } else if (bytesA[2] == 2) {
                if ((inputBits[0] & mg_k_kb_down) != 0) {
                    bytesA[2] = 0;
                    bytesA[3] = 0;
                }

                if (input.selection() != -1)
                    bytesA[1] = input.selection();
            } else if (bytesA[2] == 3) {
                // Page 3: down copies midiTrack into musicFlag. Up does the reverse and restarts
                // the music. With difficulty 1, up also overwrites flags2 from the 13-entry
                // template, so flags2 must be at most 13 long, and saves it.
                if ((inputBits[0] & mg_k_kb_down) != 0) {
                    bytesA[3] = 0;
                    bytesA[2] = 0;
                    musicFlag = midiTrack;
                } else if ((inputBits[0] & mg_k_kb_up) != 0) {
                    bytesA[3] = 0;
                    bytesA[2] = 0;
                    midiTrack = musicFlag;
                    soundManager.play(player, midiTrack);
                    if(difficulty == 1) {
                        byte[] status = {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -2
                        };
                        for (int i1 = 0; i1 < flags2.length; i1++) {
                            flags2[i1] = status[i1];
                        }
                        writeMapRecord((slot * 11) + 10, flags2);
                    }
                }

                if (input.selection() != -1) {
                    bytesA[1] = input.selection();
                }
            }

        } else if (bufferA[0] == 2) {
            // Pause mode: down resumes play mode and the music.
            if ((inputBits[0] & mg_k_kb_down) != 0) {
                bufferA[0] = 0;
                soundManager.play(player, midiTrack);
                input.setSoftKeyMode((byte)4);
            }

        } else if (bufferA[0] == 3) {

            // Each call before the delay ends only increments stepCounters[2]. With a limit of 30,
            // the speed key is ignored for 30 calls.
            if (stepCounters[2] == stepCounters[12]) {
                if ((inputBits[0] & mg_k_kb_speed) != 0) {
                    bufferA[0] = 0;
                    if (currentEffect != 11) {
                        if (currentEffect == 12) {
                            writeMapRecord((slot * 11) + 10, flags2);
                        } else {
                            flags2[currentEffect] = 1;
                            writeMapRecord((slot * 11) + 10, flags2);
                        }
                    }
                    // After saving, the player state is reinitialised and the delay, effect and
                    // soft-key state return to their play-mode values.
                    renderer.initState(1, playerUnits[playerIndex], blockMap, attackMask, costs, cellSizes, playerUnits, activeBuffer);
                    currentEffect = -1;
                    counts[1] = 0;
                    stepCounters[2] = 0;
                    stepCounters[12] = 30;
                    input.setSoftKeyMode((byte)4);
                    input.resetKeys();
                }
            } else {
                stepCounters[2]++;
            }

        }
    }
}
