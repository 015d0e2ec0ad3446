/*
 * Boots one server with the ThreadPool, ManagementKernlet, ORB, NamingKernlet, RecoveryManager,
 * JTS, JTA, EmbeddedDB and JDBCPool kernlets and checks its pools from the outside. boot writes
 * the ORB initializers, the embedded database address and the InternalDB URL into the server's
 * preferences before ServerHarness.boot starts the kernlets. Tests look pools up through
 * InitialContext and read their counts through JdbcPoolKernlet's static getters. They add data
 * sources and pools with the jdbc command-line driver through eas, and drive transactions through
 * the kernel's UserTransaction. All tests share the one server and its embedded database, so
 * tables and pools one test adds remain for the others, and each test uses names of its own.
 */
package com.obnefen.eas.jdbcpool;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.xawrap.DataSourceXAWrapper;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDBCPool kernlet of a booted server, with the data sources and pools "domain create" writes,
 * over the server's embedded database (the EmbeddedDB kernlet), looked up through the naming
 * kernlet, enlisted by the transaction kernlets, and the jdbc commands run against the server's
 * MBean server.
 */
class JdbcPoolKernletTest {

  /**
   * JUnit creates this directory once for the class, as the field is static, and the domain
   * created in boot lives under it.
   */
  @TempDir
  static File baseDir;

  /**
   * Assigned only when ServerHarness.boot returns, so it stays null if boot fails and stop then
   * has nothing to stop.
   */
  static ServerHarness server;

  /**
   * Binds port 0 so the system picks an unused port, reads its number and closes the socket,
   * leaving that number for the server to bind.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** The ORB can be set up once per VM, so one server serves every test here. */
  @BeforeAll
  static void boot() throws Exception {
    // These JVM-wide properties are set before the domain is created and the server booted; the
    // server port comes from freePort rather than a fixed number.
    System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
    System.setProperty("obnefen.server.port", "" + freePort());
    System.setProperty("obnefen.local.host", "127.0.0.1");
    System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
    // createDomain returns the directory of domain d1 with server s1; the kernlets node below is
    // that server's configuration, edited here before the server starts.
    File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
    ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
    // the ORB initializers of the transaction service
    kernlets.node("ORB").put("orbInitializerClasses", "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.jta.CurrentImplRegistrar");
    // the domain's embedded database, on this machine's address
    kernlets.node("EmbeddedDB").put("address", "127.0.0.1");
    kernlets.node("JDBCPool/poolDef/dataSources/InternalDB/dataSourceProperties").put("url",
        "jdbc:hsqldb:hsql://127.0.0.1:" + kernlets.node("EmbeddedDB").getInt("port", 0));

    // Only the named kernlets are booted; JDBCPool is listed after EmbeddedDB and the naming and
    // transaction kernlets its pools work with.
    server = ServerHarness.boot(domainDir, "d1", "s1",
        "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet", "RecoveryManager", "JTS", "JTA",
        "EmbeddedDB", "JDBCPool");
  }

  @AfterAll
  static void stop() throws Exception {
    // The null check covers a boot that threw before assigning server, so AfterAll does not add a
    // NullPointerException to that failure.
    if (server != null) server.stop();
  }

  @Test
  void domainPoolsGiveConnectionsOnTheEmbeddedDatabaseThatGoBackToThePool() throws Exception {
    DataSource obnefenDB = (DataSource) new InitialContext().lookup("jdbc/ObnefenDB");
    Connection c = obnefenDB.getConnection();
    Statement st = c.createStatement();
    st.execute("CREATE TABLE POOLED(ID INTEGER)");
    assertEquals(1, st.executeUpdate("INSERT INTO POOLED VALUES (7)"));
    st.close();
    // While c is open the pool has no free connection; after close it has one, so closing hands
    // the physical connection back to the pool instead of ending it.
    assertEquals(0, JdbcPoolKernlet.getFreePooledConnections("jdbc/ObnefenDB"));
    c.close();
    assertEquals(1, JdbcPoolKernlet.getFreePooledConnections("jdbc/ObnefenDB"));

    // jdbc/SystemDB reads the row written through jdbc/ObnefenDB, so both names reach the same
    // embedded database, while each pool keeps its own count of free connections.
    DataSource systemDB = (DataSource) new InitialContext().lookup("jdbc/SystemDB");
    Connection c2 = systemDB.getConnection();
    ResultSet rs = c2.createStatement().executeQuery("SELECT ID FROM POOLED");
    assertTrue(rs.next());
    assertEquals(7, rs.getInt(1));
    c2.close();
    assertEquals(1, JdbcPoolKernlet.getFreePooledConnections("jdbc/SystemDB"));
  }

  /**
   * Holds the standard output of the latest eas call, used as the message of the assertions that
   * check its result.
   */
  static String out;

  /**
   * Runs one command line in-process: it fetches the J2EEManagementService from the kernel on
   * behalf of the JDBCPool kernlet, passes its MBean server to Main.execute and returns the exit
   * code, 0 on success and 1 for the failure tested below.
   */
  static int eas(String[] args) throws Exception {
    JdbcPoolKernlet kernlet = JdbcPoolKernlet.getInstance();
    J2EEManagementService management = (J2EEManagementService) server.kernel().getService(
        kernlet, kernlet, J2EEManagementService.class, null, kernlet);
    StringWriter stdOut = new StringWriter();
    // Error output goes to a StringWriter that is never read, so out holds standard output only;
    // both writers flush on each println.
    int result = Main.execute(args, management.getMBeanServer(), new PrintWriter(stdOut, true),
        new PrintWriter(new StringWriter(), true));
    out = stdOut.toString();
    return result;
  }

