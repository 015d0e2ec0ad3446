/*
 * Boots a server with the thread pool, management and security kernlets, creates a user in the
 * default realm, and then runs auth login and auth logout through Main.execute against that
 * server's MBean server. user.home is pointed at the temporary directory, so the login file is
 * written there. The test checks that the stored password is not the plain text and that
 * AuthenticationServiceImpl accepts it. The finally block restores the global properties and stops
 * the server, because they would otherwise leak into other tests in the same JVM.
 */
package com.obnefen.eas.toolcommands.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.security.AuthenticationServiceImpl;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.eas.security.SecurityModule;
import com.obnefen.eas.util.EASLoginUtil;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "auth login" against a booted server keeps the login (user and password digest) in the
 * user's login file, where the tools take it from and the server's realm accepts it;
 * "auth logout" removes it.
 */
class AuthCommandsTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File baseDir;

	/**
	 * Stays null until the server is up, and eas hands it to Main.execute, so eas must run after
	 * the assignment below.
	 */
	MBeanServer mbeanServer;
	String out;

	int eas(String[] args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void loginStoresTheLoginAndLogoutRemovesIt() throws Exception
	{
		File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
		ServerHarness server = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "Security");
		// Keeps the previous home directory so that finally can restore it.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", baseDir.getPath());
		System.setProperty("obnefen.server.host", "127.0.0.1");
		try
		{
			SecurityModule security = null;
			// Finds the security kernlet among the kernel's children, since it serves as the
			// requester in the lookup of the management service.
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
			EASRealmRegistry.getRealm("default").createUser("alice", "secret");

			assertEquals(0, eas(new String[] { "auth", "login", "-username", "alice", "-password", "secret" }), out);
			File loginFile = new File(baseDir, ".triforklogin");
			assertTrue(loginFile.exists());
			// Clears these properties before the read, so values left in them play no part in it.
			System.clearProperty("obnefen.login");
			System.clearProperty("obnefen.password");
			EASLoginUtil.UserAndPassword login = EASLoginUtil.getUserNameAndPassword(false);
			assertEquals("alice", login.getUser());
			assertFalse(((String) login.getPassword()).contains("secret"));
			AuthenticationServiceImpl auth = new AuthenticationServiceImpl();
			// The realm accepts the value stored in the file, passed as the password.
			assertTrue(auth.authenticate("default", "alice", (String) login.getPassword()));

			assertEquals(0, eas(new String[] { "auth", "logout" }), out);
			assertFalse(loginFile.exists());
			// After logout, the read returns a login whose user is null instead of failing.
			assertNull(EASLoginUtil.getUserNameAndPassword(false).getUser());
		}
		finally
		{
			System.setProperty("user.home", home);
			System.clearProperty("obnefen.login");
			System.clearProperty("obnefen.password");
			server.stop();
		}
	}
}
