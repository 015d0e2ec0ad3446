package com.obnefen.eas.jts;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.service.JTSEventListener;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.omg.CORBA.Policy;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Provides the TransactionFactory object and the JTSEventListener to the bean context, and binds
 * the factory in the NamingService under the configured name.
 */
public class JTSKernlet extends AbstractEASKernlet implements BeanContextServiceProvider {

	private static final Category log = Category.getInstance(JTSKernlet.class);
	
	String jts_name;
	String current_jts_name;
	JTSEventListener listener;
	String listener_class_name;
	TransactionFactoryServant factory;
	POA poa;
	
	public static final String DEFAULT_COSTX_FACTORY_NAME =	"obnefen.jts.TransactionFactory";
	public static final String DEFAULT_EVENT_LISTENER_NAME = NullJTSEventListener.class.getName();




	public JTSKernlet()	{
		setRunLevel(5);
		setName("Obnefen JTS");
		jts_name = DEFAULT_COSTX_FACTORY_NAME;
		listener_class_name = DEFAULT_EVENT_LISTENER_NAME;
	}


	/**
	 * Reads the JTS name from the preferences and the event listener class
	 * from the system properties.
	 */
	protected void doConfigure()
	{
		// The preference overrides any name given to setJTSName before configuration. The listener
		// class comes only from the system property.
		jts_name = preferences.get("JTSName", DEFAULT_COSTX_FACTORY_NAME);
		listener_class_name = System.getProperty(
							"com.obnefen.eas.jts.EventListenerClass",
							DEFAULT_EVENT_LISTENER_NAME);
	}

	/**
	 * Sets the name to use for registering the TransactionFactory object in the NamingService.
	 * This is normally obtained from the EAS preferences.
	 *
	 * @see com.obnefen.eas.api.container.NamingService
	 * @see #doInit
	 */
	public void setJTSName(String name)
	{
		jts_name = name;
	}

	/**
	 * Initializes this JTSKernlet.
	 */
	public void doInit() throws KernletInitException
	{
		try
		{

			try {
				// Loaded through the context class loader. Any failure, including a class that is
				// not a JTSEventListener, falls back to the do-nothing listener so init goes on.
				listener = (JTSEventListener) Class
						.forName(
								listener_class_name,
								true,
								Thread.currentThread()
										.getContextClassLoader())
						.newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
				listener = new NullJTSEventListener();
			}

			BeanContextServices beanContext = (BeanContextServices) getBeanContext();
			beanContext.addService(JTSEventListener.class, this);

			NamingService naming = getNamingService();

			//create the poa and the servants


			createJTSPoa();
			// The servant needs the POA, so createJTSPoa must run first.
			factory = new TransactionFactoryServant(getOrbService().getOrb(),
					poa, listener);
			add(factory);

			((BeanContextServices) getBeanContext()).addService(TransactionFactory.class, this);
			// Remembers the name actually bound, so doStop unbinds it even if setJTSName changes
			// jts_name afterwards.
			current_jts_name = jts_name;
			naming.cossRebind(current_jts_name, factory.getObject());
		}
		catch (Exception ex)
		{
			throw new KernletInitException(this, ex, "Failed to init JTSKernlet");
		}
	}


	/**
	 * Unbinds the TransactionFactory object from the NamingService and destroys the JTS POA.
	 */
	protected void doStop()
	{
		// Each step has its own try, so a failed unbind still lets the POA be destroyed.
		try {
			getNamingService().cossUnbind(current_jts_name);
		} catch (Exception e) {
			log.error("doStop", e);
		}

		try {
			poa.destroy(false, false);
		} catch (Exception ex) {
			log.error("doStop", ex);
		}
	}


	/**
	 * Creates the child POA "JTS" on the root POA's manager and activates that manager, which also
	 * activates the root POA. A second call finds the name taken and throws an Error.
	 */
	private void createJTSPoa() {

		OrbService os = getOrbService();

		POA rootPOA = os.getRootPoa();

		// create child POA

		try {
			Policy[] policies = new Policy[] {
				rootPOA.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL)
			};

			poa = rootPOA.create_POA("JTS", rootPOA.the_POAManager(),
						 policies);
		} catch (AdapterAlreadyExists ex) {
			throw new Error("adapter already exists: " + ex);
		} catch (InvalidPolicy ex) {
			throw new Error("invalid policy: " + ex);
		}

		try {
			poa.the_POAManager().activate();
		} catch (AdapterInactive ex) {
			throw new Error("adapter inactive: " + ex);
		}

	}


	/**
	 * Implementation of the BeanContextServiceProvider.getCurrentServiceSelectors.
	 * The JTSKernlet simply returns an empty list.
	 */
	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
	{
		ArrayList cp = new ArrayList();
		return cp.iterator();
	}

	/**
	 * Implementation of the BeanContextServiceProvider.getService.
	 * Returns the TransactionFactory object for the TransactionFactory class
	 * and the event listener for the JTSEventListener class.
	 */
	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
	{
		// Any other class yields null.
		if (serviceClass == TransactionFactory.class) return factory.getObject();
		else if (serviceClass == JTSEventListener.class) return listener;
		else return null;
	}

	/** Implementation of the BeanContextServiceProvider.releaseService. */
	public void releaseService(BeanContextServices bcs, Object requestor, Object service)
	{
	}

}
