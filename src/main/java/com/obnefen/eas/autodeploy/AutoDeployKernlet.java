/*
 * Polls the server's autodeploy directory on a daemon timer and mirrors its archive files into the
 * application repository for the system "autodeploy", calling the repository MBean through the
 * management MBean server. The deployed map goes from application name to the file and timestamp
 * recorded for it. doStart seeds this map from applications the repository already lists, so the
 * first scan does not redeploy them. Each scan compares the directory against the map, deploys and
 * activates new or changed files, and undeploys names that have vanished. It then restarts the
 * system container once if anything changed.
 */
package com.obnefen.eas.autodeploy;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.ServerBundleStreamer;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Kernlet "AutoDeploy": watches the server's autodeploy directory (servers/&lt;server&gt;/autodeploy
 * of the domain). An archive dropped there is deployed and activated in the application repository
 * for the system "autodeploy", one changed is deployed again and one removed is undeployed; the
 * system is then restarted. The application is named after the file (shop.war gives "shop").
 */
public class AutoDeployKernlet extends AbstractEASKernlet
{
    private static final Category log = Category.getInstance(AutoDeployKernlet.class);

    /**
     * Names both the system container the applications are deployed into and the one restarted
     * after a change.
     */
    protected static final String SYSTEM_NAME = "autodeploy";
    /**
     * Every deploy, activate and undeploy call uses this version, so a changed file goes to the
     * same name and version as before.
     */
    protected static final String VERSION = "default";

    protected File dir;
    /**
     * Polling period in milliseconds; it is read only when doStart schedules the timer, so a new
     * value takes effect at the next start.
     */
    protected long interval = 5000;
    protected Timer timer;
    /**
     * Application name to DeployedArchive.
     */
    protected HashMap deployed = new HashMap();

    public AutoDeployKernlet()
    {
        setName("AutoDeploy");
    }

