package unnamed;

/**
 * A growable list of byte[] records, used by the game as a command / event queue.
 * The number of records is kept in the public field size, which callers read directly.
 * The capacity given to the constructor is only a starting size; the list grows as needed.
 */
public final class Messenger
{
    public int size = 0;
    private byte[][] records;

    public Messenger()
    {
        this(8);
    }

    public Messenger(int capacity)
    {
        records = new byte[capacity][];
    }

    // Appends a record at the end, growing the backing array when it is full.
    public void add(byte[] rec)
    {
        if (size == records.length) {
            byte[][] bigger = new byte[records.length * 2][];
            System.arraycopy(records, 0, bigger, 0, size);
            records = bigger;
        }
        records[size++] = rec;
    }

    public byte[] get(int i)
    {
        return records[i];
    }

    public void set(int i, byte[] rec)
    {
        records[i] = rec;
    }

    // Removes record i; the records after it move down by one.
    public void remove(int i)
    {
        System.arraycopy(records, i + 1, records, i, size - i - 1);
        records[--size] = null;
    }

    // The first record, or null when the list is empty.
    public byte[] peek()
    {
        return size > 0 ? records[0] : null;
    }

    public void clear()
    {
        for (int i = 0; i < size; i++) {
            records[i] = null;
        }
        size = 0;
    }
}
