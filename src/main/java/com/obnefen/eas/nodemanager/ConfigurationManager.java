/*
 * Keeps the server instances described by an XML configuration file, mapped by instance name to
 * ServerInstance objects. sync() reparses the file only when its modification time has changed and
 * builds a ServerConfiguration for each instance element through readServerConfiguration. It then
 * updates known instances in place, creates new ones through a factory picked by operating system,
 * and drops instances the file no longer lists. The accessors read the map as last synchronized,
 * so callers call sync() first to see file changes; before the first sync the map is empty.
 */
package com.obnefen.eas.nodemanager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ConfigurationManager {
    private static final Category log = Category.getInstance(ConfigurationManager.class.getName());
    /**
     * Filled and pruned only by sync(); the ServerInstance objects for names that stay in the file
     * are kept across syncs, and only their configuration is replaced.
     */
    private Map serverMap = new HashMap(); // key=instance name value=ServerInstance object
    private File configFile;
    private Date lastConfigDate; // last modification date of the configuration file when it was synchronized last
    /**
     * Chosen once in the constructor; a failed load of the factory ends the JVM, so it is never
     * null afterwards.
     */
    private ServerInstanceFactory serverInstanceFactory;
    
    /**
     * Takes the file path from the config.file system property; the file itself is not read until
     * sync().
     */
    public ConfigurationManager() {
        configFile = getConfigFile();
        initServerInstanceFactory();
    }
    
    public ConfigurationManager(File configFile) {
    	initServerInstanceFactory();
        this.configFile = configFile;
    }
    
    public void setConfigFile(File configFile) {
    	this.configFile = configFile;
    }
    
    private File getConfigFile() {
        return new File(System.getProperty("config.file"));
    }
    
    public Set keySet() {
        return serverMap.keySet();
    }
    
    public ServerInstance get(String key) {
        return (ServerInstance)serverMap.get(key);
    }
    
    /**
     * Returns an Iterator over the instance names.
     * 
     * @return an Iterator over the instance names
     */
    public Iterator instancesIterator() {
        return keySet().iterator();
    }

    /**
     * Get the array of instance names.
     * 
     * @return the array of instance names
     */
    public String[] getInstancesNames() {
        // Returns a fresh array of the names in the map, in HashMap order, without syncing first.
        return (String[])serverMap.keySet().toArray(new String[0]);
    }
    
    /**
     * Synchronizes with the config file if it has been changed.
     */
    public void sync() {
        // A missing file is logged and the map is left as it was, so instances from the last good
        // read stay available.
        if (!configFile.exists()) {
            log.error("The specified node manager configuration file does not exists: " + configFile.getAbsolutePath());
            return;
        }
        
        // Date.equals(null) is false, so the first call always parses; later calls parse only when
        // the modification time differs from the stored one, whether newer or older.
        Date currentConfigDate = new Date(configFile.lastModified());
        // The timestamp is stored before parsing. A file that fails to parse is tried again on the
        // next sync, and the map keeps its earlier contents in the meantime.
        if (!currentConfigDate.equals(lastConfigDate)) {
            // update the timestamp for the last modification of the config file
            lastConfigDate = currentConfigDate;
            
            // assume that the config file has been changed
            SAXBuilder builder = new SAXBuilder();
            Document configDocument = null;
            try {
                configDocument = builder.build(configFile);        
            }
            catch (JDOMException | IOException e) {
                log.error("Error: Could not parse the node manager configuration file: " + configFile.getAbsolutePath(), e);
                lastConfigDate = null;
                return;
            }
                
            // get a set of the current servers (this way we can eliminate it from the list if they are specified in the new config file)
            Set previousServers = new HashSet(serverMap.keySet());
            
            // get the new servers and check if they have been changed or are new
            Element rootElement = configDocument.getRootElement();
            // JDOM returns only the direct instance children of the root, in document order, and
            // each is processed on its own.
            Iterator instanceIterator = rootElement.getChildren("instance").iterator();
            while (instanceIterator.hasNext()) {
                if (log.isDebugEnabled()) {
                    log.debug("found a instance in the config file");
                }
                // read the current configuration
                Element instance = (Element)instanceIterator.next();
                ServerConfiguration serverConfiguration = null;
                try {
                    serverConfiguration = readServerConfiguration(instance);
                } catch (InvalidConfigurationException e1) {
                    // An invalid entry is reported on standard output and skipped. Because no
                    // configuration is returned, its name never reaches the check below, so an
                    // instance that was known before stays in previousServers and is removed from
                    // the map after the loop.
                    System.out.println("Error while reading configuration - " + e1.getMessage());
                    // FIXME: exit?
                    continue;
                }
                String instanceName = serverConfiguration.getInstanceName();
                if (log.isDebugEnabled()) {
                    log.debug("intance name: " + instanceName);
                }
                // Duplicate names within one file: the first occurrence adds or updates the entry
                // and, for a known name, takes it out of previousServers, so a later occurrence
                // falls into the else branch and replaces the map value with a new instance built
                // from its own configuration.
                if (previousServers.contains(instanceName)) {
                    // we already know this instance
                    if (log.isDebugEnabled()) {
                        log.error("instance: " + instanceName + " is already known");
                    }
                    // The existing object is kept, so it survives a reload and only its
                    // configuration changes.
                    ServerInstance serverInstance = (ServerInstance) serverMap.get(instanceName);
                    // update the server configuration in the server instance object
                    serverInstance.setServerConfiguration(serverConfiguration);
                    
                    // remove from previous servers set, so they dont get removed after this loop is finished
                    previousServers.remove(instanceName);
                }
                else {
                    // we don't know this instance
                    if (log.isDebugEnabled()) {
                        log.debug("instance: " + instanceName + " added to the server map");
                    }
                    
                    // A new name gets a fresh object from the OS-specific factory.
                    serverMap.put(instanceName, serverInstanceFactory.createServerInstance(serverConfiguration));
                }
            }
             
            // The names left in previousServers were in the map but matched no valid entry of the
            // new file, so they are removed.
            Iterator previousServersIterator = previousServers.iterator();
            while (previousServersIterator.hasNext()) {
                String element = (String)previousServersIterator.next();
                serverMap.remove(element);
            }
        }
    }
    
    /**
     * Only name and obnefen-domain-dir are required, and each must be non-empty after trimming.
     * Every other element is optional, and empty text leaves the ServerConfiguration default in
     * place.
     */
    protected ServerConfiguration readServerConfiguration(Element instance) throws InvalidConfigurationException {
        // A fresh object is made on each call, so any element that is absent or blank here keeps
        // the ServerConfiguration default, not the value from an earlier sync.
        ServerConfiguration serverConfiguration = new ServerConfiguration();
            
        // read name
        Element nameElement = instance.getChild("name");
        if (nameElement == null)
            throw new InvalidConfigurationException("No name element specified");

        String nameString = nameElement.getText().trim();
        if (nameString.length() == 0)
            throw new InvalidConfigurationException("No name specified in the name element");
        
        serverConfiguration.setInstanceName(nameString);

        // Prefix for later error messages, e.g. instance web1 without obnefen-domain-dir fails
        // with "web1: No obnefen-domain-dir element specified".
        String instanceNamePrefix = serverConfiguration.getInstanceName() + ": ";
        
        // obnefen.installation.dir
        Element installDirElement = instance.getChild("obnefen-install-dir");
        if (installDirElement != null) {
            String installDirString = installDirElement.getText().trim();
            if (installDirString.length() != 0) {
                serverConfiguration.setInstallDir(installDirString);
            }
        }            

        // obnefen.domain.dir
        Element domainDirElement = instance.getChild("obnefen-domain-dir");
        // Checked after the name, so an entry missing both reports the missing name.
        if (domainDirElement == null)
            throw new InvalidConfigurationException(instanceNamePrefix + "No obnefen-domain-dir element specified");

        String domainDirString = domainDirElement.getText().trim();
        if (domainDirString.length() == 0)
            throw new InvalidConfigurationException(instanceNamePrefix + "No domain directory specified in the obnefen-domain-dir element");

        serverConfiguration.setDomainDir(domainDirString);
            
        // easCommand
        Element commandPathElement = instance.getChild("command-path");
        if (commandPathElement != null) {
            String commandPathString = commandPathElement.getText().trim();
            if (commandPathString.length() != 0) {
                serverConfiguration.setEasCommand(commandPathString);
            }
        }

        // vmprops
        Element vmpropsElement = instance.getChild("vmargs");
        if (vmpropsElement != null) {
            // Blank vmarg elements are dropped; the rest are trimmed and added in document order.
            Iterator vmpropsIterator = vmpropsElement.getChildren("vmarg").iterator();
            while (vmpropsIterator.hasNext()) {
                Element vmpropElement = (Element)vmpropsIterator.next();
                String vmpropString = vmpropElement.getText().trim();
                if (vmpropString.length() != 0) {
                    serverConfiguration.addVmprop(vmpropString);
                }
            }
        }
        
        // defines
        Element definesElement = instance.getChild("defines");
        if (definesElement != null) {
            // As for vmargs: blank define entries are dropped and the rest are trimmed and added
            // in order.
            Iterator definesIterator = definesElement.getChildren("define").iterator();
            while (definesIterator.hasNext()) {
                Element defineElement = (Element)definesIterator.next();
                String defineString = defineElement.getText().trim();
                if (defineString.length() != 0) {
                    serverConfiguration.addDefine(defineString);
                }
            }
        }
        
        // debug
        Element debugElement = instance.getChild("debug");
        if (debugElement != null) {
            String debugString = debugElement.getText().trim();
            if (debugString.length() != 0) {
                // Boolean.valueOf is true only for "true" in any letter case, so a value such as
                // "yes" or "1" sets debug to false rather than leaving the default.
                serverConfiguration.setDebug(Boolean.valueOf(debugString).booleanValue());
            }
        }
        
        // devel
        Element develElement = instance.getChild("devel");
        if (develElement != null) {
            String develString = develElement.getText().trim();
            if (develString.length() != 0) {
                // Same parsing as debug: anything other than "true", ignoring case, gives false.
                serverConfiguration.setDevel(Boolean.valueOf(develString).booleanValue());
            }
        }
        
        // domain
        Element domainElement = instance.getChild("domain");
        if (domainElement != null) {
            String domainString = domainElement.getText().trim();
            if (domainString.length() != 0) {
                serverConfiguration.setDomain(domainString);
            }
        }
        
        // server
        Element serverElement = instance.getChild("server");
        if (serverElement != null) {
            String serverString = serverElement.getText().trim();
            if (serverString.length() != 0) {
                serverConfiguration.setServer(serverString);
            }
        }
        
        // node
        Element nodeElement = instance.getChild("node");
        if (nodeElement != null) {
            String nodeString = nodeElement.getText().trim();
            if (nodeString.length() != 0) {
            	serverConfiguration.setNode(nodeString);
            }
        }

        // naming port
        Element namingPortElement = instance.getChild("naming-port");
        if (namingPortElement != null) {
            // Unlike the other optional elements there is no blank check: empty text fails
            // Integer.parseInt, logs a warning and keeps the default, as does text like "80a",
            // while "8080" is stored as the port.
            String namingPortString = namingPortElement.getText().trim();
            try {
                int namingPort = Integer.parseInt(namingPortString);
                serverConfiguration.setNamingPort(namingPort);
            } catch (NumberFormatException e) {
                log.warn("Could not parse naming port for instance: " + serverConfiguration.getInstanceName() + " - using default value");
            }
        }
                
        return serverConfiguration;
    }

    /**
     * Picks the factory class by the os.name property: names starting with "Windows" get the
     * Windows factory and any other name gets the UNIX shell one. The class is loaded reflectively
     * and needs an accessible no-argument constructor.
     */
    protected void initServerInstanceFactory() {
    	String osName = System.getProperty("os.name");
    	String factoryString = null;
    	if (osName.startsWith("Windows")) {
    		factoryString = "com.obnefen.eas.nodemanager.WindowsServerInstanceFactory";
    	}
    	else {
    		factoryString = "com.obnefen.eas.nodemanager.UNIXShellServerInstanceFactory";
    	}
    	try {
			serverInstanceFactory = (ServerInstanceFactory) Class.forName(factoryString).newInstance();
		} catch (InstantiationException e) {
			log.error("Could not instantiate the server instance factory: " + factoryString, e);
		} catch (IllegalAccessException e) {
			log.error("IllegalAccessException while trying to instantiate the server instance factory: " + factoryString, e);
		} catch (ClassNotFoundException e) {
			log.error("The class file for the server instance factory: " + factoryString + " could not be found", e);
		} finally {
			// Any failure inside the try, caught above or not, leaves the field null, and this
			// block then ends the JVM with status -1, so no ConfigurationManager exists without a
			// factory.
			if (serverInstanceFactory == null) {
				System.exit(-1);
			}
		}
    }
}
