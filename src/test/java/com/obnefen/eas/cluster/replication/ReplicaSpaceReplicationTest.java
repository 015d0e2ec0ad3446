package com.obnefen.eas.cluster.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernletTest;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of one domain, each booted by the harness in a JVM of its own, publish their
 * ReplicaSpace in cluster c1 as ReplicaSpaceKernlet does; s1 finds the space of s2 on the server
 * bus the way the session replication does (PlannedFailoverSupport.getReplicaSpace) and puts a
 * value into it over RMI-IIOP, which s2 then reads from its own space.
 */
class ReplicaSpaceReplicationTest
{
	@TempDir
	File domainDir;

	String domain;

	ServerHarness[] harness = new ServerHarness[1];

	ClusterGroup[] group = new ClusterGroup[1];

	/**
	 * Boots the server, joins cluster c1 until the other server is seen and publishes the
	 * server's ReplicaSpace there.
	 */
	static ReplicaSpaceImpl publish(ServerHarness[] harness, ClusterGroup[] group, File domainDir, String domain,
		String server, String other) throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		System.setProperty("obnefen.server.port", "" + s.getLocalPort());
		s.close();
		System.setProperty("obnefen.local.host", "127.0.0.1");
		// the repository's install folder: its config/default.properties names the ORB and RMI-IIOP
		System.setProperty("obnefen.install.dir", new File("install").getAbsolutePath());
		harness[0] = ServerHarness.boot(domainDir, domain, server);
		group[0] = ServerBusKernletTest.joinAndFind(harness[0], other);
		ReplicaSpaceImpl space = new ReplicaSpaceImpl(server);
		ClusterServiceDescriptor desc = group[0].createServiceDescriptor();
		desc.setServerName(server);
		desc.setClusterName("c1");
		group[0].publishService(space, desc);
		return space;
	}

	/**
	 * s2: publishes its space, prints PUBLISHED, then for each input line prints the value its
	 * space holds under that key; stops when its input ends.
	 */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.net.preferIPv4Stack", "true");
		PrintStream out = System.out;
		ServerHarness[] harness = new ServerHarness[1];
		ClusterGroup[] group = new ClusterGroup[1];
		try {
			ReplicaSpaceImpl space = publish(harness, group, new File(args[0]), args[1], "s2", "s1");
			out.println("PUBLISHED");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String key;
			while ((key = in.readLine()) != null) {
				out.println("VALUE " + space.get(key));
				out.flush();
			}
		} finally {
			if (harness[0] != null)
				harness[0].stop();
		}
		System.exit(0);
	}

	/** Declares s1 and s2 in a new domain and starts s2 (main) in a JVM of its own. */
	Process startS2() throws Exception
	{
		System.setProperty("java.net.preferIPv4Stack", "true");
		domain = "d" + System.currentTimeMillis();
		ServerBusKernletTest.declareServer(domainDir, domain, "s1");
		ServerBusKernletTest.declareServer(domainDir, domain, "s2");

		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		ClassLoader loader = getClass().getClassLoader();
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			for (int i = 0; i < urls.length; i++)
				cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
		}
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", cp.toString(), getClass().getName(), domainDir.getPath(), domain)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Boots s1 here, waits until s2 has published and returns s2's space as found on the bus. */
	ReplicaSpace findSpaceOfS2(BufferedReader out) throws Exception
	{
		publish(harness, group, domainDir, domain, "s1", "s2");
		String line;
		while ((line = out.readLine()) != null && !line.equals("PUBLISHED"))
			;
		assertEquals("PUBLISHED", line);
		ReplicaSpace remote = null;
		for (int n = 0; n < 100 && remote == null; n++) {
			remote = PlannedFailoverSupport.getReplicaSpace(group[0], "s2", "c1");
			if (remote == null)
				Thread.sleep(100);
		}
		assertNotNull(remote, "no ReplicaSpace of s2 on the bus");
		return remote;
	}

	/** Ends s2's input, so it stops, and stops s1. */
	void stop(Process child) throws Exception
	{
		child.getOutputStream().close();
		if (!child.waitFor(30, TimeUnit.SECONDS))
			child.destroyForcibly();
		if (harness[0] != null)
			harness[0].stop();
	}

	@Test
	void aValuePutIntoTheReplicaSpaceOfOneMemberIsReadOnTheOther() throws Exception
	{
		Process child = startS2();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		try {
			ReplicaSpace remote = findSpaceOfS2(out);
			remote.put("k", "v", 60000);
			PrintStream in = new PrintStream(child.getOutputStream(), true);
			in.println("k");
			String line;
			while ((line = out.readLine()) != null && !line.startsWith("VALUE "))
				;
			assertEquals("VALUE v", line);
		} finally {
			stop(child);
		}
	}

	/**
	 * A member that finds a live member's space unusable discards it (as the session replication
	 * does on a failed call); the live member puts its entry back, so it stays a member of c1.
	 */
	@Test
	void aLiveMemberWhoseSpaceIsDiscardedStaysAMember() throws Exception
	{
		Process child = startS2();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		try {
			ReplicaSpace remote = findSpaceOfS2(out);
			group[0].discardDiscoveredService(ReplicaSpace.class, remote);
			Thread.sleep(2000);
			boolean member = false;
			for (int n = 0; n < 100 && !member; n++) {
				ClusterMemberInfo[] members = group[0].getMembers();
				for (int i = 0; i < members.length; i++)
					member |= members[i] != null && "s2".equals(members[i].getServerName());
				if (!member)
					Thread.sleep(100);
			}
			assertTrue(member, "s2 is no member of c1 after its space was discarded");
		} finally {
			stop(child);
		}
	}
}
