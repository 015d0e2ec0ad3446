package com.obnefen.kernlet;

import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.beans.beancontext.BeanContextServices;

/**
 * This interface exposes the methods that are called by SuperKernlets in the boot procedure.
 * 
 * The following and graph shows the different states that a kernlet may have. 
 * The text near the transition arrows, indicate the methods that, if returning
 * successfully, must transistion the state.
 * 
 * <img src="doc-files/lifecycle.png">
 * 
 */
public interface Kernlet extends BeanContextServices
{	
	/**
	 * AbstractKernlet tests states only for equality, so it does not rely on the numeric order.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_INITIALIZING = 1;
	public static final int STATE_INITIALIZED = 2;
	public static final int STATE_STARTING = 3;
	public static final int STATE_STARTED = 4;
	public static final int STATE_STOPPING = 5;
	public static final int STATE_STOPPED = 6;
	public static final int STATE_DESTROYING = 7;
	public static final int STATE_DESTROYED = 8;
	
	/**
	 * setRunLevel does not enforce these bounds. AbstractKernlet defaults to LAST_RUNLEVEL, so
	 * unset kernlets start after, and stop before, siblings with lower runlevels.
	 */
	public static final int FIRST_RUNLEVEL = -2;
	public static final int LAST_RUNLEVEL = 10;

	public void setName(String name);

	public String getName();
	
	public int getState();
	
	public void init() throws KernletInitException;

	public void start() throws KernletStartException;

	public void stop() throws KernletStopException;

	public void destroy() throws KernletDestroyException;

	public void configure(ObnefenPreferences prefs) throws KernletConfigurationException;

	public void handleKernletEvent(KernletEvent e);
	
	public void setRunLevel(int runLevel);
	
	public int getRunLevel();
}
