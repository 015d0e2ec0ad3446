/*
 * Starts and runs the client container kernel. run() obtains it from createClientKernel, which
 * imports kernlet preferences from an XML file (the domain client-config copy first, the install
 * template otherwise), loads the kernel and calls init() then start(). run() then stores the
 * client arguments, may install a ClientSecurityManager, and wraps the bundle or class in a
 * command that executeCommand runs under a JAAS Subject, turning the outcome into an exit status.
 * shutdown() sets kernelDown and then stops and destroys the kernlets, and the JVM shutdown hook
 * checks that flag so the work is not repeated. An ApplicationClientContainer added to the kernel
 * receives the invoke calls.
 */
package com.obnefen.eas.client;

import com.obnefen.eas.api.container.ApplicationClientContainer;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.util.ClientSecurityManager;
import com.obnefen.eas.util.ToolOptionClassic;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.VMExitSecurityException;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.DefaultKernel;
import com.obnefen.kernlet.KernelClassLoader;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.kernlet.PreferencesBasedKernelLoader;
import com.obnefen.util.ClientUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

import org.apache.log4j.Category;

/**
 * This class is the entry point for the Client Container. It extends DefaultKernel to allow
 * deployment of kernlets into the client container.
 */
public class ClientKernel extends DefaultKernel 
{
	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------

	protected Management managementEJB;

	private static final Category log = Category.getInstance(ClientKernel.class);

	/**
	 * Set at the very start of shutdown(); ShutdownHandler reads it to decide whether the hook
	 * still has to stop and destroy the kernlets.
	 */
	boolean kernelDown = false;

	protected KernelClassLoader moduleClassLoader;

	// ----------
	// Kernlets
	// ----------
	protected ApplicationClientContainer clientContainer;
	
	// -----------------
	// Client arguments
	// -----------------
	protected ApplicationClient appClient;
	/**
	 * Injected into every command by executeCommand, and passed by run() to the bundle and class
	 * commands it builds.
	 */
	protected String[] clientArguments;
	/**
	 * Returned by getOptions(). The two entries with an argument placeholder (bundle, class) carry
	 * 1 as their second value, and the three flags carry 0 with a null placeholder.
	 */
	protected static ToolOptionClassic[] options = new ToolOptionClassic[]
	{
		new ToolOptionClassic (
		        "bundle",
				1,
				null,
				'b',
				"<bundle>",
				"Specify client bundle",
				"Specify client bundle. This is the normal way of invokation"
		),
		new ToolOptionClassic (
		        "class",
				1,
				null,
				'c',
				"<class>",
				"Specify client class",
				"Specify client class in which to invoke the main method. This is not generally supported"
		),
		new ToolOptionClassic (
		        "noexit",
				0, 
				null,
				'e',
				null,
				"ClientContainer should not invoke System.exit() at end of client Main",
				null
		),
		new ToolOptionClassic (
		        "disallowexit",
				0, 
				null,
				'd',
				null,
				"Disallow VM exit from user code",
				null
		),
		new ToolOptionClassic (
		        "help", 
				0, 
				null, 
				'h', 
				null, 
				"Print usage help",
				null
		)
	};

	// -----
	// JAAS
	// -----
	protected Subject subject;

	public ClassLoader getModuleClassLoader()
	{ 
		return this.moduleClassLoader; 
	}

	/**
	 * The shutdown hook is registered here, so kernlets are stopped and destroyed even when the VM
	 * ends without an explicit shutdown call. If registration throws, for example because the VM
	 * is already shutting down, the error is only logged and construction still completes.
	 */
	public ClientKernel()
	{
		ClientUtil.setRunningAsClientContainer(true);
		
		setName ("J2EE Client Kernel");
		
		try {
			Runtime.getRuntime().addShutdownHook(new ShutdownHandler(this));
		} catch (Exception ex) {
			log.error("Unable to add shutdown hook", ex);
		}
	}
	
	static String getSynopsis() {
		return "client <options>";
	}
	
	static String getDescription()
	{
		return "Start client container. The client container hosts &j2ee; client applications. " +
				"The client container should normally be supplied with a client bundle file (.tda file) which is the output " +
				"from the eas deploy command.";
	}
	
	static ToolOptionClassic[] getOptions() {
		return options;
	}
	
	

