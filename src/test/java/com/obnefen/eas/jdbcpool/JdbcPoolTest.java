/*
 * Tests the pool without booting a server. pool() builds an XADataSource through
 * GenericDataSourceLoader over an in-memory HSQLDB and registers a Pool for it in
 * JdbcPoolKernlet.poolMap under jdbc/PoolTest. It returns an EASDataSource naming that key, whose
 * connections then show up in the static used and free counts for jdbc/PoolTest. Each test gives
 * its in-memory database a name of its own, so tables do not carry over, and forgetPools drops the
 * map entry after each test. The tests cover reuse of returned connections, waiting at the limit,
 * the slot a failed connection test or refused login gives back, and the loader's handling of
 * unknown and non-XA classes.
 */
package com.obnefen.eas.jdbcpool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.XADataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Pools on the in-memory HSQLDB, built as JdbcPoolKernlet.createDataSource builds them (the data
 * source made by GenericDataSourceLoader from a data source's preferences), used through the
 * EASDataSource that the kernlet binds.
 */
class JdbcPoolTest {

  /** No transaction is running: connections are handed out in autocommit mode. */
  static final TransactionManager NO_TX = (TransactionManager) java.lang.reflect.Proxy.newProxyInstance(
      JdbcPoolTest.class.getClassLoader(), new Class[] { TransactionManager.class },
      (proxy, method, args) -> null);

  /**
   * poolMap is static and lives for the whole VM, so the entry each test puts under jdbc/PoolTest
   * is removed before the next test puts its own.
   */
  @AfterEach
  void forgetPools() {
    JdbcPoolKernlet.poolMap.remove("jdbc/PoolTest");
  }

  /**
   * Loader properties name the loader class and the driver class; connection properties give the
   * in-memory URL for db and the user sa with an empty password.
   */
  static EASDataSource pool(String db, int maxConnections) throws Exception {
    Properties loader = new Properties();
    loader.setProperty("obnefen.loaderClassname", GenericDataSourceLoader.class.getName());
    loader.setProperty("class", "org.hsqldb.jdbcDriver");
    Properties props = new Properties();
    props.setProperty("url", "jdbc:hsqldb:mem:" + db);
    props.setProperty("user", "sa");
    props.setProperty("password", "");
    // For a driver class the loader's result is an XADataSource, as the cast requires.
    XADataSource xa = (XADataSource) new GenericDataSourceLoader().createDataSource(loader, props);

    // The Pool gets the same maxConnections as the EASDataSource and NO_TX as its transaction
    // manager; aFailedConnectionTestFreesItsSlotOnce replaces this entry by one with a connection
    // test.
    JdbcPoolKernlet.poolMap.put("jdbc/PoolTest", new JdbcPoolKernlet.Pool(
        "jdbc/InternalDB", xa, NO_TX, maxConnections, 0, null, null));
    return new EASDataSource("jdbc/PoolTest", "jdbc/InternalDB", maxConnections, 0, null, null);
  }

  @Test
  void pooledConnectionRunsSqlAndReturnsToThePool() throws Exception {
    EASDataSource ds = pool("pooltest1", 0);

    Connection c = ds.getConnection();
    Statement st = c.createStatement();
    st.execute("CREATE TABLE T(ID INTEGER)");
    assertEquals(1, st.executeUpdate("INSERT INTO T VALUES (7)"));
    st.close();
    // Zero free while c is open and one after close; the closed handle then refuses further use
    // with SQLException.
    assertEquals(0, JdbcPoolKernlet.getFreePooledConnections("jdbc/PoolTest"));
    c.close();
    assertEquals(1, JdbcPoolKernlet.getFreePooledConnections("jdbc/PoolTest"));
    assertThrows(java.sql.SQLException.class, () -> c.createStatement());

    // The returned physical connection is handed out again, with the data committed.
    Connection c2 = ds.getConnection();
    // One used and none free after the second checkout shows the free connection was taken again
    // rather than a new one opened; the row inserted before close is there because the connection
    // ran in autocommit.
    assertEquals(1, JdbcPoolKernlet.getUsedPooledConnections("jdbc/PoolTest"));
    assertEquals(0, JdbcPoolKernlet.getFreePooledConnections("jdbc/PoolTest"));
    java.sql.PreparedStatement ps = c2.prepareStatement("SELECT ID FROM T WHERE ID = ?");
    ps.setInt(1, 7);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals(7, rs.getInt(1));
    ps.close();
    c2.close();
  }

  @Test
  void maxConnectionsMakesTheNextCallerWait() throws Exception {
    EASDataSource ds = pool("pooltest2", 1);

    Connection first = ds.getConnection();
    Connection[] second = new Connection[1];
    Thread t = new Thread(() -> {
      try {
        second[0] = ds.getConnection();
      } catch (Exception ex) {
        // A failure here only ends this thread; assertNotNull on second[0] below is what reports
        // it.
        fail(ex);
      }
    });
    // A daemon thread left waiting in getConnection does not keep the VM from exiting.
    t.setDaemon(true);
    t.start();
    // After 500 ms the thread must still be blocked, as the only slot belongs to first.
    t.join(500);
    assertTrue(t.isAlive(), "a second connection was handed out beyond maxConnections=1");

    first.close();
    t.join(5000);
    assertFalse(t.isAlive());
    assertNotNull(second[0]);
    // The second caller now holds the one slot first gave back.
    assertEquals(1, JdbcPoolKernlet.getUsedPooledConnections("jdbc/PoolTest"));
    second[0].close();
  }

  /** At the data source's limit, a connection closed past its time to live lets a waiting caller open one. */
  @Test
  void aConnectionClosedAtTheLimitFreesItsSlotForTheWaitingCaller() throws Exception {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    props.setProperty("password", "");
    // No Pool is registered here: the EASXADataSource itself holds the limit of one physical
    // connection.
    EASXADataSource xa = new EASXADataSource("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:pooltest5", props, 1, 1, 0, 0);
    Connection first = xa.getXAConnection().getConnection();
    first.getMetaData(); // takes the one physical connection
    Connection[] second = new Connection[1];
    Thread t = new Thread(() -> {
      try {
        second[0] = xa.getXAConnection().getConnection();
        second[0].getMetaData();
      } catch (Exception ex) {
        fail(ex);
      }
    });
    t.setDaemon(true);
    t.start();
    // 1100 ms exceeds the 1 s time to live, and by then the thread is waiting for the slot that
    // first holds.
    Thread.sleep(1100);
    first.close(); // closed, not freed: its time to live of 1 s has passed
    t.join(5000);
    assertFalse(t.isAlive());
    second[0].close();
  }

  /** A checkout whose connection test fails gives its slot back once. */
  @Test
  void aFailedConnectionTestFreesItsSlotOnce() throws Exception {
    EASDataSource ds = pool("pooltest3", 1);
    // Same XA data source and limit 1, now with the connection test TABLE T, which fails while T
    // does not exist.
    JdbcPoolKernlet.poolMap.put("jdbc/PoolTest", new JdbcPoolKernlet.Pool("jdbc/InternalDB",
        JdbcPoolKernlet.getPool("jdbc/PoolTest").xaDataSource, NO_TX, 1, 0, "TABLE T", null));
    assertThrows(java.sql.SQLException.class, () -> ds.getConnection());
    // Creates T through the driver directly, on the same in-memory database since the name
    // pooltest3 is the same within the VM.
    java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:pooltest3", "sa", "").createStatement()
        .execute("CREATE TABLE T(ID INTEGER)");
    // With limit 1 this checkout would wait if the failed one still held its slot; a used count of
    // exactly 1 shows the slot was counted back once.
    Connection c = ds.getConnection();
    assertEquals(1, JdbcPoolKernlet.getUsedPooledConnections("jdbc/PoolTest"));
    c.close();
  }

  /** A connection the database refuses does not keep its slot at the limit. */
  @Test
  void aRefusedConnectionFreesItsSlot() throws Exception {
    EASDataSource ds = pool("pooltest4", 1);
    // Opening the in-memory database first makes sa with an empty password its user, so the next
    // login with the wrong password is refused by the database.
    java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:pooltest4", "sa", "").close();
    assertThrows(java.sql.SQLException.class, () -> ds.getConnection("sa", "wrong"));
    // At limit 1 the correct login would wait forever if the refused one had kept the slot; the
    // preemptive 10 s timeout turns that wait into a failure.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> ds.getConnection("sa", "").close());
  }

  @Test
  void unknownDriverClassIsReported() {
    // Called on the loader directly, without obnefen.loaderClassname; loading the unknown class
    // makes createDataSource throw ClassNotFoundException.
    Properties loader = new Properties();
    loader.setProperty("class", "org.example.NoSuchDriver");
    Properties props = new Properties();
    props.setProperty("url", "jdbc:none:x");
    assertThrows(ClassNotFoundException.class,
        () -> new GenericDataSourceLoader().createDataSource(loader, props));
  }

  /** A DataSource (no XA) is wrapped; the wrapper connects as the data source's user. */
  @Test
  void dataSourceClassIsWrappedAndConnectsAsItsUser() throws Exception {
    Properties loader = new Properties();
    // A data source class rather than a driver: its database property takes the URL.
    loader.setProperty("class", "org.hsqldb.jdbc.jdbcDataSource");
    Properties props = new Properties();
    props.setProperty("database", "jdbc:hsqldb:mem:wrapped");
    props.setProperty("user", "sa");
    XADataSource xa = (XADataSource) new GenericDataSourceLoader().createDataSource(loader, props);
    assertTrue(xa instanceof com.obnefen.eas.xawrap.DataSourceXAWrapper);
    javax.sql.XAConnection xc = xa.getXAConnection();
    // HSQLDB reports the user name in upper case, so sa comes back as SA.
    assertEquals("SA", xc.getConnection().getMetaData().getUserName());
    xc.close();
  }
}
