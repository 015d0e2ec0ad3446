/*
 * Manages the system containers that live as child kernlets of this kernlet. Containers are found
 * by container name by scanning the children, created from a class name plus a preferences node
 * under "kernlets/<name>", and started, stopped, restarted or removed on request. Creation writes
 * the settings, then configures, adds, inits and starts the container in that order; removal takes
 * it down and deletes the same node. During init it registers itself as the SystemManager service
 * in its bean context and obtains the J2EEManagementService. In safe mode, the ordering of
 * children leaves out DefaultSystemContainers that are not marked as safe-mode containers.
 */
package com.obnefen.eas.systemcontainer;

import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.InstanceAlreadyExistsException;

import org.apache.log4j.Category;

public class DefaultSystemManager
	extends AbstractEASKernlet
	implements SystemManager, DefaultSystemManagerMBean, BeanContextServiceProvider
{
	
	private static final Category log = Category.getInstance(DefaultSystemManager.class);

	/**
	 * Name and a fixed run level of 9 are set at construction, before any configuration.
	 */
	public DefaultSystemManager()
	{
		setName("DefaultSystemManager");
		setRunLevel(9);
	}

	/**
	 * Nothing is read for this kernlet itself; each container gets its own preferences node in
	 * createSystemContainer.
	 */
	protected void doConfigure() { }

	/**
	 * Scans the children in iterator order, skips any that are not SystemContainers, and returns
	 * the first whose container name equals name. It never returns null: both a null name and no
	 * match throw IllegalArgumentException, and createSystemContainer relies on that exception to
	 * mean the name is free.
	 */
	protected SystemContainer lookupSystemContainer(String name)
	{
		if ( name == null )
		{
			throw new IllegalArgumentException("name was null");
		}
		
		for ( Iterator i = iterator() ; i.hasNext() ; )
		{
			Object o = i.next();
			if ( o instanceof SystemContainer )
			{
				SystemContainer c = (SystemContainer) o ;
				if ( name.equals(c.getContainerName()) )
				{
					return c;
				}
			}
		}
		
		throw new IllegalArgumentException("No systemContainer named: " + name );
	}

	/**
	 * An existing name is reported as InstanceAlreadyExistsException and RuntimeExceptions are
	 * rethrown as they are. Any other exception is rethrown as a plain Exception that carries only
	 * its message, so callers see neither its type nor its cause; only the debug log keeps those.
	 */
	public synchronized void createSystemContainer( String name, String classname, 
													String description, String securityRealm, boolean fileMonitoringEnabled, int fileMonitoringInterval,
													int containerRunLevel, String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
		throws Exception
	{
		SystemContainer container = null;

		try
		{
			// Swallowing the lookup failure leaves container null, which here just means no
			// container has this name yet.
			container = lookupSystemContainer( name ) ;
		}
		catch ( IllegalArgumentException x ) { }

		try
		{
			if ( container != null )
			{
				// Thrown inside the try so that the dedicated catch below rethrows it unchanged
				// instead of wrapping it.
				throw new InstanceAlreadyExistsException( "Already contains a SystemContainer named "+ name );
			}

			log.info("Creating system container; name="+name);
			if ( log.isDebugEnabled() )
			{
				log.debug("createSystemContainer(): instantiating new system container '" + 
						  name + "' of class " + classname );
			}
			
			// The class is loaded and initialized with this class's own classloader and needs a
			// public no-arg constructor. If it does not implement SystemContainer, the
			// ClassCastException is rethrown unwrapped; reflection errors are wrapped.
			container = (SystemContainer) Class.forName( classname, true, getClass().getClassLoader() ).newInstance();
			container.setContainerName( name );
			
			// Create the configuration node
			if ( log.isDebugEnabled() )
			{
				log.debug("createSystemContainer(): configuring new system container");
			}
			
			// preferences.node returns the node for this path, creating it if needed; for the name
			// "web" this is "kernlets/web". removeSystemContainer deletes the same path.
			ObnefenPreferences newSystemContainerPrefs = preferences.node("kernlets/" + name);
			newSystemContainerPrefs.put("kernlet.classname", classname);
			newSystemContainerPrefs.put("containerName", name);
			newSystemContainerPrefs.put("description", description);
			
			// For a null realm the key is removed instead of stored, so no value is left over in a
			// node that already existed; the inflate strategy below is handled the same way.
			if  (securityRealm == null)
			{
				newSystemContainerPrefs.remove("securityRealm");			
			}
			else
			{
				newSystemContainerPrefs.put("securityRealm", securityRealm);			
			}
			
			//Inflate strategy
			if  (volumeInflateStrategy == null)
			{
				newSystemContainerPrefs.remove("volumeInflateStrategy");			
			}
			else
			{
				newSystemContainerPrefs.put("volumeInflateStrategy", volumeInflateStrategy);			
			}
			
			// Classloader isolation level
			newSystemContainerPrefs.put("classLoaderIsolationLevel", ClassLoaderIsolationLevel.name( classLoaderIsolationLevel ));

			
			// File monitor values
			newSystemContainerPrefs.putBoolean("fileMonitoringEnabled", fileMonitoringEnabled);			
			// The isolation level is stored as its name, so an int outside 0 to 3 has already
			// thrown IllegalArgumentException from ClassLoaderIsolationLevel.name at this point,
			// before the container is added.
			newSystemContainerPrefs.putInt("fileMonitoringInterval", fileMonitoringInterval);			
			
			// Systemcontainer runlevel
			if ( containerRunLevel > -1)
			{
				// The key is written only for run levels of 0 or more; with -1 an existing
				// runLevel key is left as it was.
				newSystemContainerPrefs.putInt("runLevel", containerRunLevel);		
			}
			
			// Kernel container
			newSystemContainerPrefs.putBoolean("kernelContainer", kernelContainer);
			
			// configure must come first because it is given the node just filled. add makes the
			// container a child so that lookups can find it, and init and start follow. If init or
			// start throws, nothing here undoes the add or the node.
			container.configure( newSystemContainerPrefs );

			add( container );

			container.init();
			container.start();
		}
		catch ( InstanceAlreadyExistsException x )
		{
			throw x;
		}
		catch ( RuntimeException x )
		{
			if ( log.isDebugEnabled() ) 
			{
				log.debug( "RTE:Unable to create systemcontainer: " + name, x );
			}
			throw x;
		}
		catch ( Exception x )
		{
			if ( log.isDebugEnabled() ) 
			{
				log.debug( "Unable to create systemcontainer: " + name, x );
			}
			throw new Exception( x.getMessage() );
		}
	}

	/**
	 * Class objects cached lazily by the methods below; being static, they are shared by all
	 * instances.
	 */
	private static Class defaultSystemContainerClass;
	private static Class systemManagerClass;
	private static Class managementServiceClass;

	/**
	 * Creates a DefaultSystemContainer: the class is resolved once and cached, and its name is
	 * passed to the full overload with all other arguments unchanged.
	 */
	public synchronized void createSystemContainer(	
												   String name, String description, String securityRealm, boolean fileMonitoringEnabled, int fileMonitoringInterval,
												   int containerRunLevel, String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer )
		throws Exception
	{
		Class cls = defaultSystemContainerClass;
		if (cls == null) {
			try {
				defaultSystemContainerClass = cls = Class.forName("com.obnefen.eas.systemcontainer.DefaultSystemContainer");
			} catch (ClassNotFoundException ex) {
				// A missing class surfaces as NoClassDefFoundError, an Error, rather than as a
				// checked exception.
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		createSystemContainer( name, cls.getName(), description, securityRealm, fileMonitoringEnabled, fileMonitoringInterval, containerRunLevel, volumeInflateStrategy, classLoaderIsolationLevel, kernelContainer );
	}

	/**
	 * Returns the names of the SystemContainer children in iterator order; the array is empty when
	 * there are none.
	 */
	public String[] getSystemContainerNames()
	{
		Iterator i = iterator();
		ArrayList al = new ArrayList();
		
		while ( i.hasNext() )
		{
			Object o = i.next();
			if ( o instanceof SystemContainer )
			{
				al.add( ((SystemContainer)o).getContainerName() );
			}
		}

		String[] result = new String[al.size()];
		al.toArray( result );

		return result;
	}

	/**
	 * Uses the same filter as getSystemContainerNames but returns the containers themselves, in
	 * the same order.
	 */
	public SystemContainer[] getSystemContainers()
	{
		Iterator i = iterator();
		ArrayList al = new ArrayList();
		
		while ( i.hasNext() )
		{
			Object o = i.next();
			if ( o instanceof SystemContainer )
			{
				al.add( o );
			}
		}

		SystemContainer[] result = new SystemContainer[al.size()];
		al.toArray( result );

		return result;
	}

	/**
	 * Throws IllegalArgumentException for a null or unknown name and never returns null.
	 */
	public SystemContainer getSystemContainer( String systemName )
	{
		return lookupSystemContainer(systemName);
	}

	/**
	 * A container in state 4 is stopped and destroyed, and one in state 6 is destroyed. The state
	 * is read again before each check, and a container in any other state is removed without
	 * either call. Any failure, including an unknown name, is logged and rethrown as a plain
	 * Exception with only the message. The preferences node is deleted last, so a failure earlier
	 * leaves it in place.
	 */
	public synchronized void removeSystemContainer( String name )
		throws Exception
	{
		log.info("Removing system container; name=" + name);

		try 
		{
			SystemContainer container = lookupSystemContainer(name);

			// Take the container down before removing it from the kernlet tree.
			if ( container.getState() == 4 )
			{
				container.stop();
				container.destroy();
			}
			
			if ( container.getState() == 6 )
			{
				container.destroy();
			}
			
			
			// Remove from the kernlet tree
			remove( container );

			// Remove the configuration node
			ObnefenPreferences systemContainerPrefs = preferences.node("kernlets/" + name);
			// Deletes the whole "kernlets/<name>" node that createSystemContainer filled, keys
			// included.
			systemContainerPrefs.removeNode();
		} 
		catch (Exception x) 
		{
			log.error("Unable to remove systemcontainer: " + name + " : " + x.getMessage());
			throw new Exception(x.getMessage());
		}		
	}

	/**
	 * Not synchronized, unlike create and remove. The catch takes any Throwable, Errors included,
	 * logs it with its stack and rethrows a plain Exception carrying only the message.
	 */
	public void startSystemContainer( String name ) 
		throws Exception
	{
		log.info("Starting system container '" + name + "'...");
		
		Kernlet kernlet = null;
		try 
		{
			kernlet = lookupSystemContainer(name);
			kernlet.start();
			
			log.info("System container '" + name + "' started");
		} 
		catch (Throwable x) 
		{
			log.error("Unable to start systemcontainer '"+ name +"'", x);
			throw new Exception(x.getMessage());
		}		
	}

	/**
	 * Follows the same catch-and-rewrap pattern as startSystemContainer, but logs only on failure.
	 */
	public void restartSystemContainer( String name ) 
		throws Exception
	{
		SystemContainer kernlet = null;
		try {
			kernlet = lookupSystemContainer(name);
			kernlet.restart();
		} catch (Throwable x) {
			log.error("Unable to restart systemcontainer '" + name + "'", x);
			throw new Exception(x.getMessage());
		}		
	}

	/**
	 * An unknown name fails in the lookup and is reported through the same catch as a failed stop.
	 */
	public void stopSystemContainer( String name ) 
		throws Exception
	{
		log.info("Stopping system container '" + name + "'...");
	
		try {
			lookupSystemContainer(name).stop();
			log.info("System container '" + name + "' stopped");
		} catch (Throwable x) {
			log.error("Unable to stop systemcontainer '"+ name + "'", x);
			throw new Exception(x.getMessage());
		}		
	}

	/**
	 * Starts from the parent's run-level order. Only when this kernlet is in state 3 and Util
	 * reports safe mode, each DefaultSystemContainer not marked as a safe-mode container is
	 * dropped from the result and forced into state 6. The others keep their relative order. In
	 * any other case the parent's array is returned unchanged.
	 */
	protected Kernlet[] orderSubKernletsByRunLevel()
	{
		Kernlet[] subKernlets = super.orderSubKernletsByRunLevel();

		if ( getState() == 3 && Util.isSafeMode() )
		{
			// In safe mode only safe-mode containers and kernlets that are
			// not DefaultSystemContainers are returned.

			ArrayList safeModeContainers = new ArrayList();

			for (int i = 0; i < subKernlets.length; i++)
			{
				if ( subKernlets[i] instanceof DefaultSystemContainer &&
					 !((DefaultSystemContainer)subKernlets[i]).isSafeModeContainer() )
				{
					// Skipped containers get their state forced instead of being started.
					((DefaultSystemContainer)subKernlets[i]).forceState( 6 );
				}
				else
				{
					safeModeContainers.add( subKernlets[i] );
				}
			}

			subKernlets = new Kernlet[ safeModeContainers.size() ];
			safeModeContainers.toArray( subKernlets );

			return subKernlets;
		}
		else
		{
			// We'll add all containers
			return subKernlets;
		}
	}

	/**
	 * Tries to stop the child that failed to start. A failure to stop is only logged, using the
	 * container name for SystemContainers and the kernlet name otherwise. The method returns true
	 * in every case.
	 */
	protected boolean childFailedToStart( Kernlet kernlet, KernletStartException x )
	{
		try
		{
			kernlet.stop();
		}
		catch ( Throwable y )
		{
			log.error("Unable to stop systemcontainer '" + ( kernlet instanceof SystemContainer ? ((SystemContainer)kernlet).getContainerName() : kernlet.getName() ) + "'", y);
		}
		return true;
	}

	/**
	 * Destroys the child that failed to init and logs any failure of destroy; it returns true
	 * whatever happens.
	 */
	protected boolean childFailedToInit( Kernlet kernlet, KernletInitException x )
	{
		try
		{
			kernlet.destroy();
		}
		catch ( Throwable y )
		{
			log.error("Unable to init systemcontainer '" + kernlet.getName() + "'", y);
		}
		return true;
	}

	protected boolean childFailedToStop( Kernlet kernlet, KernletStopException x )
	{
		// Stop failures of a system container are ignored and not logged.
		return true;
	}

	/**
	 * super.doInit() runs first. This object is then added as the SystemManager service to the
	 * bean context, which must implement BeanContextServices or the cast fails. Next it requests
	 * J2EEManagementService, passing itself as requestor and listener. Any exception while
	 * obtaining that service becomes a KernletInitException.
	 */
	protected void doInit() throws KernletInitException 
	{
		super.doInit();

		BeanContextServices bcs = (BeanContextServices)getBeanContext();
		Class cls = systemManagerClass;
		if (cls == null) {
			try {
				systemManagerClass = cls = Class.forName("com.obnefen.eas.api.container.SystemManager");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		bcs.addService( cls, this);
		try 
		{
			cls = managementServiceClass;
			if (cls == null) {
				try {
					managementServiceClass = cls = Class.forName("com.obnefen.eas.api.service.J2EEManagementService");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			j2eeManagementService = (J2EEManagementService)bcs.getService(this, this, cls, null, this);
		} 
		catch (Exception x) 
		{
			throw new KernletInitException(this, x, "Failed to locate J2EEManagementService");
		}
	}

	//
	// BeanContextServiceProvider

    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
    {
		// No service selectors are offered; each call returns a new, empty iterator.
		return new ArrayList().iterator();
    }

    /**
     * Only an exact identity match with the SystemManager class returns this object; any other
     * service class gets null.
     */
    public synchronized Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
    {
		Class cls = systemManagerClass;
		if (cls == null) {
			try {
				systemManagerClass = cls = Class.forName("com.obnefen.eas.api.container.SystemManager");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		if ( serviceClass==cls )
		{
			return this;
		}

		return null;
    }

    public void releaseService(BeanContextServices bcs, Object requestor, Object service)
    {
		// Nothing to release.
    }
}