	// ----------------------------------------------------------------------
	// Container
	// ----------------------------------------------------------------------

	public boolean add(Object o)
	{
		// Only an object that the DefaultKernel container accepts is examined. An accepted
		// ApplicationClientContainer becomes the target of invokeApplicationClient and
		// invokeClass, and a later one replaces an earlier one.
		if (super.add(o)) {
			if(o instanceof ApplicationClientContainer){
				clientContainer = (ApplicationClientContainer)o;
			}
			return true;
		}
		
		return false;
	}
	
	// ----------------------------------------------------------------------
	// ApplicationClientContainerServer stuff
	// ----------------------------------------------------------------------

	public void invokeApplicationClient (ApplicationClient appClient, String[] appClientArgs)
		throws Exception
	{
		// Requires that an ApplicationClientContainer was added first; otherwise clientContainer
		// is null and this throws NullPointerException. The same holds for invokeClass.
		clientContainer.invokeApplicationClient (appClient, appClientArgs);
	}

	public void invokeClass (Class mainClass, String[] args) 
		throws Exception
	{
		clientContainer.invokeClass (mainClass, args);
	}

	// ----------------------------------------------------------------------

	public void executeCommand (final ClientContainerCommand command) throws Exception
	{
		// Kernel and stored arguments are injected just before execution, so any arguments the
		// caller set on the command are overwritten with this kernel's clientArguments.
		command.setClientKernel(this);
		command.setClientArguments(clientArguments);

		// A single Subject is created lazily and reused for every later command executed on this
		// kernel.
		if (subject == null) {
			subject = new Subject();
		}
		
		try {
			SecurityContext.doAs (subject, 
				new PrivilegedExceptionAction () {
					public Object run () throws Exception {
						command.execute();
						return null;
					}
				}
			);
		} 
		catch (PrivilegedActionException ex) {
			// Unwrapping rethrows the exception that execute() itself raised, so callers such as
			// run() can match on its real type, for example InvocationTargetException or
			// VMExitSecurityException.
			throw ex.getException();
		}
	}

	public Management createManagementEJB() 
		throws Exception
	{
		// After the first success, later calls return the cached bean without JNDI. A failed
		// lookup or create() leaves the field null, so the next call tries again.
		if (this.managementEJB != null) {
			return this.managementEJB;
		}

		InitialContext ctx = new InitialContext();

		// The JNDI name can be overridden with the obnefen.mejb system property.
		String mEjbName = System.getProperty ("obnefen.mejb", "ejb/mgmt/MEJB");
		Object o = ctx.lookup (mEjbName);

		// narrow is used instead of a plain cast because the JNDI result may be an RMI-IIOP stub
		// that has to be converted to the home interface.
		ManagementHome home = (ManagementHome) PortableRemoteObject.narrow (o, ManagementHome.class);
		this.managementEJB = home.create();

		return this.managementEJB;
	}
	
	public void setClientArguments (String[] clientArguments)
	{
		this.clientArguments = clientArguments;
	}

	// ----------------------------------------------------------------------
	// Shutdown
	// ----------------------------------------------------------------------

	static class ShutdownHandler extends Thread
	{
		final ClientKernel kernel;

		ShutdownHandler (ClientKernel kernel)
		{
			this.kernel = kernel;
		}

		public void run ()
		{
			// Skips the work when shutdown() already ran. For example, exitClientContainer calls
			// shutdown(true, code), whose System.exit then starts this hook and finds kernelDown
			// true.
			if (! kernel.kernelDown) {
				// exit is false because calling System.exit from inside a shutdown hook would
				// block, since the VM is already exiting.
				kernel.shutdown (false, 0);
			}
		}
	}

	// ----------

	public void shutdown (boolean exit, int exitCode)
	{
		// Set before anything else so the hook started by System.exit below sees it and does not
		// repeat the stop and destroy.
		this.kernelDown = true;

		if (log.isDebugEnabled()) {
			log.debug ("Shutdown...");
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("Stopping kernlets");
			}

			// Stop and destroy each have their own try block, so an exception from stop() is
			// logged and destroy() still runs.
			stop();
		} 
		catch (Exception ex) {
			log.error("shutdown", ex);
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("Destroying kernlets");
			}

