/*
 * Describes a module: its application and module root directories, URI, deployed name, icons,
 * display name, security realm and spec version, the files it monitors, and its class path
 * together with the class loader that loads its classes. The class path has several inputs: an
 * explicitly specified array, an expandClassPath call per URI, and handleManifest on a root
 * directory. Transitive views come back both as an array and as a raw Map.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.util.dir.DirHandle;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Model interface of AbstractJ2EEModule.
 */
public interface J2EEModule extends Namespace {
	DirHandle getApplicationRootDir();
	void setApplicationRootDir(DirHandle dir);
	DirHandle getRootDir();
	void setRootDir(DirHandle dir);
	void setDeployedAppName(String name);
	String getDeployedAppName();
	void setURI(String uri);
	String getURI();
	void setMetaModelFactory(MetaModelFactory factory);
	MetaModelFactory getMetaModelFactory();
	void setSmallIcon(String uri);
	String getSmallIcon();
	void setLargeIcon(String uri);
	String getLargeIcon();
	void setDisplayName(String name);
	String getDisplayName();
	void setSecurityRealm(SecurityRealm securityRealm);
	SecurityRealm getSecurityRealm();
	void setSpecVersion(String specVersion);
	String getSpecVersion();
	int getMajorVersion();
	int getMinorVersion();
	void setInplaceDeployed(boolean value);
	boolean getInplaceDeployed();
	String getArchivePostfix();
	void addMonitoredFile(String monitoredFile);
	void removeMonitoredFile(String monitoredFile);
	void setMonitoredFiles(String[] monitoredFiles);
	String[] getMonitoredFiles();
	void setClassLoader(ClassLoader classLoader);
	ClassLoader getClassLoader();
	Class loadClass(String className);
	void expandClassPath(String uri);
	void handleManifest(DirHandle rootDir);
	void setSpecifiedClassPath(String[] specifiedClassPath);
	String[] getSpecifiedClassPath();
	String[] getTransitiveClassPath();
	Map getTransitiveClassPathMap();
	/**
	 * Looks a method up by class name, method name and argument type names, all passed as strings.
	 */
	Method resolveMethod(String className, String methodName, String[] argTypes);
}
