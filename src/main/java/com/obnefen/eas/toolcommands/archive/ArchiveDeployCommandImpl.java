/*
 * Deploys an archive to a named system through management calls on the domain's file-based
 * application repository. Unless the input already ends in .tda, execute prepares it on the
 * client: it converts descriptors when none is given, then either bundles the archive into a
 * temporary .tda or, with bundleInClient off, sends it raw, exporting .map files and directories
 * to a temporary zip first. It then derives an application name if none was set and invokes deploy
 * or deployRaw. Activation, recording of deployment properties and a system restart follow. The
 * inputArchive, appName, version and properties fields are overwritten during execute, and the
 * temporary file is deleted in a finally block.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.tools.ArchiveDeployCommand;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.StatAppender;
import com.obnefen.eas.toolcommands.system.SystemRestartCommandImpl;
import com.obnefen.eas.util.ServerBundleStreamer;
import com.obnefen.eas.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.security.auth.Subject;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Options are set through the setters; validate is meant to run before execute, which dereferences
 * inputArchive straight away.
 */
public class ArchiveDeployCommandImpl extends AbstractManagementCommand implements ArchiveDeployCommand
{
    /**
     * Null means the name is taken from the bundled module or the archive file name during
     * execute.
     */
    protected String appName;
    /**
     * Null is replaced by "default" before deployment.
     */
    protected String version;
    protected boolean inplaceClient = false;
    protected boolean inplaceServer = false;
    protected boolean activation = true;
    protected boolean restart = true;
    protected boolean xmlValidation = true;
    protected boolean jspCompilation = true;
    /**
     * When false, no client-side bundle is made and deployRaw is invoked instead of deploy.
     */
    protected boolean bundleInClient = true;
    protected String type;
    /**
     * When null, execute runs descriptor conversion first; the value is also handed to the bundle
     * command as its descriptor file.
     */
    protected String descriptor;
    protected File bundleDir;
    protected boolean iiop = false;
    protected String systemName;
    /**
     * Starts as the user's archive and is replaced by the temporary .tda or exported zip, so after
     * execute it may name a deleted file.
     */
    protected File inputArchive;
    protected Properties properties;
    /**
     * Temporary file made during execute and removed in its finally block.
     */
    private File tmpBundleFile;

