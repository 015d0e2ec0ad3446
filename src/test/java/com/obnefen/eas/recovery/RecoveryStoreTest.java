/*
 * Writes five records to a RecoveryStore file with different states and timeouts, closes it, and
 * reopens the same file to check which states survived. It then adds three records to the reopened
 * store and checks that the file length does not change, so the space of dropped records is
 * reused.
 */
package com.obnefen.eas.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CosTransactions.otid_t;

/**
 * The recovery log's record rules: what a reopened store keeps, drops and reuses.
 */
class RecoveryStoreTest {

    @TempDir
    Path dir;

    static TXKey key(String tid) {
        // All keys share a format id and a zero qualifier length; only the tid bytes differ.
        return new JTSTXKey(new otid_t(32776, 0, tid.getBytes()));
    }

    @Test
    void reopenedStoreKeepsLiveRecordsAndCommitDecisionsPastTheirTimeout() throws Exception {
        File f = new File(dir.toFile(), "recovery.log");
        long future = System.currentTimeMillis() + 600000L;
        // One second ago, so these records' timeouts have already passed when the store is
        // reopened.
        long past = System.currentTimeMillis() - 1000L;

        RecoveryStore store = new RecoveryStore(f);
        store.add(key("A1"), future);
        store.add(key("B22"), past);
        store.update(key("B22"), RecoveryStore.STATE_COMMIT);
        store.add(key("C333"), past);
        store.update(key("C333"), RecoveryStore.STATE_ROLLBACK);
        store.add(key("D4444"), past);
        store.add(key("E55555"), future);
        // E55555 is added and deleted before the close.
        store.delete(key("E55555"));
        store.close();

        store = new RecoveryStore(f);
        assertEquals(RecoveryStore.STATE_PREPARING, store.getState(key("A1")));
        // the commit decision outlives its timeout; the undecided and rolled-back ones do not
        assertEquals(RecoveryStore.STATE_COMMIT, store.getState(new LoadedTXKey(32776, "B22".getBytes(), new byte[0])));
        // A LoadedTXKey with the same format id and global id and an empty qualifier is expected
        // to find the record written under the JTSTXKey.
        assertEquals(RecoveryStore.STATE_NO_TRANSACTION, store.getState(key("C333")));
        assertEquals(RecoveryStore.STATE_NO_TRANSACTION, store.getState(key("D4444")));
        assertEquals(RecoveryStore.STATE_NO_TRANSACTION, store.getState(key("E55555")));

        // freed records are reused before the file grows
        long length = f.length();
        // C333, D4444 and E55555 were dropped, freeing three records; the three adds here are
        // expected to fit in them.
        store.add(key("F6"), future);
        store.add(key("G7"), future);
        store.add(key("H8"), future);
        assertEquals(length, f.length());
        store.close();
    }
}
