package unnamed;

/**
 * Tile-map movement and collision solver, one shared instance. A mover is given by cell (col, row),
 * offsets, size and facing (0 up, 1 down, 2 left, 3 right); its box is x = col * tileW + offX,
 * width w, with its bottom ("foot") at row * tileH + offY. Map tile (c, r) covers [c * tileW, (c + 1) * tileW) x [r * tileH, (r + 1) * tileH);
 * an object standing on cell (c, r) covers the tile square (c, r - 1).
 * Results are int[5]: [0..3] steps for up, down, left, right, [4] = 1 when the facing move was cut
 * short. Only result[facing] is normally set, because applyAiMoves turns the unit towards any
 * other non-zero entry; see sideStep for the one exception.
 */
public class Settings
{
    private static Settings instance;

    /**
     * Set to 1 when computeMove stops a shot (mover class 2). GameScreen.setUnitReady then gives
     * the shot state 3, which removes it whatever its pierce count, and resets this to 0.
     * Tanks never set it, because their callers never read it back.
     */
    public int pendingFlag;

    // No line was hit: the nearest stop was the map edge, or the way is free.
    private static final int NO_LINE = Integer.MIN_VALUE;

    // Per-call context, filled in by the two public methods.
    private int tileW;
    private int tileH;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private boolean useTiles;
    private byte[][] layerHeader;
    private byte[][] tileDefs;
    private byte[][] layerCells;
    private byte[] blockKinds;
    private byte[][] kindTable;
    private short[][] blockCells;
    private int stride;
    // The row (up/down) or column (left/right) of blocked cells that the last probe stopped at.
    private int hitLine;

    private Settings()
    {
    }