    public void execute() throws Exception
    {
        // Changed to deployRaw only on the no-bundle path; it picks both the remote operation and
        // its argument list.
        String deployCommand = "deploy";

        try
        {
            // Unless we are supplied a TDA file, the archive must be prepared in the client
            if (!inputArchive.getName().endsWith(".tda"))
            {
                // Convert descriptors
                if (descriptor == null)
                {
                    // Conversion runs with overwrite off and output silenced, sharing this
                    // command's log.
                    ArchiveConvertCommandImpl archiveConvertCommand = new ArchiveConvertCommandImpl();
                    archiveConvertCommand.setManagementCommandLog(getManagementCommandLog());
                    archiveConvertCommand.setArchive(inputArchive);
                    archiveConvertCommand.setOverwrite(false);
                    archiveConvertCommand.setSilent(true);
                    archiveConvertCommand.execute();
                }
                if (bundleInClient)
                {
                    // A counting appender on the root category for the bundling step lets any
                    // ERROR logged anywhere during it stop the deploy; removing it in finally
                    // keeps it from counting later messages.
                    StatAppender logStat = new StatAppender();
                    Category.getRoot().addAppender(logStat);
                    // Bundle archive
                    J2EEModule rootModule;
                    try
                    {
                        rootModule = createArchiveBundle();
                    }
                    finally
                    {
                        Category.getRoot().removeAppender(logStat);
                    }
                    // This early return still runs the outer finally, so the temporary .tda is
                    // deleted and nothing is deployed.
                    if (logStat.getLogCount(Priority.ERROR) > 0)
                    {
                        return;
                    }
                    // A name given by the user overrides the one in the bundled module; otherwise
                    // the module's deployed name is adopted.
                    if (appName == null)
                    {
                        appName = rootModule.getDeployedAppName();
                    }
                    else
                    {
                        rootModule.setDeployedAppName(appName);
                    }
                }
                else
                {
                    deployCommand = "deployRaw";
                    // Only .map files and directories are exported; any other file is sent as it
                    // is.
                    if (inputArchive.getName().endsWith(".map") || inputArchive.isDirectory())
                    {
                        // For example "orders.map" gives "orders", and a directory named "orders"
                        // with no dot keeps its full name.
                        int lastDot = inputArchive.getName().lastIndexOf('.');
                        if (appName == null)
                        {
                            if (lastDot >= 0)
                            {
                                appName = inputArchive.getName().substring(0, lastDot);
                            }
                            else
                            {
                                appName = inputArchive.getName();
                            }
                        }
                        ArchiveExportCommandImpl exportCmd = new ArchiveExportCommandImpl();
                        // Recording the zip in tmpBundleFile before export lets the finally block
                        // remove it even if the export throws.
                        File exportedArchive = File.createTempFile("deploy_" + inputArchive.getName(), ".zip");
                        tmpBundleFile = exportedArchive;
                        exportCmd.setInputFile(inputArchive);
                        exportCmd.setOutputFile(exportedArchive);
                        exportCmd.execute();
                        // From here the exported zip is what gets deployed, and its temporary name
                        // is what deployRaw receives.
                        inputArchive = exportedArchive;
                    }
                }
            }
            // Fallback when no name is set yet: "shop.ear" gives "shop", while a name with no dot
            // or only a leading dot, like ".ear", gives "noname".
            if (appName == null)
            {
                String name = inputArchive.getName();
                int lastDot = name.lastIndexOf(".");
                if (lastDot > 0)
                {
                    appName = name.substring(0, lastDot);
                }
                else
                {
                    appName = "noname";
                }
            }

            // Deploy
            commandLog.info("Deploying application \"" + appName + "\" to system \"" + getSystemName() + "\"");
            // The archive must be a regular file at this point because its contents are streamed
            // to the server.
            if (!inputArchive.isFile())
            {
                throw new FileNotFoundException(inputArchive.getPath());
            }
            ServerBundle serverBundle = new ServerBundleStreamer(inputArchive);
            DeploymentTarget dt = new DeploymentTargetImpl(getServerName(), systemName);
            // Every repository call below targets this single MBean name in the configured domain.
            ObjectName jsr77Name = new ObjectName(getDomainName() + ":j2eeType=ObnefenApplicationRepository,name=" + "filebasedApplicationRepository");
            if (version == null)
            {
                version = "default";
            }
            // deployRaw takes the file name as an extra argument; each signature array lists the
            // parameter types in the same order as the values.
            if ("deployRaw".equals(deployCommand))
            {
                getManagementEJB().invoke(jsr77Name, deployCommand, new Object[]{dt, appName, version, inputArchive.getName(), serverBundle}, new String[]{DeploymentTarget.class.getName(), String.class.getName(), String.class
                        .getName(), String.class.getName(), ServerBundle.class.getName()});
            }
            else
            {
                getManagementEJB().invoke(jsr77Name, deployCommand, new Object[]{dt, appName, version, serverBundle}, new String[]{DeploymentTarget.class.getName(), String.class.getName(), String.class.getName(), ServerBundle.class
                        .getName()});
            }
            // Activation and the property update use the same target, name and version as the
            // deploy.
            if (activation)
            {
                getManagementEJB().invoke(jsr77Name,
                        "activate",
                        new Object[]{dt, appName, version},
                        new String[]{DeploymentTarget.class.getName(), String.class.getName(), String.class.getName()});
            }
            String callerPrincipal = "unknown";
            Subject subject = SecurityContext.getSubject();
            if (subject != null)
            {
                Set principals = subject.getPrincipals();
                // With several principals the last one the iterator returns becomes the recorded
                // deployer; with no subject or no principals it stays "unknown".
                for (Iterator iter = principals.iterator(); iter.hasNext();)
                {
                    Principal principal = (Principal) iter.next();
                    callerPrincipal = principal.getName();
                }
            }

            // Caller-supplied properties are kept, and the three deployment entries are added to
            // or overwrite that same object.
            if (properties == null)
            {
                properties = new Properties();
            }
            // Milliseconds since the epoch, written as a decimal string.
            String currentTime = (new Date().getTime()) + "";
            properties.setProperty("Deployment time", currentTime);
            properties.setProperty("Deployer", callerPrincipal);
            properties.setProperty("Deployment host", Util.getLocalHost());
            getManagementEJB().invoke(jsr77Name,
                    "setProperties",
                    new Object[]{dt, appName, version, properties},
                    new String[]{DeploymentTarget.class.getName(), String.class.getName(), String.class.getName(), Properties.class.getName()});

            // Perform restart
            if (restart)
            {
                SystemRestartCommandImpl systemRestartCommand = new SystemRestartCommandImpl();
                systemRestartCommand.setDomainName(getDomainName());
                systemRestartCommand.setServerName(getServerName());
                systemRestartCommand.setSystemName(getSystemName());
                systemRestartCommand.setManagementEJB(getManagementEJB());
                systemRestartCommand.setManagementCommandLog(getManagementCommandLog());
                // The restart runs only if its own validate passes; otherwise the deployment stays
                // in place without a restart.
                if (systemRestartCommand.validate())
                {
                    systemRestartCommand.execute();
                }
            }
        }
        catch (InstanceNotFoundException ex)
        {
            // A missing MBean reported by any call in the try block is logged as a missing system,
            // and the command returns normally instead of throwing.
            commandLog.error("System name \"" + getSystemName() +
                    "\" does not exist - please use \"obnefen system create\" to create a system");
            return;
        }
        finally
        {
            // Runs on every exit, including the early return and propagated exceptions. It only
            // removes the .tda made by createArchiveBundle or the exported temp zip.
            if (tmpBundleFile != null)
            {
                tmpBundleFile.delete();
            }
        }
    }

