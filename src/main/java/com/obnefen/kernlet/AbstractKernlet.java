/*
 * Runs a tree of nested components held in a bean-context hierarchy through a four-phase lifecycle
 * (init, start, stop, destroy) and passes events down the tree. Each public phase method is final:
 * it checks the state field, runs before/do/after hooks that subclasses override, and repeats the
 * phase on each child kernlet. Init and start do their own work first, then do the children in
 * ascending runlevel. Stop and destroy do the children first, in descending runlevel, then their
 * own work. Properties are looked up locally, then up the parent chain, then in system properties
 * at the root.
 */
package com.obnefen.kernlet;

import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.util.DevelopmentModeUtil;

import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServicesSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Children are whatever the bean context holds. Only members that implement Kernlet are ordered
 * and driven through the lifecycle. As a revocation listener, it forwards each revoked service
 * class to an overridable hook.
 */
public abstract class AbstractKernlet extends BeanContextServicesSupport implements Kernlet, BeanContextServiceRevokedListener
{
	private final static Category log = Category.getInstance(AbstractKernlet.class);
		
	/**
	 * The name of this kernlet
	 */
	protected String name;
	
	/**
	 * State of kernlet
	 */
	protected int state = Kernlet.STATE_UNKNOWN;

	/**
	 * This kernlet's runlevel
	 */
	protected int runlevel = LAST_RUNLEVEL;

	protected static final String DEFAULT_THREADPOOL_NAME = "DefaultThreadPool";
	protected static final String DEFAULT_HTTP_THREADPOOL_NAME = "DefaultHTTPThreadPool";
	protected static final String DEFAULT_JMS_THREADPOOL_NAME = "DefaultJMSThreadPool";
	protected static final String DEFAULT_CORBA_THREADPOOL_NAME = "DefaultCORBAThreadPool";
	protected static final String DEFAULT_CORBA_ACCEPTOR_THREADPOOL_NAME = "DefaultCORBAAcceptorThreadPool";

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The runlevel only orders this kernlet among its siblings: lower values init and start
	 * earlier, and stop and destroy later. No range check is made against FIRST_RUNLEVEL and
	 * LAST_RUNLEVEL.
	 */
	public void setRunLevel(int runlevel)
	{
		this.runlevel = runlevel;
	}

	public int getRunLevel()
	{
		return runlevel;
	}

	/**
	 * Map holding arbitrary properties, used during configuration.
	 */
	protected Map properties;
	
	/**
	 * Under some circumstances Kernlets may want to make hold back
	 * properties for specialized use, use this method to store them.
	 */
	protected void putProperty(String name, Object value)
	{
		// The map is created lazily, so kernlets that never store a property keep it null, and
		// getProperty allows for that.
		if(properties == null)
		{
			properties = new HashMap();
		}
		
		properties.put(name, value);
	}
	
	/**
	 * Gets a property during configuration.
	 * If not found attempts to find in its parent kernlet recursively,
	 * or in the system properties as a last resort.
	 * If <code>localLookup</code> is true then no system properties nor
	 * parent lookup is performed.
	 */
	protected Object getProperty(String name, boolean localLookup)
	{
		if(properties != null)
		{
			Object result = properties.get(name);
			
			// A stored null counts as absent, so a key mapped to null still falls through to the
			// parent or system lookup.
			if(result != null)
			{
				return result;
			}
		}
		
		if(localLookup)
		{
			return null;
		}
		
		// Only the root kernlet, which has no bean context, consults system properties. For
		// example, a missing key travels child, parent, root, then reaches System.getProperty. A
		// parent that isn't an AbstractKernlet ends the search with null.
		Object parent = getBeanContext();
		
		if(parent == null)
		{
			return System.getProperty(name);
		}
		else if(parent instanceof AbstractKernlet)
		{
			// The one-argument call is non-local, so the lookup keeps climbing until it reaches
			// the root.
			return ((AbstractKernlet) parent).getProperty(name);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Shortcut wrapper for getProperty(name, false)
	 */
	protected Object getProperty(String name)
	{
		return getProperty(name, false);
	}
	
	/**
	 * The order is rebuilt from the current children on every call, so a runlevel changed later
	 * still takes effect. Arrays.sort on objects is stable, so equal runlevels keep the context's
	 * iteration order.
	 */
	protected Kernlet[] orderSubKernletsByRunLevel()
	{
		// Construct list of kernlets
		ArrayList al = new ArrayList();
		Iterator i = iterator();
		while(i.hasNext())
		{
			Object child = i.next();
			if(child instanceof Kernlet)
			{
				al.add(child);
			}
		}

		Kernlet[] kernlets = new Kernlet[al.size()];
		al.toArray(kernlets);
		
		Arrays.sort(kernlets, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				int runLevel1 = ((Kernlet)a).getRunLevel();
				int runLevel2 = ((Kernlet)b).getRunLevel();
				if(runLevel1 == runLevel2)
				{
					return 0;
				}
				
				// Comparing explicitly, rather than subtracting, cannot overflow. Runlevels 10, -2
				// and 0 sort to -2, 0, 10.
				if(runLevel1 < runLevel2) return -1;
				else return 1;
			}
		});
		
		return kernlets;
	}