			destroy();
		}
		catch (Exception ex) {
			log.error("shutdown", ex);
		}

		if (log.isDebugEnabled()) {
			log.debug("Client Container is down");
		}

		if (exit) {
			if (log.isDebugEnabled()) {
				log.debug("Exit");
			}
			System.exit(exitCode);
		}
	}

	// ----------
	// Startup
	// ----------
	
	public static void printBanner() {
		print ("--------------------------------------------------------------------------------------");
		print ("| Acme J2EE Client Container");
		print ("| Copyright (C) " + Util.getCopyrightFrom() + "-" + Util.getCopyrightTo() + " by Acme Software");
		print ("--------------------------------------------------------------------------------------");
	}
	
	public static String getUsage() {
		StringBuffer sb = new StringBuffer();
		sb.append ("eas client <options>\n");
		sb.append ("options:\n");
		sb.append ("\t-bundle <client-bundle>   \tSpecify client bundle\n");
		sb.append ("\t-noexit                   \tClient container does not call System.exit() at end of main\n");
		sb.append ("\t-disallowexit             \tClient class to invoke main method\n");
		sb.append ("\t-class                    \tClient container does not exit at end of main\n");
		sb.append ("\t-help                     \tPrint this\n");
		
		return sb.toString();
	}
	
	public static void printUsage() {		
		print (getUsage());
	}
	
	public static void print (String msg) {
		System.out.println (msg);
	}
	
	/**
	 * Order matters: load from preferences, then init() and start() on all kernlets. Any exception
	 * propagates, and run() treats it as a failed startup.
	 */
	public static ClientKernel createClientKernel() 
		throws Exception 
	{
		ClientKernel result = null;
		result = loadKernelFromPreferences();

		result.init();		// Init all kernlets

		result.start();		// Start all kernlets

		return result;
	}

	protected ClientSecurityManager securityManager;
	
	/**
	 * A manager is installed only when the system property
	 * obnefen.security.client.securitymanager.enable is "true" (Boolean.getBoolean); otherwise
	 * allowVMExit has no effect. The new manager is told not to allow setting a security manager,
	 * and run() switches that back on in its finally block just before restoring the original.
	 */
	public void initSecurityManager (boolean allowVMExit)
	{
		// check if security manager should be set or not
		boolean enabled = Boolean.getBoolean ("obnefen.security.client.securitymanager.enable");
		if (enabled) {			
			securityManager = new ClientSecurityManager();
			securityManager.setAllowVMExit (allowVMExit);
			securityManager.setAllowSetSecurityManager (false);
			System.setSecurityManager (securityManager);
		}
	}
	
	/**
	 * bundleName takes priority over className. When both are null no command runs and the exit
	 * status stays 0.
	 */
	public static void run (String bundleName, 
			String className, 
			File inflateDir, 
			boolean allowVMExit, 
			boolean exitWhenDone, 
			String[] clientArgs) throws Exception
	{					

		int exitStatus = 0;

		// Client-Kernel
		ClientKernel clientKernel = null;
		try {
			clientKernel = createClientKernel();
		}
		catch (Exception ex) {
			log.error ("Failed to initalize client container: " + ex);

			if (log.isDebugEnabled()) {
				log.debug ("Failed to initalize client container", ex);
			}
			
			// On failed startup with exitWhenDone false, run returns without throwing; with
			// exitWhenDone true the VM exits with status 1.
			if (! exitWhenDone) { 
				return;
			}
			
			System.exit (1);
		}

		// A missing bundle file ends the VM with status 1 whatever exitWhenDone says, and before
		// any security manager is installed.
		if (bundleName != null) {
			File bundlefile = new File(bundleName).getAbsoluteFile();
			if (! bundlefile.exists()) {
				log.error ("Client bundle " + bundlefile + " does not exist");
				System.exit(1) ;
			}
		}

		clientKernel.setClientArguments (clientArgs);

		// SecurityManager
		SecurityManager origSecurityManager = System.getSecurityManager();
		// The manager in place before this call is saved just above so the finally block can
		// restore it.
		clientKernel.initSecurityManager (allowVMExit);

		try {

			if (bundleName != null) {
				ExecuteClientBundle executeClientBundleCommand = new ExecuteClientBundle();
				executeClientBundleCommand.setBundleFilename (bundleName);
				executeClientBundleCommand.setInflateDir (inflateDir);
				// This is the same array that executeCommand injects again through
				// setClientArguments.
				executeClientBundleCommand.setClientArguments (clientKernel.clientArguments);

				// Run!
				clientKernel.executeCommand (executeClientBundleCommand);
			}
			else if (className != null) {
				ExecuteClientClass executeClientClass = new ExecuteClientClass();
				executeClientClass.setArguments(clientKernel.clientArguments);
				executeClientClass.setClassname(className);

				clientKernel.executeCommand (executeClientClass);
			}
		
		} catch (InvocationTargetException ex) {			
			// A reflective call wraps whatever the user code threw. If the target is a
			// VMExitSecurityException, its carried status becomes the exit status; for example,
			// one carrying 4 gives exitStatus 4. Any other target is logged and gives 1.
			if (ex.getTargetException() instanceof VMExitSecurityException) {				
				exitStatus = ((VMExitSecurityException)ex.getTargetException()).getExitStatus();
			}
			else {
				log.error("Invoking client", ex);
				exitStatus = 1;
			}
		}
		catch (VMExitSecurityException ex) {				
			// Same case as above when the exception arrives unwrapped rather than inside an
			// InvocationTargetException.
			exitStatus = ex.getExitStatus();
		}
		catch (Throwable ex) {
			// Any other failure is logged and reported with exit status 1.
			log.error("Invoking client", ex);
			exitStatus = 1;
		}
		finally {
			// Re-enabled before the System.setSecurityManager call below, which still runs while
			// the manager installed by initSecurityManager is in place.
			if (clientKernel.securityManager != null) {
				clientKernel.securityManager.setAllowSetSecurityManager (true);
			}
			
			// Restore SecurityManager
			System.setSecurityManager (origSecurityManager);
			
			// Every Throwable from the try is caught above, so with exitWhenDone the VM ends with
			// the collected status: 0 when the command completed normally. Without exitWhenDone,
			// run simply returns.
			if (exitWhenDone) {
				System.exit (exitStatus);
			}				
		}
	}
	
	/**
	 * Loads the client kernel from the kernlets declared in a file called
	 * 'client-container-preferences.xml'.
	 * This is the way to declare kernlets to the client-container.
	 * 
	 * First it is looked for in the client-config directory of the domain directory.
	 * But if the file does not exist, it is looked for in ${obnefen.install.dir}/config/templates/client-config/...
	 * 
	 * @return ClientKernel
	 * @throws Exception
	 */
	static ClientKernel loadKernelFromPreferences()
		throws Exception
	{
		// The factory class is chosen before any preferences are imported below.
		System.setProperty ("obnefen.prefs.factory", "com.obnefen.eas.util.prefs.MemoryBasedObnefenPreferencesFactory");

		String initfile = null;
		//check for a client-config file in the domain directory
		File tmpFile = new File (new File(Util.getFile("obnefen.domain.dir"), "client-config"), "client-container-preferences.xml");
		// The domain copy wins when it exists. The install-directory template is only a fallback
		// and is opened without an existence check, so a missing file surfaces as
		// FileNotFoundException.
		if (tmpFile.exists()) {
			//found the file
			initfile = tmpFile.getPath();
		}
		else {
			// If obnefen.install.dir is unset, this path begins with "null" and the open below
			// throws FileNotFoundException.
			initfile = System.getProperty("obnefen.install.dir") + File.separator +
						"config" + File.separator +
			  			"templates" + File.separator +
			  			"client-config" + File.separator +
			  			"client-container-preferences.xml";
		}

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream (initfile);
			bis = new BufferedInputStream (fis);

			ObnefenPreferencesManager.importPreferences (bis);
			// Loads the kernlet configured under com.obnefen.eas/clientcontainer from the imported
			// preferences. The cast below throws ClassCastException if that kernlet is not a
			// ClientKernel.
			Kernlet kernlet = PreferencesBasedKernelLoader.load ("com.obnefen.eas/clientcontainer");

			return (ClientKernel) kernlet;

		} finally {
			// Both streams are closed with errors ignored. Closing bis already closes fis, so the
			// second close has nothing left to do.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