    /**
     * Bundles the original archive into a new temporary .tda, points inputArchive at it and
     * returns the bundle's top node as a J2EEModule; this command's options are copied one to one
     * onto the bundle command.
     */
    private J2EEModule createArchiveBundle() throws IOException, Exception
    {
        File archiveFile = inputArchive;

        // Case for deploy dir:
        if (".".equals(archiveFile.getName()))
        {
            // A "." input is made canonical so that the directory's real name, not ".", becomes
            // the temp-file prefix.
            archiveFile = archiveFile.getCanonicalFile();
        }

        // Pick the correct extension when bundling
        int dotidx = archiveFile.getName().lastIndexOf(".");
        if (dotidx > -1)
        {
            // This drops the extension, from the last dot on.
            // For example, "shop.ear" gives the prefix "deploy_shop". The "deploy_" part also
            // meets createTempFile's three-character minimum.
            tmpBundleFile = File.createTempFile("deploy_" + archiveFile.getName().substring(0, dotidx), ".tda");
        }
        else
        {
            tmpBundleFile = File.createTempFile("deploy_" + archiveFile.getName(), ".tda");
        }
        // inputArchive now names the output .tda, while the original stays in archiveFile as the
        // bundle input.
        inputArchive = tmpBundleFile;
        if (commandLog.isDebugEnabled())
        {
            commandLog.debug("Bundling " + archiveFile + " into " + tmpBundleFile);
        }

        ArchiveBundleCommandImpl archiveBundleCommand = new ArchiveBundleCommandImpl();
        archiveBundleCommand.setManagementCommandLog(getManagementCommandLog());
        archiveBundleCommand.setInputFile(archiveFile);
        archiveBundleCommand.setType(type);
        archiveBundleCommand.setIiop(iiop);
        archiveBundleCommand.setOutputFile(inputArchive);
        archiveBundleCommand.setDescriptorFile(descriptor);
        archiveBundleCommand.setXmlValidation(xmlValidation);
        archiveBundleCommand.setInplaceClient(inplaceClient);
        archiveBundleCommand.setInplaceServer(inplaceServer);
        archiveBundleCommand.setBundleDir(bundleDir);
        archiveBundleCommand.setJspCompilation(jspCompilation);
        archiveBundleCommand.execute();
        // Returned as a J2EEModule so execute can read or set its deployed application name.
        return (J2EEModule) archiveBundleCommand.getTopNode();
    }

    /**
     * Checks only the server name and input archive; the system name is not checked here, and
     * whether the archive is a file is checked later in execute.
     */
    public boolean validate()
    {
        if (getServerName() == null || getServerName().length() == 0)
        {
            commandLog.error("Server name not specified");
            return false;
        }
        if (getInputArchive() == null)
        {
            commandLog.error("Input archive not specified");
            return false;
        }
        return true;
    }

    public boolean isActivation()
    {
        return activation;
    }

    public String getAppName()
    {
        return appName;
    }

    public File getBundleDir()
    {
        return bundleDir;
    }

    public String getDescriptor()
    {
        return descriptor;
    }

    public boolean isIiop()
    {
        return iiop;
    }

    public boolean isInplaceClient()
    {
        return inplaceClient;
    }

    public boolean isInplaceServer()
    {
        return inplaceServer;
    }

    public File getInputArchive()
    {
        return inputArchive;
    }

    public boolean isJspCompilation()
    {
        return jspCompilation;
    }

    public boolean isRestart()
    {
        return restart;
    }

    public String getSystemName()
    {
        return systemName;
    }

    public String getType()
    {
        return type;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isXmlValidation()
    {
        return xmlValidation;
    }

    public void setActivation(boolean activation)
    {
        this.activation = activation;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void setBundleDir(File bundleDir)
    {
        this.bundleDir = bundleDir;
    }

    public void setDescriptor(String descriptor)
    {
        this.descriptor = descriptor;
    }

    public void setIiop(boolean iiop)
    {
        this.iiop = iiop;
    }

    public void setInplaceClient(boolean inplaceClient)
    {
        this.inplaceClient = inplaceClient;
    }

    public void setInplaceServer(boolean inplaceServer)
    {
        this.inplaceServer = inplaceServer;
    }

    public void setInputArchive(File inputArchive)
    {
        this.inputArchive = inputArchive;
    }

    public void setJspCompilation(boolean jspCompilation)
    {
        this.jspCompilation = jspCompilation;
    }

    public void setRestart(boolean restart)
    {
        this.restart = restart;
    }

    public void setSystemName(String systemName)
    {
        this.systemName = systemName;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setXmlValidation(boolean xmlValidation)
    {
        this.xmlValidation = xmlValidation;
    }

    public Properties getProperties()
    {
        return properties;
    }

    /**
     * The given object is modified in place by execute, which adds the deployment entries to it.
     */
    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * Defaults to true; false sends execute down the raw upload path.
     */
    public void setBundleInClient(boolean bundleInClient)
    {
        this.bundleInClient = bundleInClient;
    }
}
