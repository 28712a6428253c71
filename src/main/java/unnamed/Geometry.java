package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers shared by the game: rectangle overlap, small integer math, random numbers,
 * facing reversal, big-endian byte packing, table look-ups, resource chunk loading and
 * text paging.
 */
public final class Geometry
{
    // Frame transform code 0..7 to the Sprite.TRANS_* value passed to Graphics.drawRegion.
    public static int[] transforms = {
        Sprite.TRANS_NONE,
        Sprite.TRANS_MIRROR,
        Sprite.TRANS_ROT90,
        Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT270
    };

    private static final Random random = new Random();

    private Geometry()
    {
    }

    // True when the boxes [x1, x1+w1) x [y1, y1+h1) and [x2, x2+w2) x [y2, y2+h2) share a pixel.
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    // Any int, negative ones included.
    public static int random()
    {
        return random.nextInt();
    }

    // Length of (dx, dy) rounded down, by an integer square root: (30, 40) gives 50.
    public static int distance(int dx, int dy)
    {
        long n = (long) dx * dx + (long) dy * dy;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // The smaller value: an end cell index is kept at or below the visible end b.
    public static int span(int a, short b)
    {
        return a < b ? a : b;
    }

    // The larger value: a start cell index is kept at or above the visible start b.
    public static int limit(int a, short b)
    {
        return a > b ? a : b;
    }

    // 0 up <-> 1 down, 2 left <-> 3 right; other values are returned unchanged.
    public static int reverseFacing(short facing)
    {
        switch (facing) {
            case 0: return 1;
            case 1: return 0;
            case 2: return 3;
            case 3: return 2;
            default: return facing;
        }
    }

    // Two bytes, big-endian.
    public static byte[] toBytes(short v)
    {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    public static short readShort(byte[] b)
    {
        return (short) ((b[0] << 8) | (b[1] & 0xFF));
    }

    // Four bytes, big-endian.
    public static byte[] toBytes(int v)
    {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    public static int toIndex(byte[] b)
    {
        return (b[0] << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    // Position of value in table at or after start, or -1.
    public static int indexOf(byte[] table, int start, int value)
    {
        for (int i = start < 0 ? 0 : start; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Weighted pick from table[row]: table[row][0] holds percent weights, table[row][1] the ids.
     * Returns the position (not the id) of the first entry whose running weight exceeds pct, so
     * the caller reads the id as table[row][1][result]. If the weights run out first (they sum to
     * pct or less), the last entry is returned so the result is always a usable index; -1 only
     * for an empty row.
     */
    public static byte pickIndex(int row, byte[][][] table, int pct)
    {
        byte[] weights = table[row][0];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
            if (pct < total) {
                return (byte) i;
            }
        }
        return (byte) (weights.length - 1);
    }

    /**
     * Reads the resource "/" + name, a big-endian container: u16 count, then count times
     * { u32 length, length bytes }. Throws a RuntimeException naming the resource when it is
     * cut short.
     */
    public static byte[][] readChunks(byte[][] unused, String name)
    {
        InputStream in = Geometry.class.getResourceAsStream("/" + name);
        DataInputStream data = new DataInputStream(in);
        try {
            byte[][] chunks = new byte[data.readUnsignedShort()][];
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = new byte[data.readInt()];
                data.readFully(chunks[i]);
            }
            return chunks;
        } catch (IOException e) {
            throw new RuntimeException("Cannot read resource /" + name + ": " + e.toString());
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Splits src into pages of linesPerPage lines of at most lineLen characters. A '\n' ends a
     * line; a full line is broken at its last space when it has one, otherwise mid-word. Unused
     * slots of the last page stay null, and there is always at least one page.
     */
    public static String[][] splitLines(String src, int lineLen, int linesPerPage)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() == lineLen) {
                String full = line.toString();
                line.setLength(0);
                if (c == ' ') {
                    // the space that would overflow just ends the line
                    lines.addElement(full);
                    continue;
                }
                int cut = full.lastIndexOf(' ');
                if (cut > 0) {
                    lines.addElement(full.substring(0, cut));
                    line.append(full.substring(cut + 1));
                } else {
                    lines.addElement(full);
                }
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        int pages = (lines.size() + linesPerPage - 1) / linesPerPage;
        String[][] result = new String[pages > 0 ? pages : 1][linesPerPage];
        for (int i = 0; i < lines.size(); i++) {
            result[i / linesPerPage][i % linesPerPage] = (String) lines.elementAt(i);
        }
        return result;
    }
}
