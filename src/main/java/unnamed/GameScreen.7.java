/*
 * Runs per-frame unit logic for a grid-based board where every entity is a row in a short or byte
 * array, slot 11 set to -1 marks a free or removed row, slots 12/13 hold the cell, 14/15 the pixel
 * offset inside it, 16/17 the size and 18 the facing. initializeState allocates these pools and
 * must run first; it also expects gridA to be allocated already. Movement goes through
 * updateUnitMovement, which asks moveSolver and then renderer for a step, applies it along the
 * facing and clamps at the board edge. Enemy AI (updateUnitBrain, updateUnitAi), attacks
 * (advanceAnimationFrame, triggerUnitAction) and the win check (isWaveCleared) all share the same
 * unit arrays and the cell size in cellSizes[0][4]/[5].
 */
package unnamed;
import java.util.Random;

public final class GameScreen extends GameBase
{

    /**
     * Spawns projectiles, markers and events and resolves collisions; it is null until assigned,
     * so every method that reaches it needs it set first.
     */
    public EntityController renderer = null;
    public Settings moveSolver;
    /**
     * Starts at 1; isWaveCleared only checks the lead enemy against exits while this is 0, and
     * puts it back to 1 once that enemy reaches one.
     */
    private int phase2 = 1;
    /**
     * Index 3 counts active enemies that isWaveCleared removed because they overlapped a type-26
     * blocker.
     */
    private int[] counters2 = {0, 0, 0, 0};
    /**
     * One row per player unit holding enemyUnits indices ordered nearest first, with -1 in unused
     * places; advanceAnimationFrame rebuilds a row on each target scan.
     */
    private byte[][] boardTiles;
    /**
     * Indexed by the direction a moving enemy ended up with; a nonzero entry makes updateUnitBrain
     * remember the reverse direction as the one to avoid.
     */
    private int[] layerFlags = new int[5];
    private Messenger effectBuffer = new Messenger();
    /**
     * Stays null until initializeState replaces it with a Messenger built with argument 1.
     */
    private Messenger activeBuffer = null;
    private byte[][] moveOptionsA;
    private byte[][] directionOptions;
    private byte[] bufferA;
    private byte[] flags2;
    private short[][] gridA;
    private byte[][] actors;
    private byte[][] aiTimers;
    private byte[][] aiStates;
    private short[][] playerUnits;
    private int playerIndex;
    private short[][] enemyUnits;
    private byte[][] actorTargets;
    /**
     * Pool of 30 marker rows; slot 11 = -1 means free, and clearUnitOrders frees every row whose
     * slot 18 is 4.
     */
    private short[][] board;
    private short[][] bulletSprites;
    private short[][] doorSprites;
    private short[][] bullets;
    private byte[] bytesF;
    private short[][] bossRows;
    private short[][] blockers;
    private short[][] foregroundTiles;
    private Messenger hudBuffer;
    private byte[] attackMask;
    /**
     * Row 0 entries 4 and 5 multiply cell coordinates into pixels, so they act as the cell width
     * and height everywhere a position is compared.
     */
    private byte[][] cellSizes;
    private byte[][] cellFlags;
    private byte[][] cellMap;
    private short[][] gridAA;
    private short[][] gridAB;
    private int[][] blockMap2;
    private short[][] blockMap;
    private short[] costs;

