/*
 * Tests ReplicaSpaceImpl alone, without servers: copying values and subspaces onto another space,
 * expiry by garbage collection, refusal of access in the planned-failover state, and a planned
 * failover toward a server on which the cluster finds no space.
 */
package com.obnefen.eas.cluster.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.kernlet.PerformPlannedFailOverEvent;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class ReplicaSpaceImplTest
{
	@Test
	void copyToReplicatesTheValuesAndSubspacesOfOneSpaceOntoAnother() throws Exception
	{
		ReplicaSpaceImpl local = new ReplicaSpaceImpl("s1");
		ReplicaSpaceImpl remote = new ReplicaSpaceImpl("s2");
		// The third argument is a lifetime; 60000 keeps the entry alive for the whole test.
		local.put("session1", "state1", 60000);
		local.createSubspace("web");
		local.getSubspace("web").put("session2", "state2", 60000);

		assertTrue(local.copyTo(remote));
		assertEquals("state1", remote.get("session1"));
		assertEquals("state2", remote.getSubspace("web").get("session2"));
		// the entry keeps its remaining lifetime, so it survives a collection on the copy
		remote.collectGarbage();
		assertEquals("state1", remote.get("session1"));
		// remove gives the value that get gave
		assertEquals("state1", remote.remove("session1"));
		assertNull(remote.get("session1"));
	}

	@Test
	void expiredEntriesAreCollectedAndAClosedSpaceRefusesAccess() throws Exception
	{
		ReplicaSpaceImpl space = new ReplicaSpaceImpl("s1");
		// A negative lifetime leaves the entry already expired, so collectGarbage drops it, in
		// subspaces too.
		space.put("old", "x", -1);
		space.put("new", "y", 60000);
		space.createSubspace("web");
		space.getSubspace("web").put("old", "z", -1);
		space.collectGarbage();
		assertNull(space.get("old"));
		assertEquals("y", space.get("new"));
		assertNull(space.getSubspace("web").get("old"));

		// In planned-failover state both put and get throw IllegalStateException.
		space.setPlannedFailoverState(true);
		assertThrows(IllegalStateException.class, () -> space.put("k", "v", 1000));
		assertThrows(IllegalStateException.class, () -> space.get("new"));
	}

	@Test
	void plannedFailoverToAServerWithoutAReplicaSpaceLeavesTheSpaceAsItIs() throws Exception
	{
		// a cluster whose bus finds no ReplicaSpace on the target server
		ClusterGroup group = (ClusterGroup) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ClusterGroup.class, ClusterServiceDescriptor.class },
			(proxy, method, args) -> method.getName().equals("createServiceDescriptor") ? proxy : null);
		ReplicaSpaceImpl local = new ReplicaSpaceImpl("s1");
		local.put("session1", "state1", 60000);
		PlannedFailoverSupport.copyReplicaSpace(group, "c1", "s1",
			new PerformPlannedFailOverEvent(this, new String[] { "s2" }), local);
		assertEquals("state1", local.get("session1"));
	}
}
