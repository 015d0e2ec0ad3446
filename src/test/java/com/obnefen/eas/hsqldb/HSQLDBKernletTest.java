/*
 * Boots a freshly created domain's server with the management and embedded database kernlets,
 * creates a table and inserts one row over JDBC, stops the server, and then looks for that row in
 * the database's script file. The server must be stopped before the file is read, because the
 * check depends on what is written out at shutdown.
 */
package com.obnefen.eas.hsqldb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded database of a created domain's server.
 */
class HSQLDBKernletTest {

  @TempDir
  File baseDir;

  /** What a server stores is in the database files when it has stopped, for the next start. */
  @Test
  void theDatabaseIsWrittenOutWhenTheServerStops() throws Exception {
    File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
    // The address is set before boot so the database binds where the JDBC URL connects; the port
    // is read from this same node after boot.
    ObnefenPreferences db = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/EmbeddedDB");
    db.put("address", "127.0.0.1");
    ServerHarness server = ServerHarness.boot(domainDir, "d1", "s1", "ManagementKernlet", "EmbeddedDB");
    try {
      Class.forName("org.hsqldb.jdbcDriver");
      Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + db.getInt("port", 0), "sa", "");
      c.createStatement().execute("CREATE TABLE KEPT(ID INTEGER)");
      c.createStatement().execute("INSERT INTO KEPT VALUES (5)");
      c.close();
    } finally {
      server.stop();
    }

    String script = new String(Files.readAllBytes(new File(Util.getServerDir(), "hsqldb/obnefen.script").toPath()));
    // The expected text is matched as the script writes it, with no space before the values.
    assertTrue(script.contains("INSERT INTO KEPT VALUES(5)"), script);
  }
}
