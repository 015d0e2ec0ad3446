/*
 * Checks DriverXAWrapper, which presents a plain JDBC driver as an XADataSource, against an
 * in-memory HSQLDB. Branches started on one XAConnection are committed in one phase or rolled
 * back. prepare and two-phase commit are refused with set XA error codes. A separate DriverManager
 * connection creates the table and shuts the database down at the end.
 */
package com.obnefen.eas.xawrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

/**
 * A plain JDBC driver wrapped as an XADataSource: each branch's work commits or rolls back on the
 * physical connection it was started on; a real two-phase commit is refused.
 */
class DriverXAWrapperTest {

    /**
     * The global transaction id is the single byte n, so xids 1 to 4 differ; the branch qualifier
     * is the same for all.
     */
    static Xid xid(final int n) {
        return new Xid() {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    /**
     * The connection is obtained before start, and the insert runs between start and end, so it
     * belongs to that branch.
     */
    static void insert(XAConnection xc, Xid xid, String value) throws Exception {
        Connection c = xc.getConnection();
        xc.getXAResource().start(xid, XAResource.TMNOFLAGS);
        c.createStatement().execute("insert into t values ('" + value + "')");
        xc.getXAResource().end(xid, XAResource.TMSUCCESS);
    }

    @Test
    void branchesCommitAndRollBackOnTheirConnection() throws Exception {
        String url = "jdbc:hsqldb:mem:xawrap";
        Properties props = new Properties();
        props.setProperty("user", "sa");
        XAConnection xc = new DriverXAWrapper("org.hsqldb.jdbcDriver", url, props).getXAConnection();
        Connection admin = DriverManager.getConnection(url, "sa", "");
        try {
            admin.createStatement().execute("create table t (v varchar(10))");
            XAResource res = xc.getXAResource();

            Xid one = xid(1);
            insert(xc, one, "a");
            // true asks for a one-phase commit, which the wrapper accepts.
            res.commit(one, true);

            Xid two = xid(2);
            insert(xc, two, "b");
            res.rollback(two);

            // Read outside any branch on the same XAConnection: "a" is committed and "b" rolled
            // back, so only "a" remains.
            ResultSet rs = xc.getConnection().createStatement().executeQuery("select v from t");
            StringBuffer rows = new StringBuffer();
            while (rs.next()) rows.append(rs.getString(1));
            assertEquals("a", rows.toString());

            // prepare votes rollback, having rolled the branch back, as no commit(false) can follow
            Xid three = xid(3);
            insert(xc, three, "c");
            try {
                // prepare is expected to throw XA_RBROLLBACK rather than return a vote.
                res.prepare(three);
                throw new AssertionError("prepare voted commit");
            } catch (XAException ex) {
                assertEquals(XAException.XA_RBROLLBACK, ex.errorCode);
            }
            // Row c is gone, so the branch was rolled back by prepare itself.
            rs = xc.getConnection().createStatement().executeQuery("select count(*) from t where v = 'c'");
            rs.next();
            assertEquals(0, rs.getInt(1));

            Xid four = xid(4);
            insert(xc, four, "d");
            try {
                // false requests the second phase of a two-phase commit, which is refused with
                // XAER_INVAL.
                res.commit(four, false);
                throw new AssertionError("two-phase commit accepted");
            } catch (XAException ex) {
                assertEquals(XAException.XAER_INVAL, ex.errorCode);
            }
        } finally {
            Statement s = admin.createStatement();
            // SHUTDOWN ends the named in-memory database, so the next run starts with no table t.
            s.execute("SHUTDOWN");
            admin.close();
        }
    }
}
