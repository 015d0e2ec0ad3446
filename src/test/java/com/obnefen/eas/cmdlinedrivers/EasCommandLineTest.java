/*
 * Runs the command-line tool end to end from one install image, which is laid out once before all
 * tests in a shared temporary folder. Each test starts bin/eas, or a created domain's own scripts,
 * as a separate process and then checks the exit code, the combined output and the files on disk.
 * Every test creates its domains under its own subfolder of the shared folder (create, manage,
 * start, with space), so the tests share only the read-only image. Assertion messages carry the
 * Result text, so a failure shows the full process output.
 */
package com.obnefen.eas.cmdlinedrivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnefen.testsupport.ServerHarness;

/**
 * The local command-line jobs, run through bin/eas of an install image as a new user runs them.
 */
class EasCommandLineTest
{
	@TempDir
	static File tmp;

	/**
	 * Set once in layOutImage; tests write their domains beside it under tmp, never inside it.
	 */
	static InstallImage image;

	@BeforeAll
	static void layOutImage() throws Exception
	{
		image = new InstallImage(new File(tmp, "install"));
	}

	@Test
	void withoutArgumentsPrintsTheCommandGroups() throws Exception
	{
		InstallImage.Result r = image.eas();
		assertEquals(0, r.exit, r.toString());
		// Each key of Main.commandGroupMap must be printed on its own line with three leading
		// spaces; the trailing newline in the match stops a name from matching inside a longer
		// one.
		for (Iterator i = Main.commandGroupMap.keySet().iterator(); i.hasNext();)
		{
			assertTrue(r.out.contains("   " + i.next() + "\n"), r.toString());
		}
	}

	@Test
	void everyGroupPrintsItsHelp() throws Exception
	{
		// Each group is run separately with -help: it must exit 0, print a usage text, and not
		// print the JVM's report of an uncaught exception.
		for (Iterator i = Main.commandGroupMap.keySet().iterator(); i.hasNext();)
		{
			// The raw Iterator returns Object, hence the cast.
			String group = (String) i.next();
			InstallImage.Result r = image.eas(group, "-help");
			assertEquals(0, r.exit, group + ": " + r);
			assertTrue(r.out.contains("Usage:"), group + ": " + r);
			assertFalse(r.out.contains("Exception in thread"), group + ": " + r);
		}
	}

	@Test
	void domainCreateWritesPreferencesConfigurationAndScripts() throws Exception
	{
		File base = new File(tmp, "create");
		// Arguments are the base folder, the domain name and the first server name; the domain
		// lands in base/d1.
		InstallImage.Result r = image.eas("domain", "create", base.getPath(), "d1", "s1");
		assertEquals(0, r.exit, r.toString());

		File domain = new File(base, "d1");
		// The server's preferences node is stored as a prefs.xml file under a path that encodes
		// the domain d1 and the server s1.
		String server = read(new File(domain, "preferences/systemPrefs/com.obnefen.eas/domains/d1/servers/s1/prefs.xml"));
		assertTrue(server.contains("<entry key=\"kernlet.classname\">com.obnefen.eas.server.EASKernel</entry>"), server);
		File kernlets = new File(domain, "preferences/systemPrefs/com.obnefen.eas/domains/d1/servers/s1/kernlets");
		assertTrue(new File(kernlets, "ORB/prefs.xml").isFile());
		// The default domain configuration of the install switches off the apps with no bundle.
		assertEquals(Arrays.asList("autodeploy", "default", "management", "public"),
				Arrays.asList(sorted(new File(kernlets, "SystemManager/kernlets").list())));
		// The console app has no repository folder, while public, whose bundle the image supplies
		// as an empty lib/public.tda, is placed under s1/public/public/initial.
		assertFalse(new File(domain, "applicationrepository/s1/console").exists());
		assertTrue(new File(domain, "applicationrepository/s1/public/public/initial/public.tda").isFile());

		assertTrue(new File(domain, "config/s1/server.properties").isFile());
		assertTrue(new File(domain, "config/s1/log4j-server.xml").isFile());
		assertTrue(new File(domain, "servers/s1/config/default.realm").isFile());
		assertTrue(new File(domain, "servers/s1/config/keystore.jks").isFile());
		assertTrue(new File(domain, "client-config/client.properties").isFile());
		assertTrue(new File(domain, "version.properties").isFile());

		String env = read(new File(domain, "bin/setDomainEnv.sh"));
		// Both paths are compared in canonical form, so a temporary folder reached through a
		// symbolic link still matches what the script wrote.
		assertTrue(env.contains("OBNEFEN_DOMAIN_DIR=\"" + domain.getCanonicalPath() + "\"\n"), env);
		assertTrue(env.contains("OBNEFEN_INSTALL_DIR=\"" + image.dir.getCanonicalPath() + "\"\n"), env);
		assertTrue(new File(domain, "bin/startProductionServer-s1.sh").canExecute());
	}

