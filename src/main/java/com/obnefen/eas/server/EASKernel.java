/*
 * Boots and runs the server kernel as a singleton. The constructor records the start time, exits
 * the JVM if the install or domain directory property is missing, and runs the license check. It
 * then captures the thread's context class loader as the module loader, optionally installs a
 * kernel security manager, registers an ordered shutdown hook and adds domain library jars to that
 * loader. Lifecycle callbacks read the server and domain names from preferences and, after start,
 * optionally load a thread dump server and mark the static service state as running. Shutdown
 * stops and then destroys kernlets, and kernelDown keeps the hook from repeating it.
 */
package com.obnefen.eas.server;

import com.obnefen.eas.launcher.Launcher;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Security;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.Kernel;
import com.obnefen.kernlet.KernelClassLoader;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.Date;

import org.apache.log4j.Category;

public class EASKernel extends AbstractEASKernlet implements Kernel, EASKernelMBean 
{

    private static final Category log = Category.getInstance(EASKernel.class.getName());

	protected Date startTime;

	/**
	 * Must be a KernelClassLoader, because every library addition casts it to that type before
	 * calling addURL.
	 */
	protected ClassLoader moduleClassLoader;	// EAS top-level classloader

	/**
	 * Set as soon as shutdown begins; ShutdownHandler checks it so an explicit shutdown is not run
	 * a second time.
	 */
	protected boolean kernelDown = false;
	
	protected String servername;
	
	protected String domainname;

	/**
	 * Read by serviceState and written only through setServerStartSucces in this class.
	 */
	protected static boolean kernelRunning = false;
	protected static boolean kernelFailed = false;

	protected static EASKernel kernel;

	private Runnable shutdownHandler = new ShutdownHandler();

	private static boolean isTrialVersion = true;

	public static boolean getTrialVersion ()
	{
		return isTrialVersion;
	}

	public ClassLoader getModuleClassLoader()
	{
		return moduleClassLoader;
	}

	protected static void validateSystemProperties ()
	{
		if (System.getProperty("obnefen.install.dir") == null)
		{
			System.err.println("No obnefen.install.dir system property");
			System.exit(-1);
		}
		
		if (System.getProperty("obnefen.domain.dir") == null)
		{
			System.err.println("No obnefen.domain.dir system property");
			System.exit(-1);
		}
	}

    public EASKernel ()
    {
		// Assigned first, so the static reference is set before the rest of construction runs.
		kernel = this;

        setName("EASKernel");
		startTime = new Date();

		validateSystemProperties();
		
		if (isTrialVersion)
		{
			char[] licenseFile = { 'l', 'i', 'c', 'e', 'n', 's', 'e', '.', 't', 'x', 't' };
			License.validate(licenseFile);
		}

		if (Util.isWebEdition())
		{
            log.info("Web edition. EJB and JMS functionality not available");
		}

		// The loader of the constructing thread becomes the module loader and is also handed to
		// Launcher; jars added later go into this same loader.
		moduleClassLoader = Thread.currentThread().getContextClassLoader();
        Launcher.setEASClassLoader(moduleClassLoader);

        try
		{
			String sEnabled = System.getProperty("obnefen.security.securitymanager.install");
			// An absent property enables the manager; otherwise Boolean.valueOf accepts only a
			// case-insensitive "true", so values like "yes" or "1" disable it.
			boolean enabled = (sEnabled == null ? true : Boolean.valueOf(sEnabled).booleanValue());
			
			if (enabled)
			{
				Security.isEnabled();
				
	            System.setSecurityManager(new KernelSecurityManager());
			}
        }
        catch (Exception e)
		{
            log.error("Unable to set security manager", e);
        }

        try {
            // Registered with order 20; shutdown(boolean) removes it again so it does not run
            // after an explicit shutdown.
            Launcher.addOrderedShutdownHook(shutdownHandler,20);
        }
		catch (Exception e)
		{
            log.error("Unable to add shutdown hook", e);
        }
		
		// Runs last because it needs moduleClassLoader, which is set above.
		appendLibContentToClasspath();
    }

	protected void doInit() throws KernletInitException
	{
		super.doInit();
	}
	