  @Test
  void jdbcCommandsAddADataSourceAndAPoolOverIt() throws Exception {
    int dbPort = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/EmbeddedDB").getInt("port", 0);
    // After the options come the data source name CmdDB, its JNDI name, the driver class, the
    // string HyperSonic and the URL; -dbusername sets the user stored for it.
    assertEquals(0, eas(new String[] { "jdbc", "createdatasource", "-dbusername", "sa", "CmdDB", "jdbc/CmdDB",
        "org.hsqldb.jdbcDriver", "HyperSonic", "jdbc:hsqldb:hsql://127.0.0.1:" + dbPort }), out);
    // The pool CmdPool is bound at jdbc/CmdPool over the data source at jdbc/CmdDB, and
    // -maxpoolsize 1 becomes its maximum, as getMaxConnections checks below.
    assertEquals(0, eas(new String[] { "jdbc", "createpooleddatasource", "-maxpoolsize", "1", "CmdPool", "jdbc/CmdPool",
        "jdbc/CmdDB" }), out);

    Connection c = ((DataSource) new InitialContext().lookup("jdbc/CmdPool")).getConnection();
    ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS WHERE USER = 'SA'");
    assertTrue(rs.next());
    assertEquals(1, rs.getInt(1));
    c.close();
    assertEquals(1, JdbcPoolKernlet.getMaxConnections("jdbc/CmdPool"));
    // kept in the server's configuration for the next start
    ObnefenPreferences poolDef = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/JDBCPool/poolDef");
    // The pool entry is stored under its name CmdPool and names its data source by JNDI name; the
    // -dbusername value is stored as the data source's user property.
    assertEquals("jdbc/CmdDB", poolDef.node("poolEntries/CmdPool").get("dataSourceJndiName", null));
    assertEquals("sa", poolDef.node("dataSources/CmdDB/dataSourceProperties").get("user", null));

    // A driver class that cannot be loaded makes the command fail with exit code 1 and name the
    // class on standard output, the only stream eas keeps.
    assertEquals(1, eas(new String[] { "jdbc", "createdatasource", "BadDB", "jdbc/BadDB", "org.example.NoSuchDriver",
        "HyperSonic", "jdbc:none:x" }), out);
    assertTrue(out.contains("org.example.NoSuchDriver"), out);
  }

  /**
   * Takes the UserTransaction service from the kernel, asked for on behalf of the JDBCPool kernlet
   * as eas does.
   */
  static UserTransaction userTransaction() throws Exception {
    JdbcPoolKernlet kernlet = JdbcPoolKernlet.getInstance();
    return (UserTransaction) server.kernel().getService(kernlet, kernlet, UserTransaction.class, null, kernlet);
  }

  /** Inserts 1 in a transaction that commits and 2 in one that rolls back; the table then holds 1. */
  static void commitAndRollBack(DataSource ds, String table) throws Exception {
    // The table is created outside any transaction; every later step takes a new connection and
    // closes it before commit or rollback, so the outcome must reach work done on a connection
    // already closed.
    UserTransaction ut = userTransaction();
    Connection c = ds.getConnection();
    c.createStatement().execute("CREATE TABLE " + table + "(ID INTEGER)");
    c.close();

    // The connection is taken after begin, so it is handed out while the transaction is running.
    ut.begin();
    c = ds.getConnection();
    c.createStatement().executeUpdate("INSERT INTO " + table + " VALUES (1)");
    c.close();
    ut.commit();

    ut.begin();
    c = ds.getConnection();
    c.createStatement().executeUpdate("INSERT INTO " + table + " VALUES (2)");
    c.close();
    // Rolling back must undo the insert of 2 although its connection was closed and went back to
    // the pool.
    ut.rollback();

    c = ds.getConnection();
    ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM " + table);
    assertTrue(rs.next());
    assertEquals(1, rs.getInt(1));
    // Exactly one row, holding 1: the committed insert stays and the rolled-back one is gone.
    assertFalse(rs.next());
    c.close();
  }

  @Test
  void aPooledConnectionCommitsAndRollsBackWithTheUserTransaction() throws Exception {
    // Table names differ between tests because all share one database and a CREATE TABLE of an
    // existing name fails.
    commitAndRollBack((DataSource) new InitialContext().lookup("jdbc/ObnefenDB"), "TX");
  }

  /** A DataSource class (no XA) is wrapped by xawrap.DataSourceXAWrapper. */
  @Test
  void aWrappedNonXADataSourceTakesPartInTheUserTransaction() throws Exception {
    // The same URL goes both into -property database=, which sets the data source class's database
    // property, and into the URL argument.
    int dbPort = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/EmbeddedDB").getInt("port", 0);
    String url = "jdbc:hsqldb:hsql://127.0.0.1:" + dbPort;
    assertEquals(0, eas(new String[] { "jdbc", "createdatasource", "-dbusername", "sa", "-property", "database=" + url,
        "WrappedDB", "jdbc/WrappedDB", "org.hsqldb.jdbc.jdbcDataSource", "HyperSonic", url }), out);
    assertEquals(0, eas(new String[] { "jdbc", "createpooleddatasource", "WrappedPool", "jdbc/WrappedPool",
        "jdbc/WrappedDB" }), out);
    // getPool exposes the pool's xaDataSource; the instance check shows the non-XA class given to
    // createdatasource was wrapped.
    assertTrue(JdbcPoolKernlet.getPool("jdbc/WrappedPool").xaDataSource instanceof DataSourceXAWrapper);
    commitAndRollBack((DataSource) new InitialContext().lookup("jdbc/WrappedPool"), "WRAPPED");
  }
}