	@Test
	void domainAndServerCommandsWorkOnACreatedDomain() throws Exception
	{
		File base = new File(tmp, "manage");
		assertEquals(0, image.eas("domain", "create", base.getPath(), "d2", "s1").exit);
		File domain = new File(base, "d2");
		File servers = new File(domain, "preferences/systemPrefs/com.obnefen.eas/domains/d2/servers");
		// Commands in this test go through the domain's bin/obnefen wrapper. InstallImage.run
		// removes the inherited domain variables, so the domain can only come from what the
		// wrapper sets.
		String obnefen = new File(domain, "bin/obnefen").getPath();

		// server create takes the domain from the domain's environment (bin/obnefen)
		InstallImage.Result r = InstallImage.run(Arrays.asList(obnefen, "server", "create", "s2"));
		assertEquals(0, r.exit, r.toString());
		assertTrue(new File(servers, "s2/kernlets/JTS/prefs.xml").isFile());
		assertTrue(new File(domain, "bin/startDevelServer-s2.sh").isFile());

		File serverFile = new File(tmp, "s2.xml");
		// Writes s2's preferences node as XML to a file outside the domain.
		r = InstallImage.run(Arrays.asList(obnefen, "server", "export", "-file", serverFile.getPath(), "s2"));
		assertEquals(0, r.exit, r.toString());
		String exported = read(serverFile);
		// This default JTS entry is the value the import below rewrites.
		assertTrue(exported.contains("<entry key=\"JTSName\" value=\"com/obnefen/JTS\"/>"), exported);

		// import replaces the server's node with the file's
		Files.write(serverFile.toPath(), exported.replace("com/obnefen/JTS\"", "com/obnefen/JTS2\"").getBytes("UTF-8"));
		// The Stale folder exists only on disk, not in the exported file, so its removal shows
		// that import replaces the whole node instead of merging.
		new File(servers, "s2/kernlets/Stale").mkdirs();
		r = InstallImage.run(Arrays.asList(obnefen, "server", "import", "s2", serverFile.getPath()));
		assertEquals(0, r.exit, r.toString());
		assertTrue(read(new File(servers, "s2/kernlets/JTS/prefs.xml")).contains("com/obnefen/JTS2"));
		assertFalse(new File(servers, "s2/kernlets/Stale").exists());
		// a malformed file fails the import and leaves the server's configuration as it was
		Files.write(serverFile.toPath(), "<preferences>".getBytes("UTF-8"));
		// "<preferences>" is an unclosed root element, so parsing fails. The check that follows
		// shows the old node was not cleared before the failure.
		r = InstallImage.run(Arrays.asList(obnefen, "server", "import", "s2", serverFile.getPath()));
		assertNotEquals(0, r.exit, r.toString());
		assertTrue(new File(servers, "s2/kernlets/JTS/prefs.xml").isFile(), r.toString());

		File domainFile = new File(tmp, "d2.xml");
		// The domain export covers both servers, s1 and s2.
		r = InstallImage.run(Arrays.asList(obnefen, "domain", "export", "-file", domainFile.getPath(), "d2"));
		assertEquals(0, r.exit, r.toString());
		// This time the stale folder is under s1, showing that a domain import replaces every
		// server's node.
		new File(servers, "s1/kernlets/Stale").mkdirs();
		r = InstallImage.run(Arrays.asList(obnefen, "domain", "import", "d2", domainFile.getPath()));
		assertEquals(0, r.exit, r.toString());
		assertFalse(new File(servers, "s1/kernlets/Stale").exists());
		assertTrue(new File(servers, "s2/kernlets/JTS/prefs.xml").isFile());
		// a malformed file fails the import and leaves the domain's configuration as it was
		Files.write(domainFile.toPath(), "<preferences>".getBytes("UTF-8"));
		r = InstallImage.run(Arrays.asList(obnefen, "domain", "import", "d2", domainFile.getPath()));
		assertNotEquals(0, r.exit, r.toString());
		assertTrue(new File(servers, "s2/kernlets/JTS/prefs.xml").isFile(), r.toString());

		// server remove takes the base folder and the server name. It must delete the node, the
		// servers/s2 folder and s2's start script, and leave s1 in place.
		r = InstallImage.run(Arrays.asList(obnefen, "server", "remove", base.getPath(), "s2"));
		assertEquals(0, r.exit, r.toString());
		assertFalse(new File(servers, "s2").exists());
		assertFalse(new File(domain, "servers/s2").exists());
		assertFalse(new File(domain, "bin/startProductionServer-s2.sh").exists());
		assertTrue(new File(servers, "s1").exists());

		// Goes through bin/eas and removes the whole domain folder.
		r = image.eas("domain", "remove", base.getPath(), "d2");
		assertEquals(0, r.exit, r.toString());
		assertFalse(domain.exists());
	}

