package com.obnefen.eas.client;

import com.obnefen.eas.api.container.ApplicationClientContainer;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.appclientadmin.server.AppClientAdminKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.lang.reflect.Method;

/**
 * The application client container kernlet of the client kernel: runs the main class of an
 * application client, or a plain class, in the client's class loader. While it runs, the client
 * polls the server's client administration (com/obnefen/AppClientAdmin) for messages.
 */
public class DefaultClientContainer extends AbstractKernlet implements ApplicationClientContainer {

	/**
	 * Exit value asked for by the client administration (3: restart the client).
	 */
	public static int appClientAdminExitValue = 0;

	protected EventNotificatorImpl eventNotificator;

	public DefaultClientContainer() {
		setName("Application Client Container");
	}

	public void configure(ObnefenPreferences prefs) {
	}

	protected void doStart() throws KernletStartException {
		try {
			eventNotificator = new EventNotificatorImpl(new JNDILookupConnectionStrategy("com/obnefen/AppClientAdmin"),
					AppClientAdminKernlet.DEFAULT_POLLING_PERIOD);
		} catch (ClassNotFoundException e) {
			throw new KernletStartException(this, e, "Cannot poll the client administration");
		}
	}

	protected void doStop() throws KernletStopException {
		eventNotificator.stopPolling();
	}

	public void invokeApplicationClient(ApplicationClient appClient, String[] appClientArgs) throws Exception {
		Thread.currentThread().setContextClassLoader(appClient.getClassLoader());
		invokeClass(appClient.getMainClass(), appClientArgs);
	}

	public void invokeClass(Class mainClass, String[] args) throws Exception {
		Method main = mainClass.getMethod("main", new Class[] { String[].class });
		main.invoke(null, new Object[] { args == null ? new String[0] : args });
	}
}
