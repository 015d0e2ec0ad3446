/*
 * Implements NodeManager on top of a ConfigurationManager for the instance definitions and the
 * persistent ProcessTable for the pid of each started instance. start, stop, kill and servers call
 * sync() first, so changes to the configuration file take effect. The process table is the only
 * record of what runs: start adds a pid, and a successful stop or kill removes it. Construction
 * sets up log4j, then restarts each instance known to the configuration manager whose recorded pid
 * is not running.
 */
package com.obnefen.eas.nodemanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class NodeManagerImpl implements NodeManager {
    private static final Category log = Category.getInstance(NodeManagerImpl.class.getName());
    
    protected ConfigurationManager configManager = new ConfigurationManager();
    /**
     * Shared table persisted in the user's home directory, so recorded pids outlive this process.
     */
    protected ProcessTable processTable = ProcessTable.getProcessTable(new File(System.getProperty("user.home")));
    
    public NodeManagerImpl() {
    	initLog4j();
        synchronizeWithProcessTable();
    }
    
    protected void printAllServers() {
        Iterator iter = configManager.instancesIterator();
        String key;
        ServerInstance si;
        while (iter.hasNext()) {
            key = (String) iter.next();
            si = configManager.get(key);
            System.out.println(si.getServerConfiguration());
        }
    }
    
    /**
     * Collects the dead instances first and restarts them in a second pass, because start() calls
     * sync(), which can change the configuration map being iterated, and removing from the process
     * table rewrites its file. The TreeSet makes the restarts run in name order.
     */
    protected void synchronizeWithProcessTable() {
    	Set notRunningInstances = new TreeSet();
    	String easInstance;
    	String pid;
    	Iterator iterator;
    	for (iterator = configManager.instancesIterator(); iterator.hasNext();) {
    		easInstance = (String)iterator.next();
    		pid = (String)processTable.get(easInstance);
    		if (!ProcessCommands.isPidRunning(Integer.parseInt(pid))) {
    			notRunningInstances.add(easInstance);
    		}
    	}
    	for (iterator = notRunningInstances.iterator(); iterator.hasNext();) {
    		easInstance = (String)iterator.next();
    		// The stale pid is dropped first; otherwise start() would find the entry and report
    		// the instance as already running.
    		processTable.remove(easInstance);
    		// restart
    		if (!start(easInstance)) {
    			log.error("Could not restart instance: " + easInstance);
    		}
    	}
    }
    
    public boolean start(String easInstance) {
        configManager.sync();
        
        System.out.println("Starting instance: " + easInstance);
        ServerInstance serverInstance = configManager.get(easInstance);

        // Only the process table is checked, not the OS, so a recorded pid is taken as running.
        String runningPid = (String)processTable.get(easInstance);
        if (runningPid != null) {
            System.out.println("Instance: " + easInstance + " is already running with pid: " + runningPid);
            return true;
        }
        
        // start the server instance
        int pid = serverInstance.start();
        
        // add the pid to the process table
        processTable.put(easInstance, "" + pid);
        
        return true;
    }
    
    public boolean stop(String easInstance) {
        configManager.sync();
        
        ServerInstance serverInstance = configManager.get(easInstance);
        
        int pid = -1;
        try {
        	// Integer.parseInt(null) throws NumberFormatException, so an instance with no table
        	// entry ends up with -1.
        	pid = Integer.parseInt((String)processTable.get(easInstance));
        } catch (NumberFormatException e) {}
        
        // Both -1 and 0 count as not running and return true, so stopping an instance that is not
        // running counts as success.
        if (pid == 0 || pid == -1) {
        	System.out.println("The instance: " + easInstance + " seems not to be running, and is therefore not stopped");
        	return true;
        }
        
        boolean stopped = serverInstance.stop(pid);
        // The entry is kept if the stop fails, so a later kill can still find the pid.
        if (stopped) {
	        // remove the entry from the process table
	        processTable.remove(easInstance);
        }
        
        return stopped;
    }
    
    public boolean kill(String easInstance) {
        configManager.sync();
        
        ServerInstance serverInstance = configManager.get(easInstance);
        
        int pid = -1;
        try {
        	pid = Integer.parseInt((String)processTable.get(easInstance));
        } catch (NumberFormatException e) {}
        
        if (pid == 0 || pid == -1) {
        	System.out.println("The instance: " + easInstance + " seems not to be running, and is therefore not killed");
        	return true;
        }
        
        // Same flow as stop(): the entry is removed only when the kill succeeds.
        boolean stopped = serverInstance.kill(pid);
        if (stopped) {
	        // remove the entry from the process table
	        processTable.remove(easInstance);
        }
        
        return stopped;
    }
    
    public String[] servers() {
        configManager.sync();
        return configManager.getInstancesNames();
    }
    
    /**
     * No sync and no OS check: the names returned are those that still have a recorded pid.
     */
    public String[] runningServers() {
        // just return the process table
        Set runningInstances = processTable.keySet();
        return (String[])runningInstances.toArray(new String[0]);
    }
    
    /**
     * Uses log4j.properties from the home directory if present; otherwise writes a default that
     * logs INFO and above to the console with the pattern "%-5p - %m%n", e.g. "WARN  - message",
     * and loads it. If writing fails, only an error is logged and this method leaves log4j
     * unconfigured.
     */
    protected static void initLog4j() {
		// init log4j
    	String homeDir = System.getProperty("user.home");
		File log4jfile = new File(homeDir + File.separator + "log4j.properties");
		if (log4jfile.exists()) {
			PropertyConfigurator.configure(log4jfile.getPath());
		}
		else {
			// construct a basic Log4J properties file
			Properties log4j = new Properties();
			log4j.setProperty("log4j.rootCategory", "INFO, A1");
			log4j.setProperty("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
			log4j.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
			log4j.setProperty("log4j.appender.A1.layout.ConversionPattern", "%-5p - %m%n");
			
			// save it
			try {
				FileOutputStream out = new FileOutputStream(log4jfile);
				try {
					log4j.store(out,
					"Log4J configuration file");
				}
				finally {
					out.close();
				}
				PropertyConfigurator.configure(log4jfile.getPath());
			}
			catch (IOException e) {
				log.error("Could not save the log4j configuration file: " + log4jfile.getPath());
			}
		}
    }
    
    /**
     * Command-line entry: first argument start or stop, always for the instance named
     * clusterInstance, after the constructor's restart pass has run.
     */
    public static void main(String[] args) {
    	NodeManagerImpl nm = new NodeManagerImpl();
    	if (args[0].equals("start")) {
    		System.out.println("Start: " + nm.start("clusterInstance"));
    	}
    	else if (args[0].equals("stop")) {
    		System.out.println("Stop: " + nm.stop("clusterInstance"));
    	}
    }
}
