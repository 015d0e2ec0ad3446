/*
 * Builds the native exec library with gcc, writes a shell script and a node manager XML config
 * into the temp directory, and launches RmiNodeManagerImpl in a separate JVM on a free port. It
 * then polls the RMI registry until the "nodemanager" binding appears and drives servers,
 * runningServers, start, stop and kill through it. After each start the instance's pid is read
 * from tmp/.ProcessTable, whose text the test expects to be "nmtest," followed by the pid. The
 * finally block kills the node manager JVM and then any process still named in that table, so a
 * failed assert leaves no sleeping script running.
 */
package com.obnefen.eas.nodemanager.rmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node manager as its users run it: its own JVM with the native exec library, the instances
 * from the file named by -Dconfig.file, called over RMI. The instance's command is a script that
 * notes its arguments and sleeps (the real one is a domain's bin/obnefen, which runs server
 * start).
 */
class RmiNodeManagerImplTest
{
	@TempDir
	File tmp;

	@Test
	void startsStopsAndKillsAnInstanceOverRmi() throws Exception
	{
		File lib = new File(tmp, "lib");
		lib.mkdirs();
		String jdk = System.getProperty("java.home");
		// Compiles src/main/native/exec.c against the running JDK's headers; the include/linux
		// path ties this to a Linux host with gcc, and run fails the test with gcc's output if the
		// build exits nonzero.
		run("gcc", "-shared", "-fPIC", "-pthread", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
				"-o", new File(lib, "libexec.so").getPath(), new File("src/main/native/exec.c").getAbsolutePath());

		File args = new File(tmp, "args.txt");
		File script = new File(tmp, "server.sh");
		// The script records its arguments and then uses exec so sleep replaces the shell: the
		// process the node manager started keeps its pid and stays alive for 60 seconds.
		write(script, "#!/bin/sh\necho \"$@\" > " + args + "\nexec sleep 60\n");
		// Without the execute bit the node manager could not launch the script as a command.
		script.setExecutable(true);
		File config = new File(tmp, "nodemanager.xml");
		// One instance, nmtest, with tmp as its domain dir; its domain d1 and server s1 are the
		// source of the "-server s1 -domain d1" arguments checked below.
		write(config, "<nodemanager><instance><name>nmtest</name><obnefen-domain-dir>" + tmp
				+ "</obnefen-domain-dir><command-path>" + script + "</command-path><domain>d1</domain>"
				+ "<server>s1</server></instance></nodemanager>");

		int port;
		// Binding port 0 and closing at once gives a port the system reported free, which is then
		// handed to the child as nodemanager.port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// java.library.path lets the child load libexec.so, user.home=tmp puts its .ProcessTable
		// where the test reads it, and the RMI hostname makes its stubs point at loopback.
		ProcessBuilder pb = new ProcessBuilder(new File(jdk, "bin/java").getPath(),
				"-Djava.library.path=" + lib, "-Dconfig.file=" + config, "-Duser.home=" + tmp,
				"-Djava.rmi.server.hostname=127.0.0.1", "-Dnodemanager.port=" + port, "-cp", classPath(),
				RmiNodeManagerImpl.class.getName());
		File out = new File(tmp, "nodemanager.out");
		// Stdout and stderr go together into nodemanager.out, whose text is the failure message of
		// several asserts.
		Process nodeManager = pb.redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			RMINodeManager nm = null;
			// Up to 100 lookups 200 ms apart, about 20 seconds; each failure first checks the
			// child is alive, so a crash at startup fails at once with its output. If every lookup
			// fails, nm stays null and the next call throws.
			for (int i = 0; nm == null && i < 100; i++)
			{
				try
				{
					nm = (RMINodeManager) LocateRegistry.getRegistry("127.0.0.1", port).lookup("nodemanager");
				}
				catch (Exception e)
				{
					assertTrue(nodeManager.isAlive(), read(out));
					Thread.sleep(200);
				}
			}

			assertArrayEquals(new String[] { "nmtest" }, nm.servers());
			assertEquals(0, nm.runningServers().length);

			assertTrue(nm.start("nmtest"));
			assertArrayEquals(new String[] { "nmtest" }, nm.runningServers());
			// A table text of "nmtest,12345" gives pid 12345 once the "nmtest," prefix is cut off.
			long pid = Long.parseLong(read(new File(tmp, ".ProcessTable")).trim().substring("nmtest,".length()));
			// The script writes args.txt on its own after start returns, so this waits up to 50 ×
			// 100 ms for it.
			for (int i = 0; !args.exists() && i < 50; i++)
			{
				Thread.sleep(100);
			}
			assertEquals("server start -server s1 -domain d1", read(args).trim());
			assertTrue(ProcessHandle.of(pid).isPresent());

			// ProcessHandle.of is empty once no process has that pid, which is how the end of the
			// instance is checked.
			assertTrue(nm.stop("nmtest"), read(out));
			assertFalse(ProcessHandle.of(pid).isPresent());
			assertEquals(0, nm.runningServers().length);

			assertTrue(nm.start("nmtest"));
			// The pid is read again because the second start creates a new process.
			pid = Long.parseLong(read(new File(tmp, ".ProcessTable")).trim().substring("nmtest,".length()));
			assertTrue(nm.kill("nmtest"), read(out));
			assertFalse(ProcessHandle.of(pid).isPresent());
			assertEquals(0, nm.runningServers().length);
		}
		finally
		{
			nodeManager.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
			// A missing table yields an empty string, which fails the prefix check, so nothing
			// more is killed.
			String table = new File(tmp, ".ProcessTable").exists() ? read(new File(tmp, ".ProcessTable")).trim() : "";
			if (table.startsWith("nmtest,"))
			{
				ProcessHandle.of(Long.parseLong(table.substring("nmtest,".length()))).ifPresent(ProcessHandle::destroyForcibly);
			}
		}
	}

	private static void run(String... command) throws Exception
	{
		// All output is read before waitFor so the child cannot stall on a full pipe; the wait is
		// capped at 60 seconds.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), output);
	}

	/** This JVM's class path, with that of a test runner that loads the tests itself. */
	private static String classPath()
	{
		List<String> entries = new ArrayList<String>();
		// Entries from java.class.path come first; URLs of every URLClassLoader from this class's
		// loader up to the bootstrap follow, and duplicates are kept.
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
		{
			entries.add(st.nextToken());
		}
		for (ClassLoader l = RmiNodeManagerImplTest.class.getClassLoader(); l != null; l = l.getParent())
		{
			if (l instanceof URLClassLoader)
			{
				for (URL url : ((URLClassLoader) l).getURLs())
				{
					entries.add(url.getPath());
				}
			}
		}
		return String.join(File.pathSeparator, entries);
	}

	private static void write(File file, String text) throws IOException
	{
		// FileWriter uses the platform default charset; try-with-resources flushes and closes it.
		try (FileWriter w = new FileWriter(file))
		{
			w.write(text);
		}
	}

	private static String read(File file) throws IOException
	{
		// Decodes with the platform default charset, matching write.
		return new String(Files.readAllBytes(file.toPath()));
	}
}
