/*
 * Keeps each in-flight two-phase transaction in one slot of a random access file so its state
 * survives a crash. On opening, load reads every slot, keeps live records in txmap keyed by TXKey,
 * and puts free, unknown-state and expired slots on freelist, but keeps a timed-out record in the
 * commit state. add claims a slot in the preparing state, update moves it to commit or rollback,
 * and delete frees it, each rewriting the slot's leading state int in place. add, update, delete
 * and getState are synchronized on the store; close is not.
 */
package com.obnefen.eas.recovery;

import com.obnefen.util.ArrayReference;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Stores transactions state in persistent form to survive
 * the application server getting killed in the middle of a 2
 * phase commit.
 *
 * Data is being stored in records of fixed size (256 bytes).
 * Each record represents one Xid or OTID.
 * Records can be updated but never moved. This allows
 * in-place update.
 *
 * Record format:
 *   state<int> timeout<long> format<int> gtridlen<byte> global[gtridlen]
 *     bqualen<byte> branch[bqualen] other[0...]
 */
public class RecoveryStore {

    /**
     * Uses the DefaultRecoveryManager category, so messages from here are logged under that name.
     */
    static Category log = Category.getInstance(DefaultRecoveryManager.class);

    /**
     * In-memory copy of one slot; its index fixes the file offset at index * 256, and only its
     * state can change after creation.
     */
    static class RecoveryRecord {

        // byte 0
        final int index;
        /**
         * Mirrors the int at the start of the slot; update and delete change both together.
         */
        private int state;

        // timeout
        final long abstimeout;

        final TXKey key;

        RecoveryRecord(int idx, int state, long abstimeout, TXKey key) {
            this.index = idx;
            this.state = state;
            this.abstimeout = abstimeout;
            this.key = key;
        }

        RecoveryRecord(TXKey key, long abstimeout) {
            this.index = 0;
            this.state = STATE_PREPARING;
            this.abstimeout = abstimeout;
            this.key = key;
        }

        static RecoveryRecord read(RandomAccessFile file, int idx) throws IOException {
            // Example: slot 3 starts at byte 3 * 256 = 768.
            file.seek(idx * RECORD_SIZE);
            int state = file.readInt();

            // only care about 3 states
            switch (state) {
                case STATE_PREPARING:
                case STATE_ROLLBACK:
                case STATE_COMMIT:
                    break;
                default:
                    // Any other value, including STATE_NO_TRANSACTION, returns null and load
                    // treats the slot as free.
                    return null;
            }

            long abstimeout = file.readLong();
            int format = file.readInt();
            // Lengths are read as unsigned bytes, so each is 0 to 255.
            int glen = file.readUnsignedByte();
            byte[] global = new byte[glen];

            file.readFully(global);
            int blen = file.readUnsignedByte();
            byte[] branch = new byte[blen];

            file.readFully(branch);
            // Overrunning the slot is only logged and the record is still returned; a 200-byte
            // global with a 60-byte branch ends at 4 + 8 + 4 + 1 + 200 + 1 + 60 = 278 bytes, past
            // 256.
            if (file.getFilePointer() > ((idx + 1) * RECORD_SIZE)) {
                log.warn("corrupt data in record #" + idx);
            }
            TXKey tid = new LoadedTXKey(format, global, branch);
            return new RecoveryRecord(idx, state, abstimeout, tid);
        }

        void write(RandomAccessFile file) throws IOException {
            file.seek(RECORD_SIZE * index);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(RECORD_SIZE);
            DataOutputStream dos = new DataOutputStream(baos);

            // A 0 reads back as STATE_NO_TRANSACTION, so a crash after the body is written but
            // before the real state lands leaves the slot looking free to load.
            dos.writeInt(0); // dummy state
            dos.writeLong(abstimeout);
            dos.writeInt(key.getFormatId());

            ArrayReference g = new ArrayReference();
            ArrayReference b = new ArrayReference();

            key.getGlobalAndBranch(g, b);
            // Each length must fit in 0 to 255, since write(int) keeps only the low 8 bits and
            // read takes it back unsigned.
            dos.write(g.getLength());
            g.writeTo(dos);
            dos.write(b.getLength());
            b.writeTo(dos);

            // write the data with a dummy state first, then the real state
            file.write(baos.toByteArray());

            file.seek(RECORD_SIZE * index);
            file.writeInt(state);
        }

        /**
         * Only the 4-byte state is rewritten in place; the rest of the slot stays as written.
         */
        void update(RandomAccessFile raf, int state) throws IOException {
            raf.seek(RECORD_SIZE * index);
            raf.writeInt(state);
            this.state = state;
        }

