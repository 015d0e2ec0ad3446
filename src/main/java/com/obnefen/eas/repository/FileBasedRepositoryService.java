package com.obnefen.eas.repository;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableManager;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.api.service.UnableToSyncWithAppRepositoryException;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.util.Util;
import com.obnefen.util.CRC32Hash;
import com.obnefen.util.FileUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.beans.beancontext.BeanContextServices;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * A file based implementation of RepositoryService.
 */
public class FileBasedRepositoryService implements RepositoryService {
	private static final Category log = Category.getInstance(FileBasedRepositoryService.class.getName());

	protected RepositoryModule repositoryModule = null;
	protected File repositoryDir = null; // the base directory of the file-based-repository
	protected SystemManager systemManager = null;
	protected MBeanServer mbeanServer = null;
	protected J2EEManagementService j2eeManagementService = null;
	protected String domainname = null;
	protected Properties hashValueProps = null;
	protected boolean hashValuePropsModified = false;

	public FileBasedRepositoryService(RepositoryModule repositoryModule, File homedir) {
		this.repositoryModule = repositoryModule;
		this.j2eeManagementService = repositoryModule.getJ2EEManagementService();
		this.mbeanServer = j2eeManagementService.getMBeanServer();
		this.domainname = j2eeManagementService.getDomainNamePart();
		repositoryDir = homedir;
		// Missing parent directories are created too. Failure to create the repository directory
		// makes construction fail.
		if (!repositoryDir.exists() && !repositoryDir.mkdirs()) {
			throw new IllegalArgumentException("Unable to create directory: " + repositoryDir.getPath());
		}
	}

	protected File checkArchivesDir(String systemname) {
		// returns an archivedir for a specified system container
		File systemHome = new File(repositoryDir, systemname);
		// Unlike makeArchivesDir, this creates the system directory when it is missing.
		if (!systemHome.exists()) {
			if (!systemHome.mkdir()) {
				throw new IllegalStateException("Unable to create home directory for system " + systemname);
			}
		}
		return systemHome;
	}

	protected File makeArchivesDir(String systemname) {
		// returns an archivedir for a specified system container
		File systemHome = new File(repositoryDir, systemname);
		return systemHome;
	}

