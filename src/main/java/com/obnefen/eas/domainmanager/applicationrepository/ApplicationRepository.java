/*
 * Keeps application versions as directories under a root, one per server, system and application,
 * and records the active version in active.properties. Deploy methods create or replace a version
 * dir and write the bundle; activate, deactivate and undeploy manage active.properties and remove
 * dirs; list, getArchiveNames and getArchive walk the tree for callers and repository services.
 * Per-version key/value data lives in deployment.properties through load and store. Every public
 * method that touches the tree is synchronized on the instance or delegates to one that is, so
 * calls on one repository run one at a time.
 */
package com.obnefen.eas.domainmanager.applicationrepository;

import com.obnefen.eas.api.applicationrepository.ApplicationRepositoryEntry;
import com.obnefen.eas.api.applicationrepository.ApplicationRepositoryException;
import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.eas.api.tools.ArchiveBundleCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.util.Log4jManagementCommandLog;
import com.obnefen.eas.util.ServerBundleStreamer;
import com.obnefen.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;

/**
 * The file based application repository of the domain, registered as
 * &lt;domain&gt;:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository. Layout
 * (the one "domain create" predeploys the system applications in):
 * <pre>
 *   &lt;root&gt;/&lt;server&gt;/&lt;system&gt;/&lt;app&gt;/active.properties      active=&lt;version&gt;
 *   &lt;root&gt;/&lt;server&gt;/&lt;system&gt;/&lt;app&gt;/&lt;version&gt;/&lt;app&gt;.tda   the server bundle
 *   &lt;root&gt;/&lt;server&gt;/&lt;system&gt;/&lt;app&gt;/&lt;version&gt;/deployment.properties
 * </pre>
 * The servers' repository services fetch the bundle of each active application.
 */
public class ApplicationRepository implements ApplicationRepositoryMBean
{
    private static final Category log = Category.getInstance(ApplicationRepository.class);

    protected static final String ACTIVE_PROPERTIES = "active.properties";
    protected static final String DEPLOYMENT_PROPERTIES = "deployment.properties";

    /**
     * Base of the tree; each path is built from it fresh per call, so nothing is cached and
     * external changes to the directories are seen at once.
     */
    protected File root;

    public ApplicationRepository(File root)
    {
        this.root = root;
    }

    /**
     * Gives root/server/system/name without checking that any of it exists.
     */
    protected File getAppDir(DeploymentTarget target, String name)
    {
        File systemDir = new File(new File(root, target.getServerName()), target.getSystemContainerName());
        return new File(systemDir, name);
    }

    protected File getVersionDir(DeploymentTarget target, String name, String version)
    {
        return new File(getAppDir(target, name), version);
    }

    /**
     * The version dir, which must exist.
     */
    protected File checkVersionDir(DeploymentTarget target, String name, String version)
    {
        File dir = getVersionDir(target, name, version);
        // Throws the unchecked ApplicationRepositoryException, which is why methods without throws
        // clauses such as activate can call this.
        if (!dir.isDirectory())
        {
            throw new ApplicationRepositoryException("Application \"" + name + "\" version \"" + version
                    + "\" is not deployed to system \"" + target.getSystemContainerName() + "\" on server \""
                    + target.getServerName() + "\"");
        }
        return dir;
    }

    /**
     * A new, empty version dir.
     */
    protected File makeVersionDir(DeploymentTarget target, String name, String version) throws IOException
    {
        File dir = getVersionDir(target, name, version);
        // Deploying a version that already exists replaces its whole dir, including its
        // deployment.properties.
        if (dir.exists())
        {
            FileUtil.deleteDir(dir);
        }
        // mkdirs returns false when the dir is still there, so a failed delete surfaces here as an
        // IOException.
        if (!dir.mkdirs())
        {
            throw new IOException("Unable to create directory " + dir);
        }
        return dir;
    }

    /**
     * The active version of an application, or null.
     */
    protected String getActiveVersion(DeploymentTarget target, String name)
    {
        File file = new File(getAppDir(target, name), ACTIVE_PROPERTIES);
        if (!file.exists())
        {
            return null;
        }
        Properties props = load(file);
        // Returns null when the file has no "active" key.
        return props.getProperty("active");
    }

    // -- deploy

