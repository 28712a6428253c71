/*
 * RecordStore wrapper that opens the store lazily and swallows RMS errors.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Animation {
    private String storeName;
    private RecordStore store;

    /** Opens the named record store, creating it if needed. */
    public Animation(String storeName) {
        this.storeName = storeName;
        open();
    }

    private RecordStore open() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(storeName, true);
            } catch (RecordStoreException e) {
                System.out.println("Animation.open " + storeName + ": " + e);
            }
        }
        return store;
    }

    /** Number of records in the store (0 for a new store). */
    public int status() {
        RecordStore rs = open();
        if (rs == null) {
            return 0;
        }
        try {
            return rs.getNumRecords();
        } catch (RecordStoreException e) {
            System.out.println("Animation.status " + storeName + ": " + e);
            return 0;
        }
    }

    /** Appends a record (ids are given out 1, 2, 3, ... in order). */
    public void write(byte[] data, int off, int len) {
        RecordStore rs = open();
        if (rs == null) {
            return;
        }
        try {
            rs.addRecord(data, off, len);
        } catch (RecordStoreException e) {
            System.out.println("Animation.write " + storeName + ": " + e);
        }
    }

    /** Replaces record id. */
    public void write(int id, byte[] data, int off, int len) {
        RecordStore rs = open();
        if (rs == null) {
            return;
        }
        try {
            rs.setRecord(id, data, off, len);
        } catch (RecordStoreException e) {
            System.out.println("Animation.write " + storeName + " #" + id + ": " + e);
        }
    }

    /** Returns a copy of record id, or null if it cannot be read. */
    public byte[] read(int id) {
        RecordStore rs = open();
        if (rs == null) {
            return null;
        }
        try {
            return rs.getRecord(id);
        } catch (RecordStoreException e) {
            System.out.println("Animation.read " + storeName + " #" + id + ": " + e);
            return null;
        }
    }

    /** Closes the store; the next read or write reopens it. */
    public void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Animation.close " + storeName + ": " + e);
        }
        store = null;
    }
}
