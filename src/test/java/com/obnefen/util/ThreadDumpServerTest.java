/*
 * Finds a free port by opening and closing a ServerSocket on port 0, passes the port through a
 * system property, boots a minimal server and makes sure ThreadDumpServer is loaded. The test then
 * tries to connect up to 50 times, 100 ms apart, and reads the whole reply. It checks the dump's
 * header and footer, and checks that the test thread appears as RUNNABLE.
 */
package com.obnefen.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.testsupport.ServerHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thread-dump server of a running server, loaded as EASKernel.afterStart loads it, answers a
 * connection on 127.0.0.1 with a dump of the VM's threads.
 */
class ThreadDumpServerTest
{
	@TempDir
	File tmp;

	@Test
	void answersAConnectionWithAThreadDump() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The port is set as a system property before the server boots and before the class is
		// loaded.
		System.setProperty("obnefen.threaddumpserver.port", String.valueOf(port));
		ServerHarness server = ServerHarness.boot(ServerHarness.createDomain(tmp, "d1", "s1"), "d1", "s1",
				"ThreadPool", "ManagementKernlet");
		try
		{
			// Class.forName initializes the class if nothing has yet; if the server has already
			// loaded it, this call changes nothing.
			Class.forName("com.obnefen.util.ThreadDumpServer");
			String dump = null;
			// Fifty tries at 100 ms gives the listener about five seconds to open.
			for (int i = 0; i < 50 && dump == null; i++)
			{
				try
				{
					Socket socket = new Socket("127.0.0.1", port);
					try
					{
						InputStream in = socket.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Reads until the server closes the connection, so the whole dump is
						// captured.
						in.transferTo(out);
						dump = out.toString("UTF-8");
					}
					finally
					{
						socket.close();
					}
				}
				catch (ConnectException e)
				{
					Thread.sleep(100);
				}
			}
			assertTrue(dump.startsWith("Acme ThreadDump: Full thread dump"), dump);
			// The test thread is blocked in a socket read at this point, which Java reports as
			// RUNNABLE.
			assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" RUNNABLE"), dump);
			assertTrue(dump.contains("Full thread dump done!"), dump);
		}
		finally
		{
			server.stop();
		}
	}
}
