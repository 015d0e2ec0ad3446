/*
 * Boots a server with only the ThreadPool, ManagementKernlet and Security kernlets, runs the realm
 * commands through Main.execute against its MBean server, and checks each effect in the command
 * output and by authenticating through a separate AuthenticationServiceImpl. The single test moves
 * a user and a group through add, membership, listing, update and removal in the default realm,
 * then creates, uses and removes a second realm; each step relies on the state the earlier ones
 * left.
 */
package com.obnefen.eas.toolcommands.realm;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.security.AuthenticationServiceImpl;
import com.obnefen.eas.security.MemoryBasedEASRealm;
import com.obnefen.eas.security.SecurityModule;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The realm commands run against a booted server's MBean server change and show its realms.
 */
class RealmCommandsTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File baseDir;

	MBeanServer mbeanServer;
	String out;

	/**
	 * Both of Main.execute's writers share one buffer, so out holds standard and error output
	 * together and can be searched for messages such as No such user.
	 */
	int eas(String[] args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void realmCommandsChangeAndShowTheServersRealms() throws Exception
	{
		File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
		ServerHarness server = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "Security");
		try
		{
			SecurityModule security = null;
			// The last SecurityModule among the kernel's children is kept; it serves as both
			// requester and owner when asking for the management service.
			for (Iterator i = server.kernel().iterator(); i.hasNext();)
			{
				Object child = i.next();
				if (child instanceof SecurityModule)
				{
					security = (SecurityModule) child;
				}
			}
			mbeanServer = ((J2EEManagementService) server.kernel().getService(security, this,
					J2EEManagementService.class, null, security)).getMBeanServer();
			AuthenticationServiceImpl auth = new AuthenticationServiceImpl();

			assertEquals(0, eas(new String[] { "realm", "adduser", "alice", "secret" }), out);
			assertTrue(auth.authenticate("default", "alice", "secret"));
			assertFalse(auth.authenticate("default", "alice", "wrong"));
			assertEquals(0, eas(new String[] { "realm", "addgroup", "staff" }), out);
			assertEquals(0, eas(new String[] { "realm", "addmember", "staff", "alice" }), out);
			assertEquals(0, eas(new String[] { "realm", "listgroup", "staff" }), out);
			assertTrue(out.contains("alice"), out);
			assertEquals(0, eas(new String[] { "realm", "listuser", "alice" }), out);
			assertTrue(out.contains("staff"), out);
			assertEquals(0, eas(new String[] { "realm", "list" }), out);
			assertTrue(out.contains("administrators") && out.contains("staff"), out);

			assertEquals(0, eas(new String[] { "realm", "updateuser", "alice", "other" }), out);
			assertFalse(auth.authenticate("default", "alice", "secret"));
			assertTrue(auth.authenticate("default", "alice", "other"));
			// Updating a user that does not exist returns 1 and says so in the output.
			assertEquals(1, eas(new String[] { "realm", "updateuser", "nobody", "x" }), out);
			assertTrue(out.contains("No such user"), out);
			assertEquals(1, eas(new String[] { "realm", "listuser", "nobody" }), out);

			assertEquals(0, eas(new String[] { "realm", "removemember", "staff", "alice" }), out);
			assertEquals(0, eas(new String[] { "realm", "listgroup", "staff" }), out);
			assertFalse(out.contains("alice"), out);
			assertEquals(0, eas(new String[] { "realm", "removegroup", "staff" }), out);
			assertEquals(0, eas(new String[] { "realm", "removeuser", "alice" }), out);
			assertFalse(auth.authenticate("default", "alice", "other"));

			// The second realm, mem, is backed by MemoryBasedEASRealm; -realm points adduser at
			// it, and authenticate checks it by that name.
			assertEquals(0, eas(new String[] { "realm", "create", "mem", MemoryBasedEASRealm.class.getName() }), out);
			assertEquals(0, eas(new String[] { "realm", "adduser", "-realm", "mem", "bob", "pw" }), out);
			assertTrue(auth.authenticate("mem", "bob", "pw"));
			assertEquals(0, eas(new String[] { "realm", "remove", "mem" }), out);
			// The exit status is not checked; after remove, listing mem must report that the name
			// matched nothing.
			eas(new String[] { "realm", "list", "-realm", "mem" });
			assertTrue(out.contains("did not match anything on the server"), out);
		}
		finally
		{
			server.stop();
		}
	}
}
