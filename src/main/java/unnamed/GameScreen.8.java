/*
 * Runs per-frame logic for units stored as short rows with fixed slots: [11] is -1 for a free
 * slot, [12]/[13] are the whole cell column and row, [14]/[15] are sub-cell offsets, [18]/[19]
 * hold a direction, [20]/[21] a velocity and [22] a value that is checked against zero and passed
 * on contact. Actors step on a counter cadence held in byte rows, are renormalized into cells and
 * clamped to a bounded area. A behavior routine picks attack modes from cooldowns and fills free
 * slots of pooled arrays. Those pools are then moved and tested for overlap with the current
 * player unit. Per-slot marks in a byte array tell removeDead which slots to free.
 */
package unnamed;

public final class GameScreen extends GameBase {

    public EntityController renderer = null;
    public Settings moveSolver;
    /**
     * Holds the five values from the last move-solver call; indexes 0 to 3 are the steps for up,
     * down, left and right as used by the switch in applyAiMoves. Each call overwrites it, and the
     * clamps there zero the direction that hit a wall.
     */
    private int[] layerFlags = new int[5];

    private Messenger effectBuffer = new Messenger();
    private Messenger eventQueue = new Messenger();

    private byte[][] actors;
    private byte[][] aiStates;
    private short[][] playerUnits;
    private int playerIndex;

    private short[][] board;

    private short[][] layerA;

    private short[][] layerB;

    private short[][] layerC;

    private short[][] chasers;

    private short[][] bossRows;

    private short[][] effectRows;

    private byte[] attackMask;

    private byte[][] cellSizes;

    /**
     * Returns at once for a free slot. Otherwise counter [6] rises by one per call until it equals
     * [16]; only then does the actor move, and both are reset to 0, so later calls act every time
     * unless [16] is raised again.
     */
    private void advanceActor(short[] unit, byte[][] stats, byte[] targetSize, int index) {
        if (unit[11] == -1)  return;

        if (aiStates[index][6] == aiStates[index][16]) {
            // The heading is re-picked only when counter [9] reaches [19]. The switch below moves
            // only for 0 (up) or 1 (down); any other value leaves the offset unchanged.
            if (aiStates[index][9] == aiStates[index][19]) {
                unit[19] = (short) (byte) Geometry.abs(Geometry.random() % 2);
                unit[18] = unit[19];
                aiStates[index][9]=0;
            } else {
                aiStates[index][9]++;
            }

            switch (unit[18]) {
                case 0:// up
                    // Speed [21] is added to the vertical sub-cell offset, which snapToCell then
                    // carries into whole rows.
                    unit[15] -= unit[21];
                    break;
                case 1:// down
                    unit[15] += unit[21];
                    break;
            }

            // stats[0][5] and stats[0][4] act as cell height and width, so both must be non-zero.
            snapToCell(unit, stats[0][5], stats[0][4]);
            // clamp horizontal
            if (unit[12] * 24 + unit[14] >= (targetSize[0]-1) * 24) {
                unit[12] = (short) (targetSize[0]-1);
                unit[14] = 0;
            } else if (unit[12] * 24 + unit[14] <= 0) {
                unit[12] = 0;
                unit[14] = 0;
            }

            // clamp vertical
            if (unit[13] * 24 + unit[15] >= targetSize[1] * 24) {
                unit[13] = (short) targetSize[1];
                unit[15] = 0;
            } else if (unit[13] * 24 + unit[15] <= 24) {
                unit[13] = 1;
                unit[15] = 0;
            }

            // update effect rows
            if (effectRows != null) {
                short[][] offsets = {{(short) (unit[12]-1), (short) (unit[13]-2)},
                                     {(short) (unit[12]-1), (short) (unit[13]+1)},
                                     {(short) (unit[12]+3), (short) (unit[13]-2)},
                                     {(short) (unit[12]+3), (short) (unit[13]+1)}};
                for (int i = 0; i < effectRows.length; i++) {
                    if (effectRows[i][11] == 1) {
                        effectRows[i][12] = offsets[i][0];
                        effectRows[i][13] = offsets[i][1];
                        effectRows[i][14] = unit[14];
                        effectRows[i][15] = unit[15];
                    }
                }
            }
            aiStates[index][6] = 0;
            aiStates[index][16] = 0;
        } else {
            aiStates[index][6]++;
        }
    }

