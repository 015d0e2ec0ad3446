/*
 * Models a deployable module that locates its root directory and builds the class loader its
 * classes are resolved through. A top-level module takes its root from the factory, while a nested
 * module opens its URI as a volume inside the owner's root. Class path entries are '!'-separated
 * archive paths: each archive reached has its manifest Class-Path read, and every listed entry is
 * expanded recursively relative to that archive. transitiveClassPath records every entry reached,
 * stops repeated or cyclic expansion, and maps found entries to directories. Each found directory
 * is chained into a DirHandleClassLoader, which loadClass and resolveMethod then use.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.SecurityRealm;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.systemcontainer.ClassLoaderIsolationLevel;
import com.obnefen.util.ClientUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

import org.apache.log4j.Category;

public abstract class AbstractJ2EEModule extends AbstractNamespace implements
		J2EEModule {

	static final Category log = Category
			.getInstance(AbstractJ2EEModule.class.getName());

	protected String uri;
	protected MetaModelFactory metamodelFactory;
	protected ClassLoader classLoader;
	protected String smallIconURI;
	protected String largeIconURI;
	protected String displayName;
	protected DirHandle applicationRootDir;
	protected DirHandle rootDir;
	protected boolean isTopLevelModule;
	protected String deployedAppName;
	protected String specVersion;
	protected boolean inplacedDeployed;

	protected ArrayList monitoredFiles = new ArrayList();
	protected ArrayList specifiedClassPath = new ArrayList();
	protected HashMap transitiveClassPath = new HashMap();

	public DirHandle getApplicationRootDir() {
		return applicationRootDir;
	}

	public void setApplicationRootDir(DirHandle dir) {
		applicationRootDir = dir;
	}

	/**
	 * Resolved lazily and cached. If the volume cannot be opened, the IOException is only logged,
	 * and the null check below turns it into IllegalStateException.
	 */
	public DirHandle getRootDir() {
		if (rootDir == null) {
			if (getOwner() == null) {
				rootDir = metamodelFactory.getRootDir();
			} else {
				try {
					Volume vol = ((J2EEModule) getOwner()).getRootDir()
							.openVolume(getURI());
					if (vol != null) {
						rootDir = vol.getRootDir();
					}
				} catch (IOException ex) {
					log.error("Could not open " + getURI() + " in "
							+ getOwner());
				}
			}
			if (rootDir == null) {
				throw new IllegalStateException("Root dir not set");
			}
		}
		return rootDir;
	}

	public void setRootDir(DirHandle dir) {
		rootDir = dir;
	}

	public void setDeployedAppName(String name) {
		deployedAppName = name;
	}

	/**
	 * A nested module defers to its owning module, so every module in an application reports the
	 * top-level deployed name.
	 */
	public String getDeployedAppName() {
		if ((owner != null) && (owner instanceof J2EEModule)) {
			return ((J2EEModule) owner).getDeployedAppName();
		}
		return deployedAppName;
	}

	/**
	 * Cached on first call, so uri and owner must be set first. A top-level module prefers the
	 * deployed name; otherwise the uri (or "?") is appended to the owner's name, e.g. owner "shop"
	 * and uri "web.war" give "shop/web.war".
	 */
	public String getQualifiedName() {
		if (qualifiedName == null) {
			if (owner == null) {
				qualifiedName = getDeployedAppName();
			}
			if (qualifiedName == null) {
				String nm = uri == null ? "?" : uri;
				if (owner == null) {
					qualifiedName = nm;
				} else {
					qualifiedName = owner.getQualifiedName() + "/" + nm;
				}
			}
		}
		return qualifiedName;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	public void setMetaModelFactory(MetaModelFactory factory) {
		metamodelFactory = factory;
	}

	public MetaModelFactory getMetaModelFactory() {
		return metamodelFactory;
	}

	public void setSmallIcon(String uri) {
		smallIconURI = uri;
	}

	public String getSmallIcon() {
		return smallIconURI;
	}

	public void setLargeIcon(String uri) {
		largeIconURI = uri;
	}

	public String getLargeIcon() {
		return largeIconURI;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * At most one realm is kept as a child element: any existing one is removed first, and passing
	 * null just removes it.
	 */
	public void setSecurityRealm(SecurityRealm securityRealm) {
		ModelElement old = selectModelElement(new TypePredicate(
				SecurityRealm.class));
		if (old != null) {
			removeModelElement(old);
		}
		if (securityRealm != null) {
			if (log.isDebugEnabled()) {
				log.debug("Adding SecurityRealm " + securityRealm.getName()
						+ " to " + getName());
			}
			addModelElement(securityRealm);
		}
	}

	public SecurityRealm getSecurityRealm() {
		return (SecurityRealm) selectModelElement(new TypePredicate(
				SecurityRealm.class));
	}

	public void setSpecVersion(String specVersion) {
		if (specVersion != null) {
			this.specVersion = specVersion.intern();
		} else {
			this.specVersion = null;
		}
	}

	public String getSpecVersion() {
		return specVersion;
	}

	/**
	 * Takes the text before the last dot, so "2.4" gives 2. Throws when no version is set or it
	 * has no dot.
	 */
	public int getMajorVersion() {
		String version = getSpecVersion();
		if (version != null) {
			int index = version.lastIndexOf('.');
			if (index != -1) {
				return new Integer(version.substring(0, index));
			}
		}
		throw new IllegalStateException("Unknown major version");
	}

	/**
	 * Takes the text after the last dot, so "2.4" gives 4.
	 */
	public int getMinorVersion() {
		String version = getSpecVersion();
		if (version != null) {
			int index = version.lastIndexOf('.');
			if (index != -1) {
				return new Integer(version.substring(index + 1));
			}
		}
		throw new IllegalStateException("Unknown minor version");
	}

	public void setInplaceDeployed(boolean value) {
		inplacedDeployed = value;
	}

	public boolean getInplaceDeployed() {
		return inplacedDeployed;
	}

	public abstract String getArchivePostfix();

	public void addMonitoredFile(String monitoredFile) {
		monitoredFiles.add(monitoredFile);
	}

	public void removeMonitoredFile(String monitoredFile) {
		monitoredFiles.remove(monitoredFile);
	}

	/**
	 * Replaces the whole list rather than appending to it.
	 */
	public void setMonitoredFiles(String[] monitoredFiles) {
		this.monitoredFiles.clear();
		for (int i = 0; i < monitoredFiles.length; i++) {
			addMonitoredFile(monitoredFiles[i]);
		}
	}

	public String[] getMonitoredFiles() {
		String[] result = new String[monitoredFiles.size()];
		monitoredFiles.toArray(result);
		return result;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public Class loadClass(String className) {
		if (className == null) {
			return null;
		}
		// Interning lets the == checks below match the string literals.
		className = className.trim().intern();
		if (className == "long") {
			return long.class;
		} else if (className == "int") {
			return int.class;
		} else if (className == "short") {
			return short.class;
		} else if (className == "byte") {
			return byte.class;
		} else if (className == "double") {
			return double.class;
		} else if (className == "float") {
			return float.class;
		} else if (className == "char") {
			return char.class;
		} else if (className == "boolean") {
			return boolean.class;
		} else if (className.endsWith("[]")) {
			Class elementType = loadClass(className.substring(0,
					className.length() - 2));
			if (elementType == null) {
				return null;
			}
			return Array.newInstance(elementType, 0).getClass();
		}
		// Passing false loads without running static initializers. When no loader is set, the
		// thread's context loader is used. Any failure is logged and returns null.
		try {
			if (getClassLoader() == null) {
				return Class.forName(className, false, Thread.currentThread()
						.getContextClassLoader());
			} else {
				return Class.forName(className, false, getClassLoader());
			}
		} catch (Throwable ex) {
			log.error("Loading class: " + className, ex);
			return null;
		}
	}

	/**
	 * The uri is recorded as specified even if expansion then finds nothing.
	 */
	public void expandClassPath(String uri) {
		specifiedClassPath.add(uri);
		expandClassPath0(uri, null);
	}

	private void expandClassPath0(String uri, String manifestOwner) {
		DirHandle dir = getRootDir();
		if (dir == null) {
			throw new IllegalStateException("Root dir not set");
		}
		if (log.isDebugEnabled()) {
			log.debug("expandClassPath(" + uri + "), rootDir: " + rootDir);
		}
		if (transitiveClassPath.keySet().contains(uri)) {
			if (log.isDebugEnabled()) {
				log.debug("Class path already contains \"" + uri + "\"");
			}
			return;
		}

		// The placeholder is stored before any expansion, so a manifest that refers back to this
		// uri, directly or through a cycle, returns at the check above.
		transitiveClassPath.put(uri, "DUMMY");

		try {
			if (uri == "") {
				// Root appication volume path is "":
				// Check by identity, not equality!
				handleManifest(rootDir, "");
			}

			int lower = 0;
			int upper;
			// Each '!' ends an archive path opened inside the current dir. For
			// "lib/a.jar!inner.jar!classes", lib/a.jar is opened, then inner.jar inside it, and
			// "classes" is opened as a directory below.
			while (((upper = uri.indexOf('!', lower)) != -1) && (dir != null)) {
				String jarPath = uri.substring(lower, upper);
				if (jarPath.length() > 0) { // Empty jarname means dir path, not
					// a jar file
					Volume vol;
					// When the module does not share the owner's loader, a missing archive is also
					// looked up from the owner's root.
					if (((vol = dir.openVolume(jarPath)) == null)
							&& (getOwner() != null)
							&& !useSharedEarClassLoader()) {
						vol = ((AbstractJ2EEModule) getOwner()).getRootDir()
								.openVolume(jarPath);
					}
					if (vol != null) {
						dir = vol.getRootDir();
					} else {
						dir = null;
					}
					if (dir == null) {
						// With a shared loader, the entry is expanded on the owner instead, so it
						// lands on the owner's class loader.
						if ((getOwner() != null) && useSharedEarClassLoader()) {
							((AbstractJ2EEModule) getOwner()).expandClassPath0(
									jarPath + "!", manifestOwner);
						} else if (manifestOwner != null) {
							if (log.isDebugEnabled()) {
								log.debug("Could not open \"" + jarPath
										+ "\" referenced by manifest of "
										+ manifestOwner);
							}
						} else {
							log.warn("Could not open \"" + jarPath + "\"");
						}
					} else {
						// The manifest is read with the uri up to this archive, so its Class-Path
						// entries resolve relative to it.
						handleManifest(dir, uri.substring(0, upper));
					}
				}
				lower = upper + 1;
			}

			// No jar references, or the last element of the classpath was a
			// pure directory:
			if ((dir != null) && !uri.endsWith("!")) {
				if (log.isDebugEnabled()) {
					log.debug("Opening dir: "
							+ uri.substring(lower, uri.length()));
				}
				dir = dir.openDir(uri.substring(lower, uri.length()));
			}
		} catch (IOException ex) {
			if (ClientUtil.isRunningAsClientContainer()) {
				log.info("Unable to expand classpath: " + ex.getMessage());
			}
			if (log.isDebugEnabled()) {
				log.debug("Error expanding classpath with " + uri + ": " + ex);
			}
		}
		// Found entries replace the placeholder with their directory. Entries not found are
		// removed, so a later call can try again.
		if (dir != null) {
			transitiveClassPath.put(uri, dir);
			// Falls back to the context loader first; a fresh root loader is created only when
			// that is null too.
			if (classLoader == null) {
				classLoader = Thread.currentThread().getContextClassLoader();
			}
			if (classLoader == null) {
				if (log.isDebugEnabled()) {
					log.debug("Creating new class loader for " + dir);
				}
				classLoader = new DirHandleClassLoader(Thread.currentThread()
						.getContextClassLoader(), dir);
			} else if (classLoader instanceof DirHandleClassLoader) {
				if (log.isDebugEnabled()) {
					log.debug("Expanding existing class loader with " + dir);
				}
				((DirHandleClassLoader) classLoader).addDir(dir);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Adding new class loader with " + dir);
				}
				// A loader of another kind is wrapped as parent, so earlier classes stay visible.
				classLoader = new DirHandleClassLoader(classLoader, dir);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("classpath element not found: " + uri);
			}
			transitiveClassPath.remove(uri);
		}
	}

	/**
	 * Isolation level LIBRARY alone gives each module its own loader; every other level shares the
	 * owner's.
	 */
	private boolean useSharedEarClassLoader() {
		int classLoaderIsolationLevel = metamodelFactory
				.getClassLoaderIsolationLevel();
		switch (classLoaderIsolationLevel) {
		case ClassLoaderIsolationLevel.LIBRARY:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Reads the manifest of a root directory with an empty base uri; IOExceptions are logged at
	 * debug level and not rethrown.
	 */
	public void handleManifest(DirHandle rootDir) {
		try {
			handleManifest(rootDir, "");
		} catch (IOException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception handling manifest of "
						+ rootDir.getVolume(), ex);
			}
		}
	}

	protected void handleManifest(DirHandle dir, String uri) throws IOException {
		FileHandle manifestFile = dir.openFile("META-INF/MANIFEST.MF");
		if (manifestFile != null) {
			InputStream is = new BufferedInputStream(manifestFile
					.getInputStream());
			try {
			// Once the underlying data ends, a CRLF is supplied once so the manifest's last line
			// ends with a newline. A later read after that reports end of stream.
			InputStream fis = new FilterInputStream(is) {
				boolean needsEOL = true;

				public int read() throws IOException {
					return in.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int val = in.read(b, off, len);
					if (val == -1) {
						if (needsEOL) {
							needsEOL = false;
							b[0] = '\r';
							b[1] = '\n';
							val = 2;
							if (log.isDebugEnabled()) {
								log.debug("Appending missing newline to "
										+ dir + "/META-INF/MANIFEST.MF");
							}
						}
						return val;
					} else {
						needsEOL = true;
						return val;
					}
				}
			};

			Manifest manifest = new Manifest(fis);

			if (manifest != null) {
				manifest.getMainAttributes();
				String cp = manifest.getMainAttributes().getValue(
						"Class-Path");
				if (log.isDebugEnabled()) {
					log.debug("Manifest class path: " + cp);
				}
				// uriStart is the uri up to its last '/' or separator. For "lib/a.jar" with
				// Class-Path "b.jar c.jar", the entries "lib/b.jar!" and "lib/c.jar!" are
				// expanded.
				String uriStart = "";
				int idx = uri.lastIndexOf("/");
				int idx2 = uri.lastIndexOf(File.separator);
				if (idx2 > idx) {
					idx = idx2;
				}
				if (idx > -1) {
					uriStart = uri.substring(0, idx + 1);
				}
				if (cp != null) {
					// Class-Path entries are split on whitespace.
					StringTokenizer st = new StringTokenizer(cp);
					while (st.hasMoreTokens()) {
						String path = st.nextToken();
						if (log.isDebugEnabled()) {
							log.debug("Adding to classpath: " + uriStart + path);
						}
						expandClassPath0(uriStart + path + "!", describe(dir));
					}
				}
			}
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
	}

	/**
	 * Gives "volume:/path", or just the volume name at a volume's root. It names the manifest
	 * source in log messages.
	 */
	private String describe(DirHandle dir) {
		String path = dir.getPath();
		String volume = dir.getVolume().getName();
		if (path.length() > 0) {
			return volume + ":/" + path;
		} else {
			return volume;
		}
	}

	/**
	 * Each entry is expanded and appended, so repeated calls add to what was set before.
	 */
	public void setSpecifiedClassPath(String[] specifiedClassPath) {
		for (int i = 0; i < specifiedClassPath.length; i++) {
			expandClassPath(specifiedClassPath[i]);
		}
	}

	public String[] getSpecifiedClassPath() {
		String[] result = new String[specifiedClassPath.size()];
		specifiedClassPath.toArray(result);
		return result;
	}

	/**
	 * Lists every entry reached, including manifest references, in HashMap order.
	 */
	public String[] getTransitiveClassPath() {
		String[] result = new String[transitiveClassPath.size()];
		transitiveClassPath.keySet().toArray(result);
		return result;
	}

	/**
	 * Returns the live map itself; values are the DirHandles of found entries.
	 */
	public Map getTransitiveClassPathMap() {
		return transitiveClassPath;
	}

	/**
	 * Resolves only public methods, inherited ones included, through loadClass. Any failure,
	 * including a name that cannot be loaded, logs a signature such as "foo(int,
	 * java.lang.String)" at debug level and returns null.
	 */
	public Method resolveMethod(String className, String methodName,
			String[] argTypes) {
		try {
			Class cls = loadClass(className);
			Class[] params = new Class[argTypes.length];
			for (int i = 0; i < argTypes.length; i++) {
				params[i] = loadClass(argTypes[i]);
			}
			return cls.getMethod(methodName, params);
		} catch (Exception ex) {
			String msg = "Failure loading method " + methodName + "(";
			for (int i = 0; i < argTypes.length; i++) {
				if (i != argTypes.length - 1) {
					msg += argTypes[i] + ", ";
				} else {
					msg += argTypes[i];
				}
			}
			msg += ")";
			if (log.isDebugEnabled()) {
				log.debug(msg, ex);
			}
			return null;
		}
	}

}
