/*
 * Boots a full domain and runs JSR-88 steps against it, taking results straight from the server's
 * MBean server and its HTTP endpoint. A WAR and a plan are written into the temp folder,
 * distributed, and checked first in the application repository and then as an HTTP 404 before
 * start. A second manager whose management proxy always throws must fail both distribute and
 * start. Only after that does start run on the real manager, and the page must answer 200; this
 * last step is skipped unless the server's classes are on the VM class path.
 */
package com.obnefen.eas.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSR-88 deployment manager of a deployer:obnefen URI distributes a WAR, with its
 * obnefen-app-conf.xml as the deployment plan, to the application repository of a fully booted
 * created domain, and start runs it. The management EJB it calls is here the server's MBean
 * server itself.
 */
class DeploymentManagerImplTest
{
	/**
	 * Per test instance, so the domain, WAR and plan are new each run.
	 */
	@TempDir
	File tmp;

	/** Waits up to a minute for the operation to end. */
	static ProgressObject settle(ProgressObject progress) throws Exception
	{
		// Polls every 100 ms for at most 600 rounds, about 60 seconds, and returns even if the
		// operation is still running.
		for (int i = 0; i < 600 && progress.getDeploymentStatus().isRunning(); i++)
		{
			Thread.sleep(100);
		}
		return progress;
	}

	static ProgressObject await(ProgressObject progress) throws Exception
	{
		settle(progress);
		// The status message is the assertion message, so a failed or stuck operation shows its
		// reason.
		assertTrue(progress.getDeploymentStatus().isCompleted(), progress.getDeploymentStatus().getMessage());
		return progress;
	}

	static int status(String port, String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for error codes, so the error stream is
		// used from 400 up; it can be null, hence the check before closing.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		if (in != null)
		{
			in.close();
		}
		return status;
	}

	@Test
	void distributesAndStartsAWar() throws Exception
	{
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			// Any kernlet will do as the requester of the management service.
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			final MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();

			// Loads the factory class before the manager lookup for the deployer:obnefen URI
			// below.
			Class.forName(DeploymentFactoryImpl.class.getName());
			DeploymentManager manager = DeploymentFactoryManager.getInstance().getDeploymentManager(
					"deployer:obnefen:127.0.0.1/d1/s1/default", "administrator", "");
			((DeploymentManagerImpl) manager).mEjb = ServerHarness.management(mbeanServer);

			File war = new File(tmp, "hello.war");
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
			zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
					+ "  xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">\n"
					+ "<display-name>hello</display-name></web-app>\n").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("hello".getBytes("UTF-8"));
			zip.close();
			// The plan's context root jsr88 and endpoint DEFAULT_ENDPOINT decide the URL path and
			// the port read below.
			File plan = new File(tmp, "obnefen-app-conf.xml");
			Files.write(plan.toPath(), ("<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\""
					+ " \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><web-app><context-root>jsr88</context-root>"
					+ "<endpoint>DEFAULT_ENDPOINT</endpoint></web-app></obnefen-app-conf>").getBytes("UTF-8"));

			// Distributes to every target the manager reports and waits for completion; the one
			// module ID must be hello on target d1/s1/default.
			TargetModuleID[] ids = await(manager.distribute(manager.getTargets(), war, plan)).getResultTargetModuleIDs();
			assertEquals("hello", ids[0].getModuleID());
			assertEquals("d1/s1/default", ids[0].getTarget().getName());
			// Asks the repository MBean for the archives on server s1, target default, and expects
			// only hello.
			String[] names = (String[]) mbeanServer.invoke(
					new ObjectName("d1:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository"),
					"getArchiveNames", new Object[] { new DeploymentTargetImpl("s1", "default") },
					new String[] { DeploymentTarget.class.getName() });
			assertEquals(Arrays.asList("hello"), Arrays.asList(names));

			// The HTTP port of the endpoint named in the plan, read from the domain's preferences.
			String port = ObnefenPreferencesManager.systemRoot().node(
					"com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpPort", null);
			// Distributed but not yet started, so the page must not be served.
			assertEquals(404, status(port, "/jsr88/index.html"));

			// A deploy call that fails fails the distribute.
			DeploymentManagerImpl failing = (DeploymentManagerImpl) DeploymentFactoryManager.getInstance().getDeploymentManager(
					"deployer:obnefen:127.0.0.1/d1/s1/default", "administrator", "");
			// Every Management call throws RemoteException.
			failing.mEjb = (Management) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Management.class },
					new InvocationHandler()
					{
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							throw new RemoteException("connection refused");
						}
					});
			// Uses settle rather than await, because await would assert completion and this
			// operation is meant to fail.
			ProgressObject progress = settle(failing.distribute(failing.getTargets(), war, plan));
			assertTrue(progress.getDeploymentStatus().isFailed(), progress.getDeploymentStatus().getMessage());
			// So does a restart call that fails the start.
			progress = settle(failing.start(ids));
			assertTrue(progress.getDeploymentStatus().isFailed(), progress.getDeploymentStatus().getMessage());

			// The archive's classes see the server's through the system class loader (a non-kernel
			// system container's parent): the server must be on the VM's class path.
			assumeTrue(ClassLoader.getSystemClassLoader().getResource("com/obnefen/eas/api/metamodel/ModelDump.class") != null,
					"the server's classes are not on the VM's class path");
			// Started through the working manager, the module now serves index.html.
			await(manager.start(ids));
			assertEquals(200, status(port, "/jsr88/index.html"));
		}
		finally
		{
			// The server is stopped even when an assertion fails.
			harness.stop();
		}
	}
}