    /**
     * Gets per-direction steps from moveSolver, falling back to computeBlockedMoves when element
     * [4] of the first result is 0. It then turns the unit, steps it, renormalizes and clamps it,
     * and returns the same array it was given, changed in place.
     */
    private short[] applyAiMoves(short[] unit,
                                 int offCol, int offRow,
                                 int cellH, int cellW,
                                 int cellCol, int cellRow,
                                 int cellHndex, int cellWndex,
                                 byte[][] costTable, byte[][] dirTable,
                                 byte[][] indexTable, byte[] opt,
                                 byte flags, byte[][] coordTable,
                                 short[][] paramTable, byte[] booleanFlags,
                                 Messenger flipFlags) {

        int[] move = new int[5];
        if (move[4] == 0) {
            move = moveSolver.computeMoves((short) offCol, (short) offRow, (short) cellH, (short) cellW,
                    (short) cellCol, (short) cellRow, (short) cellHndex, (short) cellWndex,
                    costTable, dirTable, indexTable, opt, flags, coordTable, flipFlags);
        }
        if (move[4] == 0) {
            int[] move2 = moveSolver.computeBlockedMoves((short) offCol, (short) offRow, (short) cellH, (short) cellW,
                    (short) cellCol, (short) cellRow, (short) cellHndex, (short) cellWndex,
                    paramTable, costTable, booleanFlags);
            // Copied element by element into move, so move2 must have at least five entries.
            for (int i = 0; i < move.length; i++) {
                move[i] = move2[i];
            }
        }

        // Stored in the field so that the clamp steps below can zero the blocked direction for the
        // caller to read.
        for (int i = 0; i < move.length; i++) {
            layerFlags[i] = move[i];
        }


        // A vertical heading (0 or 1) switches to horizontal when a left or right step exists,
        // preferring left; a horizontal heading switches to vertical, preferring up. For example,
        // heading 0 with layerFlags {3,0,0,2,1} becomes 3, and the offset [14] grows by 2.
        if (unit[19] == 0) {
            if (layerFlags[2] != 0) {
                unit[19] = 2;
                unit[18] = 2;
            } else if (layerFlags[3] != 0) {
                unit[19] = 3;
                unit[18] = 3;
            }
        } else if (unit[19] == 1) {
            if (layerFlags[2] != 0) {
                unit[19] = 2;
                unit[18] = 2;
            } else if (layerFlags[3] != 0) {
                unit[19] = 3;
                unit[18] = 3;
            }
        } else if (unit[19] == 2) {
            if (layerFlags[0] != 0) {
                unit[19] = 0;
                unit[18] = 0;
            } else if (layerFlags[1] != 0) {
                unit[19] = 1;
                unit[18] = 1;
            }
        } else if (unit[19] == 3) {
            if (layerFlags[0] != 0) {
                unit[19] = 0;
                unit[18] = 0;
            } else if (layerFlags[1] != 0) {
                unit[19] = 1;
                unit[18] = 1;
            }
        }

        switch (unit[18]) {
            case 0:// up
                unit[15] -= layerFlags[0];
                break;
            case 1:// down
                unit[15] += layerFlags[1];
                break;
            case 2:// left
                unit[14] -= layerFlags[2];
                break;
            case 3:// right
                unit[14] += layerFlags[3];
                break;
        }
        // Here the cell size comes from costTable[0][5] and costTable[0][4].
        snapToCell(unit, costTable[0][5], costTable[0][4]);

        // clamp horizontal
        if (unit[12] * 24 + unit[14] >= (booleanFlags[0]-1) * 24) {
            unit[12] = (short) (booleanFlags[0]-1);
            unit[14] = 0;
            layerFlags[3] = 0;
        } else if (unit[12] * 24 + unit[14] <= 0) {
            unit[12] = 0;
            unit[14] = 0;
            layerFlags[2] = 0;
        }

        // clamp vertical
        if (unit[13] * 24 + unit[15] >= booleanFlags[1] * 24) {
            unit[13] = (short) booleanFlags[1];
            unit[15] = 0;
            layerFlags[1] = 0;
        } else if (unit[13] * 24 + unit[15] <= 24) {
            unit[13] = 1;
            unit[15] = 0;
            layerFlags[0] = 0;
        }

        return unit;
    }
    /**
     * Folds sub-cell offsets into whole cells. With originX 24, column 3 and offset 30 give a
     * total of 102, which becomes column 4 and offset 6. Java division truncates toward zero, so a
     * total of -5 stays as column 0 and offset -5. A zero origin throws ArithmeticException.
     */
    private static void  snapToCell(short[] unit,  byte originY, byte originX) {
        // carry the sub-cell offsets over into whole cells
        short cellCol = (short) ((unit[12] * originX + unit[14]) / originX);
        short  cellOffset = (short) ((unit[12] * originX + unit[14]) % originX);

        unit[12] = cellCol;
        unit[14] = cellOffset;

        short cellId = (short) ((unit[13] * originY + unit[15]) / originY);
        short cellSlot = (short) ((unit[13] * originY + unit[15]) % originY);
        unit[13] = cellId;
        unit[15] = cellSlot;
    }

