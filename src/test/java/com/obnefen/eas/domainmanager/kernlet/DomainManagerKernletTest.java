/*
 * Checks how DomainManagerKernlet.connect hands a DelegatingMBeanServer's MBeans to a domain
 * manager, here a proxy that records each registerMBean call. The first test expects every MBean
 * registered before and during connect to arrive, in order, while the server is not yet online,
 * and the server to be online afterwards. The second test checks that an MBean registered without
 * a name is kept under the name it picked.
 */
package com.obnefen.eas.domainmanager.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.MLet;
import javax.management.timer.Timer;

import org.junit.jupiter.api.Test;

class DomainManagerKernletTest
{
	@Test
	void aMemberRegistersItsMBeansAtTheDomainManagerBeforeItsCallsGoThere() throws Exception
	{
		// Wraps a plain JMX MBean server; the first argument is passed as null.
		final DelegatingMBeanServer server = new DelegatingMBeanServer(null, MBeanServerFactory.newMBeanServer());
		server.registerMBean(new Timer(), new ObjectName("d:name=first"));
		final List<String> registered = new ArrayList<String>();
		RemoteMBeanServer manager = (RemoteMBeanServer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { RemoteMBeanServer.class }, (proxy, method, args) -> {
					// Records each name and tags it if the server is already online; the expected
					// list has no tags, so forwarding must finish before the server goes online.
					if (method.getName().equals("registerMBean"))
					{
						// meanwhile the member's calls still find its MBeans at home
						registered.add(args[1] + (server.isOnline() ? " (calls already there)" : ""));
						// On the first registration only, a second MBean is added, which connect
						// must also forward.
						if (registered.size() == 1)
						{
							// a kernlet registers one more while the first round runs
							server.registerMBean(new Timer(), new ObjectName("d:name=second"));
						}
					}
					// Every call, registerMBean included, returns null.
					return null;
				});
		DomainManagerKernlet kernlet = new DomainManagerKernlet();
		kernlet.mbeanServer = server;
		kernlet.connect(manager);
		assertEquals(Arrays.asList("d:name=first", "d:name=second"), registered);
		assertTrue(server.isOnline());
	}

	@Test
	void anMBeanRegisteredWithoutANameIsKeptUnderTheNameItChose() throws Exception
	{
		DelegatingMBeanServer server = new DelegatingMBeanServer(null, MBeanServerFactory.newMBeanServer());
		// an MLet names itself in preRegister when it is given no name
		ObjectName name = server.registerMBean(new MLet(), null).getObjectName();
		// The registered-objects map must hold the MBean under the name returned from
		// registration.
		assertTrue(server.getRegisteredObjectsMap().containsKey(name));
	}
}