	/** Appends the content of "domains/X/lib/share" and "domains/X/lib/stationY" to classpath. */
	protected void appendLibContentToClasspath ()
	{
		// Append "domains/obnefen/lib/share"
		File sharedLibDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), "share");
		appendLibContentToClassPath(sharedLibDir);

		// Append "domains/obnefen/lib/station1"
		File serverLibDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), Util.getServerName());
		appendLibContentToClassPath(serverLibDir);
	}

	/** Appends the libraries from the given directory to the classpath. */
	protected void appendLibContentToClassPath (File libDir)
	{
		File[] libs = libDir.listFiles(new FilenameFilter()
				{
					public boolean accept (File dir, String name)
					{
						// Only names ending in .jar or .zip pass, and the match is case-sensitive,
						// so "A.JAR" is skipped.
						if ((name.endsWith(".jar") == false) && (name.endsWith(".zip") == false))
						{
							return false;
						}

						return true;
					}
				});

		// listFiles returns null when the directory does not exist or cannot be read, so a missing
		// lib directory is quietly ignored.
		if (libs == null) return;

		for (int n=0; n<libs.length; n++)
		{
			// Each file is added on its own; a failure is logged as a warning and the loop
			// continues with the next file.
			try
			{
				((KernelClassLoader) moduleClassLoader).addURL(libs[n].toURL());

		        if (log.isDebugEnabled()) {log.debug("Added " + libs[n].getPath() + " to classpath");}
			}
			catch (Exception e)
			{
				log.warn("Unable to add " + libs[n].getPath() + " to classpath", e);
			}
		}
	}

	protected void doConfigure()
	{
		// Both names default to null when the preferences lack them.
		servername = preferences.get("servername", null);
		
		domainname = preferences.get("domainname", null);
	}

	protected void doStart() throws KernletStartException
	{
		super.doStart();
	}

    protected void afterStart ()
    {
		super.afterStart();
		
		// Boolean.getBoolean is true only for the value "true", so any other value, or none, keeps
		// the thread dump server enabled.
		if (Boolean.getBoolean("obnefen.threaddumpserver.disable") == false)
		{
	        // Load the thread dump server; it needs java.lang.management.ThreadMXBean.
	        try
			{
		        // Probes for ThreadMXBean first; if it is absent, the outer catch logs the Java
		        // version warning and the dump server is not loaded.
		        Class.forName("java.lang.management.ThreadMXBean");
				
				try 
		        {			        
					// Only loads and initializes the class by name, so any startup must come from
					// its static initialization; any Throwable there is logged as a warning.
					Class.forName("com.obnefen.util.ThreadDumpServer");
		        }
				catch (Throwable thr) 
		        {
		   			log.warn("ThreadDumpServer failed to start", thr);
		        }
		    }
			catch (Throwable thr)
			{
		        log.warn("ThreadDumpServer did not start (Requires Java 1.5 or later)");
	        }				  
		}

		log.info("Server running");
		
		// Marks the service state as running only after every start step above has completed.
		setServerStartSucces(true);
    }
	
	// Bean-properties exposed through management interface.

	public Date getStartTime()
	{
		return startTime;
	}
	
	public long getUpTime()
	{
		return System.currentTimeMillis() - startTime.getTime();
	}
	
	public long getTotalMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}
	
	public long getFreeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}

	public long getUsedMemory()
	{
		return getTotalMemory() - getFreeMemory();
	}

	public String getUsedMemoryString()
	{
		long oneMB = 1024*1024;
		
		long value = getUsedMemory();

		// The thresholds are strict, so exactly 1048576 bytes prints "1024kB" and exactly 1024
		// prints "1024B".
		if (value > oneMB)
		{
			// For example, 3670016 bytes gives "3MB, 512kB", because the kB part is the remainder
			// below one megabyte divided by 1024.
			return "" + (value/oneMB) + "MB, " + ((value%oneMB)/1024) + "kB"; 
		}
		else if (value > 1024)
		{
			return "" + (value/1024) + "kB"; 
		}
		else
		{
			return "" + value + "B"; 
		}
	}
	
	public String getVersion()
	{
		return Util.getVersion();
	}
	
	public String getSystemProperty(String key)
	{
		return System.getProperty(key);
	}
	
	public String getSystemDump (String systemName)
	{
        System.out.println("system name: "+ systemName);

		try
		{
            return (new SystemDumper(this)).dump(systemName);
		}
		catch (Exception ex)
		{
	        ex.printStackTrace();
		}

		// Returns null when dumping throws; the stack trace goes to standard error.
		return null;
	}

    public void gc ()
	{
		System.gc();
	}

    public void shutdown ()
	{
		// Runs on a new thread after a 2-second delay so the management call returns before the
		// server stops and exits with status 0; an interrupt only shortens the wait.
		new Thread(new Runnable()
		{
            public void run ()
			{
                try
				{
                    Thread.sleep(2000);
                }
				catch (InterruptedException e) { }

                try
				{
                    shutdown(true);
                }
				catch (Exception e)
				{
                    log.error("Error shutting down", e);
                }
            }
        }).start();
    }

	/** Dynamically append library to EAS classpath. */
	public void addLibraryToClassPath (String fileName, boolean shared)
	{
		File libDir;

		if (shared)
		{
			libDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), "share");
		}
		else
		{
			// Uses the same two directories as at startup; the file is not checked for existence
			// before it is added.
			libDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), Util.getServerName());
		}

		File libFile = new File(libDir, fileName);

		try
		{
			((KernelClassLoader) moduleClassLoader).addURL(libFile.toURL());

	        if (log.isDebugEnabled()) {log.debug("Added \"" + libFile + "\" to classpath");}
		}
		catch (MalformedURLException ex)
		{
			log.error("Could not add \"" + fileName + "\" to classpath", ex);
		}
	}

    public void shutdown (boolean exit) throws KernletStopException, KernletDestroyException
	{
		kernelDown = true;
    	
        log.info("Server shutdown...");

        // Removing the hook first keeps the exit below from triggering the handler, which
        // kernelDown would also block.
        Launcher.removeOrderedShutdownHook(shutdownHandler);

        if (log.isDebugEnabled()) {log.debug("Stopping kernlets");}
        // Kernlets are stopped before they are destroyed.
        stop();

        if (log.isDebugEnabled()) {log.debug("Destroying kernlets");}
        destroy();

        log.info("Server is down");

        if (exit)
		{
            System.exit(0);
        }
    }

	class ShutdownHandler implements Runnable
	{
		public void run ()
		{
			// Does nothing once shutdown(boolean) has begun; otherwise it shuts down without
			// calling System.exit.
			if (kernelDown == false)
			{
				try
				{
					shutdown(false);
				}
				catch (Exception e) 
				{ 
					log.error("Error shutting down", e);
				}
			}
		}
	}

    /**
     * The two flags are independent, so after both true and false calls serviceState still returns
     * 1, because kernelRunning is checked first.
     */
    public static void setServerStartSucces(boolean succes){
        if (succes){
			kernelRunning = true;
		}
        else{
            kernelFailed = true;
		}
    }
    
    /** Returns 1 when running, -1 when start failed, 0 while starting. */
    public static int serviceState(){
        if (kernelRunning){
            return 1;
        }
        else if (kernelFailed){
            return -1;
        }
        else{
            return 0;
        }
    }
    
}