	@Test
	void theDomainStartScriptBootsTheServerUpToTheLicenceCheck() throws Exception
	{
		File base = new File(tmp, "start");
		assertEquals(0, image.eas("domain", "create", base.getPath(), "d3", "s1").exit);
		File script = new File(base, "d3/bin/startProductionServer-s1.sh");

		// The script is run directly with no arguments, as a user would start it.
		InstallImage.Result r = InstallImage.run(Arrays.asList(script.getPath()));
		// The server read its preferences and made its kernel, whose licence check ends the run:
		// this install has no licence file.
		assertTrue(r.out.contains("Booting domain image " + new File(base, "d3").getCanonicalPath()), r.toString());
		assertTrue(r.out.contains(new File(image.dir, "license").getCanonicalPath()), r.toString());
		assertEquals(1, r.exit, r.toString());
	}

	@Test
	void theStartScriptOfADomainInAFolderWithASpaceBootsTheServer() throws Exception
	{
		// The space in the folder name checks that the generated script handles a path with a
		// space. Only the boot message is checked, since the licence check still ends the run.
		File base = new File(tmp, "with space");
		assertEquals(0, image.eas("domain", "create", base.getPath(), "d4", "s1").exit);
		File script = new File(base, "d4/bin/startProductionServer-s1.sh");

		InstallImage.Result r = InstallImage.run(Arrays.asList(script.getPath()));
		assertTrue(r.out.contains("Booting domain image " + new File(base, "d4").getCanonicalPath()), r.toString());
	}

	@Test
	void aRemoteCommandWithNoLoginAndNoConsoleInputLogsInAsTheDefaultUser() throws Exception
	{
		// The assertion expects nothing to answer on this port, so the command must get past the
		// login and fail only at connecting.
		String host = "127.0.0.1:" + ServerHarness.freePort();
		// bin/eas runs with its standard input closed, so the username prompt reads end of input
		InstallImage.Result r = image.eas("system", "list", "-domain", "d1", "-server", "s1", "-host", host);
		assertTrue(r.out.contains("Unable to connect to server at " + host), r.toString());
	}

	/**
	 * Reads a whole file as UTF-8 text.
	 */
	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * File.list gives no fixed order, so the names are sorted in place and the same array is
	 * returned. A folder that is missing makes list return null, and the sort then throws.
	 */
	private static String[] sorted(String[] names)
	{
		Arrays.sort(names);
		return names;
	}
}
