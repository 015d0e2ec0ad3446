/*
 * Starts a client application in this process. execute shows an optional splash screen, then
 * merges the client properties file into the system properties. It logs all system properties at
 * debug level and optionally loads a thread dump server class. Finally it hands the bundle, class
 * name, inflate directory, exit flags and arguments to ClientKernel.run, so the client sees the
 * merged properties. validate accepts the command when either a bundle or a class name is set.
 */
package com.obnefen.eas.toolcommands.client;

import com.obnefen.eas.api.tools.ClientRunCommand;
import com.obnefen.eas.client.ClientKernel;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.PropertyUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class ClientRunCommandImpl extends AbstractManagementCommand implements ClientRunCommand
{
	/**
	 * Both exit flags default to true and are passed unchanged to ClientKernel.run.
	 */
	protected boolean exit = true;
	protected boolean allowexit = true;
   protected File splashFile; // splash file for display when loading the client application
	protected String clientBundle;
	protected String className;
	protected String[] clientArgs;
   private File inflateDir;

   public void execute() throws Exception
	{
		if (splashFile != null)
		{
         // load splash screen file
         if (commandLog.isDebugEnabled())
         {
            commandLog.debug("Loading splash file: " + splashFile);
         }

         // A missing splash file is logged, and startup goes on without a splash screen.
         if(!splashFile.exists())
         {
            commandLog.error("Splash file not found: " + splashFile);
         }
         else
         {
            startSplashScreen(splashFile);
         }
		}

      // load client properties
      loadClientProperties();

      // dump properties
      dumpProperties();

      // start the threaddump server
      startThreadDumpServer();

      ClientKernel.run(getClientBundle(), getClassName(), getInflateDir(), isAllowexit(), isExit(), getClientArgs());
	}

   /**
    * Runs threaddump server if requested via obnefen.threaddumpserver=true and com.obnefen.util.ThreadDumpServer on the classpath
    */
   protected void startThreadDumpServer()
   {
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
      if(Boolean.getBoolean("obnefen.threaddumpserver"))
      {
         try
         {
            // Loading the class runs its static initialisation, and nothing else is done with it.
            // Any failure, including errors, is logged as a warning without stopping the client.
            Class.forName("com.obnefen.util.ThreadDumpServer");
         }
         catch(Throwable e)
         {
            commandLog.warn("ThreadDumpServer failed to start",e);
         }
      }
   }

   /**
    * Start a SplashScreen for the application.
    */
   private void startSplashScreen(File splashFile)
   {
      try
      {
         // The splash screen closes itself once another component is shown. Any error building it
         // is logged, and the client still starts.
         final SplashScreen splashScreen = new SplashScreen(splashFile);
         splashScreen.start();
      }
      catch (Exception ex)
      {
         commandLog.error("Error setting up splash screen from file " + splashFile, ex);
      }
   }

   /**
    * Loads the client properties using the {@link PropertyUtil#load(java.io.File, java.util.Properties, boolean)}
    */
   protected void loadClientProperties()
   {
      // first load the <domain>/client-config/client.properties properties file
      String domainDir = System.getProperty("obnefen.domain.dir");
      // The domain's client-config file takes priority, and the install directory template is used
      // only when it does not exist. With neither file present, no properties are loaded and the
      // config directory property is not set.
      File propertyFile = new File(domainDir+File.separator+"client-config"+File.separator+"client.properties");
      if(!propertyFile.exists())
      {
         // if not found the load the default client properties
         propertyFile = new File(System.getProperty("obnefen.install.dir")+File.separator+"config"+File.separator+"templates"+
               File.separator+"client-config"+File.separator+"client.properties");
         if(!propertyFile.exists())
         {
            commandLog.warn("Config file \""+propertyFile.getAbsolutePath()+"\" not found.");
            return;
         }
      }
      Properties system = System.getProperties();

      // if the system properties do not set obnefen.client.config.dir then set it to the directory of the property file
      if(!system.containsKey("obnefen.client.config.dir"))
      {
         // Set before loading, so the directory of the chosen file is already in the system
         // properties passed to PropertyUtil.load. A value set beforehand is kept.
         system.setProperty("obnefen.client.config.dir", propertyFile.getParent());
      }

      Properties props = PropertyUtil.load(propertyFile, system, true);
      // Loaded values are copied into the system properties and replace existing entries with the
      // same keys.
      system.putAll(props);
   }

   private void dumpProperties()
   {	
      if (commandLog.isDebugEnabled()) 
		{
         StringBuffer msg = new StringBuffer();
			msg.append("-------------- PROPERTIES ---------------\n");
			Map props = System.getProperties();
			String[] keys =  (String[])props.keySet().toArray(new String[0]);
			// Keys are sorted so the debug dump lists properties in alphabetical order.
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++)
			{
				msg.append(keys[i]);
				msg.append(" = ");
				msg.append(props.get(keys[i]));
            msg.append("\n");
			}
			msg.append("--------------------------------------\n");
         commandLog.debug(msg.toString());
		}
	}

	/**
	 * An empty bundle name counts as missing, but any non-null class name, even an empty one, is
	 * accepted.
	 */
	public boolean validate()
	{
      // A bundle or (runclass) a class is required.
      if ((getClientBundle() == null || getClientBundle().length() == 0) && getClassName() == null)
		{
			commandLog.error("Client bundle not specified");
			return false;
		}
		return true;
	}

   public boolean isAllowexit()
   {
      return allowexit;
   }

   public String getClassName()
	{
		return className;
	}
	
	public String getClientBundle()
	{
		return clientBundle;
	}
	
   public boolean isExit()
   {
      return exit;
   }

   public void setAllowexit(boolean allowexit)
   {
      this.allowexit = allowexit;
   }

   public void setSplash(File splashFile)
   {
      this.splashFile = splashFile;
   }

   public File getSplash()
   {
      return splashFile;
   }

   public void setClassName(String className)
	{
		this.className = className;
	}

	public void setClientBundle(String clientBundle)
	{
		this.clientBundle = clientBundle;
	}

	public void setExit(boolean exit)
	{
      this.exit = exit;
   }
	
  	public String[] getClientArgs()
	{
		return clientArgs;
	}

	public void setClientArgs(String[] clientArgs)
	{
		this.clientArgs = clientArgs;
	}

   /**
    * Reports false, so running a client declares it needs no management EJB.
    */
   public boolean requiresManagementEJB()
   {
      return false;
   }

   public void setInflateDir(File inflateDir)
   {
      this.inflateDir = inflateDir;
   }

   public File getInflateDir()
   {
      return inflateDir;
   }
}
