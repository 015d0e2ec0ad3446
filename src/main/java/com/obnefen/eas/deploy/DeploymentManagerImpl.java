/*
 * Carries out deployment operations against the single target parsed from the connection URI. Most
 * operations first reject a disconnected manager, then return a ProgressObjectImpl holding a
 * Runnable. That task builds command objects (bundle, deploy, restart, stop, undeploy) and points
 * them at a management object made on first use from the stored credentials. Stream input is
 * spooled into temporary files and goes through the same file-based distribute path, which then
 * deletes those files. Redeploy from streams becomes a fresh distribute to the root targets.
 * release only sets the disconnected flag, so later checked calls throw IllegalStateException.
 */
package com.obnefen.eas.deploy;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.tools.ArchiveUndeployCommand;
import com.obnefen.eas.api.tools.ManagementCommandLog;
import com.obnefen.eas.api.tools.SystemRestartCommand;
import com.obnefen.eas.api.tools.SystemStopCommand;
import com.obnefen.eas.management.ejb.MEjbWrapper;
import com.obnefen.eas.toolcommands.archive.ArchiveBundleCommandImpl;
import com.obnefen.eas.toolcommands.archive.ArchiveDeployCommandImpl;
import com.obnefen.eas.toolcommands.archive.ArchiveUndeployCommandImpl;
import com.obnefen.eas.toolcommands.system.SystemRestartCommandImpl;
import com.obnefen.eas.toolcommands.system.SystemStopCommandImpl;
import com.obnefen.util.StreamUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DConfigBeanVersionUnsupportedException;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.j2ee.Management;

import org.apache.log4j.Category;

public class DeploymentManagerImpl implements DeploymentManager {

	/**
	 * The nested CommandLog also uses this category, so messages from the commands are logged
	 * under this class.
	 */
	private static final Category log = Category.getInstance(DeploymentManagerImpl.class);
	/**
	 * Left null until getMEjb first needs it, then cached for the life of this manager.
	 */
	protected Management mEjb;
	protected TargetImpl target;
	/**
	 * Set by the constructor or by release. createConfiguration, the locale methods and the
	 * DConfigBean methods do not check it.
	 */
	protected boolean disconnected;
	protected String uri;
	protected String username;
	/**
	 * The username and password are read only by getMEjb, to build the management wrapper.
	 */
	protected String password;