    public synchronized void deploy(DeploymentTarget targetType, String name, String version, byte[] content) throws IOException
    {
        // Deploying does not activate; the new version stays inactive until activate is called.
        File dir = makeVersionDir(targetType, name, version);
        OutputStream out = new FileOutputStream(new File(dir, name + ".tda"));
        try
        {
            out.write(content);
        }
        finally
        {
            out.close();
        }
        log.info("Deployed " + name + " version " + version + " to " + targetType.getServerName() + "/" + targetType.getSystemContainerName());
    }

    /**
     * Same layout as the byte-array deploy, but the bundle may come from a file, which store
     * copies instead of holding it in memory.
     */
    public synchronized void deploy(DeploymentTarget targetType, String name, String version, ServerBundle srcBundle) throws IOException
    {
        File dir = makeVersionDir(targetType, name, version);
        store(srcBundle, new File(dir, name + ".tda"));
        log.info("Deployed " + name + " version " + version + " to " + targetType.getServerName() + "/" + targetType.getSystemContainerName());
    }

    /**
     * Builds the target from server and system names and reaches the synchronized overload, which
     * takes the lock.
     */
    public void deploy(String serverName, String targetType, String name, String version, byte[] content) throws IOException
    {
        deploy(new DeploymentTargetImpl(serverName, targetType), name, version, content);
    }