    protected void doConfigure()
    {
        interval = preferences.getLong("interval", interval);
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();
        dir = new File(Util.getServerDir(), "autodeploy");
        try
        {
            // What the repository holds already stays deployed.
            String[] names = (String[]) getMBeanServer().invoke(getRepositoryName(), "getArchiveNames",
                    new Object[] { getTarget() }, new String[] { DeploymentTarget.class.getName() });
            File[] files = listArchives();
            // Backwards, so that of two archives of one name the first in order is kept, as in scan
            for (int i = files.length - 1; i >= 0; i--)
            {
                // Example: the repository lists "shop" and the directory holds shop.war and
                // new.ear. Only shop is recorded, so the first scan skips shop.war unless it
                // changes and deploys new.ear. Repository applications without a file are never
                // recorded, so scan never undeploys them.
                if (Arrays.asList(names).contains(getAppName(files[i])))
                {
                    deployed.put(getAppName(files[i]), new DeployedArchive(files[i]));
                }
            }
        }
        catch (Exception e)
        {
            // When the repository cannot be asked, nothing is recorded, and the first scan deploys
            // every archive in the directory.
            log.warn("Unable to list the applications of the system " + SYSTEM_NAME, e);
        }
        // A daemon timer does not keep the JVM alive. A delay of 0 runs the first scan at once,
        // then fixed-delay runs follow every interval ms.
        timer = new Timer(true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                scan();
            }
        }, 0, interval);
    }

    protected void doStop() throws KernletStopException
    {
        super.doStop();
        if (timer != null)
        {
            // Cancelling stops further runs but lets a scan already running finish; the null check
            // makes a second doStop harmless.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Deploys what is new or changed and undeploys what is gone, then restarts the system if
     * anything changed.
     */
    protected synchronized void scan()
    {
        boolean changed = false;
        File[] files = listArchives();
        // Maps each application name to the first file seen for it in this scan; recorded names
        // missing from it at the end are undeployed.
        HashMap present = new HashMap();
        for (int i = 0; i < files.length; i++)
        {
            String name = getAppName(files[i]);
            // Files come sorted by path name, so of shop.ear and shop.war the .ear wins and the
            // .war only gets a warning.
            if (present.containsKey(name))
            {
                log.warn("Ignoring " + files[i] + ", the application " + name + " comes from " + present.get(name));
                continue;
            }
            present.put(name, files[i]);
            DeployedArchive archive = (DeployedArchive) deployed.get(name);
            // Deploys when the name is new, when its timestamp differs in either direction from
            // the recorded one, or when another file now supplies the name, as shop.ear replacing
            // shop.war.
            if (archive == null || archive.getOrigLastModified() != files[i].lastModified()
                    || !archive.getArchive().equals(files[i]))
            {
                try
                {
                    deploy(name, files[i]);
                    deployed.put(name, new DeployedArchive(files[i]));
                    changed = true;
                }
                catch (Exception e)
                {
                    log.error("Unable to deploy " + files[i], e);
                    // not tried again until it changes
                    deployed.put(name, new DeployedArchive(files[i]));
                }
            }
        }
        for (Iterator i = deployed.keySet().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            if (!present.containsKey(name))
            {
                try
                {
                    getMBeanServer().invoke(getRepositoryName(), "undeploy", new Object[] { getTarget(), name, VERSION },
                            new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName() });
                    log.info("Undeployed " + name);
                }
                catch (Exception e)
                {
                    log.error("Unable to undeploy " + name, e);
                }
                // The name is dropped even when undeploy fails, so a failed undeploy is not
                // retried, and the restart still happens.
                i.remove();
                changed = true;
            }
        }
        // One restart per scan however many applications changed; failed deploys on their own
        // cause none.
        if (changed)
        {
            try
            {
                getSystemManager().restartSystemContainer(SYSTEM_NAME);
            }
            catch (Exception e)
            {
                log.error("Unable to restart the system " + SYSTEM_NAME, e);
            }
        }
    }

    protected void deploy(String name, File file) throws Exception
    {
        MBeanServer server = getMBeanServer();
        ObjectName repository = getRepositoryName();
        DeploymentTarget target = getTarget();
        ServerBundle bundle = new ServerBundleStreamer(file);
        // .tda files go to deploy; every other archive goes to deployRaw, which also gets the file
        // name.
        if (file.getName().endsWith(".tda"))
        {
            server.invoke(repository, "deploy", new Object[] { target, name, VERSION, bundle },
                    new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName(), ServerBundle.class.getName() });
        }
        else
        {
            server.invoke(repository, "deployRaw", new Object[] { target, name, VERSION, file.getName(), bundle },
                    new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), ServerBundle.class.getName() });
        }
        // Activation follows the upload. If either call throws, scan still records the file, so it
        // waits for the file to change.
        server.invoke(repository, "activate", new Object[] { target, name, VERSION },
                new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName() });
        log.info("Deployed " + file);
    }

    /**
     * The archives (.ear, .jar, .war, .rar, .tda files) in the directory, sorted.
     */
    protected File[] listArchives()
    {
        // listFiles gives null when the directory is missing or cannot be listed. The loop then
        // yields an empty list, and scan undeploys every recorded application.
        File[] files = dir.listFiles();
        ArrayList result = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++)
        {
            String name = files[i].getName();
            // The extension test is case-sensitive, so SHOP.WAR is not picked up.
            if (files[i].isFile() && (name.endsWith(".ear") || name.endsWith(".jar") || name.endsWith(".war")
                    || name.endsWith(".rar") || name.endsWith(".tda")))
            {
                result.add(files[i]);
            }
        }
        File[] archives = (File[]) result.toArray(new File[result.size()]);
        Arrays.sort(archives);
        return archives;
    }

    protected String getAppName(File file)
    {
        String name = file.getName();
        // Strips only the last extension: my.app.war gives "my.app". Every file passed in comes
        // from listArchives and so has a dot, which means lastIndexOf never returns -1 here.
        return name.substring(0, name.lastIndexOf('.'));
    }

    protected DeploymentTarget getTarget()
    {
        return new DeploymentTargetImpl(Util.getServerName(), SYSTEM_NAME);
    }

    protected ObjectName getRepositoryName() throws Exception
    {
        return new ObjectName(Util.getDomainName() + ":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");
    }

    protected MBeanServer getMBeanServer()
    {
        return getJ2EEManagementService().getMBeanServer();
    }

    protected SystemManager getSystemManager() throws Exception
    {
        // The kernlet is child, requestor and revocation listener at once, and no selector is
        // passed. The cast assumes the bean context offers services.
        return (SystemManager) ((BeanContextServices) getBeanContext()).getService(this, this, SystemManager.class, null, this);
    }
}