	public void deploy(String systemname, String archivename, byte[] serverBundle, String[] clientNames, byte[][] clientBundles) throws IOException {
		File archivesDir = checkArchivesDir(systemname);

		File archiveDir = requireInside(archivesDir, new File(archivesDir, archivename));

		if (log.isDebugEnabled()) log.debug("deploy: system=" + systemname + ", archivename=" + archivename);

		if (!archiveDir.exists()) {
			if (!archiveDir.mkdir()) throw new IOException("Unable to create dir for deployed archive: " + archivename + " in system " + systemname);
		}

		// The instance directory is named after the current time in milliseconds. Two deploys of
		// the same archive within one millisecond collide, and the second fails at mkdir with an
		// IOException.
		long ts = System.currentTimeMillis();
		File archiveInstanceDir = new File(archiveDir, ts + "");

		if (!archiveInstanceDir.mkdir()) {
			throw new IOException("Unable to create timestamp-dir for deployed archive: " + archivename + " in system " + systemname);
		}

		File genclassesDir = new File(archiveInstanceDir, "gen");
		if (!genclassesDir.exists()) {
			if (!genclassesDir.mkdir()) {
				throw new IOException("Unable to create genclasses-dir for deployed archive: " + archivename + " in system " + systemname);
			}
		}

		// store archive
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		File deployedFile = requireInside(archiveInstanceDir, new File(archiveInstanceDir, archivename + ".tda"));
		try {
			fos = new FileOutputStream(deployedFile);
			bos = new BufferedOutputStream(fos);
			bos.write(serverBundle, 0, serverBundle.length);
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

		// store clients
		File clientsDir = new File(archiveInstanceDir, "clients");
		if (!clientsDir.exists()) {
			if (!clientsDir.mkdir()) {
				throw new IOException("Unable to create clients dir for deployed archive: " + archivename + " in system " + systemname);
			}
		}
		for (int i = 0; i < clientNames.length; i++) {
			fos = null;
			bos = null;
			String clientName = clientNames[i];
			// Client names use '/' as separator and are converted to the platform separator.
			// requireInside then keeps each resulting client file inside the clients directory.
			if (File.separatorChar != '/') {
				clientName = clientName.replace('/', File.separatorChar);
			}
			File clientFile = requireInside(clientsDir, new File(clientsDir, clientName + ".tda"));
			try {
				fos = new FileOutputStream(clientFile);
				bos = new BufferedOutputStream(fos);
				bos.write(clientBundles[i], 0, clientBundles[i].length);
			} finally {
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
		}

		// Locate a runDeployment-script in the new deployment
		DirHandle source = null;
		DirHandle dh = null;
		FileHandle deployScript = null;
		try {
			// The archive's contents are copied into the instance directory, so Deploy.class is
			// looked up at the root of the extracted archive. Both volumes are closed even when
			// the copy or the script fails.
			source = Volume.openVolume(deployedFile, null).getRootDir();
			dh = Volume.openVolume(archiveInstanceDir, null).getRootDir();
			source.copy(dh);

			deployScript = dh.openFile("Deploy.class");
			if (deployScript != null) {
				if (log.isDebugEnabled()) log.debug("Found deploy script");
				executeJava(deployScript.getFile());
			} else {
				if (log.isDebugEnabled()) log.debug("Did not find deploy script");
			}
		} finally {
			if (source != null) {
				source.getVolume().close();
			}
			if (dh != null) {
				dh.getVolume().close();
			}
		}
	}

	protected void deployBundle(String systemname, String archivename, ServerBundle archiveData) throws IOException {
		File archivesDir = checkArchivesDir(systemname);
		File archiveDir = requireInside(archivesDir, new File(archivesDir, archivename));

		if (log.isDebugEnabled()) log.debug("deploy: system=" + systemname + ", archivename=" + archivename);

		// The whole archive directory, including every older instance, is removed before the new
		// instance is created. That leaves only one instance per archive.
		deleteDir(archiveDir); // clear old archive
		if (!archiveDir.exists()) {
			if (!archiveDir.mkdir()) {
				throw new IOException("Unable to create dir for deployed archive: " + archivename + " in system " + systemname);
			}
		}

		// try to create the instancedir until success
		long instanceNo = 0L;
		File newestArchive = findNewestArchive(archiveDir);
		if (newestArchive != null) {
			if (!FileUtil.deleteDir(newestArchive)) {
				log.warn("Unable to delete " + newestArchive.getName());
			}
			instanceNo = Long.parseLong(newestArchive.getName());
		} else {
			// With no numbered subdirectories this yields 0. Numbered directories 3 and 12 would
			// yield 13.
			instanceNo = findNextArchiveNo(archiveDir);
		}
		File archiveInstanceDir = new File(archiveDir, instanceNo + "");
		// If mkdir fails, up to 10 further numbers are tried. Starting from 0, the last attempt is
		// 10, and then an IOException is thrown.
		int retry = 10;
		boolean success = archiveInstanceDir.mkdir();
		while (!success && retry-- > 0) {
			instanceNo++;
			archiveInstanceDir = new File(archiveDir, instanceNo + "");
			success = archiveInstanceDir.mkdir();
		}
		if (!success) {
			throw new IOException("Unable to create new directory in cache-dir: " + archiveDir);
		}

		File genclassesDir = new File(archiveInstanceDir, "gen");
		if (!genclassesDir.exists()) {
			if (!genclassesDir.mkdir()) {
				throw new IOException("Unable to create genclasses-dir for deployed archive: " + archivename + " in system " + systemname);
			}
		}

		// deserialize archive
		File deployedFile = requireInside(archiveInstanceDir, new File(archiveInstanceDir, archivename + ".tda"));
		if (archiveData.isSerialized()) {
			if (archiveData.isExtracted()) { // move the uncompressed file to the new dir
				FileUtil.moveFile(archiveData.getArchiveFile(), deployedFile);
			} else {
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					fos = new FileOutputStream(deployedFile);
					bos = new BufferedOutputStream(fos);
					bos.write(archiveData.getArchive());
				} finally {
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
			}
		} else {
			FileUtil.copyFile(archiveData.getArchiveFile(), deployedFile);
		}

		// Locate a runDeployment-script in the new deployment
		DirHandle source = null;
		DirHandle dh = null;
		FileHandle deployScript = null;
		try {
			source = Volume.openVolume(deployedFile, null).getRootDir();
			dh = Volume.openVolume(archiveInstanceDir, null).getRootDir();
			source.copy(dh);

			deployScript = dh.openFile("Deploy.class");
			if (deployScript != null) {
				if (log.isDebugEnabled()) log.debug("Found deploy script");
				executeJava(deployScript.getFile());
			} else {
				if (log.isDebugEnabled()) log.debug("Did not find deploy script");
			}
		} finally {
			if (source != null) {
				source.getVolume().close();
			}
			if (dh != null) {
				dh.getVolume().close();
			}
		}
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
	 * check. The base gets a trailing separator so that a sibling sharing a prefix does not pass:
	 * with base "/r/app", "/r/app/x.tda" is accepted but "/r/appx/x.tda" is rejected. The base
	 * itself is also rejected, because "/r/app" does not start with "/r/app/". On success the
	 * original, non-canonical File is returned.
	 */
	private static File requireInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Path " + file.getPath() + " is not inside " + base.getPath());
		}
		return file;
	}

	public void undeploy(String systemname, String archivename) {
		File archivesDir = checkArchivesDir(systemname);
		File archiveDir;
		try {
			archiveDir = requireInside(archivesDir, new File(archivesDir, archivename));
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
		File newestArchive = findNewestArchive(archiveDir);

		if (log.isDebugEnabled()) log.debug("Newest archive: " + newestArchive);

		// Locate an undeploy-script in the new deployment
		// This should be run _before_ deleting the folder as
		// it might be required to read resource files
		File undeployScript = new File(newestArchive, "Undeploy.class");

		if (newestArchive != null && undeployScript.exists()) {
			if (log.isDebugEnabled()) log.debug("Found undeploy script");
			executeJava(undeployScript);
		} else {
			if (log.isDebugEnabled()) log.debug("Did not find undeploy script");
		}

		// stop the system container if it is started, then remove the archivefolder;
		// failures to look up or stop the container are only logged
		boolean started = false;
		SystemContainer sysCon = null;
		try {
			sysCon = getSystemManager().getSystemContainer(systemname);
		} catch (Exception ex) {
			log.error("Could not get system container \"" + systemname + "\"", ex);
		}
		// The container is stopped only when it was found and getState returns 4. A failed lookup
		// or stop is logged, and the directory is deleted anyway.
		started = sysCon != null && sysCon.getState() == 4;
		if (started) {
			try {
				getSystemManager().stopSystemContainer(systemname);
			} catch (Exception ex) {
				log.error("Could not stop system \"" + systemname + "\"", ex);
			}
		}
		deleteDir(archiveDir);
	}

	/**
	 * The manager is looked up once and cached. If the lookup fails, null is returned and the
	 * lookup is tried again on the next call.
	 */
	protected SystemManager getSystemManager() {
		if (systemManager == null) {
			BeanContextServices bcs = (BeanContextServices) repositoryModule.getBeanContext();
			try {
				systemManager = (SystemManager) bcs.getService(repositoryModule, new Object(), SystemManager.class, null, repositoryModule);
			} catch (TooManyListenersException ex) {
				log.error("Unable to find SystemManager service", ex);
			}
		}
		return systemManager;
	}

	/**
	 * The script's own directory becomes the class path, and this service's class loader is the
	 * parent. The class name is the file name without extension, so the script must be in the
	 * default package. It must offer a public constructor taking a MetaModelFactory and a public
	 * no-argument execute method.
	 */
	void executeJava(File classFile) {
		try {
			String className = classFile.getName().substring(0, classFile.getName().lastIndexOf('.'));
			URLClassLoader cl = new URLClassLoader(new URL[] { classFile.getParentFile().getCanonicalFile().toURL() }, getClass().getClassLoader());
			Class scriptClass = Class.forName(className, true, cl);

			Constructor constructor = scriptClass.getConstructor(new Class[] { MetaModelFactory.class });

			// cmp specific code:
			String tableMgr = System.getProperty("obnefen.cmp.TableManagerClass");
			if (tableMgr == null) {
				tableMgr = "com.obnefen.eas.cmp.tablehandler.SQLTableHandler";
			}

			final Class tableManagerClass = Class.forName(tableMgr);

			MetaModelFactory modelFactory = new DefaultMetaModelFactory() {
				public TableLayout createTableLayout() {
					try {
						// The class must have a public no-argument constructor and implement both
						// TableManager and TableLayout. Any failure is logged, and the factory
						// then returns null.
						TableManager instance = (TableManager) tableManagerClass.newInstance();
						instance.setVerifyEnabled(false);
						return (TableLayout) instance;
					} catch (Exception e) {
						log.error("Could not instantiate " + tableManagerClass.getName(), e);
					}
					return null;
				}				
			};
			// done with cmp specific code

			Method executeMethod = scriptClass.getMethod("execute", new Class[] {});
			Object scriptInstance = constructor.newInstance(new Object[] { modelFactory });
			executeMethod.invoke(scriptInstance, new Object[0]);

		} catch (Exception ex) {
			log.error("executeJava failed", ex);
		}
	}

	public boolean isDeployed(String systemname, String archivename) {
		File archivesDir = checkArchivesDir(systemname);
		File archiveDir = new File(archivesDir, archivename);
		// An archive counts as deployed only if it has a numbered instance containing Model.class,
		// not merely an existing directory.
		if (archiveDir.exists()) {
			return findNewestArchive(archiveDir) != null;
		} else {
			return false;
		}
	}

	/**
	 * Only one level is created, so repositoryDir must already exist. An existing directory of
	 * that name is an error, not reused.
	 */
	public void createSystemHome(String systemname) throws Exception {
		// create the "home directory" for the system-container - ok.
		File systemDir = new File(repositoryDir, systemname);
		if (systemDir.exists()) {
			throw new IllegalArgumentException("Repository already contain a system named " + systemname);
		} else if (!systemDir.mkdir()) {
			throw new IOException("Unable to create directory for system: " + systemname + " (" + systemDir.getPath() + ")");
		}
	}

	protected void deleteDir(File dir) {
		if (log.isDebugEnabled()) log.debug("deleteDir " + dir.getPath());

		// Children are removed before the directory itself, because only an empty directory can be
		// deleted. Delete results are ignored, so the removal is best effort.
		File[] directories = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					String name = f.getName();
					if (".".equals(name)) {
						return false;
					} else if ("..".equals(name)) {
						return false;
					}
					return true;
				}
				return false;
			}

		});
		if (directories != null) {
			for (int n = 0; n < directories.length; n++) {
				deleteDir(directories[n]);
			}
		}
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile();
			}
		});
		if (files != null) {
			for (int t = 0; t < files.length; t++) {
				files[t].delete();
			}
		}
		dir.delete();
	}

	public void removeSystemHome(String systemname) throws Exception {
		// delete the content in the home directory for the system-container
		File systemDir = new File(repositoryDir, systemname);
		// A failed deletion is only logged, and the method returns normally.
		if (!systemDir.exists()) {
			throw new IllegalArgumentException("Repository do not contain a system named " + systemname);
		} else if (!FileUtil.deleteDir(systemDir)) {
			log.warn("Could not delete system home of " + systemname);
		}
	}

	public String[] getSystemNames() throws Exception {
		File[] systemDirs = repositoryDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					String name = f.getName();
					if (".".equals(name)) {
						return false;
					} else if ("..".equals(name)) {
						return false;
					}
					return true;
				}
				return false;
			}
		});
		if (systemDirs != null) {
			String[] result = new String[systemDirs.length];
			for (int n = 0; n < systemDirs.length; n++) {
				result[n] = systemDirs[n].getName();
			}
			return result;
		} else {
			return new String[0];
		}
	}

	public DirHandle getSystemHome(String systemname) {
		File systemDir = new File(repositoryDir, systemname);
		// The IllegalArgumentException is also thrown when the directory exists but cannot be
		// opened as a volume. That failure is logged first.
		if (systemDir.exists()) {
			try {
				return Volume.openVolume(systemDir, null).getRootDir();
			} catch (IOException ex) {
				log.error("Could not get system home for \"" + systemname + "\"", ex);
			}
		}
		throw new IllegalArgumentException("No such system: " + systemname);
	}

	/**
	 * Synchronizes the local cache with the application repository, if it is running, and returns the
	 * newest instance of each deployed archive of the system.
	 */
	public DirHandle[] getDeployedArchives(String systemname) throws UnableToSyncWithAppRepositoryException, IOException {
		// first sync with app. repo. - if possible
		if (isAppRepositoryRunning()) {
			// Archives are synchronized for this server, then for each cluster using the system,
			// then for "share", in that order.
			List serverList = new ArrayList();
			makeArchivesDir(systemname);
			serverList.add(j2eeManagementService.getServerNamePart());
			// now get the clusters that use this system container
			String[] clusterNames = getClusterNameForSystemContainer(systemname);
			for (int i = 0; i < clusterNames.length; i++) {
				serverList.add(clusterNames[i]);
			}
			serverList.add("share");
			synchronizeWithAppRepository((String[]) serverList.toArray(new String[0]), systemname);
		} else {
			log.warn("Unable to connect to ApplicationRepository, using cached versions of deployed archives for systemcontainer=" + systemname);
		}

		// and then return the files
		File archivesDir = checkArchivesDir(systemname);
		// the directory contains a list of directories with archives
		File[] archievedirs = archivesDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		ArrayList resultList = new ArrayList();
		// Each archive directory contributes its newest valid instance. Archives with no instance
		// containing Model.class are left out.
		for (int n = 0; n < archievedirs.length; n++) {
			File f = findNewestArchive(archievedirs[n]);
			if (f != null) {
				resultList.add(Volume.openVolume(f, null).getRootDir());
			}
		}
		DirHandle[] result = new DirHandle[resultList.size()];
		resultList.toArray(result);
		return result;
	}

	/**
	 * Returns the names of all clusters which use a specific System Container.
	 */
	protected String[] getClusterNameForSystemContainer(String systemName) throws UnableToSyncWithAppRepositoryException {

		List returnValues = new ArrayList();
		String[] clusterObjectNames = null;
		try {
			clusterObjectNames = (String[]) mbeanServer.invoke(new ObjectName(domainname + ":j2eeType=J2EEDomain,name=" + domainname), "getClusters", new Object[0], new String[0]);
		} catch (JMException e) {
			// Failing to list the clusters, or to query any single cluster, aborts the whole
			// synchronization with UnableToSyncWithAppRepositoryException.
			throw new UnableToSyncWithAppRepositoryException("Error while getting the names of the clusters in the domain: " + domainname);
		}
		if (clusterObjectNames != null) {
			for (int i = 0; i < clusterObjectNames.length; i++) {
				String system = null;
				try {
					system = (String) mbeanServer.invoke(new ObjectName(clusterObjectNames[i]), "getSystemContainerName", new Object[0], new String[0]);
					if (system != null && system.equals(systemName)) {
						String clusterName = decodeClusterName(clusterObjectNames[i]);
						if (clusterName != null) {
							returnValues.add(clusterName);
						} else {
							log.error("The ObjectName for the cluster is not wellformed: " + clusterObjectNames[i]);
						}
					}
				} catch (JMException jme) {
					log.error("Error while getting the system container name of the cluster: " + clusterObjectNames[i], jme);
					throw new UnableToSyncWithAppRepositoryException("Error while getting the system container name of the cluster: " + clusterObjectNames[i]);
				}
			}
		}
		return (String[]) returnValues.toArray(new String[0]);
	}

	// Helps the getClusterNameForSystemContainer method to decode the cluster name from the ObjectName:
	// returns the value of the "name=" part, or null if there is none
	protected String decodeClusterName(String objectName) {
		// The last "name=" key wins. For "dom:j2eeType=Cluster,name=c1" the result is "c1".
		String[] parts = objectName.substring(objectName.indexOf(':') + 1).split(",");
		String namePart = null;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("name=")) {
				namePart = parts[i];
			}
		}
		if (namePart != null) {
			parts = namePart.split("=");
			return parts[1];
		}

		return null;
	}

	/**
	 * This method runs through the list of servers and checks with the application repository
	 * which applications the are deployed on that server, then checks with the local cache to
	 * make sure that each deployed application is in the cache. If it is not the case, it gets
	 * the corresponding archive from the app. repo.
	 */
	protected void synchronizeWithAppRepository(String[] servers, String system) throws IOException, UnableToSyncWithAppRepositoryException {
		ArrayList appNameList = new ArrayList();
		File archivesDir = checkArchivesDir(system);

		for (int count = 0; count < servers.length; count++) {
			log.debug("synchronizeWithAppRepository, server " + servers[count] + ", system " + system);
			String[] appNames = null;
			DeploymentTarget dt = new DeploymentTargetImpl(servers[count], system);

			// get the list of all deployed archives on this particular server
			try {
				appNames = (String[]) mbeanServer.invoke(new ObjectName(domainname + ":j2eeType=ObnefenApplicationRepository,name=" + "filebasedApplicationRepository"),
				                                         "getArchiveNames", new Object[] { dt },
				                                         new String[] { DeploymentTarget.class.getName() });
			} catch (JMException jme) {
				log.error("Error while getting the names of the deployed J2EE modules from the Application Repository", jme);
				throw new UnableToSyncWithAppRepositoryException("Error while getting the names of the deployed J2EE modules from the Application Repository");
			}
			// keep a list of all the archives from all the servers
			for (int i = 0; i < appNames.length; i++) {
				appNameList.add(appNames[i]);
			}
			// check each deployed archive against the local repository
			for (int i = 0; i < appNames.length; i++) {
				String deploymentId = null;
				// get the file id to check with the app. repo.
				File idFile = new File(archivesDir, appNames[i] + File.separator + "0" + File.separator + "id");
				if (idFile.exists()) {
					Properties props = new Properties();
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(idFile);
						props.load(fis);
						deploymentId = props.getProperty("uid");
					} catch (IOException ioe) {
						deploymentId = "";
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ioe) {
							}
						}
					}
				}
				if (deploymentId == null) {
					deploymentId = "";
				}
				// now we get the server version of the archive
				ServerBundle archiveData = null;
				try {
					archiveData = (ServerBundle) mbeanServer.invoke(
					                                                new ObjectName(domainname + ":j2eeType=ObnefenApplicationRepository,name=" + "filebasedApplicationRepository"),
					                                                "getArchive",
					                                                new Object[] { dt, appNames[i], deploymentId },
					                                                new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName() });
				} catch (JMException jme) {
					log.error("Error while downloading the application: " + appNames[i] + " from the Application Repository", jme);
					throw new UnableToSyncWithAppRepositoryException("Error while downloading the application: " + appNames[i] + " from the Application Repository");
				}
				// deploy the application
				if (archiveData != null) {
					deployBundle(dt.getSystemContainerName(), appNames[i], archiveData);
					archiveDeployed(system, appNames[i]);
				}
			}
		}
		String[] appNames = new String[appNameList.size()];
		appNameList.toArray(appNames);

		// now we check the system versus the local cache. If an app. is deployed in the local cache
		// but does not exist in the system then it is removed
		File[] localAppNames = archivesDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		for (int i = 0; i < localAppNames.length; i++) {
			String localAppName = localAppNames[i].getName();
			log.debug("Checking " + localAppName);
			boolean appFound = false;
			for (int j = 0; j < appNames.length; j++) {
				if (localAppName.equals(appNames[j])) {
					appFound = true;
					log.debug("Found match for " + localAppName);
					break;
				}
			}
			if (!appFound) {
				runUndeployScript(findNewestArchive(localAppNames[i]));
				archiveUndeployed(system, localAppName);
				if (!FileUtil.deleteDir(localAppNames[i])) {
					log.warn("Could not delete " + localAppNames[i]);
				}
			}
		}
	}

	/**
	 * Runs the undeploy script of the given archive instance, if it has one.
	 */
	protected void runUndeployScript(File newestArchive) {
		// Locate an undeploy-script in the new deployment
		// This should be run _before_ deleting the folder as
		// it might be required to read resource files
		File undeployScript = new File(newestArchive, "Undeploy.class");

		if (newestArchive != null && undeployScript.exists()) {
			if (log.isDebugEnabled()) log.debug("Found undeploy script " + undeployScript);
			executeJava(undeployScript);
		} else {
			if (log.isDebugEnabled()) log.debug("Did not find undeploy script " + undeployScript);
		}
	}

	HashMap deployedArchives = new HashMap();
	HashMap undeployedArchives = new HashMap();

	/**
	 * For each system, an application is in at most one of the two sets. Recording one event
	 * removes it from the other set. Both maps are guarded by the deployedArchives lock.
	 */
	protected void archiveDeployed(String systemName, String appName) {
		synchronized (deployedArchives) {
			Set deployedForSystem = (Set) deployedArchives.get(systemName);
			Set undeployedForSystem = (Set) undeployedArchives.get(systemName);
			if (undeployedForSystem != null) {
				undeployedForSystem.remove(appName);
			}
			if (deployedForSystem == null) {
				deployedForSystem = new HashSet();
				deployedArchives.put(systemName, deployedForSystem);
			}
			deployedForSystem.add(appName);
		}
	}

	protected void archiveUndeployed(String systemName, String appName) {
		synchronized (deployedArchives) {
			Set deployedForSystem = (Set) deployedArchives.get(systemName);
			Set undeployedForSystem = (Set) undeployedArchives.get(systemName);
			if (deployedForSystem != null) {
				deployedForSystem.remove(appName);
			}
			if (undeployedForSystem == null) {
				undeployedForSystem = new HashSet();
				undeployedArchives.put(systemName, undeployedForSystem);
			}
			undeployedForSystem.add(appName);
		}
	}

	/**
	 * Returns an empty array, never null, when nothing was recorded for the system.
	 */
	public String[] getNewArchives(String systemName) {
		synchronized (deployedArchives) {
			Set deployedForSystem = (Set) deployedArchives.get(systemName);
			if (deployedForSystem != null) {
				String[] result = new String[deployedForSystem.size()];
				deployedForSystem.toArray(result);
				deployedArchives.remove(systemName);
				return result;
			} else {
				return new String[0];
			}
		}
	}

	public String[] getRemovedArchives(String systemName) {
		synchronized (deployedArchives) {
			Set undeployedForSystem = (Set) undeployedArchives.get(systemName);
			if (undeployedForSystem != null) {
				String[] result = new String[undeployedForSystem.size()];
				undeployedForSystem.toArray(result);
				undeployedArchives.remove(systemName);
				return result;
			} else {
				return new String[0];
			}
		}
	}

	// The expected structure of the archive dir is:
	// resource * |
	// [repository]
	// [someID]* |
	// [[instance#]]* |
	// [jar file, classes, bean.xml etc]

	protected File findNewestArchive(File archiveroot) {
		// The method will look through the alternative
		// instance dirs, and return the one with the highest
		// number in it's label.
		log.debug("findNewestArchive(" + archiveroot + ")");
		// Only numeric subdirectories that contain Model.class count as instances. A directory
		// without Model.class is ignored silently. One that has Model.class but a non-numeric name
		// is logged and ignored.
		File[] dirs = archiveroot.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					if (new File(f, "Model.class").exists()) {
						try {
							Long.parseLong(f.getName());
							return true;
						} catch (Exception e) {
							log.error("findNewestArchive", e);
						}
					}
				}
				return false;
			}
		});
		File result = null;
		long resultNumber = -1L;
		if (dirs != null) {
			// Names are compared as numbers, not strings: among 7, 12 and 3 the result is 12. The
			// result is null when there is no qualifying directory or when archiveroot does not
			// exist (listFiles returns null).
			for (int n = 0; n < dirs.length; n++) {
				if (result == null) {
					result = dirs[n];
					resultNumber = Long.parseLong(result.getName());
				} else {
					long l = Long.parseLong(dirs[n].getName());
					if (l > resultNumber) {
						resultNumber = l;
						result = dirs[n];
					}
				}
			}
		}
		if (log.isDebugEnabled()) log.debug("findNewestArchive: " + (result != null ? result.getPath() : null));
		return result;
	}

	protected long findNextArchiveNo(File archiveroot) {
		// The method will look through the alternative
		// instance dirs, and return one more than the highest
		// number in their labels.
		File[] dirs = archiveroot.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		// Starting at -1 makes an empty directory yield 0. Non-numeric names are skipped.
		// archiveroot must exist, because the listing is used without a null check.
		long ret = -1L;
		for (int i = 0; i < dirs.length; i++) {
			try {
				long tmp = Long.parseLong(dirs[i].getName());
				if (tmp > ret) {
					ret = tmp;
				}
			} catch (NumberFormatException e) {
			}
		}
		return ret + 1L;
	}

	// NB: client bundles are in the "clients" directory of the newest archive instance.
	public String getClientHome(String systemname, String archivename) throws Exception {
		if (isDeployed(systemname, archivename)) {
			// find the matching archive dir for the server
			File archivesDir = checkArchivesDir(systemname);
			// the directory contains a list of directories with archives
			File[] archievedirs = archivesDir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					return false;
				}
			});
			// The returned path is the clients directory of the newest valid instance. Null is
			// returned when the archive has no such instance.
			for (int n = 0; n < archievedirs.length; n++) {
				if (archievedirs[n].getName().equals(archivename)) {
					File f = findNewestArchive(archievedirs[n]);
					if (f != null) {
						f = new File(f, "clients");
						return f.getPath();
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	
	public String[][] getClientInfo() throws Exception {
		String[] systemNames = getSystemNames();
		return getClientInfo(systemNames);
	}

	public String[][] getClientInfoWithHashCodes() throws Exception {
		String[] systemNames = getSystemNames();
		return getClientInfoWithHashCodes(systemNames);
	}

	/**
	 * Looks for jar files in the application repositories (neither archivename or directory name is known). Returns information
	 * about the client files. Returned information is as follows:
	 * 
	 * <pre>
	 * 
	 *           -information-         -index-     -
	 *           systemname               0        -&gt;  the name of the system
	 *           archivename              1         -&gt;  the name of the archive
	 *           cluster/abasis           2         -&gt;  "basis" for publishing clients
	 *           relative path name for   3         -&gt;  the relative path name for the client
	 *           timestamp or hashcode    4         -&gt;  Contain a timestamp or hashcode depending on which service is called
	 *           filelength               5         -&gt;  the size of the file (in bytes)
	 *           
	 * </pre>
	 */
	private String[][] getClientInfo(String[] systemNames, boolean useHashCodes) throws Exception {
		// Results from all systems are flattened into one array of six-element rows. If no client
		// file is found at all, null is returned rather than an empty array.
		ArrayList tmpList = new ArrayList();
		int nrOfResults = 0;
		for (int i = 0; i < systemNames.length; i++) {
			DirHandle[] archives = getDeployedArchives(systemNames[i]);
			String[] appNames = new String[archives.length];
			for (int j = 0; j < archives.length; j++) {
				// The archive name is the parent of the instance directory, for example app1 for
				// .../app1/5.
				File tmp = archives[j].getFile().getParentFile(); // in order to remove instance no
				appNames[j] = tmp.getName();
				archives[j].getVolume().close();
			}
			String[][] tmpResult = getClientInfo(systemNames[i], appNames, useHashCodes);
			if (tmpResult != null) {
				nrOfResults += tmpResult.length;
				tmpList.add(tmpResult);
			}
		}
		if (nrOfResults != 0) {
			int count = 0;
			String[][] resultArray = new String[nrOfResults][6];
			for (int i = 0; i < tmpList.size(); i++) {
				String[][] tmpArray = (String[][]) tmpList.get(i);
				for (int j = 0; j < tmpArray.length; j++) {
					resultArray[count++] = tmpArray[j];
				}
			}
			return resultArray;
		}
		return null;
	}

	public String[][] getClientInfo(String[] systemNames) throws Exception {
		return getClientInfo(systemNames, false);
	}

	public String[][] getClientInfo(String systemName, String[] appNames, boolean useHashCodes) throws Exception {
		ArrayList resultList = new ArrayList();
		for (int i = 0; i < appNames.length; i++) {
			String appName = appNames[i];
			File dir = getApplicationRootDir(systemName, appName);
			dir = new File(dir, "clients");
			findJarFiles(dir, resultList);
		}
		String[] tmpData = (String[]) resultList.toArray(new String[0]);

		if (tmpData.length > 0) {
			// The hash properties are loaded only when hashes are requested, because getHashValue
			// requires hashValueProps to be non-null.
			if (useHashCodes) {
				File domainHashFileBase = Util.getServerDir();
				File hashValuesFile = new File(domainHashFileBase, "appclienthashvalues.properties");
				loadHashValueProperties(hashValuesFile);
			}

			String[][] resultData = new String[tmpData.length][6];
			for (int i = 0; i < tmpData.length; i++) {
				String[] tmpArray = new String[6];
				StringTokenizer tokenizer = new StringTokenizer(tmpData[i], File.separator);
				String tmpString;
				tmpString = tokenizer.nextToken();
				while (!tmpString.equals("repo")) {
					tmpString = tokenizer.nextToken();
				}
				// Rows are parsed from the file path, starting after the first component named
				// exactly "repo". If no component has that name, nextToken throws
				// NoSuchElementException. For example, components sys1, app1, 5, clients, lib,
				// x.jar after "repo" give row [sys1, app1, 5, lib/x.jar, ...]. Index 2 is the
				// third component and the fourth is dropped.
				tmpArray[0] = tokenizer.nextToken(); // the system name
				tmpArray[1] = tokenizer.nextToken(); // the archive name
				tmpArray[2] = tokenizer.nextToken(); // cluster/abasis
				tokenizer.nextToken(); // length of this is unknown (0, or something else)
				tmpString = "";
				boolean first = true;
				while (tokenizer.hasMoreTokens()) {
					if (!first) {
						tmpString += File.separator;
					}
					tmpString += tokenizer.nextToken();
					first = false;
				}
				tmpArray[3] = tmpString; // the relative path name(already normalized)

				File file = new File(tmpData[i]);
				if (useHashCodes) {
					long hashValue = getHashValue(file);
					tmpArray[4] = Long.toString(hashValue);
				} else {
					tmpArray[4] = Long.toString(file.lastModified());
				}
				tmpArray[5] = Long.toString(file.length());
				resultData[i] = tmpArray;
			}
			return resultData;
		}
		return null;
	}

	public String[][] getClientInfoWithHashCodes(String[] systemNames) throws Exception {
		return getClientInfo(systemNames, true);
	}

	public String[][] getClientInfo(String systemName, String[] appNames) throws Exception {
		return getClientInfo(systemName, appNames, false);
	}

	public String[][] getClientInfoWithHashCodes(String systemName, String[] appNames) throws Exception {
		return getClientInfo(systemName, appNames, true);
	}

	/**
	 * Method finds and returns a hash value for a given file. First goes through the list of stored hashValues to find one to
	 * reuse (and based on filename and timestamp). If none is found a new hashValue is computed and stored.
	 */
	protected long getHashValue(File file) {
		long fileTimestamp = file.lastModified();
		// Entries are keyed by absolute path, with the value "hash,timestamp", for example
		// "42,1000". The stored hash is reused only when the timestamp equals the file's current
		// lastModified. A mismatch or a malformed entry causes the hash to be recomputed and
		// overwritten.
		String hashValueKey = file.getAbsolutePath();
		String hashAndTimestampValue = (String) hashValueProps.get(hashValueKey);
		if (hashAndTimestampValue != null) {
			/*
			 * If the stored hashValue and timestamp can be reused they are returned
			 */
			String[] hashAndTimestampArray = hashAndTimestampValue.split(",");
			if (hashAndTimestampArray.length == 2) {
				try {
					long storedTimestamp = Long.parseLong(hashAndTimestampArray[1]);
					if (storedTimestamp == fileTimestamp) {
						return Long.parseLong(hashAndTimestampArray[0]);
					}
				} catch (NumberFormatException nfe) {
					// parsing failed, the stored hashvalue and timestamp will be overwritten below
				}
			}
		}
		long hashValue = hashValue(file);

		hashValueProps.put(hashValueKey, Long.toString(hashValue) + "," + Long.toString(fileTimestamp));
		hashValuePropsModified = true;
		return hashValue;
	}

	/**
	 * Gets the hashvalue for this file. Override this method to implement your own checksum algorithm.
	 */
	protected long hashValue(File file) {
		CRC32Hash crc32Hash = new CRC32Hash();
		try {
			return crc32Hash.getHashValue(file);
		} catch (IOException ioe) {
			// An unreadable file hashes to 0, and getHashValue caches that 0 like any other value.
			return 0L;
		}
	}

	/**
	 * Protected helper method used in the getClientInfo methods.
	 */
	protected void findJarFiles(File dir, ArrayList internalList) {
		if (log.isDebugEnabled()) log.debug("findJarFiles " + dir.getPath());

		// Subdirectories are searched before the directory's own files, depth first. Only .tda and
		// .jar files are collected. A missing directory adds nothing.
		File[] directories = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					String name = f.getName();
					if (".".equals(name)) {
						return false;
					} else if ("..".equals(name)) {
						return false;
					}
					return true;
				}
				return false;
			}

		});

		if (directories != null) {
			for (int n = 0; n < directories.length; n++) {
				findJarFiles(directories[n], internalList);
			}
		}
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isFile()) {
					if (f.getName().endsWith(".tda") || f.getName().endsWith(".jar")) {
						return true;
					}
					return false;
				}
				return false;
			}
		});
		if (files != null) {
			for (int t = 0; t < files.length; t++) {
				internalList.add(files[t].getPath());
			}
		} else {
			return;
		}
	}

	/**
	 * Returns the newest instance directory of a deployed application.
	 */
	public File getApplicationRootDir(String systemName, String appName) throws IOException {
		// Returns null when the application has no instance containing Model.class. An unknown
		// system throws IllegalArgumentException from getSystemHome.
		DirHandle home = getSystemHome(systemName);
		File dir = home.getFile();
		home.getVolume().close();
		dir = new File(dir, appName);
		dir = findNewestArchive(dir);
		return dir;
	}

	/**
	 * Returns true if the file based application repository is running as an MBean on the current server, false otherwise.
	 */
	protected boolean isAppRepositoryRunning() {
		try {
			ObjectName fileBasedRepository = new ObjectName(domainname + ":j2eeType=ObnefenApplicationRepository,name=" + "filebasedApplicationRepository");
			// Any failure to build the name or query the server is treated as not running.
			if (mbeanServer.isRegistered(fileBasedRepository)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Saves the stored hashValues into a file.
	 */
	private void storeHashValueProps(File hashValuesFile) {
		try {

			if (hashValuePropsModified) {
				synchronized (FileBasedRepositoryService.class) {
					hashValueProps.store(new FileOutputStream(hashValuesFile), "Hashvalues for files downloaded by the clientlauncher");
				}
				hashValuePropsModified = false; // reset changes variable
			}

		} catch (IOException e) {
			log.warn("Error while storing hashValues.properties file: " + hashValuesFile.getPath(), e);
		}
	}

	/**
	 * Loads hashValue meta data from a file or initialize a new Properties Object.
	 */
	protected void loadHashValueProperties(File hashValuesFile) {
		// The properties are loaded only once per instance. Later calls are ignored, whatever file
		// they name. A read error is logged and leaves the properties as far as they were loaded.
		if (hashValueProps == null) {
			synchronized (FileBasedRepositoryService.class) {
				hashValueProps = new Properties();
				if (hashValuesFile.exists()) {
					FileInputStream in = null;
					try {
						in = new FileInputStream(hashValuesFile);
						hashValueProps.load(in);
						hashValuePropsModified = false; // reset changes variable
					} catch (IOException e) {
						log.warn("Error while reading hashValues.properties file: " + hashValuesFile.getPath(), e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
	}
}
