/*
 * Starts a naming server in the test JVM, binds a string and a number under "listed", then runs
 * bin/eas naming list in a child process. The child is pointed at that server by passing the
 * client ORB and JNDI properties as JVM arguments. The test checks that the listing prints a leaf
 * as "name : value", a subcontext as "name/", and the entries inside that subcontext.
 */
package com.obnefen.eas.cmdlinedrivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.naming.DefaultInitialContextFactory;
import com.obnefen.eas.naming.NamingServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `eas naming list` against a server booted by the harness: the CLI JVM is pointed at the server's
 * naming manager with the JNDI settings a client uses.
 */
class NamingListTest
{
	/**
	 * A per-test folder, so each run lays out its own install image.
	 */
	@TempDir
	File tmp;

	@Test
	void namingListPrintsTheServersNames() throws Exception
	{
		InstallImage image = new InstallImage(new File(tmp, "install"));
		NamingServer server = NamingServer.get();
		server.namingService.bind("listed/shop/greeting", "hello");
		server.namingService.bind("listed/count", new Integer(3));

		List<String> args = new ArrayList<String>();
		args.add("naming");
		args.add("list");
		args.add("listed");
		Properties p = NamingServer.orbProperties();
		p.setProperty("java.naming.factory.initial", DefaultInitialContextFactory.class.getName());
		p.setProperty("java.naming.provider.url", "eas:iiop//127.0.0.1:" + server.port + "#namingManager");
		p.setProperty("obnefen.server.port", "0");
		// Each property becomes a separate "-vmargs" "-Dkey=value" pair of arguments.
		for (Iterator it = p.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			args.add("-vmargs");
			args.add("-D" + key + "=" + p.getProperty(key));
		}
		InstallImage.Result r = image.eas(args.toArray(new String[0]));
		assertEquals(0, r.exit, r.toString());
		// Binding listed/shop/greeting made shop a subcontext, which is listed with a trailing
		// slash, and its entry appears too.
		assertTrue(r.out.contains("count : 3\n"), r.toString());
		assertTrue(r.out.contains("shop/\n"), r.toString());
		assertTrue(r.out.contains("greeting : hello\n"), r.toString());
	}
}
