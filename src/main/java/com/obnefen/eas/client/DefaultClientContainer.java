package com.obnefen.eas.client;

import com.obnefen.eas.api.container.ApplicationClientContainer;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.appclientadmin.server.AppClientAdminKernlet;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.lang.reflect.Method;

import javax.naming.Context;

/**
 * The application client container kernlet of the client kernel: runs the main class of an
 * application client (with its java:comp/env, made by the client kernel's naming module), or a
 * plain class, in the client's class loader. While it runs, the client polls the server's client
 * administration (com/obnefen/AppClientAdmin) for messages.
 */
public class DefaultClientContainer extends AbstractEASKernlet implements ApplicationClientContainer {

	/**
	 * Exit value asked for by the client administration (3: restart the client).
	 */
	public static int appClientAdminExitValue = 0;

	protected EventNotificatorImpl eventNotificator;

	public DefaultClientContainer() {
		setName("Application Client Container");
	}

	protected void doConfigure() {
	}

	protected void doStart() throws KernletStartException {
		super.doStart();
		try {
			eventNotificator = new EventNotificatorImpl(new JNDILookupConnectionStrategy("com/obnefen/AppClientAdmin"),
					AppClientAdminKernlet.DEFAULT_POLLING_PERIOD);
		} catch (ClassNotFoundException e) {
			throw new KernletStartException(this, e, "Cannot poll the client administration");
		}
	}

	protected void doStop() throws KernletStopException {
		super.doStop();
		eventNotificator.stopPolling();
	}

	public void invokeApplicationClient(ApplicationClient appClient, String[] appClientArgs) throws Exception {
		Thread.currentThread().setContextClassLoader(appClient.getClassLoader());
		Context comp = getNamingService().createJavaCompEnv(appClient);
		// the client's messages from the client administration
		Util.jndiBind(comp, "/java:comp/EventNotificator", eventNotificator);
		javaURLContextFactory.setJavaCompContext(comp);
		invokeClass(appClient.getMainClass(), appClientArgs);
	}

	public void invokeClass(Class mainClass, String[] args) throws Exception {
		Method main = mainClass.getMethod("main", new Class[] { String[].class });
		main.invoke(null, new Object[] { args == null ? new String[0] : args });
	}
}
