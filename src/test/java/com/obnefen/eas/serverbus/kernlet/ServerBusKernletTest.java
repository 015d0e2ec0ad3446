/*
 * Runs a cluster test across two JVMs. The JUnit method declares servers s1 and s2 in file-based
 * preferences under the temp domain, starts main of this same class in a child JVM to boot s2, and
 * boots s1 itself. Each side writes the stack file, joins group c1 through joinAndFind and polls
 * until the other is a member. The child reports FOUND or NOT FOUND on its output and keeps
 * running until the parent closes its input, so both servers stay in the group until each has
 * looked.
 */
package com.obnefen.eas.serverbus.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of one domain, each booted by the harness in a JVM of its own with its ServerBus
 * kernlet, join the group of cluster c1 and see each other. JGroups runs on loopback: each server's
 * config/jgroups.conf binds the default stack to 127.0.0.1.
 */
public class ServerBusKernletTest
{
	@TempDir
	File domainDir;

	/**
	 * Protocols are separated by colons, each with its settings in parentheses, and the UDP layer
	 * binds to the loopback address.
	 */
	public static final String STACK = "UDP(bind_addr=127.0.0.1;mcast_addr=224.0.0.36;mcast_port=55566;ip_ttl=0;"
		+ "down_thread=false;up_thread=false;mcast_send_buf_size=150000;mcast_recv_buf_size=80000;"
		+ "use_incoming_packet_handler=false;use_outgoing_packet_handler=false):\n"
		+ "PING(timeout=2000;num_initial_members=3;down_thread=false;up_thread=false):\n"
		+ "MERGE2(min_interval=5000;max_interval=10000):\n"
		+ "FD_SOCK(down_thread=false;up_thread=false):VERIFY_SUSPECT(timeout=1500;down_thread=false;up_thread=false):\n"
		+ "pbcast.NAKACK(gc_lag=50;retransmit_timeout=600,1200,2400,4800;down_thread=false;up_thread=false):\n"
		+ "UNICAST(timeout=600,1200,2400,4800;down_thread=false;up_thread=false):\n"
		+ "pbcast.STABLE(desired_avg_gossip=20000;down_thread=false;up_thread=false):\n"
		+ "FRAG(frag_size=16000;down_thread=false;up_thread=false):\n"
		+ "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=false;down_thread=false;up_thread=false):\n"
		+ "pbcast.STATE_TRANSFER(down_thread=false;up_thread=false)\n";

	public static void declareServer(File domainDir, String domain, String server) throws Exception
	{
		// Both JVMs must use the file-based preferences under the same directory, because the
		// child reads what this JVM writes.
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences node = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domain + "/servers/" + server);
		node.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		node.put("servername", server);
		node.put("domainname", domain);
		node.node("kernlets/ServerBus").put("kernlet.classname", ServerBusKernlet.class.getName());
		// Writes the nodes to disk now, before the child JVM starts and reads them.
		node.flush();
	}

	/**
	 * Joins cluster c1 through the booted server's ServerBus and waits (bounded) until the other
	 * server is a member; returns the group then, else null.
	 */
	public static ClusterGroup joinAndFind(ServerHarness harness, String other) throws Exception
	{
		// the server's config directory as the server bus reads it
		File config = Util.getConfigDir();
		config.mkdirs();
		FileWriter w = new FileWriter(new File(config, "jgroups.conf"));
		w.write(STACK);
		w.close();
		ServerBusKernlet kernlet = null;
		// Takes the ServerBusKernlet among the kernel's children; with several, the last one wins,
		// and with none, kernlet stays null.
		for (Iterator i = harness.kernel().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof ServerBusKernlet)
				kernlet = (ServerBusKernlet) o;
		}
		ServerBus bus = (ServerBus) harness.kernel().getService(kernlet, kernlet, ServerBus.class, null, kernlet);
		ClusterGroup group = bus.joinClusterGroup("c1", null);
		// Polls at most 300 times with 100 ms pauses, about 30 seconds, and skips null slots in
		// the member array.
		for (int n = 0; n < 300; n++) {
			ClusterMemberInfo[] members = group.getMembers();
			for (int i = 0; i < members.length; i++)
				if (members[i] != null && other.equals(members[i].getServerName()))
					return group;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The second server: boots s2, prints FOUND once it sees s1, stops when its input ends.
	 */
	public static void main(String[] args) throws Exception
	{
		// Set before the server boots, so that this JVM's networking uses IPv4 only, matching the
		// parent and the loopback address of the stack.
		System.setProperty("java.net.preferIPv4Stack", "true");
		ServerHarness harness = ServerHarness.boot(new File(args[0]), args[1], "s2");
		try {
			// Flushes because the output is a pipe to the parent, which is waiting for this line.
			System.out.println(joinAndFind(harness, "s1") != null ? "FOUND" : "NOT FOUND");
			System.out.flush();
			// Blocks until the parent closes this JVM's input, which keeps s2 in the group while
			// s1 may still be looking.
			while (System.in.read() != -1)
				;
		} finally {
			harness.stop();
		}
		// Ends the JVM whatever threads the stopped server has left running.
		System.exit(0);
	}

	@Test
	void twoServersOfOneClusterFindEachOtherOnTheServerBus() throws Exception
	{
		System.setProperty("java.net.preferIPv4Stack", "true");
		// a domain of its own, so that other runs on this machine stay out of its groups
		String domain = "d" + System.currentTimeMillis();
		declareServer(domainDir, domain, "s1");
		declareServer(domainDir, domain, "s2");

		// The child gets this JVM's class path plus the URLs of the test class loader, when that
		// loader is a URLClassLoader, so that it can load this class and the server.
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		ClassLoader loader = getClass().getClassLoader();
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			for (int i = 0; i < urls.length; i++)
				cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
		}
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", cp.toString(), ServerBusKernletTest.class.getName(), domainDir.getPath(), domain)
			.redirectErrorStream(true).start();
		ServerHarness harness = null;
		try {
			harness = ServerHarness.boot(domainDir, domain, "s1");
			assertNotNull(joinAndFind(harness, "s2"), "s1 does not see s2");
			BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
			String line;
			String last = null;
			// Reads the child's merged output up to its verdict. NOT FOUND also ends with FOUND,
			// so the loop stops on either answer and the assertion below tells them apart, while
			// last keeps the line before it for the message. At end of output the loop also stops,
			// leaving line null.
			while ((line = out.readLine()) != null && !line.endsWith("FOUND"))
				last = line;
			assertEquals("FOUND", line, "s2 does not see s1; last output: " + last);
		} finally {
			// Closing the child's input ends its read loop, so it stops s2 and exits; it is killed
			// if that takes more than 30 seconds.
			child.getOutputStream().close();
			if (!child.waitFor(30, TimeUnit.SECONDS))
				child.destroyForcibly();
			if (harness != null)
				harness.stop();
		}
	}
}