    /**
     * Acts only while [22] is positive and counter [6] equals [16]. actorM[i][4] is the current
     * mode (0 is idle), [8] is a phase, and [0] and [1] are cooldowns. The parameter layerA
     * shadows the field; this.layerA names the field.
     */
    private void runBehavior(byte[][] actorM, int i, short[][] layerA) {
        short[][] fire = {{0, 1, 4, 5, 6, 13}, {7, 8, 10, 11, 12, 14}};
        if (layerA[i][22] > 0) {
            if (actorM[i][6] == actorM[i][16]) {
                if (actorM[i][4] == 0) {
                    // The phase steps 0 to 1 or 2 to 3 once [22] drops below half of
                    // stageStats[0][3] (integer division, so with 100 the threshold is 50). Phases
                    // 1 and 3 are never raised again here.
                    if (actorM[i][8] == 1 ||
                            actorM[i][8] == 3)     {
                    } else if (layerA[i][22] < stageStats[0][3] / 2) {
                        actorM[i][8]++;
                    }
                }

                if (actorM[i][4] == 0) {
                    // In phases 0 and 1, a ready cooldown [1] starts mode 1 with the radial burst
                    // and reloads [1] to 50. In phases 2 and 3 it starts mode 2, reloads [1] to
                    // 120 and lowers the phase by 2, so 3 becomes 1.
                    if (actorM[i][8] == 0 ||
                            actorM[i][8] == 1) {
                        if (actorM[i][1] == 0) {
                            actorM[i][4] = 1;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][1] = 50;
                            spawnRadialShots();
                        }
                    } else if (actorM[i][8] == 2 ||
                            actorM[i][8] == 3) {
                        if (actorM[i][1] == 0) {
                            actorM[i][4] = 2;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][1] = 120;
                            actorM[i][8] -= 2;
                        }
                    }
                }

                if (actorM[i][4] == 0) {
                    // If the actor is still idle, phases 0 and 1 try mode 3 on cooldown [0] and
                    // then return either way. Phase 3 instead fires one of three random spawns.
                    if (actorM[i][8] == 0 ||
                            actorM[i][8] == 1) {
                        if (actorM[i][0] == 0) {
                            actorM[i][4] = 3;
                            layerA[i][1] = 0;
                            layerA[i][8] = 0;
                            actorM[i][0] = 60;
                        }
                        return;
                    } else if (actorM[i][8] == 3) {
                        if (actorM[i][0] == 0) {
                            // A result of 0 or 1 picks the first two branches; any other value
                            // takes the last one.
                            int a = Geometry.random() % 3;
                            if (a == 0)
                                EntityController.spawnEntity(layerC, (byte) (layerA[i][0] + 1), (byte) (layerA[i][1] - 1), (byte) 0, (byte) 0, cellSizes);
                            else if (a == 1)
                                spawnRadialShots();
                            else
                                spawnEntity(this.layerA, (byte) (layerA[i][12] + 1), (byte) (layerA[i][13] - 1), (byte) 0, (byte) 0);
                            // This reload applies to all three random choices.
                            actorM[i][0] = 50;
                        }
                    }
                }
            }
        }
    }

  /**
   * Fills only the first free slot; when every slot is in use, nothing is spawned. The new entry
   * is 12 by 12, has 40 in [22], and speed [18] is a third of cellSizes[0][4], so a width of 24
   * gives 8.
   */
  private void spawnEntity(short[][] layerA, byte syncInterval, byte currentTime, byte  eaten, byte lastEatenTime ) {
        for (int i = 0; i < layerA.length; i++) {

            if (layerA[i][11] == -1) {
                layerA[i][11] = 1;
                layerA[i][0] = 1;
                layerA[i][5] = 5;
                layerA[i][6] = 0;
                layerA[i][7] = 0;
                layerA[i][12] = (short)syncInterval;
                layerA[i][13] = (short)currentTime;
                layerA[i][14] = (short)eaten;
                layerA[i][15] = (short)lastEatenTime;
                layerA[i][16] = (short)12;
                layerA[i][17] = (short)12;
                layerA[i][18] = (short)(cellSizes[0][4] / 3);
                layerA[i][19] = (short)0;
                layerA[i][22] = (short)40;
                layerA[i][23] = (short)2;
                layerA[i][24] = (short)3;
                return;
            }
        }
    }

    /**
     * Same first-free-slot rule, but the velocity is given directly in [20] and [21], the box is 6
     * by 6, and [22] is 10.
     */
    private static void spawnProjectile(short[][] layerB, byte syncInterval, byte currentTime, byte eaten, byte lastEatenTime, byte direction, byte speed) {
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) {
                layerB[i][11] = 1;
                layerB[i][0] = 1;
                layerB[i][5] = 19;
                layerB[i][6] = 0;
                layerB[i][7] = 0;
                layerB[i][12] = (short)syncInterval;
                layerB[i][13] = (short)currentTime;
                layerB[i][14] = (short)eaten;
                layerB[i][15] = (short)lastEatenTime;
                layerB[i][16] = (short)6;
                layerB[i][17] = (short)6;
                layerB[i][20] = (short)direction;
                layerB[i][21] = (short)speed;
                layerB[i][22] = (short)10;
            return;
        }
    }
    }

    /**
     * Skips the whole pass while updates are suspended; free slots are skipped one by one.
     */
    private void updateAll(short[][] layerB, byte[] playUnlocked) {
        if(GameBase.isUpdateSuspended()) return;
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) continue;
            updateEntity(layerB, i, playUnlocked);
        }
    }

    /**
     * Boxes are built in pixels as column times cell width plus offset, with y lowered by the
     * height so that the position marks the box's bottom edge. A hit applies [22] to the player,
     * queues a tile and marks the slot 1; [24] reaching 0 marks it 1 as well.
     */
    private void updateEntity(short[][] layerB, int i, byte[] playUnlocked) {
        if(GameBase.isEntityUpdateSuspended()) return;
        if (Geometry.overlaps(playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14]
                , playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - playerUnits[playerIndex][17],
                 playerUnits[playerIndex][16], playerUnits[playerIndex][17],
                 layerB[i][12] * cellSizes[0][4] + layerB[i][14],
                 layerB[i][13] * cellSizes[0][5] + layerB[i][15] - layerB[i][17],
                 layerB[i][16], layerB[i][17])) {
            EntityController.spawnSprite(board, layerB[i][12], layerB[i][13], layerB[i][14], layerB[i][15],
                    0, 48, 8, 0, 7, 0, 0);
            renderer.applyEffect(effectBuffer, playerUnits[playerIndex], playerIndex, actors[playerIndex],
                    layerB[i][22], (byte) 4, (short) 0);
            queueTile((byte) 1, (byte) layerB[i][12], (byte) layerB[i][13], (byte) layerB[i][14], (byte) layerB[i][15],
                    (byte) 1, (byte) layerB[i][22], eventQueue);
            playUnlocked[i] = (byte) 1;
        }
        if (layerB[i][24] == 0) {
            playUnlocked[i] = (byte) 1;
            EntityController.spawnSprite(board, layerB[i][12], layerB[i][13], layerB[i][14], layerB[i][15],
                    0, 48, 8, 0, 7, 0, 0);
            queueTile((byte) 1, (byte) layerB[i][12], (byte) layerB[i][13], (byte) layerB[i][14], (byte) layerB[i][15],
                    (byte) 1, (byte) layerB[i][22], eventQueue);
        }
        // Movement happens only while the mark is still -1, so marks for live slots must start at
        // -1.
        if (playUnlocked[i] == -1) {
            // When timer [19] reaches 0, the velocity is re-aimed at the player, [24] drops by one
            // and [19] is reset to 20. Between re-aims the stored velocity is reused, so re-aiming
            // happens every 21 calls.
            if (layerB[i][19] == 0) {
                // aim at the player: split the speed along the direction to the player
                int dx = playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14] - (layerB[i][12] * cellSizes[0][4] + layerB[i][14]);
                int dy = playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - (layerB[i][13] * cellSizes[0][5] + layerB[i][15]);
                int a = Geometry.distance(dx, dy);
                int b = 0;
                int c = 0;
                // Speed [18] is split in proportion to dx and dy. With [18] = 8, dx = 30, dy = -40
                // and a = 50, the velocity becomes (4, -6), with the signs taken from dx and dy.
                int gof = Math.abs(layerB[i][18] * dy) / a;
                int leftx = Math.abs(layerB[i][18] * dx) / a;
                if (dx <= 0) b = -leftx;
                else b = leftx;
                if (dy <= 0) c = -gof;
                else c = gof;
                // The byte casts keep each velocity component within -128 to 127.
                layerB[i][20] = (short) (byte) b;
                layerB[i][21] = (short) (byte) c;

                layerB[i][12] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) / cellSizes[0][4]);
                layerB[i][13] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) / cellSizes[0][5]);
                layerB[i][14] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) % cellSizes[0][4]);
                layerB[i][15] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) % cellSizes[0][5]);
                layerB[i][24]--;
                layerB[i][19] = (short) 20;
            } else {
                layerB[i][12] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) / cellSizes[0][4]);
                layerB[i][13] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) / cellSizes[0][5]);
                layerB[i][14] = (short) (byte) ((layerB[i][12] * cellSizes[0][4] + layerB[i][14] + layerB[i][20]) % cellSizes[0][4]);
            layerB[i][15] = (short) (byte) ((layerB[i][13] * cellSizes[0][5] + layerB[i][15] + layerB[i][21]) % cellSizes[0][5]);
                layerB[i][19]--;
            }
        }
    }

    /**
     * Unlike updateAll, this pass has no suspension check.
     */
    private void moveAll(short[][] layerB, byte[] playUnlocked) {
        for (int i = 0; i < layerB.length; i++) {
            if (layerB[i][11] == -1) continue;
            moveEntity(layerB, i, playUnlocked);
        }
    }

    /**
     * Contact applies [22] to the player and marks the slot 1, without a sprite or tile. A live
     * entry that moves outside columns 0 to attackMask[0] or rows 0 to attackMask[1] (inclusive)
     * is marked 2.
     */
    private void moveEntity(short[][] layerA, int i, byte[] playUnlocked) {
        if (Geometry.overlaps(playerUnits[playerIndex][12] * cellSizes[0][4] + playerUnits[playerIndex][14]
                , playerUnits[playerIndex][13] * cellSizes[0][5] + playerUnits[playerIndex][15] - playerUnits[playerIndex][17],
                playerUnits[playerIndex][16], playerUnits[playerIndex][17],
                layerA[i][12] * cellSizes[0][4] + layerA[i][14],
                layerA[i][13] * cellSizes[0][5] + layerA[i][15] - layerA[i][17],
                layerA[i][16], layerA[i][17])) {
            renderer.applyEffect(effectBuffer, playerUnits[playerIndex], playerIndex, actors[playerIndex],
                    layerA[i][22], (byte) 4, (short) 0);
            playUnlocked[i] = 1;
        }

        if (playUnlocked[i] == -1) {
            layerA[i][12] = (short) (byte) ((layerA[i][12] * cellSizes[0][4] + layerA[i][14] + layerA[i][20]) / cellSizes[0][4]);
            layerA[i][13] = (short) (byte) ((layerA[i][13] * cellSizes[0][5] + layerA[i][15] + layerA[i][21]) / cellSizes[0][5]);
            layerA[i][14] = (short) (byte) ((layerA[i][12] * cellSizes[0][4] + layerA[i][14] + layerA[i][20]) % cellSizes[0][4]);
        layerA[i][15] = (short) (byte) ((layerA[i][13] * cellSizes[0][5] + layerA[i][15] + layerA[i][21]) % cellSizes[0][5]);

            if (layerA[i][12] < 0 || layerA[i][12] > attackMask[0]) {
                playUnlocked[i] = 2;
                return;
            }
            if (layerA[i][13] < 0 || layerA[i][13] > attackMask[1]) {
                playUnlocked[i] = 2;
            }
        }
    }

    /**
     * Marks 1 (hit) and 2 (left the area) both free their slot, and other values are left alone.
     * clearStates runs even when events is null. Every marked index must exist in actorStates.
     */
    private void removeDead(byte[] events, short[][] actorStates) {
        if (null != events) {
            for (int i = events.length - 1; i >= 0; i--) {
                if (events[i] == 1) {
                    actorStates[i][11] = (short) -1;
                } else if (events[i] == 2) {
                    actorStates[i][11] = (short) -1;
                }
            }
        }
        clearStates(events);
    }

    /**
     * Eight projectiles start one column right of and one row above bossRows[0], at 45-degree
     * steps, with 24 on an axis and 18 on each axis of a diagonal. Each takes a free slot in
     * layerB, so any beyond the free count are dropped.
     */
    private void spawnRadialShots() {
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 0, (byte) -24);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 18, (byte) -18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 24, (byte) 0);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 18, (byte) 18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) 0, (byte) 24);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -18, (byte) 18);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -24, (byte) 0);
        spawnProjectile(layerB, (byte) (bossRows[0][12] + 1), (byte) (bossRows[0][13] - 1), (byte) 14, (byte) -14, (byte) -18, (byte) -18);
    }

    /**
     * Picks an animation state by kind [20]. Kind 0 frees itself and clears three layers when [22]
     * falls to 0 or below. Kind 1 clears chasers and drives effectRows. Both count cooldowns [0]
     * and [1] down to 0, never below.
     */
    private void stepState(short[][] units, int i, byte[][] stats) {
        if (units[i][20] == 0) {
            int invincible = 0;
            short[][] health = {{0, 1, 4, 5, 6, 13}, {7, 8, 10, 11, 12, 14}};
            if (units[i][22] <= 0) {
                units[i][11] = -1;
                clearFlags(layerA);
                clearFlags(layerB);
                clearFlags(layerC);
            }

            // Phases 1 and 3 select the second row of health. Phase 3 returns just below, so only
            // phase 1 reaches that row; for example, phase 1 in mode 2 passes health[1][4], which
            // is 12.
            if (stats[i][8] == 1 ||
                stats[i][8] == 3) {
                invincible = 1;
            } else {
                invincible = 0;
            }

            stats[i][0] = (byte) (stats[i][0] != 0 ? stats[i][0] - 1 : 0);
            stats[i][1] = (byte) (stats[i][1] != 0 ? stats[i][1] - 1 : 0);
            // In phases 2 and 3 the mode is forced back to idle, and no state is set this call.
            if (stats[i][8] == 2 ||
                stats[i][8] == 3) {
                stats[i][4] = (byte) 0;
                return;
            }

            if (stats[i][4] != 0) {
                switch (stats[i][4]) {
                    case 1:
                            setState(units, i, 5, 4, health[invincible][3]);

                        break;
                    case 2:
                        setState(units, i, 5, 4, health[invincible][4]);
                        break;
                    case 3:
                            setState(units, i, 5, 3, health[invincible][1]);
                        return;
                }
            } else {
                // When idle, a counter that differs from its limit ([6]/[16] or [7]/[17]) selects
                // the moving state; otherwise the resting one is used.
                if (stats[i][6] != stats[i][16]) {
                    setState(units, i, 5, 6, health[invincible][5]);
                } else if (stats[i][7] != stats[i][17]) {
                    setState(units, i, 5, 6, health[invincible][5]);
                } else {
                    setState(units, i, 5, 1, health[invincible][0]);
                }
            }
        } else if (units[i][20] == 1) {

            short[] walkStop = {0,1,2,3,4, 18, 19};


            if (units[i][22] <= 0) {
                units[i][11] = -1;
                clearFlags(chasers);
            }

            stats[i][0] = (byte) (stats[i][0] != 0 ? stats[i][0] - 1 : 0);
            stats[i][1] = (byte) (stats[i][1] != 0 ? stats[i][1] - 1 : 0);

            if (stats[i][8] == 2 ||
                stats[i][8] == 3) {
                stats[i][4] = (byte) 0;
                return;
            }


            if (stats[i][4] != 0) {


                switch (stats[i][4]) {

                    case 1: {

                        // Modes 1 and 2 activate every follower row and reset its [0], giving [5]
                        // the value 5 or 6. Mode 3 deactivates only follower row 1.
                        for (int t = 0; t < effectRows.length; t++) {
                            effectRows[t][11] = 1;
                            effectRows[t][5] = 5;
                            effectRows[t][0] = 0;
                        }

                        setState(units, i, 5, 4, walkStop[3]);
                        break;
                    }
                    case 2: {

                        for (int t = 0; t < effectRows.length; t++) {
                            effectRows[t][11] = 1;
                            effectRows[t][5] = 6;
                            effectRows[t][0] = 0;
                        }
                        setState(units, i, 5, 4, walkStop[4]);

                        break;
                    }
                    case 3: {

                        effectRows[1][11] = -1;
                        setState(units, i, 5, 3, walkStop[1]);


                        break;
                    }
                    case 4: {


                        setState(units, i, 5, 3, walkStop[2]);
                        break;
                    }
                    case 5: {



                        setState(units, i,  5, 3, walkStop[2]);
                        break;
                    }
                }
            } else {
                // Counters [6]/[16] and [7]/[17] select separate entries of walkStop here, unlike
                // kind 0, which uses one entry for both.
                if (stats[i][6] != stats[i][16]) {
                    setState(units, i, 5, 5, walkStop[5]);
                } else if (stats[i][7] != stats[i][17]) {
                    setState(units, i,  5, 6, walkStop[6]);
                } else {
                    setState(units, i,  5, 1, walkStop[0]);
                }
            }

        }
    }



}