	// constructor		
	DeploymentManagerImpl(String uri,String username,String password,boolean disconnected)
					throws DeploymentManagerCreationException {

		this.uri = uri;
		this.username = username;
		this.password = password;
		this.disconnected = disconnected;

		try {
			// Any exception from TargetImpl, not only a parse failure, becomes a
			// DeploymentManagerCreationException. Only the message is carried over, not the cause.
			target = new TargetImpl(uri);
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Could not parse uri \""+uri+"\": "+ex.getMessage());
			}
			throw new DeploymentManagerCreationException("Could not parse uri \""+uri+"\": "+ex.getMessage());
		}
	}

	public Target[] getTargets()
					throws IllegalStateException {

		if (disconnected) {
			throw new IllegalStateException("getTargets not allowed on a disconnected Deployment Manager");
		}
		// Always a one-element array holding the target parsed from the URI.
		return new Target[] {target};
	}

	public TargetModuleID[] getRunningModules(ModuleType moduleType,Target[] targetList)
					throws TargetException,
						IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("getRunningModules not allowed on a disconnected Deployment Manager");
		}
		return null;
	}

	public TargetModuleID[] getNonRunningModules(ModuleType moduleType,Target[] targetList)
					throws TargetException,
						IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("getNonRunningModules not allowed on a disconnected Deployment Manager");
		}
		return null;
	}

	public TargetModuleID[] getAvailableModules(ModuleType moduleType,Target[] targetList)
					throws TargetException,
						IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("getAvailableModules not allowed on a disconnected Deployment Manager");
		}
		return null;
	}

	public DeploymentConfiguration createConfiguration(DeployableObject deployableObject)
					throws InvalidModuleException {

		// Works even on a disconnected manager, since no disconnected check is made.
		return new  DeploymentConfigurationImpl (deployableObject);
	}

	public ProgressObject
	distribute(final Target[] targetList,
		final File moduleArchive,
		final File deploymentPlan)
			throws IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("distribute not allowed on a disconnected Deployment Manager");
		}
		// The module IDs are not known until the archive has been bundled, so null is passed here.
		// The task fills them in later. deleteFiles is false because these files belong to the
		// caller.
		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.DISTRIBUTE,null);
		result.setTask(new Runnable() {
			public void run() {
				distribute(targetList, moduleArchive, deploymentPlan,result,false);
			}
		});
		return result;
	}

	public ProgressObject distribute(final Target[] targetList,
		InputStream moduleArchive,
		InputStream deploymentPlan)
			throws IllegalStateException {

		if (disconnected) {
			throw new IllegalStateException("distribute not allowed on a disconnected Deployment Manager");
		}
		
		System.out.println("DeploymentManagerImpl.distribute(InputStream, InputStream)");
		
		
		final File moduleArchiveFile, deploymentPlanFile;
		File archiveTemp = null, planTemp = null;
		OutputStream moduleArchiveOut = null;
		OutputStream deploymentPlanOut = null;
		try {
			// The stream is copied into a temporary file so the file-based distribute can be
			// reused. Both input streams are closed here once they are copied. A null deployment
			// plan is allowed and gives no plan file.
			archiveTemp = File.createTempFile("mArch", "_ear");
			moduleArchiveOut = new FileOutputStream(archiveTemp);
			StreamUtil.copyStream(moduleArchive, moduleArchiveOut);
			// The output is closed before the file is used, so every copied byte is written.
			moduleArchiveOut.close();
			moduleArchive.close();

			if (deploymentPlan != null) {
				planTemp = File.createTempFile("dPlan", ".xml");
				deploymentPlanOut = new FileOutputStream(planTemp);
				StreamUtil.copyStream(deploymentPlan, deploymentPlanOut);
				deploymentPlanOut.close();
				deploymentPlan.close();
			}

		} catch (IOException ex) {
			// On any IOException, every stream is closed quietly and whatever temporary files
			// exist are deleted. The error is then rethrown unchecked, because this method cannot
			// declare IOException.
			closeQuietly(moduleArchiveOut);
			closeQuietly(deploymentPlanOut);
			closeQuietly(moduleArchive);
			closeQuietly(deploymentPlan);
			if (archiveTemp != null) {
				archiveTemp.delete();
			}
			if (planTemp != null) {
				planTemp.delete();
			}
			throw new RuntimeException("Error converting archive streams to files",ex);
		}
		// These final copies are needed because archiveTemp and planTemp are reassigned, so the
		// anonymous Runnable cannot capture them directly.
		moduleArchiveFile = archiveTemp;
		deploymentPlanFile = planTemp;


		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.DISTRIBUTE,null);
		result.setTask(new Runnable() {
			public void run() {
				// deleteFiles is true, so the spooled temporary files are removed when the task
				// ends, whether it succeeds or fails.
				distribute(targetList, moduleArchiveFile, deploymentPlanFile,result,true);
			}
		});
		return result;
	}

	protected void distribute(Target[] targetList,
		File moduleArchive,
		File deploymentPlan,
		ProgressObjectImpl progressObject,
		boolean deleteFiles)
			throws IllegalStateException {

		// Routes the commands' log output into this class's category.
		CommandLog commandLog = new CommandLog();

		File bundleFile = null;
		try {
			// create the temporary archive
			bundleFile = File.createTempFile("dist", ".tda");

			// Changes java.ext.dirs for the whole JVM, pointing it at lib/ext under
			// obnefen.install.dir, before bundling.
			String installDir = System.getProperty("obnefen.install.dir");
			System.setProperty("java.ext.dirs", installDir + File.separator + "lib" + File.separator + "ext");

			ArchiveBundleCommandImpl archiveBundleCommand = new ArchiveBundleCommandImpl();
			archiveBundleCommand.setManagementCommandLog(commandLog);
			archiveBundleCommand.setInputFile(moduleArchive);
			archiveBundleCommand.setOutputFile(bundleFile);
			// With no deployment plan, the bundle command gets a null descriptor path.
			if (deploymentPlan == null) {
				archiveBundleCommand.setDescriptorFile(null);
			} else {
				archiveBundleCommand.setDescriptorFile(deploymentPlan.getPath());
			}
			archiveBundleCommand.execute();

			// The module walk and the deploys are skipped if the progress object already reports a
			// failure after bundling.
			if (! progressObject.isFailed()) {

				// The top node is assumed to be a J2EEModule. A failed cast is caught by the
				// Throwable handler below and fails the progress object.
				J2EEModule rootModule = (J2EEModule) archiveBundleCommand.getTopNode();
				String appName = rootModule.getDeployedAppName();

				ModelElement [] childModules = rootModule.selectModelElements(new TypePredicate(J2EEModule.class));

				// Each target gets childModules.length + 1 slots: the root first, then its
				// children. For example, 2 children and 3 targets give 9 slots, and target 1 uses
				// slot 3 for its root and slots 4 and 5 for its children.
				TargetModuleID [] targetModuleIDs = new TargetModuleID[(childModules.length + 1) * targetList.length];
				// This scratch array is overwritten on every target pass. Only targetModuleIDs
				// keeps the IDs.
				TargetModuleID [] childModuleIDs = new TargetModuleID[childModules.length];
				String rootModuleWebURL = null;

				if (rootModule instanceof WebApplication) {
					WebApplication webApp = (WebApplication) rootModule;
					rootModuleWebURL = webApp.getContextRoot();
				}

				for (int t = 0; t < targetList.length; t++) {
					// The targets must be TargetImpl instances, such as those from getTargets or
					// redeploy. Any other type fails the cast and the whole operation.
					TargetImpl target = (TargetImpl) targetList[t];
					// The root ID carries the deployed app name and has no parent. Its web URL
					// stays null unless the root itself is a web application.
					TargetModuleID rootModuleID =
						new TargetModuleIDImpl(appName, null, null, target, rootModuleWebURL);
	
	
					// each target gets one slot for the root module followed by its child modules
					for (int i = 0; i < childModules.length; i++) {
						String moduleID = childModules[i].getQualifiedName();
						String webURL = null;
						if (childModules[i] instanceof WebApplication) {
							WebApplication webApp = (WebApplication) childModules[i];
							webURL = webApp.getContextRoot();
						}
						childModuleIDs[i] = new TargetModuleIDImpl(moduleID, null, rootModuleID, target, webURL);
						// With 2 children, the child at index 1 on target 2 lands at slot 3*2+1+1
						// = 8, just after that target's root at slot 6.
						targetModuleIDs[(childModules.length + 1) * t + i + 1] = childModuleIDs[i];
					}
					targetModuleIDs[(childModules.length + 1) * t] = rootModuleID;
	
					ArchiveDeployCommandImpl archiveDeployCommand = new ArchiveDeployCommandImpl();
					archiveDeployCommand.setInputArchive(bundleFile);
					archiveDeployCommand.setActivation(true);
					// The host, domain, server and system all come from the target, so each target
					// gets its own deploy command.
					archiveDeployCommand.setServerHost(target.getHost());
					archiveDeployCommand.setManagementCommandLog(commandLog);
					archiveDeployCommand.setManagementEJB(getMEjb());
					
					// No need to restart the server
					archiveDeployCommand.setRestart(false);
	
					archiveDeployCommand.setDomainName(target.getDomain());
					archiveDeployCommand.setServerName(target.getServer());
					archiveDeployCommand.setSystemName(target.getSystem());
					archiveDeployCommand.setAppName(appName);

					// Once the progress object has failed, the remaining targets still get their
					// IDs recorded but are not deployed.
					if (! progressObject.isFailed()) {
						// The archive is actually deployed
						// here
						archiveDeployCommand.execute();
					}

					// The same array is set again on each pass. Slots for targets not yet reached
					// stay null until their pass.
					progressObject.setTargetModuleIDs(targetModuleIDs);

				} // for
			} // if
			
		} catch (Throwable ex) {
			// Any Throwable, Errors included, is printed and fails the progress object instead of
			// being rethrown. The finally block still removes the temporary files.
			ex.printStackTrace();
			progressObject.fail(ex.toString());
			
		} finally {

			// The bundle is always removed. The input files are removed only when they are
			// temporary copies (deleteFiles).
			if (bundleFile != null)
			{
				bundleFile.delete();
			}
			if (deleteFiles) {
				moduleArchive.delete();
				if (deploymentPlan != null) {
					deploymentPlan.delete();
				}
			}
			
		}
	}

	public ProgressObject start(final TargetModuleID[] targetModuleIDs)
		throws IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("start not allowed on a disconnected Deployment Manager");
		}
		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.START,targetModuleIDs);
		result.setTask(new Runnable() {
			public void run() {
				doStart(targetModuleIDs,result);
			}
		});
		return result;
	}

	protected void doStart(TargetModuleID[] targetModuleID,ProgressObjectImpl progressObject)
	throws IllegalStateException {
    // Restarts the whole system named by each root's target. Two roots on the same target cause
    // two restarts. A failure is printed, fails the progress object, and the loop goes on.
    for (int i=0; i < targetModuleID.length; i++) {
        // Only parent TargetModuleIDs are handled, so the restart is not
        // issued over and over again for child modules.
        if (targetModuleID[i].getParentTargetModuleID() == null) {

            SystemRestartCommand restartCmd = new SystemRestartCommandImpl();
            // This cast sits outside the try, so a Target that is not a TargetImpl ends doStart
            // instead of failing the progress object.
            TargetImpl target = (TargetImpl) targetModuleID[i].getTarget();
            restartCmd.setDomainName(target.getDomain());
            restartCmd.setServerName(target.getServer());
            restartCmd.setSystemName(target.getSystem());
            restartCmd.setManagementEJB(getMEjb());


            try {
               restartCmd.execute();
            }
            catch(Exception ex)
            {
              ex.printStackTrace();
              // The failure is recorded, and the remaining roots are still restarted.
              progressObject.fail(ex.toString());
            }
        }
    }
	}

	public ProgressObject stop(final TargetModuleID[] targetModuleIDs) throws IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("stop not allowed on a disconnected Deployment Manager");
		}
		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.STOP,targetModuleIDs);
		result.setTask(new Runnable() {
			public void run() {
				doStop(targetModuleIDs,result);
			}
		});
		return result;
	}

	protected void doStop(TargetModuleID[] targetModuleID,ProgressObjectImpl progressObject)
	throws IllegalStateException {
		// Unlike doStart, a failure here is only logged. The progress object is not failed, so a
		// stop always looks successful to the caller.
		for (int i=0; i < targetModuleID.length; i++) {
			// Only parent TargetModuleIDs are handled, so the stop is not
			// issued over and over again for child modules.
			if (targetModuleID[i].getParentTargetModuleID() == null) {

				SystemStopCommand stopCmd = new SystemStopCommandImpl();
				TargetImpl target = (TargetImpl) targetModuleID[i].getTarget();
				stopCmd.setDomainName(target.getDomain());
				stopCmd.setServerName(target.getServer());
				stopCmd.setSystemName(target.getSystem());
				stopCmd.setManagementEJB(getMEjb());


				try {
					stopCmd.execute();
				} catch(Exception ex) {
					log.error("Exception executing stop",ex);
				}
			}
		}
	}

	public ProgressObject undeploy(final TargetModuleID[] targetModuleIDs)
		throws IllegalStateException {

		if (disconnected) {
			throw new IllegalStateException("undeploy not allowed on a disconnected Deployment Manager");
		}
		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.UNDEPLOY,targetModuleIDs);
		result.setTask(new Runnable() {
			public void run() {
				doUndeploy(targetModuleIDs,result);
			}
		});
		return result;
	}

	protected void doUndeploy(TargetModuleID[] targetModuleID,ProgressObjectImpl progressObject)
		throws IllegalStateException {

		for (int i=0; i < targetModuleID.length; i++) {
			// Only parent TargetModuleIDs are handled, so the undeploy is not
			// issued over and over again for child modules.
			if (targetModuleID[i].getParentTargetModuleID() == null) {

				ArchiveUndeployCommand undeployCmd = new ArchiveUndeployCommandImpl();
				TargetImpl target = (TargetImpl) targetModuleID[i].getTarget();
				undeployCmd.setDomainName(target.getDomain());
				undeployCmd.setServerName(target.getServer());
				undeployCmd.setSystemName(target.getSystem());
				undeployCmd.setManagementEJB(getMEjb());

				System.out.println("AppName: "+targetModuleID[i].getModuleID());
				// The root's module ID is used as the app name. For IDs made by distribute, that
				// is the deployed app name of the bundle.
				undeployCmd.setAppName(targetModuleID[i].getModuleID());
				try {
					undeployCmd.execute();
				} catch(Exception ex) {
					// An undeploy failure is only logged, and the loop moves on to the next root.
					log.error("Exception during undeploy",ex);
				}
			}
		}
	}

	/**
	 * File-based redeploy creates a task that throws UnsupportedOperationException. Stream-based
	 * redeploy falls back to a plain distribute.
	 */
	public boolean isRedeploySupported() {
		return false;
	}

	public ProgressObject redeploy(final TargetModuleID[] targetModuleIDs,
		final File archiveModule,
		final File deploymentPlan)
			throws IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("redeploy not allowed on a disconnected Deployment Manager");
		}
		final ProgressObjectImpl result = new ProgressObjectImpl(CommandType.REDEPLOY,targetModuleIDs);
		result.setTask(new Runnable() {
			public void run() {
				doRedeploy(targetModuleIDs,archiveModule,deploymentPlan,result);
			}
		});
		return result;
	}

	public void doRedeploy(TargetModuleID[] targetModuleIDs,
		File archiveModule,
		File deploymentPlan,
		ProgressObjectImpl progressObject)
			throws UnsupportedOperationException,
				IllegalStateException {
		throw new UnsupportedOperationException("Not supported");
	}
		
	public ProgressObject redeploy(TargetModuleID[] targetIDList,
		InputStream moduleArchive,
		InputStream deploymentPlan)
			throws UnsupportedOperationException,
				IllegalStateException {

		if (disconnected) {
			throw new IllegalStateException("redeploy not allowed on a disconnected Deployment Manager");
		}

		// Two passes are made: the first counts the roots so the array can be sized exactly, and
		// the second fills it. For example, 5 IDs with 2 roots give a 2-element target array.
		int rootCount = 0;
		for (int i=0; i < targetIDList.length; i++) {
			if (targetIDList[i].getParentTargetModuleID() == null) {
				rootCount++;
			}
		}
		Target [] targets = new Target[rootCount];
		int n = 0;
		for (int i=0; i < targetIDList.length; i++) {
			if (targetIDList[i].getParentTargetModuleID() == null) {
				// A target is added once per root, so two roots on one target cause the archive to
				// be distributed to that target twice.
				targets[n++] = targetIDList[i].getTarget();
			}
		}
		// The existing module IDs are otherwise ignored. The returned progress object reports the
		// new IDs built by distribute.
		return distribute(targets, moduleArchive, deploymentPlan);
	}

	/**
	 * An IOException from close is swallowed, so the cleanup can go on to the next stream.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	public void release() {
		// Only the flag changes. The cached management object is kept.
		disconnected = true;
	}

	public Locale getDefaultLocale() {
		return Locale.ENGLISH;
	}

	public Locale getCurrentLocale() {
		return Locale.ENGLISH;
	}

	public void setLocale(Locale locale)
		throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}

	public Locale[] getSupportedLocales() {
		return new Locale[] {Locale.ENGLISH};
	}

	public boolean isLocaleSupported(Locale locale) {
		// Only Locale.ENGLISH itself matches. A locale with a country, such as en_US, is not equal
		// and returns false.
		return Locale.ENGLISH.equals(locale);
	}

	public DConfigBeanVersionType getDConfigBeanVersion() {
		return DConfigBeanVersionType.V1_4;
	}

	public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) {
		// Only V1_4 is accepted, matching getDConfigBeanVersion.
		return DConfigBeanVersionType.V1_4.equals(version);
	}

	public void setDConfigBeanVersion(DConfigBeanVersionType version)
					throws DConfigBeanVersionUnsupportedException {
		// This is a no-op
	}

	Management getMEjb()
	{
		if (mEjb == null)
		{
			// Built on the first call from the stored username and password, then returned from
			// the cache on every later call.
			mEjb = new MEjbWrapper(username,"default",password);
		}
		return mEjb;
	}


	/**
	 * Has no state. Each level and overload is passed straight to the enclosing class's static
	 * category.
	 */
	static class CommandLog implements ManagementCommandLog
	{
		public void info(Object msg)
		{
			log.info(msg);
		}

		public void info(Object msg, Throwable exception)
		{
			log.info(msg, exception);
		}

		public void debug(Object msg)
		{
			log.debug(msg);
		}

		public void debug(Object msg, Throwable exception)
		{
			log.debug(msg, exception);
		}

		public void warn(Object msg)
		{
			log.warn(msg);
		}

		public void warn(Object msg, Throwable exception)
		{
			log.warn(msg, exception);
		}

		/**
		 * @param msg	The error message.
		 */
		public void error(Object msg)
		{
			log.error(msg);
		}

		public void error(Object msg, Throwable exception)
		{
			log.error(msg, exception);
		}

		public void fatal(Object msg)
		{
			log.fatal(msg);
		}

		public void fatal(Object msg, Throwable exception)
		{
			log.fatal(msg, exception);
		}

		public boolean isDebugEnabled()
		{
			// This lets a command skip building debug messages when the shared category has debug
			// turned off.
			return log.isDebugEnabled();
		}
	}

}