    public static Settings getInstance()
    {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Checks the move against layer 1 of the tile map and the edges of layer 0.
     * cellSizes, cellFlags and cellMap are the layer headers, tile definitions and cells from
     * loadLayer. dirs lists the tile kinds that stop this mover (directionOptions[step]:
     * {1, 2, 3} for tanks, {1, 3} for the phase-5 tank, {2, 3} for shots) and step is the mover
     * class, 2 meaning a shot. moveTable is buildMoveTable's table; a kind whose entry [2] is 1
     * is destructible, and shots queue such tiles into queue as Geometry.toBytes(cell index).
     */
    public int[] computeMove(short col, short row, short offX, short offY, short w, short h, short facing, short speed, byte[][] cellSizes, byte[][] cellFlags, byte[][] cellMap, byte[] dirs, byte step, byte[][] moveTable, Messenger queue)
    {
        int[] result = new int[5];
        int reach = speed;
        setTileSize(cellSizes);
        minX = cellSizes[0][0] * tileW;
        minY = cellSizes[0][1] * tileH;
        maxX = minX + cellSizes[0][2] * tileW;
        maxY = minY + cellSizes[0][3] * tileH;
        useTiles = true;
        layerHeader = cellSizes;
        tileDefs = cellFlags;
        layerCells = cellMap;
        blockKinds = dirs;
        kindTable = moveTable;
        blockCells = null;

        boolean shot = step == 2;
        int left = col * tileW + offX;
        int right = left + w;
        int bottom = row * tileH + offY;
        int top = bottom - h;

        if (shot) {
            // A shot that has already entered a wall tile stops where it is.
            int c0 = floorDiv(left, tileW);
            int c1 = floorDiv(right - 1, tileW);
            int r0 = floorDiv(top, tileH);
            int r1 = floorDiv(bottom - 1, tileH);
            boolean inside = false;
            for (int r = r0; r <= r1; r++) {
                if (lineBlocked(true, r, c0, c1)) {
                    inside = true;
                    queueDestructible(true, r, c0, c1, queue);
                }
            }
            if (inside) {
                result[4] = 1;
                pendingFlag = 1;
                clearContext();
                return result;
            }
        }

        int gap = probe(facing, left, top, right, bottom, reach);
        int line = hitLine;
        result[facing] = gap;
        if (gap < reach) {
            result[4] = 1;
            if (shot) {
                pendingFlag = 1;
                if (line != NO_LINE) {
                    if (facing <= 1) {
                        queueDestructible(true, line, floorDiv(left, tileW), floorDiv(right - 1, tileW), queue);
                    } else {
                        queueDestructible(false, line, floorDiv(top, tileH), floorDiv(bottom - 1, tileH), queue);
                    }
                }
            } else if (gap == 0 && line != NO_LINE) {
                sideStep(result, facing, line, left, top, right, bottom, reach);
            }
        }
        clearContext();
        return result;
    }

    /**
     * Checks the move against the cells of blocking objects and the map limits.
     * blockCells is gridAB: rows {index in blockers, cell offset = row * stride + col}, where an
     * offset of -1 means the object no longer blocks; the stride is the map width mapLimits[0].
     * The map covers columns 0 to mapLimits[0] - 1 and rows 0 to mapLimits[1] - 1; cellSizes
     * gives the tile size. Objects the mover already overlaps are ignored, so it can drive out.
     */
    public int[] computeBlockedMoves(short col, short row, short offX, short offY, short w, short h, short facing, short speed, short[][] blockCells, byte[][] cellSizes, byte[] mapLimits)
    {
        int[] result = new int[5];
        int reach = speed;
        setTileSize(cellSizes);
        minX = 0;
        minY = 0;
        maxX = mapLimits[0] * tileW;
        maxY = mapLimits[1] * tileH;
        stride = mapLimits[0];
        useTiles = false;
        this.blockCells = blockCells;

        int left = col * tileW + offX;
        int right = left + w;
        int bottom = row * tileH + offY;
        int top = bottom - h;

        int gap = probe(facing, left, top, right, bottom, reach);
        int line = hitLine;
        result[facing] = gap;
        if (gap < reach) {
            result[4] = 1;
            if (gap == 0 && line != NO_LINE) {
                sideStep(result, facing, line, left, top, right, bottom, reach);
            }
        }
        clearContext();
        return result;
    }

    /**
     * Returns how far the box can move in dir, at most reach. hitLine is set to the row or column
     * of the nearest blocked cells when they are what stops the move, or NO_LINE when the map edge
     * stops it first or nothing does. Cells the box already overlaps do not count.
     */
    private int probe(int dir, int left, int top, int right, int bottom, int reach)
    {
        hitLine = NO_LINE;
        int best = reach;
        int edge;
        int gap;
        int c0 = floorDiv(left, tileW);
        int c1 = floorDiv(right - 1, tileW);
        int r0 = floorDiv(top, tileH);
        int r1 = floorDiv(bottom - 1, tileH);
        switch (dir) {
            case 0:
                edge = top - minY;
                for (int r = floorDiv(top, tileH) - 1; (gap = top - (r + 1) * tileH) < best; r--) {
                    if (lineBlocked(true, r, c0, c1)) {
                        best = gap;
                        hitLine = r;
                        break;
                    }
                }
                break;
            case 1:
                edge = maxY - bottom;
                for (int r = -floorDiv(-bottom, tileH); (gap = r * tileH - bottom) < best; r++) {
                    if (lineBlocked(true, r, c0, c1)) {
                        best = gap;
                        hitLine = r;
                        break;
                    }
                }
                break;
            case 2:
                edge = left - minX;
                for (int c = floorDiv(left, tileW) - 1; (gap = left - (c + 1) * tileW) < best; c--) {
                    if (lineBlocked(false, c, r0, r1)) {
                        best = gap;
                        hitLine = c;
                        break;
                    }
                }
                break;
            default:
                edge = maxX - right;
                for (int c = -floorDiv(-right, tileW); (gap = c * tileW - right) < best; c++) {
                    if (lineBlocked(false, c, r0, r1)) {
                        best = gap;
                        hitLine = c;
                        break;
                    }
                }
                break;
        }
        if (edge < best) {
            best = edge < 0 ? 0 : edge;
            hitLine = NO_LINE;
        }
        return best;
    }

    /**
     * The box is pressed against blocked cells on line (a row for up/down, a column for
     * left/right). If moving it sideways by less than half a tile would line it up with free cells
     * on that line, and the side path is free, that side entry of result gets the step (at most
     * reach). The smaller shift wins; on a tie, left (or up) wins, as in applyAiMoves.
     */
    private void sideStep(int[] result, int facing, int line, int left, int top, int right, int bottom, int reach)
    {
        if (reach <= 0) {
            return;
        }
        boolean vertical = facing <= 1;
        int size = vertical ? tileW : tileH;
        int lo = vertical ? floorDiv(left, tileW) : floorDiv(top, tileH);
        int hi = vertical ? floorDiv(right - 1, tileW) : floorDiv(bottom - 1, tileH);
        int first = NO_LINE;
        int last = NO_LINE;
        for (int i = lo; i <= hi; i++) {
            if (cellBlocked(vertical, line, i)) {
                if (first == NO_LINE) {
                    first = i;
                }
                last = i;
            }
        }
        if (first == NO_LINE) {
            return;
        }
        int start = vertical ? left : top;
        int end = vertical ? right : bottom;
        int limit = size / 2;

        // Towards lower coordinates (left or up): the box must end before the first blocked cell.
        int needLow = end - first * size;
        boolean low = needLow > 0 && needLow < limit
                && !lineBlocked(vertical, line, floorDiv(start - needLow, size), first - 1)
                && probe(vertical ? 2 : 0, left, top, right, bottom, needLow) == needLow;
        // Towards higher coordinates (right or down): the box must start after the last one.
        int needHigh = (last + 1) * size - start;
        boolean high = needHigh > 0 && needHigh < limit
                && !lineBlocked(vertical, line, last + 1, floorDiv(end - 1 + needHigh, size))
                && probe(vertical ? 3 : 1, left, top, right, bottom, needHigh) == needHigh;

        if (low && (!high || needLow <= needHigh)) {
            result[vertical ? 2 : 0] = needLow < reach ? needLow : reach;
        } else if (high) {
            result[vertical ? 3 : 1] = needHigh < reach ? needHigh : reach;
        }
    }

    /**
     * True when any cell on line blocks, from index from to index to. For rows (byRow) line is
     * the row and the indices are columns; otherwise line is the column and they are rows.
     */
    private boolean lineBlocked(boolean byRow, int line, int from, int to)
    {
        for (int i = from; i <= to; i++) {
            if (cellBlocked(byRow, line, i)) {
                return true;
            }
        }
        return false;
    }

    private boolean cellBlocked(boolean byRow, int line, int i)
    {
        return byRow ? solid(i, line) : solid(line, i);
    }

    // True when the tile square (c, r) stops the mover.
    private boolean solid(int c, int r)
    {
        if (useTiles) {
            return blockKind(c, r) != NO_LINE;
        }
        if (c < 0 || c >= stride) {
            return false;
        }
        // An object standing on cell (c, r + 1) covers the tile square (c, r).
        int offset = (r + 1) * stride + c;
        for (int i = 0; i < blockCells.length; i++) {
            if (blockCells[i][1] != -1 && blockCells[i][1] == offset) {
                return true;
            }
        }
        return false;
    }

    // Kind of the layer-1 tile at (c, r) when that kind is in blockKinds, otherwise NO_LINE.
    private int blockKind(int c, int r)
    {
        int index = cellIndex(c, r);
        if (index < 0) {
            return NO_LINE;
        }
        int tile = layerCells[1][index];
        if (tile < 0 || tile * 4 >= tileDefs[1].length) {
            return NO_LINE;
        }
        int kind = tileDefs[1][tile * 4];
        for (int i = 0; i < blockKinds.length; i++) {
            if (blockKinds[i] == kind) {
                return kind;
            }
        }
        return NO_LINE;
    }

    // Index of (c, r) in layer 1's cell map, or -1 outside that layer.
    private int cellIndex(int c, int r)
    {
        byte[] head = layerHeader[1];
        int x = c - head[0];
        int y = r - head[1];
        if (x < 0 || y < 0 || x >= head[2] || y >= head[3]) {
            return -1;
        }
        int index = head[2] * y + x;
        return index < layerCells[1].length ? index : -1;
    }

    /**
     * Queues every destructible blocking tile on line (from index from to index to), once each.
     * A kind is destructible when the first kindTable row for it has entry [2] == 1, the same
     * test spreadToNeighbors uses.
     */
    private void queueDestructible(boolean byRow, int line, int from, int to, Messenger queue)
    {
        for (int i = from; i <= to; i++) {
            int c = byRow ? i : line;
            int r = byRow ? line : i;
            int kind = blockKind(c, r);
            if (kind == NO_LINE) {
                continue;
            }
            boolean destructible = false;
            for (int k = 0; k < kindTable.length; k++) {
                if (kindTable[k][0] == kind) {
                    destructible = kindTable[k][2] == 1;
                    break;
                }
            }
            if (!destructible) {
                continue;
            }
            int index = cellIndex(c, r);
            boolean queued = false;
            for (int k = 0; k < queue.size; k++) {
                byte[] rec = queue.get(k);
                if (rec != null && rec.length == 4 && Geometry.toIndex(rec) == index) {
                    queued = true;
                    break;
                }
            }
            if (!queued) {
                queue.add(Geometry.toBytes(index));
            }
        }
    }

    private void setTileSize(byte[][] cellSizes)
    {
        tileW = cellSizes[0][4];
        tileH = cellSizes[0][5];
    }

    // Drops the references to the caller's tables.
    private void clearContext()
    {
        layerHeader = null;
        tileDefs = null;
        layerCells = null;
        blockKinds = null;
        kindTable = null;
        blockCells = null;
    }

    // Division rounding towards minus infinity, so pixel -1 lies in cell -1.
    private static int floorDiv(int a, int b)
    {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }
}