    /**
     * Returns true when the unit's slot 25 has fallen to zero or below, and in that case also
     * marks the unit removed. On layouts whose first tile option is 1 it can also return true when
     * enough removed enemies stand on type-26 blockers. While phase2 is 0 only the lead enemy is
     * tested, and the method returns right after that test.
     */
    private boolean isWaveCleared(int stage, int slot, short[][] units, int unitIndex)
    {
        boolean cleared = false;
        if (units[unitIndex][25] <= 0)
        {
            units[unitIndex][11] = -1;
            cleared = true;
        }

        // Only layouts whose first option for this slot and stage is 1 use the exit rules; any
        // other layout depends on the health test alone.
        if (tileOptions[slot][stage][0] == 1)
        {
            if (phase2 == 0)
            {
                for (int b = 0; b < blockers.length; ++b)
                {
                    if (blockers[b][18] == 26)
                    {
                        // The unit's box starts at cell * cellSize + offset, and its top edge
                        // subtracts the height, so the box reaches upward from the unit's foot
                        // point. The blocker's box starts at its cell origin and ignores offsets.
                        if (Geometry.overlaps(enemyUnits[0][12] * cellSizes[0][4] + enemyUnits[0][14], enemyUnits[0][13] * cellSizes[0][5] + enemyUnits[0][15] - enemyUnits[0][17], enemyUnits[0][16], enemyUnits[0][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                        {
                            // Reaching an exit fires event 2, returns to phase 1 and removes the
                            // lead enemy, but the return value still comes from the health test
                            // alone.
                            this.renderer.triggerUnitEvent(2, units[unitIndex], this.blockMap, this.attackMask, this.costs, this.cellSizes, units, this.activeBuffer);
                            phase2 = 1;
                            enemyUnits[0][11] = -1;
                            return cleared;
                        }
                    }
                }

                return cleared;
            }

            int deadCount = 0;

            // Starts at 1, so the lead enemy is never counted, although it still counts toward
            // enemyUnits.length in the threshold below.
            for (int e = 1; e < enemyUnits.length; ++e)
            {
                // An active enemy on an exit is removed and counted in counters2[3] but is not
                // added to deadCount on this call. It only counts on a later call, once it is
                // inactive and still overlapping.
                if (enemyUnits[e][11] != -1)
                {
                    for (int b = 0; b < blockers.length; ++b)
                    {
                        if (blockers[b][18] == 26 && Geometry.overlaps(enemyUnits[e][12] * cellSizes[0][4] + enemyUnits[e][14], enemyUnits[e][13] * cellSizes[0][5] + enemyUnits[e][15] - enemyUnits[e][17], enemyUnits[e][16], enemyUnits[e][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                        {
                            ++this.counters2[3];
                            enemyUnits[e][11] = -1;
                            break;
                        }
                    }
                }
                else if (enemyUnits[e][11] == -1)
                {
                    for (int b = 0; b < blockers.length; ++b)
                    {
                        if (blockers[b][18] == 26)
                        {
                            if (Geometry.overlaps(enemyUnits[e][12] * cellSizes[0][4] + enemyUnits[e][14], enemyUnits[e][13] * cellSizes[0][5] + enemyUnits[e][15] - enemyUnits[e][17], enemyUnits[e][16], enemyUnits[e][17], blockers[b][12] * cellSizes[0][4], blockers[b][13] * cellSizes[0][5], blockers[b][16], blockers[b][17]))
                            {
                                ++deadCount;
                                break;
                            }
                        }
                    }
                }
            }

            // Integer division: with 10 enemy rows, 3 must be counted; with 2 rows the threshold
            // is 0, so this branch always returns true.
            if (deadCount >= enemyUnits.length / 3)
            {
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Clears the unit's slots 20 and 21 and frees every active kind-4 marker on the board,
     * whichever unit spawned it.
     */
    private void clearUnitOrders(int unitIndex, short[][] units)
    {
        units[unitIndex][20] = -1;
        units[unitIndex][21] = -1;

        for (int i = 0; i < board.length; ++i)
        {
            if (board[i][11] != -1 && board[i][18] == 4)
            {
                board[i][11] = -1;
            }
        }

    }

    /**
     * Two paths. For kind 4 on a type-5 unit it scans for targets once per arming, guarded by
     * bytes[21]. Every other case charges a per-slot counter and fires a projectile when the
     * counter is full and the unit's action state (slot 28) is 1.
     */
    private void advanceAnimationFrame(int unitIndex, short[][] units, short[][] targets, byte[][] bytes, byte kind)
    {
        if (kind == 4 && units[unitIndex][23] == 5)
        {
            if (bytes[unitIndex][21] == 0 && units[unitIndex][28] == 1)
            {
                // ruleTable column 4 + facing; -2 means no animation entry, anything else raises
                // animation flag bytes[4] to 1.
                if (ruleTable[units[unitIndex][23]][4 + units[unitIndex][18]] != -2)
                {
                    bytes[unitIndex][4] = 1;
                }

                // Capacity comes from gridAA[unitIndex][2]; a capacity of 0 gives empty arrays, so
                // no targets are recorded.
                this.boardTiles[unitIndex] = new byte[gridAA[unitIndex][2]];
                short[] best = new short[gridAA[unitIndex][2]];

                for (int i = 0; i < best.length; ++i)
                {
                    this.boardTiles[unitIndex][i] = -1;
                    best[i] = -1;
                }

                // Keep the nearest enemies sorted by distance
                for (int i = 0; i < enemyUnits.length; ++i)
                {
                    // Only active enemies that inRange accepts against blockMap become candidates.
                    if (enemyUnits[i][11] != -1)
                    {
                        if (inRange(enemyUnits[i], this.blockMap, 0))
                        {
                            for (int j = 0; j < best.length; ++j)
                            {
                                // Adds the absolute horizontal and vertical terms built from cell
                                // * size + offset; smaller values sort earlier.
                                int dist = Math.abs(playerUnits[unitIndex][12] * cellSizes[0][4] + playerUnits[unitIndex][14] - enemyUnits[i][12] * cellSizes[0][4] + enemyUnits[i][14]) + Math.abs(playerUnits[unitIndex][13] * cellSizes[0][5] + playerUnits[unitIndex][15] - enemyUnits[i][13] * cellSizes[0][5] + enemyUnits[i][15]);
                                if (best[j] == -1)
                                {
                                    best[j] = (short) dist;
                                    this.boardTiles[unitIndex][j] = (byte) i;
                                    break;
                                }

                                // Strict comparison, so ties keep the earlier enemy first. Example
                                // with capacity 3: distances 50, 30, 40 arrive in that order; 30
                                // shifts 50 to place 1, then 40 shifts 50 to place 2, leaving [30,
                                // 40, 50]. When the list is full, shifting drops the last entry.
                                if (best[j] > dist)
                                {
                                    for (int k = best.length - 2; k >= j; --k)
                                    {
                                        best[k + 1] = best[k];
                                        this.boardTiles[unitIndex][k + 1] = this.boardTiles[unitIndex][k];
                                    }

                                    best[j] = (short) dist;
                                    this.boardTiles[unitIndex][j] = (byte) i;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Spawns a one-off effect at the unit's position into the bullets pool.
                EntityController.spawnEffect(this.bullets, playerUnits[unitIndex][12], playerUnits[unitIndex][13], playerUnits[unitIndex][14], playerUnits[unitIndex][15], 12, 12, 1, 24, 1, 0, 0, -60, 10);
                // Set to 1 so the scan does not repeat until bytes[21] is back to 0.
                bytes[unitIndex][21] = 1;
            }
        }
        else
        {
            // The unit's slot 27 picks a charge slot: its counter sits at bytes[27 + 1] and its
            // limit ten places later. For slot 2 that is counter bytes[3] and limit bytes[13]. The
            // counter never passes its limit.
            if (bytes[unitIndex][units[unitIndex][27] + 1] < bytes[unitIndex][units[unitIndex][27] + 1 + 10])
            {
                ++bytes[unitIndex][units[unitIndex][27] + 1];
            }

            if (units[unitIndex][28] == 1 && bytes[unitIndex][units[unitIndex][27] + 1] == bytes[unitIndex][units[unitIndex][27] + 1 + 10])
            {
                if (kind == 4 && ruleTable[units[unitIndex][23]][4 + units[unitIndex][18]] != -2)
                {
                    bytes[unitIndex][4] = 1;
                }

                // Per-facing muzzle offsets: facings 0 and 1 shift x by 4, facings 2 and 3 shift y
                // by -7. They apply only when the charge slot is 2.
                int[][] offsets = {{4, 0}, {4, 0}, {0, -7}, {0, -7}};
                int offsetX = 0;
                int offsetY = 0;
                if (units[unitIndex][27] == 2)
                {
                    offsetX = offsets[units[unitIndex][18]][0];
                    offsetY = offsets[units[unitIndex][18]][1];
                }

                // Kind 4 passes the unit type's unitStats entry 1 as an extra value; other kinds
                // pass 0.
                this.renderer.spawnProjectile(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], (short) (byte) units[unitIndex][27], units[unitIndex][16], units[unitIndex][17], (byte) units[unitIndex][18], (short) (byte) units[unitIndex][26], (short) kind, kind == 4 ? (short) this.unitStats[units[unitIndex][23]][1] : (short) 0, targets, this.attackMask, offsetX, offsetY);
                // Emptying the counter and setting slot 28 to -1 makes each full charge fire only
                // once.
                bytes[unitIndex][units[unitIndex][27] + 1] = 0;
                units[unitIndex][28] = -1;
            }
        }

    }

    /**
     * Fires the unit's type-specific action once slot 4 of its targets row has reached slot 0
     * while the action state (slot 28) is 2. Afterwards it always empties that counter and the
     * matching actors charge slot, even for types 5 and above, which do nothing else.
     */
    private void triggerUnitAction(int unitIndex, short[][] units, short[][] targets)
    {
        if (units[unitIndex][28] == 2 && targets[unitIndex][4] == targets[unitIndex][0])
        {
            // ruleTable column 8 + facing; any value other than -2 sets animation flag actors[4]
            // to 2.
            if (ruleTable[units[unitIndex][23]][8 + units[unitIndex][18]] != -2)
            {
                actors[unitIndex][4] = 2;
            }

            switch (units[unitIndex][23])
            {
                case 0:
                    // Offsets indexed by facing: 5 px along x for facings 0/1, -4 px along y for
                    // facings 2/3.
                    int[][] offsets = {{5, 0}, {5, 0}, {0, -4}, {0, -4}};
                    this.renderer.spawnProjectile(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], (short) 3, units[unitIndex][16], units[unitIndex][17], (byte) units[unitIndex][18], (short) 80, (short) 4, (short) 0, this.bulletSprites, this.attackMask, offsets[units[unitIndex][18]][0], offsets[units[unitIndex][18]][1]);
                    break;
                case 1:
                    // Gives every active enemy the value in targets slot 3 as its order (slot 20)
                    // and a marker above it; updateUnitBrain skips enemies whose slot 20 is 0 or
                    // more.
                    for (int i = 0; i < enemyUnits.length; ++i)
                    {
                        if (enemyUnits[i][11] != -1)
                        {
                            enemyUnits[i][20] = targets[unitIndex][3];
                            EntityController.spawnMarker(board, enemyUnits[i][12], enemyUnits[i][13], enemyUnits[i][14], enemyUnits[i][15], 12, -12, 6, 1, 3, i, targets[unitIndex][3]);
                        }
                    }
                    break;
                case 2:
                    // Slot 29 is what updateUnitBrain reads for a type-2 player when it decides
                    // whether enemies may pick a random value.
                    units[unitIndex][29] = targets[unitIndex][1];
                    break;
                case 3:
                    clearUnitOrders(unitIndex, units);
                    break;
                case 4:
                    // Stores targets slot 1 in the unit's slot 22 and spawns a marker at the
                    // unit's position tagged with its own index.
                    units[unitIndex][22] = targets[unitIndex][1];
                    EntityController.spawnMarker(board, units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], 12, 0, 0, 1, 4, unitIndex, targets[unitIndex][1]);
            }

            targets[unitIndex][4] = 0;
            actors[unitIndex][units[unitIndex][27] + 1] = 0;
        }

    }

    // Builds one move entry per fourth byte of the source row and fills the fixed direction sets
    private byte[][] buildMoveTable(byte[][] tiles, byte[][] source)
    {
        // source[1] is read in groups of four and only the first byte of each group is used; a
        // length of 10 gives 2 moves, and trailing bytes are ignored.
        byte[][] moves = new byte[source[1].length / 4][6];

        int i;
        for (i = 0; i < moves.length; ++i)
        {
            moves[i][0] = source[1][i * 4];
            // Entries 1 to 5 default to -1, meaning no option, for kinds the passes below do not
            // handle.
            moves[i][1] = -1;
            moves[i][2] = -1;
            moves[i][3] = -1;
            moves[i][4] = -1;
            moves[i][5] = -1;
        }

        for (i = 0; i < moves.length; ++i)
        {
            // Kinds 1, 2 and 3 can't overlap, so the order of these three passes does not change
            // the result.
            if (moves[i][0] == 3)
            {
                moves[i][5] = 2;
            }
        }

        for (i = 0; i < moves.length; ++i)
        {
            if (moves[i][0] == 2)
            {
                moves[i][2] = 1;
                moves[i][5] = 2;
            }
        }

        for (i = 0; i < moves.length; ++i)
        {
            if (moves[i][0] == 1)
            {
                moves[i][5] = 1;
            }
        }

        // Fixed direction sets; set 2, {2, 3}, is the one updateMobileUnits hands to movement.
        // directionOptions must already be allocated by initializeState.
        this.directionOptions[0] = new byte[3];
        this.directionOptions[0][0] = 1;
        this.directionOptions[0][1] = 2;
        this.directionOptions[0][2] = 3;
        this.directionOptions[1] = new byte[2];
        this.directionOptions[1][0] = 1;
        this.directionOptions[1][1] = 3;
        this.directionOptions[2] = new byte[2];
        this.directionOptions[2][0] = 2;
        this.directionOptions[2][1] = 3;
        return moves;
    }

    /**
     * Rebuilds maskPair[0] as the OR of tileBits for every tile option of the current level at
     * this slot; options {1, 3} give tileBits[1] | tileBits[3]. An empty option list leaves 0.
     * maskPair[1] is always left at 0.
     */
    private void computeTileMask(int slot)
    {
        this.maskPair[0] = 0;
        this.maskPair[1] = 0;

        for (int i = 0; i < this.tileOptions[this.levelIndex][slot].length; ++i)
        {
            this.maskPair[0] |= this.tileBits[this.tileOptions[this.levelIndex][slot][i]];
        }

    }

    private void initializeState()
    {
        // A single player row; every slot starts at -1, so the unit is inactive until filled.
        this.playerUnits = new short[1][30];

        int i;
        int j;
        for (i = 0; i < this.playerUnits.length; ++i)
        {
            for (j = 0; j < this.playerUnits[i].length; ++j)
            {
                this.playerUnits[i][j] = -1;
            }
        }

        // 30 moving sprites, each paired with a state byte in bytesF; -1 in both marks a free
        // entry that is also ready to move.
        this.bulletSprites = new short[30][25];
        this.bytesF = new byte[30];

        for (i = 0; i < 30; ++i)
        {
            this.bulletSprites[i][11] = -1;
            this.bytesF[i] = -1;
        }

        this.board = new short[30][21];

        for (i = 0; i < this.board.length; ++i)
        {
            this.board[i][11] = -1;
        }

        this.doorSprites = new short[10][22];

        for (i = 0; i < this.doorSprites.length; ++i)
        {
            this.doorSprites[i][11] = -1;
        }

        this.bullets = new short[10][22];

        for (i = 0; i < this.bullets.length; ++i)
        {
            this.bullets[i][11] = -1;
        }

        this.foregroundTiles = new short[30][20];

        for (i = 0; i < this.foregroundTiles.length; ++i)
        {
            this.foregroundTiles[i][11] = -1;
        }

        // One row of 14 shorts, all -1.
        this.blockMap = new short[1][14];

        for (i = 0; i < this.blockMap.length; ++i)
        {
            for (j = 0; j < this.blockMap[i].length; ++j)
            {
                this.blockMap[i][j] = -1;
            }
        }

        this.costs = new short[4];
        this.bufferA = new byte[2];
        this.layerFlags = new int[5];
        this.directionOptions = new byte[3][];
        this.actors = new byte[1][22];

        for (i = 0; i < this.actors.length; ++i)
        {
            for (j = 0; j < this.actors[i].length; ++j)
            {
                this.actors[i][j] = 0;
            }
        }

        // Only row 1 of gridA is zeroed, so gridA needs at least two rows when this runs.
        for (i = 0; i < this.gridA[1].length; ++i)
        {
            this.gridA[1][i] = 0;
        }

        // One row whose array advanceAnimationFrame creates on its first target scan.
        this.boardTiles = new byte[1][];
        this.gridAA = new short[1][5];
        this.hudBuffer = new Messenger();
        this.activeBuffer = new Messenger(1);
        // Every call starts over at level 0.
        this.levelIndex = 0;
    }

    /**
     * Steps every active sprite with step 2 and the direction set {2, 3}. The board tables are
     * passed in fixed places: cellSizes acts as the move table, whose row 0 entries 4 and 5 are
     * the cell size, and attackMask as the limits, whose entries 0 and 1 are the last column and
     * row.
     */
    private void updateMobileUnits()
    {
        for (int i = 0; i < this.bulletSprites.length; ++i)
        {
            if (this.bulletSprites[i][11] != -1)
            {
                this.updateUnitMovement(i, this.bulletSprites, this.bytesF, this.cellSizes, this.cellFlags, this.cellMap, this.attackMask, this.directionOptions[2], (byte) 2);
            }
        }

    }

    /**
     * Works only while the unit's state byte is -1. result[0..3] are the distances per direction
     * and result[4] = 1 means the move finished. Only the component matching the unit's facing is
     * applied: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x.
     */
    private void updateUnitMovement(int unitIndex, short[][] units, byte[] states, byte[][] moves, byte[][] counters, byte[][] frames, byte[] unitFlags, byte[] dirs, byte step)
    {
        if (states[unitIndex] == -1)
        {
            int[] result = new int[5];
            // Speed comes from slot 19: a value of 8 gives 8 / 2 - 1 = 3.
            int speed = units[unitIndex][19] / 2 - 1;
            if (result[4] == 0)
            {
                result = this.moveSolver.computeMove(units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], (short) speed, moves, counters, frames, dirs, step, this.moveOptionsA, this.hudBuffer);
            }

            if (result[4] == 0)
            {
                // Collision resolution runs only when the solver left result[4] at 0, so a
                // finished solver move skips it.
                result = this.renderer.resolveCollisions(units, unitIndex, 2, units[unitIndex][19], units[unitIndex][18], this.blockMap2, this.playerUnits, this.enemyUnits, units, this.bossRows, this.blockers, this.doorSprites, this.gridAB, moves, unitFlags, this.effectBuffer, this.actors, this.aiTimers, this.aiStates);
            }

            int[] delta = new int[5];

            int i;
            for (i = 0; i < result.length; ++i)
            {
                delta[i] = result[i];
            }

            // Called before the position changes, so the unit still moves by this frame's delta
            // even after it is marked ready.
            if (delta[4] == 1)
            {
                this.setUnitReady(unitIndex, states);
            }

            switch (units[unitIndex][18])
            {
                case 0:
                    units[unitIndex][15] -= delta[0];
                    break;
                case 1:
                    units[unitIndex][15] += delta[1];
                    break;
                case 2:
                    units[unitIndex][14] -= delta[2];
                    break;
                case 3:
                    units[unitIndex][14] += delta[3];
            }

            snapToCell(units[unitIndex], moves[0][5], moves[0][4]);
            // Stop the unit at the edges of the board
            if (units[unitIndex][12] * moves[0][4] + units[unitIndex][14] >= unitFlags[0] * moves[0][4])
            {
                units[unitIndex][12] = (short) unitFlags[0];
                units[unitIndex][14] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][12] * moves[0][4] + units[unitIndex][14] <= 0)
            {
                units[unitIndex][12] = 0;
                units[unitIndex][14] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][13] * moves[0][5] + units[unitIndex][15] >= unitFlags[1] * moves[0][5])
            {
                units[unitIndex][13] = (short) unitFlags[1];
                units[unitIndex][15] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }
            else if (units[unitIndex][13] * moves[0][5] + units[unitIndex][15] <= 0)
            {
                units[unitIndex][13] = 0;
                units[unitIndex][15] = 0;
                units[unitIndex][23] = 0;
                resetUnitState(unitIndex, states);
            }

        }
    }

    /**
     * While paused the state stays -1, so the unit stays eligible for movement on the next frame.
     * Otherwise it uses up moveSolver.pendingFlag: state 3 if it was 1, state 1 if not.
     */
    private void setUnitReady(int unitIndex, byte[] states)
    {
        Object emptyRef = null;
        if (GameBase.isPaused())
        {
            return;
        }
        if (moveSolver.pendingFlag == 1)
        {
            states[unitIndex] = 3;
            moveSolver.pendingFlag = 0;
        }
        else
        {
            states[unitIndex] = 1;
        }
    }

    /**
     * Always sets state 1 and, unlike setUnitReady, ignores the pause and pendingFlag.
     */
    private static void resetUnitState(int unitIndex, byte[] states)
    {
        states[unitIndex] = 1;
    }

    /**
     * Sets every state to -1, which makes every unit eligible for updateUnitMovement again.
     */
    private static void clearStates(byte[] states)
    {
        for (int i = 0; i < states.length; ++i)
        {
            states[i] = -1;
        }

    }

    /**
     * Acts only for units whose slot 25 is above 0, and only when the wait counter actors[6]
     * equals its limit actors[16]. Otherwise it counts one more tick and clears slot 7. When it
     * acts, a pending direction in slot 19 that differs from the facing turns the unit without
     * moving it. A matching direction moves the unit through applyAiMoves, and the blocker it
     * lands on is then handled.
     */
    private void updateUnitAi(short[][] units, byte[][] bytes, byte[][] bytes1, byte[][] bytes2, byte[] bytes3, byte[] bytes4, int unitIndex, byte kind)
    {
        if (units[unitIndex][25] > 0)
        {
            if (this.actors[unitIndex][6] == this.actors[unitIndex][16])
            {
                if (units[unitIndex][19] != units[unitIndex][18] && units[unitIndex][19] != -1)
                {
                    units[unitIndex][18] = units[unitIndex][19];
                    this.actors[unitIndex][4] = 0;
                }
                else if (units[unitIndex][19] != -1)
                {
                    units[unitIndex] = applyAiMoves(units[unitIndex], units[unitIndex][12], units[unitIndex][13], units[unitIndex][14], units[unitIndex][15], units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], units[unitIndex][24], bytes, bytes1, bytes2, bytes4, kind, this.moveOptionsA, this.gridAB, bytes3, this.hudBuffer);
                }

                int hitboxIndex = 0;
                Object emptyRef = null;
                int[] hit;
                // Entry 5 of the findBlocker result is the blocker index, or -1 when there is
                // none.
                int blockerIndex = (hit = EntityController.findBlocker(units[unitIndex][16], units[unitIndex][17], units[unitIndex][18], units[unitIndex][24], units[unitIndex], this.blockers, bytes))[5];
                // Both are zeroed, so the next call passes the wait check again unless actors[16]
                // is changed first.
                this.actors[unitIndex][6] = 0;
                this.actors[unitIndex][16] = 0;

                if (blockerIndex != -1)
                {
                    // A type-8 blocker whose slot 20 is not -1 ends processing here.
                    if (blockers[blockerIndex][18] == 8 && blockers[blockerIndex][20] != -1)
                    {
                        return;
                    }

                    // Teleporter: move the unit onto a randomly chosen other teleporter
                    if (blockers[blockerIndex][18] == 10 && blockers[blockerIndex][20] == 0)
                    {
                        // The effect is shown only while flags2[10] is not 1.
                        if (this.flags2[10] != 1)
                        {
                            this.showEffect(10);
                        }

                        // Holds the indices of every type-10 blocker except the one entered.
                        int[] teleporters = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        int count = 0;

                        for (int k = 0; k < this.blockers.length; ++k)
                        {
                            if (this.blockers[k][18] == 10 && k != blockerIndex)
                            {
                                teleporters[count] = k;
                                ++count;
                            }
                        }

                        Random random = new Random();
                        // Gives a value from 0 to count - 1; with three other teleporters, 0, 1 or
                        // 2.
                        int pick = Math.abs(random.nextInt() % (count - 1 + 0 + 1));
                        units[unitIndex][12] = blockers[teleporters[pick]][12];
                        // The unit lands one row below the chosen teleporter at its cell origin.
                        // The byte cast wraps rows above 127.
                        units[unitIndex][13] = (short) (byte) (blockers[teleporters[pick]][13] + 1);
                        units[unitIndex][14] = 0;
                        units[unitIndex][15] = 0;
                        this.renderer.triggerUnitEvent(2, units[unitIndex], this.blockMap, bytes3, this.costs, bytes, units, this.activeBuffer);
                        // Both ends get 50 in slot 20, so neither one teleports again until that
                        // slot is back to 0.
                        this.blockers[blockerIndex][20] = 50;
                        this.blockers[teleporters[pick]][20] = 50;
                    }
                }
            }
            else
            {
                units[unitIndex][7] = -1;
                ++this.actors[unitIndex][6];
            }
        }

    }

    /**
     * Runs only for active enemies without an order (slot 20 below 0), and only when the wait
     * timer aiTimers[row][6] has reached aiTimers[row][16]. It picks a random value for slot 28,
     * chooses a direction by one of three rules, moves the enemy through applyAiMoves and restarts
     * the timer.
     */
    private void updateUnitBrain(short[] unit, byte[][] bytes, byte[][] bytes1, byte[][] bytes2, byte[] bytes3, byte[] bytes4, byte row, byte col)
    {
        if (unit[11] != -1)
        {
            Random random = new Random();
            if (unit[20] < 0)
            {
                if (this.aiTimers[row][6] == this.aiTimers[row][16])
                {
                    Object emptyRef = null;
                    long zeroTime = 0L;
                    Object emptyRef2 = null;
                    // Seeding with the row plus the current time gives different rows different
                    // sequences in the same frame.
                    random.setSeed(row + GameBase.currentTime());
                    // A random value 0 to 15 is drawn only for enemies without a slot-21 target
                    // and not of type 2, while the player is not type 2 with slot 29 set and the
                    // player's actors entries 9 and 19 match. Otherwise slot 28 is -1.
                    if (unit[21] < 0 && unit[23] != 2 && (this.playerUnits[this.playerIndex][23] != 2 || this.playerUnits[this.playerIndex][29] == 0) && this.actors[this.playerIndex][9] == this.actors[this.playerIndex][19])
                    {
                        unit[28] = (byte) Math.abs(random.nextInt() % 16);
                    }
                    else
                    {
                        unit[28] = -1;
                    }

                    if (unit[21] >= 0)
                    {
                        // With a target, the facing turns 0 to 1 to 2 to 3 and back to 0.
                        // Resetting the timer to its limit minus 2 gives a turn every third call:
                        // with a limit of 6 it goes 4, 5, 6 and then turns.
                        if (this.aiTimers[row][9] == this.aiTimers[row][19])
                        {
                            if (unit[19] == 3)
                            {
                                unit[19] = 0;
                                unit[18] = unit[19];
                            }
                            else
                            {
                                ++unit[19];
                                unit[18] = unit[19];
                            }

                            this.aiTimers[row][9] = (byte) (this.aiTimers[row][19] - 2);
                        }
                        else
                        {
                            ++this.aiTimers[row][9];
                        }
                    }
                    else if (unit[30] != -1 && unit[30] != 3 && unit[30] != 1)
                    {
                        // Only a slot-30 value of 2 does anything here; other values leave the
                        // direction alone.
                        if (unit[30] == 2)
                        {
                            unit[28] = 0;
                            if (actorTargets[row][2] == 0)
                            {
                                // Cycle the direction 0 -> 3 -> 1 -> 2 -> 0, skipping the stored one
                                if (this.actorTargets[row][1] == 0)
                                {
                                    this.actorTargets[row][1] = 3;
                                }
                                else if (this.actorTargets[row][1] == 3)
                                {
                                    this.actorTargets[row][1] = 1;
                                }
                                else if (this.actorTargets[row][1] == 1)
                                {
                                    this.actorTargets[row][1] = 2;
                                }
                                else
                                {
                                    this.actorTargets[row][1] = 0;
                                }

                                if (this.actorTargets[row][0] == this.actorTargets[row][1])
                                {
                                    if (this.actorTargets[row][1] == 0)
                                    {
                                        this.actorTargets[row][1] = 3;
                                    }
                                    else if (this.actorTargets[row][1] == 3)
                                    {
                                        this.actorTargets[row][1] = 1;
                                    }
                                    else if (this.actorTargets[row][1] == 1)
                                    {
                                        this.actorTargets[row][1] = 2;
                                    }
                                    else
                                    {
                                        this.actorTargets[row][1] = 0;
                                    }
                                }

                                unit[19] = (short) this.actorTargets[row][1];
                                unit[18] = unit[19];
                            }
                            else
                            {
                                // When the stored flag is nonzero, the reverse of the current
                                // direction (0 with 1, 2 with 3) is remembered as the one to skip.
                                if (unit[19] == 0 || unit[19] == 2)
                                {
                                    this.actorTargets[row][0] = (byte) (unit[19] + 1);
                                }

                                if (unit[19] == 1 || unit[19] == 3)
                                {
                                    this.actorTargets[row][0] = (byte) (unit[19] - 1);
                                }
                            }
                        }
                    }
                    else if (this.aiTimers[row][9] == this.aiTimers[row][19])
                    {
                        unit[19] = (byte) Math.abs(random.nextInt() % 4);
                        unit[18] = unit[19];
                        this.aiTimers[row][9] = 0;
                    }
                    else
                    {
                        ++this.aiTimers[row][9];
                    }

                    short[] moved = applyAiMoves(unit, unit[12], unit[13], unit[14], unit[15], unit[16], unit[17], unit[18], unit[24], bytes, bytes1, bytes2, bytes4, col, this.moveOptionsA, this.gridAB, bytes3, this.hudBuffer);
                    // When the move reports 2 in slot 30, its direction and that direction's
                    // layerFlags value are stored for the next decision. A nonzero flag also
                    // stores the reverse direction to skip.
                    if (moved[30] == 2)
                    {
                        if (this.layerFlags[moved[19]] != 0)
                        {
                            if (moved[19] == 0 || moved[19] == 2)
                            {
                                this.actorTargets[row][0] = (byte) (moved[19] + 1);
                            }

                            if (moved[19] == 1 || moved[19] == 3)
                            {
                                this.actorTargets[row][0] = (byte) (moved[19] - 1);
                            }
                        }

                        this.actorTargets[row][1] = (byte) moved[19];
                        this.actorTargets[row][2] = (byte) this.layerFlags[moved[19]];
                    }

                    // Zeroing both ends means the next call passes the wait check again unless
                    // aiTimers[row][16] is raised first.
                    this.aiTimers[row][6] = 0;
                    this.aiTimers[row][16] = 0;
                }
                else
                {
                    ++this.aiTimers[row][6];
                }
            }
        }

    }

}