    /**
     * The bundle is an archive that is not bundled yet (fileName is its name, e.g. shop.ear). It is
     * kept in the version dir and bundled there into &lt;name&gt;.tda.
     */
    public synchronized void deployRaw(DeploymentTarget targetType, String name, String version, String fileName, ServerBundle bundle) throws Exception
    {
        File dir = makeVersionDir(targetType, name, version);
        // getName strips any directory part, so "/tmp/in/shop.ear" is kept as versiondir/shop.ear
        // next to the bundle made from it.
        File rawFile = new File(dir, new File(fileName).getName());
        store(bundle, rawFile);

        File tdaFile = new File(dir, name + ".tda");
        // The bundling tool writes its log through log4j to this class's category and works inside
        // the version dir.
        ArchiveBundleCommand command = (ArchiveBundleCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveBundleCommand");
        command.setManagementCommandLog(new Log4jManagementCommandLog(log));
        command.setInputFile(rawFile);
        command.setOutputFile(tdaFile);
        command.setBundleDir(dir);
        command.execute();
        // Success is judged only by the output file existing; without it the whole version dir,
        // raw archive included, is removed before throwing.
        if (!tdaFile.exists())
        {
            FileUtil.deleteDir(dir);
            throw new ApplicationRepositoryException("Unable to bundle " + fileName);
        }
        log.info("Deployed " + name + " version " + version + " to " + targetType.getServerName() + "/" + targetType.getSystemContainerName());
    }

    protected void store(ServerBundle bundle, File file) throws IOException
    {
        // A bundle backed by a file is copied; one held in memory is written from getArchive.
        if (bundle.getArchiveFile() != null)
        {
            FileUtil.copyFile(bundle.getArchiveFile(), file);
            // An extracted bundle's source archive is deleted after the copy, so the repository's
            // copy is then the only one left.
            if (bundle.isExtracted())
            {
                bundle.getArchiveFile().delete();
            }
        }
        else
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                out.write(bundle.getArchive());
            }
            finally
            {
                out.close();
            }
        }
    }

    public synchronized String nextAutoVersion(DeploymentTarget targetType, String name)
    {
        // Starts at 1 and takes one more than the largest numeric dir name; names that are not
        // longs are skipped, so "3", "7" and "beta" give "8", and an absent app dir gives "1".
        long next = 1;
        String[] versions = getAppDir(targetType, name).list();
        for (int i = 0; versions != null && i < versions.length; i++)
        {
            try
            {
                next = Math.max(next, Long.parseLong(versions[i]) + 1);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return Long.toString(next);
    }

    // -- activation

    public synchronized void activate(DeploymentTarget targetType, String name, String version)
    {
        // Activating a version that is not deployed throws before active.properties is touched.
        checkVersionDir(targetType, name, version);
        Properties props = new Properties();
        props.setProperty("active", version);
        // Overwrites the file, so the previous active version becomes inactive in the same step.
        store(props, new File(getAppDir(targetType, name), ACTIVE_PROPERTIES));
    }

    public void activate(String serverName, String targetType, String name, String version)
    {
        activate(new DeploymentTargetImpl(serverName, targetType), name, version);
    }

    public synchronized void deactivate(DeploymentTarget targetType, String name, String version)
    {
        // Only the active version can be deactivated; naming any other version leaves
        // active.properties as it is.
        if (version.equals(getActiveVersion(targetType, name)))
        {
            new File(getAppDir(targetType, name), ACTIVE_PROPERTIES).delete();
        }
    }

    public void deactivate(String serverName, String targetType, String name, String version)
    {
        deactivate(new DeploymentTargetImpl(serverName, targetType), name, version);
    }

    /**
     * Removes the version. The last version removed takes the application with it.
     */
    public synchronized void undeploy(DeploymentTarget targetType, String name, String version)
    {
        File dir = checkVersionDir(targetType, name, version);
        // Deactivates first so active.properties never points at the removed dir.
        deactivate(targetType, name, version);
        FileUtil.deleteDir(dir);
        File appDir = getAppDir(targetType, name);
        String[] left = appDir.list();
        // The app dir goes when nothing is left or only active.properties remains, e.g. removing
        // the last version "2" leaves no version dirs and drops the application.
        if (left == null || left.length == 0 || (left.length == 1 && ACTIVE_PROPERTIES.equals(left[0])))
        {
            FileUtil.deleteDir(appDir);
        }
        log.info("Undeployed " + name + " version " + version + " from " + targetType.getServerName() + "/" + targetType.getSystemContainerName());
    }

    public void undeploy(String serverName, String targetType, String name, String version)
    {
        undeploy(new DeploymentTargetImpl(serverName, targetType), name, version);
    }

    // -- listing

    public ApplicationRepositoryEntry[] list()
    {
        return list(null);
    }

    /**
     * targetType: a system name; null lists every system.
     */
    public synchronized ApplicationRepositoryEntry[] list(String targetType)
    {
        ArrayList result = new ArrayList();
        // sortedList returns only directories, so active.properties never shows up as a version,
        // and versions sort as strings, so "10" comes before "9".
        String[] servers = sortedList(root);
        for (int i = 0; i < servers.length; i++)
        {
            String[] systems = sortedList(new File(root, servers[i]));
            for (int j = 0; j < systems.length; j++)
            {
                // A system name filter applies on every server, e.g. "web" lists web on each
                // server.
                if (targetType != null && !targetType.equals(systems[j]))
                {
                    continue;
                }
                DeploymentTarget target = new DeploymentTargetImpl(servers[i], systems[j]);
                String[] apps = sortedList(new File(new File(root, servers[i]), systems[j]));
                for (int k = 0; k < apps.length; k++)
                {
                    String active = getActiveVersion(target, apps[k]);
                    String[] versions = sortedList(getAppDir(target, apps[k]));
                    for (int l = 0; l < versions.length; l++)
                    {
                        // One entry per version dir, marked active when it matches
                        // active.properties.
                        result.add(new ApplicationRepositoryEntryImpl(target, apps[k], versions[l], versions[l].equals(active)));
                    }
                }
            }
        }
        return (ApplicationRepositoryEntry[]) result.toArray(new ApplicationRepositoryEntry[result.size()]);
    }

    /**
     * The names of the applications with an active version.
     */
    public synchronized String[] getArchiveNames(DeploymentTarget targetType)
    {
        ArrayList result = new ArrayList();
        File systemDir = new File(new File(root, targetType.getServerName()), targetType.getSystemContainerName());
        String[] apps = sortedList(systemDir);
        for (int i = 0; i < apps.length; i++)
        {
            String active = getActiveVersion(targetType, apps[i]);
            // An active.properties naming a missing version dir is skipped rather than reported.
            if (active != null && getVersionDir(targetType, apps[i], active).isDirectory())
            {
                result.add(apps[i]);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * The names of the directories in dir, sorted.
     */
    protected String[] sortedList(File dir)
    {
        File[] files = dir.listFiles();
        ArrayList names = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                names.add(files[i].getName());
            }
        }
        String[] result = (String[]) names.toArray(new String[names.size()]);
        // Gives a stable, name-ordered result regardless of the order listFiles returns.
        Arrays.sort(result);
        return result;
    }

    // -- archives

    /**
     * The bundle of the active version, or null when its id is the given one (the repository
     * service has that bundle already) or when no version is active.
     */
    public synchronized ServerBundle getArchive(DeploymentTarget targetType, String name, String knownId) throws IOException
    {
        String active = getActiveVersion(targetType, name);
        if (active == null)
        {
            return null;
        }
        File dir = checkVersionDir(targetType, name, active);
        File tda = new File(dir, name + ".tda");
        if (!tda.exists())
        {
            // Falls back to the first .tda in the dir, in listFiles order, when none is named
            // after the application.
            tda = findFile(dir, "tda");
        }
        if (tda == null)
        {
            return null;
        }
        String uid = readId(tda);
        // A bundle without an id, or one whose id cannot be read, is always returned, since uid is
        // then null.
        if (uid != null && uid.equals(knownId))
        {
            return null;
        }
        return new ServerBundleStreamer(tda);
    }

    /**
     * The file of the given type (suffix) of a version, or null.
     */
    public synchronized ServerBundle getArchive(DeploymentTarget targetType, String name, String version, String fileType) throws IOException
    {
        // The suffix is matched as ".suffix", e.g. "ear" finds the raw shop.ear kept by deployRaw;
        // a missing version dir throws.
        File file = findFile(checkVersionDir(targetType, name, version), fileType);
        return file == null ? null : new ServerBundleStreamer(file);
    }

    protected File findFile(File dir, String suffix)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isFile() && files[i].getName().endsWith("." + suffix))
            {
                return files[i];
            }
        }
        return null;
    }

    /**
     * The "uid" of the bundle's "id" entry, or null.
     */
    protected String readId(File tda)
    {
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(tda);
            // The id is a properties-format entry named "id" at the top of the bundle's zip.
            ZipEntry entry = zip.getEntry("id");
            if (entry == null)
            {
                return null;
            }
            Properties props = new Properties();
            InputStream in = zip.getInputStream(entry);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
            return props.getProperty("uid");
        }
        catch (IOException e)
        {
            // Read errors are logged and treated as no id, so getArchive sends the bundle anyway.
            log.warn("Unable to read the id of " + tda, e);
            return null;
        }
        finally
        {
            // The zip is closed on every path, with close errors ignored.
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    // -- properties

    public synchronized void setProperty(DeploymentTarget targetType, String name, String version, String key, String value)
    {
        // Read-modify-write of deployment.properties; getProperties throws first if the version is
        // not deployed.
        Properties props = getProperties(targetType, name, version);
        props.setProperty(key, value);
        store(props, new File(getVersionDir(targetType, name, version), DEPLOYMENT_PROPERTIES));
    }

    public synchronized void setProperties(DeploymentTarget targetType, String name, String version, String[] key, String[] value)
    {
        Properties props = getProperties(targetType, name, version);
        // key and value are parallel arrays; value must have at least key.length elements.
        for (int i = 0; i < key.length; i++)
        {
            // archive clusterdeploy sends a null deployer when it has no caller
            if (value[i] != null)
            {
                props.setProperty(key[i], value[i]);
            }
        }
        store(props, new File(getVersionDir(targetType, name, version), DEPLOYMENT_PROPERTIES));
    }

    public synchronized void setProperties(DeploymentTarget targetType, String name, String version, Properties props)
    {
        Properties all = getProperties(targetType, name, version);
        // New values override stored ones with the same key; other stored keys are kept.
        all.putAll(props);
        store(all, new File(getVersionDir(targetType, name, version), DEPLOYMENT_PROPERTIES));
    }

    public synchronized String getProperty(DeploymentTarget targetType, String name, String version, String key)
    {
        return getProperties(targetType, name, version).getProperty(key);
    }

    public synchronized Properties getProperties(DeploymentTarget targetType, String name, String version)
    {
        File file = new File(checkVersionDir(targetType, name, version), DEPLOYMENT_PROPERTIES);
        // A version without deployment.properties reads as empty rather than failing.
        return file.exists() ? load(file) : new Properties();
    }

    protected Properties load(File file)
    {
        Properties props = new Properties();
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // IOException is wrapped in the unchecked repository exception, keeping only its
            // message.
            throw new ApplicationRepositoryException("Unable to read " + file + ": " + e.getMessage());
        }
        return props;
    }

    protected void store(Properties props, File file)
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                // Properties.store writes the comment and a timestamp header, then escaped
                // key=value lines.
                props.store(out, "Do not modify this file, it is auto generated");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new ApplicationRepositoryException("Unable to write " + file + ": " + e.getMessage());
        }
    }
}