        /**
         * Frees the slot by its state alone; the old bytes after it stay, but read ignores them
         * once the state is 0.
         */
        void delete(RandomAccessFile raf) throws IOException {
            raf.seek(RECORD_SIZE * index);
            raf.writeInt(STATE_NO_TRANSACTION);
            this.state = STATE_NO_TRANSACTION;
        }

        public String toString() {
            switch (state) {
                case STATE_PREPARING:
                    return key + " preparing";
                case STATE_COMMIT:
                    return key + " commit";
                case STATE_ROLLBACK:
                    return key + " rollback";
                case STATE_NO_TRANSACTION:
                    return "free";
                default:
                    return "unknown";
            }
        }

        public boolean isTimedOut() {
            // A deadline equal to the current millisecond does not yet count as timed out.
            if (abstimeout < System.currentTimeMillis()) {
                return true;
            } else {
                return false;
            }
        }
    }
    RandomAccessFile file;
    /**
     * Maps each TXKey to its live record, so lookups by a new key object find a record only
     * through TXKey value equality.
     */
    Map txmap = new HashMap();
    /**
     * Free slot indexes as Integer objects; allocIndex reuses them last freed, first used.
     */
    List freelist = new ArrayList();
    static final int RECORD_SIZE = 256;
    // the states that we support
    // Transaction is to be rolled back.
    public static final int STATE_ROLLBACK = -1;
    // Transaction was committed but the 2nd phase
    // has not yet completed.
    public static final int STATE_COMMIT = -2;
    // The first phase instigated but not completed
    public static final int STATE_PREPARING = -3;
    public static final int STATE_NO_TRANSACTION = 0;
    /**
     * Number of slots in the file, which is also the index the next appended slot gets.
     */
    int records;

    public RecoveryStore(File store) throws IOException {
        this.file = new RandomAccessFile(store, "rw");
        try {
            // On a load failure the file is closed before the exception is rethrown.
            load();
        } catch (IOException e) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private void load() throws IOException {
        // Integer division drops a trailing partial slot: a 600-byte file gives 2 records.
        records = (int) (file.length() / RECORD_SIZE);
        for (int i = 0; i < records; i++) {
            RecoveryRecord rec = RecoveryRecord.read(file, i);
            if (rec != null) {
                // A commit decision must outlive its timeout until the second phase is done.
                if (rec.isTimedOut() && rec.state != STATE_COMMIT) {
                    rec.delete(file);
                    freelist.add(new Integer(i));
                } else {
                    txmap.put(rec.key, rec);
                }
            } else {
                freelist.add(new Integer(i));
            }
        }
    }

    synchronized void add(TXKey tid, long abstimeout) throws IOException {
        RecoveryRecord record = (RecoveryRecord) txmap.get(tid);
        if (record != null) {
            throw new IllegalStateException("transaction already registered");
        }
        // Every new record starts in the preparing state; only update moves it on to commit or
        // rollback.
        record = new RecoveryRecord(allocIndex(), STATE_PREPARING, abstimeout, tid);
        record.write(file);
        txmap.put(tid, record);
    }

    private int allocIndex() throws IOException {
        if (freelist.isEmpty()) {
            // Appends a slot: with 5 slots the new index is 5 and the file grows to 6 * 256 = 1536
            // bytes.
            int idx = records++;
            file.setLength((records * RECORD_SIZE));
            return idx;
        } else {
            // Takes the most recently freed slot.
            Integer iidx = (Integer) freelist.remove(freelist.size() - 1);
            return iidx.intValue();
        }
    }

    synchronized void update(TXKey tid, int state) throws IOException {
        RecoveryRecord record = (RecoveryRecord) txmap.get(tid);
        if (record == null) {
            throw new IllegalStateException("unknown transaction");
        }
        // Only commit or rollback are accepted; preparing or no-transaction throw
        // IllegalArgumentException, and freeing a slot goes through delete.
        switch (state) {
            case STATE_COMMIT:
            case STATE_ROLLBACK:
                break;
            default:
                throw new IllegalArgumentException();
        }
        record.update(file, state);
    }

    synchronized void delete(TXKey tid) throws IOException {
        RecoveryRecord record = (RecoveryRecord) txmap.remove(tid);
        // Unknown keys throw instead of being ignored, so deleting the same key twice fails the
        // second time.
        if (record == null) {
            throw new IllegalStateException("unknown transaction");
        }
        int idx = record.index;
        record.delete(file);
        freelist.add(new Integer(idx));
    }

    synchronized int getState(TXKey tid) {
        RecoveryRecord rrec = (RecoveryRecord) txmap.get(tid);
        if (rrec == null) {
            // An unknown key reports the same value that a freed slot holds.
            return STATE_NO_TRANSACTION;
        } else {
            return rrec.state;
        }
    }

    public void close() throws IOException {
        // The store cannot be reopened; later add, update or delete calls reach a closed file and
        // throw IOException.
        file.close();
    }
}