	/**
	 * Only the comparator is reversed. Ties keep iteration order and are not reversed, so this is
	 * not an exact mirror of the ascending order when runlevels are equal.
	 */
	protected Kernlet[] orderSubKernletsByDescRunLevel()
	{
		// Construct list of kernlets
		ArrayList al = new ArrayList();
		Iterator i = iterator();
		while(i.hasNext())
		{
			Object child = i.next();
			if(child instanceof Kernlet)
			{
				al.add(child);
			}
		}

		Kernlet[] kernlets = new Kernlet[al.size()];
		al.toArray(kernlets);
		
		Arrays.sort(kernlets, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				int runLevel1 = ((Kernlet)a).getRunLevel();
				int runLevel2 = ((Kernlet)b).getRunLevel();
				if(runLevel1 == runLevel2)
				{
					return 0;
				}

				if(runLevel1 < runLevel2) return 1;
				else return -1;
			}
		});
		
		return kernlets;
	}
	
	public int getState()
	{
		return state;
	}

	//
	//	Handle events
	//	-------------
	//
	
	public final void handleKernletEvent(KernletEvent e)
	{
		if (log.isDebugEnabled()) log.debug("handleKernletEvent() event="+e);
		
		// The children get the event after this kernlet's own handling but before the after-hook,
		// and each child repeats this sequence for its own subtree. An exception from any step
		// skips the later siblings and the after-hook.
		beforeHandleKernletEvent(e);
		doHandleKernletEvent(e);
		sendKernletEventToChildren(e);
		afterHandleKernletEvent(e);
	}

	protected void beforeHandleKernletEvent(KernletEvent e) {}

	protected void doHandleKernletEvent(KernletEvent e) {}

	protected void afterHandleKernletEvent(KernletEvent e) {}

	protected void sendKernletEventToChildren(KernletEvent e)
	{
		// Send event to sub-kernlets
		
		Kernlet[] kernlets = orderSubKernletsByRunLevel();
		for(int n=0;n<kernlets.length;n++)
		{
			if (log.isDebugEnabled()) log.debug("sendKernletEventToChildren - child name: "+kernlets[n].getName()+"");

			kernlets[n].handleKernletEvent(e);
		}
	}
	
	//
	// init lifecycle methods
	// ----------------------
	//

	public final void init() throws KernletInitException
	{
		if (log.isDebugEnabled()) log.debug("INIT: "+toString());

		//init may be called directly by super kernlet, so we must check
		//if the kernlet has been initialized already
		if (state == STATE_UNKNOWN)
		{
			try
			{
				beforeInit();
					state = STATE_INITIALIZING;
					doInit();
					initChildren();
					state = STATE_INITIALIZED;
			}
			finally
			{
				// afterInit runs even when init fails. An exception it throws replaces the one
				// already in flight.
				afterInit();
			}
		}
		else
		{
			if (log.isDebugEnabled()) log.debug("State must be STATE_UNKNOWN, was "+KernletUtil.state(this)+", name="+getName());
		}
	}

	protected void beforeInit() throws KernletInitException {}

	protected void doInit() throws KernletInitException {}

	protected void afterInit() throws KernletInitException {}

	protected void initChildren() throws KernletInitException
	{
		// Init sub-kernlets
		
		Kernlet[] kernlets = orderSubKernletsByRunLevel();
		for (int n=0;n<kernlets.length;n++)
		{
			log.debug("initChildren: "+kernlets[n].getName());

			try 
			{
				kernlets[n].init();
			}
			catch(Throwable t)
			{
				// Throwable is caught, so even an Error from a child is wrapped into a
				// KernletInitException.
				KernletInitException e = null;
				
				// Wrap in kernlet exception
				if(t instanceof KernletInitException)
				{
					e = (KernletInitException)t;
				}
				else
				{
					e = new KernletInitException(kernlets[n], t, t.toString());
				}
				
				// The full trace is only logged at debug level
				log.error("Kernlet ["+getName()+"] "+"\nFailed to init child ["+kernlets[n].getName()+"] "+"\n" + e.getMessage());

				if(!DevelopmentModeUtil.getDevelopmentMode()) 
				{
					System.out.println("Failed to start: "+kernlets[n].getName()+". See log for further information");
				}
				if (log.isDebugEnabled()) log.debug("Kernlet ["+getName()+"] failed to init child ["+kernlets[n].getName()+"]", e);
				
				// By default the hook returns false and the exception is rethrown. That aborts the
				// remaining siblings and leaves this kernlet in STATE_INITIALIZING. Returning true
				// skips the failed child and goes on to the next one.
				if(!childFailedToInit(kernlets[n], e))
				{
					throw e;
				}
			}
		}
	}

	protected boolean childFailedToInit(Kernlet kernlet, KernletInitException e)
	{
		return false;
	}

	//
	// start lifecycle methods
	// -----------------------
	//
	
	public final void start() throws KernletStartException
	{
		if (log.isDebugEnabled()) log.debug("START: "+toString());

		// Start is also allowed from the stopped states, so a stopped kernlet can be restarted.
		// This includes one whose stop failed halfway, in STATE_STOPPING.
		if (state == STATE_INITIALIZED || state == STATE_STOPPED || state == STATE_STOPPING)
		{
			try
			{
				beforeStart();
					state = STATE_STARTING;
					doStart();
					startChildren();
					state = STATE_STARTED;
			}
			finally
			{
				// Unlike the other after-hooks, afterStart runs only when the start succeeded.
				if (state == STATE_STARTED)
				{
					afterStart();
				}
			}
		}
		else
		{
			log.warn("start(): State must be STATE_INITIALIZED, was "+KernletUtil.state(this)+", name="+getName());
		}
	}

	protected void beforeStart() throws KernletStartException {}

	protected void doStart() throws KernletStartException {}

	protected void afterStart() throws KernletStartException {}

	protected void startChildren() throws KernletStartException
	{
		// Start sub-kernlets
		
		Kernlet[] kernlets = orderSubKernletsByRunLevel();
		for (int n=0;n<kernlets.length;n++)
		{
			log.debug("startChildren: "+kernlets[n].getName());
			
			try
			{
				kernlets[n].start();
			}
			catch(Exception t)
			{
				KernletStartException e = null;
				
				// Wrap in kernlet exception
				if(t instanceof KernletStartException)
				{
					e = (KernletStartException)t;
				}
				else
				{
					e = new KernletStartException(
							kernlets[n], t, "Failed to start kernlet, name="+kernlets[n].getName());
				}

				log.error("Kernlet ["+getName()+"] "+"\nFailed to start child ["+kernlets[n].getName()+"] "+"\n" + e.getMessage(), t);

				if(!DevelopmentModeUtil.getDevelopmentMode()) 
				{
					System.out.println("Failed to start: "+kernlets[n].getName()+" ("+e.getMessage()+"). See log for further information");
				}
				if (log.isDebugEnabled()) log.debug("Kernlet ["+getName()+"] failed to start child ["+kernlets[n].getName()+"]", t);

				if(!childFailedToStart(kernlets[n], e))
				{
					throw e;
				}
			}
			catch(Error error)
			{
				// Critical error, stop loading
				log.error("Critial Error while starting kernlets", error);
				throw error;
			}
		}
	}

	protected boolean childFailedToStart(Kernlet kernlet, KernletStartException e)
	{
		return false;
	}

	//
	//	stop lifecycle methods
	//	----------------------
	//
	
	public final void stop() throws KernletStopException
	{
		if (log.isDebugEnabled()) log.debug("STOP: "+toString());

		// Stop is allowed from STATE_STARTING, so a kernlet whose start failed partway can still
		// be stopped. Its children stop before it, in descending runlevel, the reverse of start.
		if (state == STATE_STARTED || state == STATE_STARTING)
		{
			try
			{
				beforeStop();
					state = STATE_STOPPING;
					stopChildren();
					doStop();
					state = STATE_STOPPED;
			}
			finally
			{
				// afterStop runs whether or not stopping succeeded.
				afterStop();
			}
		}
		else
		{
			if (log.isDebugEnabled()) log.debug("Stop(): State must be STATE_STARTED, was "+KernletUtil.state(this)+", name="+name);
		}

	}

	protected void beforeStop() throws KernletStopException {}

	protected void doStop() throws KernletStopException {}

	protected void afterStop() throws KernletStopException {}

	protected void stopChildren() throws KernletStopException
	{
		// Stop sub-kernlets
		
		Kernlet[] kernlets = orderSubKernletsByDescRunLevel();
		for (int n=0;n<kernlets.length;n++)
		{
			try
			{
				kernlets[n].stop();
			}
			catch(Throwable t)
			{
				KernletStopException e = null;
				
				// Wrap in kernlet exception
				if(t instanceof KernletStopException)
				{
					e = (KernletStopException)t;
				}
				else
				{
					e = new KernletStopException(kernlets[n], t, t.toString());
				}
				
				log.error("Kernlet ["+getName()+"] failed to stop child ["+kernlets[n].getName()+"]", e);

				if(!childFailedToStop(kernlets[n], e))
				{
					throw e;
				}				
				
			}
		}
	}

	protected boolean childFailedToStop(Kernlet kernlet, KernletStopException e)
	{
		return false;
	}

	//
	//	destroy lifecycle methods
	//	----------------------
	//
	
	public final void destroy() throws KernletDestroyException
	{
		if (log.isDebugEnabled()) log.debug("DESTROY: "+toString());

		// Destroy is refused in STATE_STARTED, so a running kernlet must be stopped first. The
		// refusal is only logged at debug level. A kernlet that was initialized but never started
		// can be destroyed directly.
		if (state == STATE_STOPPED 
				|| state == STATE_INITIALIZED 
				|| state == STATE_STARTING
				|| state == STATE_STOPPING)
		{
			try
			{
				beforeDestroy();
					state = STATE_DESTROYING;
					destroyChildren();
					doDestroy();
					state = STATE_DESTROYED;
			}
			finally
			{
				afterDestroy();
			}
		}
		else
		{
			if (log.isDebugEnabled()) log.debug("destroy: State must be STATE_STOPPED or STATE_INITIALIZED, was "+KernletUtil.state(this)+", name="+getName());
		}
		
	}

	protected void destroyChildren() throws KernletDestroyException
	{
		// Children are destroyed highest runlevel first, before this kernlet's own doDestroy,
		// mirroring the order used by stopChildren.
		Kernlet[] kernlets = orderSubKernletsByDescRunLevel();
		for (int n=0;n<kernlets.length;n++)
		{
			try
			{
				kernlets[n].destroy();
			}
			catch(Throwable t)
			{
				KernletDestroyException e = null;
				
				// Wrap in kernlet exception
				if(t instanceof KernletDestroyException)
				{
					e = (KernletDestroyException) t;
				}
				else
				{
					e = new KernletDestroyException(kernlets[n], t, t.toString());
				}

				log.error("Kernlet ["+getName()+"] failed to detroy child ["+kernlets[n].getName()+"]", e);

				// Returning true from the hook skips the failed child so its siblings are still
				// destroyed. The default false aborts the cascade and leaves this kernlet in
				// STATE_DESTROYING.
				if(!childFailedToDestroy(kernlets[n], e))
				{
					throw e;
				}
				
			}
		}
	}

	protected boolean childFailedToDestroy(Kernlet kernlet, KernletDestroyException e)
	{
		return false;
	}

	
	protected void beforeDestroy() throws KernletDestroyException {}

	protected void doDestroy() throws KernletDestroyException {}

	protected void afterDestroy() throws KernletDestroyException {}

	/**
	 * Configuration of each kernlet must be implemented in this method.
	 * All necessary properties are defined in the preferences.
	 */
	public abstract void configure(ObnefenPreferences prefs) throws KernletConfigurationException;

	/**
	 * BeanContext callback
	 */
	public void serviceRevoked(BeanContextServiceRevokedEvent bcsre)
	{
		// Only the revoked service class is passed on, so subclasses react in the one-argument
		// hook below.
		serviceRevoked(bcsre.getServiceClass());
	}

	/**
	 * Override and handle service revoked
	 */
	protected void serviceRevoked(Class service)
	{
		
	}

	public String toString()
	{
		// The lifecycle debug lines print this string, so each carries the name and runlevel.
		return super.toString()+": name="+getName()+", runLevel="+runlevel;
	}
}
