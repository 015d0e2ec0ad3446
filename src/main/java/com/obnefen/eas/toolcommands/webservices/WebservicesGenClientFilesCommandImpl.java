/*
 * Generates JAX-RPC client stubs for a deployment module's web service references and packages
 * them as jars. execute() walks the module by topNodeType. In an ear, each web application, EJB
 * jar and application client gets a jar named wsstubs_<uri>.jar, and its references resolve
 * against its own volume. A single web, ejb or client module uses the preset outputJarName and the
 * archive root. emitStubs writes Java sources into a temporary directory per jar name.
 * compileStubs then compiles each directory into a jar under outputJarDir.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.WebservicesGenClientFilesCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.jaxrpc.metamodel.builder.WSDL4JReader;
import com.obnefen.jaxrpc.metamodel.builder.WSDLReader;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.DirHandleLocator;
import com.obnefen.jaxrpc.util.locator.HTTPCacheLocator;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.FileEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceEndpointInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceInterfaceWriter;
import com.obnefen.util.FileUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WebservicesGenClientFilesCommandImpl extends
		AbstractManagementCommand implements WebservicesGenClientFilesCommand {

	private File outputJarDir;
	private File downloadedWsdlDir;

	private String outputJarName;

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case. When true, compileStubs leaves the temporary sources and classes on disk.
	 */
	private boolean keepGeneratedClasses = Boolean
			.getBoolean("obnefen.keep.generated.ws.classes");

	private DirHandle dirHandleArchive;

	private String topNodeType;
	private Namespace topMetaModelElement;

	/**
	 * Namespace-to-package map shared by every reference this command processes. The first package
	 * mapped for a namespace wins, and later java-wsdl mappings for that namespace are ignored.
	 */
	protected Map ns2PkgMap = new HashMap();

	public void execute() throws Exception {
		// Collects jar names so each temporary directory is compiled once. For example, three
		// beans in beans.jar add wsstubs_beans.jar three times, but it is compiled only once.
		Set stubJarDirSet = new HashSet();
		WebServiceReference[] webServiceRefs = null;

		if ("ear".equals(topNodeType)) {
			EnterpriseArchive ear = (EnterpriseArchive) topMetaModelElement;
			// First we must process Web application webservicerefs
			WebApplication[] webApps = ear.getWebApplications();
			if (webApps != null && webApps.length != 0) {
				for (int i = 0; i < webApps.length; i++) {
					// outputJarName is overwritten per module before processWebServiceRefs, which
					// reads the field to choose the temporary directory the stubs are written
					// into.
					this.outputJarName = "wsstubs_" + webApps[i].getURI()
							+ ".jar";
					webServiceRefs = webApps[i].getWebServiceReferences();
					stubJarDirSet.add(this.outputJarName);
					// Each module's references resolve against that module's own volume inside the
					// archive, so the WSDL paths from its descriptor are looked up there.
					this
							.processWebServiceRefs(webServiceRefs,
									(this.dirHandleArchive.openVolume(webApps[i]
											.getURI(), null).getRootDir()));
				}
			}

			// Secondly we must process EJBs webservicerefs
			EjbJar[] ejbJars = ear.getEjbJars();
			if (ejbJars != null && ejbJars.length != 0) {
				for (int i = 0; i < ejbJars.length; i++) {
					EjbComponent[] beans = ejbJars[i].getEjbComponents();
					for (int j = 0; j < beans.length; j++) {
						// The jar name depends only on the EJB jar, so all of its beans share one
						// stub directory and one jar.
						this.outputJarName = "wsstubs_" + ejbJars[i].getURI()
								+ ".jar";
						webServiceRefs = beans[j].getWebServiceReferences();
						stubJarDirSet.add(this.outputJarName);
						this.processWebServiceRefs(webServiceRefs,
								(this.dirHandleArchive.openVolume(ejbJars[i]
										.getURI(), null).getRootDir()));
					}
				}
			}

			// Thirdly we must process Client Application webservicerefs
			ApplicationClient[] appClients = ear.getApplicationClients();
			if (appClients != null && appClients.length != 0) {
				for (int i = 0; i < appClients.length; i++) {
					this.outputJarName = "wsstubs_" + appClients[i].getURI()
							+ ".jar";
					webServiceRefs = appClients[i].getWebServiceReferences();
					stubJarDirSet.add(this.outputJarName);
					this
							.processWebServiceRefs(webServiceRefs,
									(this.dirHandleArchive
											.openVolume(appClients[i].getURI(),
													null).getRootDir()));
				}
			}
		} else if ("web".equals(topNodeType)) {
			// Process Web application webservicerefs
			WebApplication webApp = (WebApplication) topMetaModelElement;
			webServiceRefs = webApp.getWebServiceReferences();
			// A single module uses the caller-set outputJarName unchanged and resolves references
			// against the archive root.
			stubJarDirSet.add(this.outputJarName);
			this.processWebServiceRefs(webServiceRefs, this.dirHandleArchive);

			// Process EJBs webservicerefs
		} else if ("ejb".equals(topNodeType)) {
			EjbJar ejbJar = (EjbJar) topMetaModelElement;
			EjbComponent[] beans = ejbJar.getEjbComponents();
			for (int i = 0; i < beans.length; i++) {
				webServiceRefs = beans[i].getWebServiceReferences();
				stubJarDirSet.add(this.outputJarName);
				this.processWebServiceRefs(webServiceRefs, this.dirHandleArchive);
			}

			// Process Client Application webservicerefs
		} else if ("client".equals(topNodeType)) {
			ApplicationClient appClient = (ApplicationClient) topMetaModelElement;
			webServiceRefs = appClient.getWebServiceReferences();
			stubJarDirSet.add(this.outputJarName);
			this.processWebServiceRefs(webServiceRefs, this.dirHandleArchive);
		}

		// An unrecognised topNodeType processes nothing, which leaves the set empty, so no jar is
		// compiled.
		java.util.Iterator iter = stubJarDirSet.iterator();
		while (iter.hasNext()) {
			String element = (String) iter.next();
			this.compileStubs(element);
		}
	}

	protected void processWebServiceRefs(WebServiceReference[] webServiceRefs,
			DirHandle archiveDirHandle) {
		this.getManagementCommandLog().debug(
				"Process web service ref - " + (webServiceRefs == null ? 0 : webServiceRefs.length));
		// Null or empty reference arrays produce no stubs. Any failure stops the remaining
		// references and is rethrown unchecked, which aborts execute().
		if (webServiceRefs != null && webServiceRefs.length != 0) {
			try {
				for (int i = 0; i < webServiceRefs.length; i++) {
					this.emitStubs(webServiceRefs[i],
							this.outputJarName, archiveDirHandle);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	protected void emitStubs(WebServiceReference webServiceRef,
			String outputFile, DirHandle archiveDirHandle) throws Exception {
		WSDLReader reader = new WSDL4JReader();
		WSDLDefinition definition = null;
		String wsdlOverride = webServiceRef.getWsdlOverride();

		// get the WSDL object...
		if (wsdlOverride != null && wsdlOverride.startsWith("http:")) {
			Locator httpCacheLocator = new HTTPCacheLocator(this
					.downloadedWsdlDir, wsdlOverride, true);
			definition = reader.readFile(httpCacheLocator);
		} else {
			String wsdlFileFromDD = webServiceRef.getWSDLFile();
			if (wsdlFileFromDD != null) {
				Locator wsdlLocator = new DirHandleLocator(archiveDirHandle,
						wsdlFileFromDD);
				definition = reader.readFile(wsdlLocator);
			}
		}
		JavaWSDLMapping javaWSDLMapping = webServiceRef.getJavaWSDLMapping();
		// Stubs are generated when either a WSDL definition or a java-wsdl mapping is present.
		// With neither, the reference is pointed at the generic service class instead.
		if (javaWSDLMapping != null || definition != null) {
			// This path must match the one compileStubs builds from the same jar name, because
			// that is where it looks for sources.
			File tmpOutputDir = new File(System.getProperty("java.io.tmpdir")
					+ File.separator + "wsdlstubs" + File.separator + outputFile);
			Emitter emitter = new FileEmitter(tmpOutputDir);

			// Build our package to namespace mappings coming from
			// java-wsdl mapping
			if (javaWSDLMapping != null) {
				PackageMapping[] packageMappings = javaWSDLMapping
						.getPackageMappings();
				for (int i = 0; i < packageMappings.length; i++) {
					String namespaceURI = packageMappings[i]
							.getNamespaceURI();
					String packageName = packageMappings[i].getPackageType();
					if (!this.ns2PkgMap.containsKey(namespaceURI))
						this.ns2PkgMap.put(namespaceURI, packageName);
				}
			}

			// The endpoint interface and the service interface use separate data-layer factories
			// but share one emitter, and emit() is called only after both generators have run.
			DataLayerFactory dataLayerFactory = DataLayerFactory
					.getDataLayerFactoryForSEI(definition, javaWSDLMapping,
							this.ns2PkgMap, emitter);
			Generator seiWriter = new ServiceEndpointInterfaceWriter(emitter,
					dataLayerFactory);
			seiWriter.generate();
			dataLayerFactory = DataLayerFactory
					.getDataLayerFactoryForServiceInterface(definition,
							javaWSDLMapping, this.ns2PkgMap, emitter);
			Generator siWriter = new ServiceInterfaceWriter(emitter,
					dataLayerFactory, true, webServiceRef);
			siWriter.generate();
			emitter.emit();
		}
		else
		{
			webServiceRef.setServiceInterfaceImpl("com.obnefen.jaxrpc.client.WSService");
		}
	}

	protected void compileStubs(String outputFile) throws Exception {
		File tmpOutputDir = new File(System.getProperty("java.io.tmpdir")
				+ File.separator + "wsdlstubs" + File.separator + outputFile);

		// Compile classes
		JavacCommand javac = (JavacCommand) DefaultToolCmdFactory
				.getToolCommand("com.obnefen.eas.api.tools.JavacCommand");
		List javaFileList = new ArrayList();
		// Only regular files ending in .java are compiled. They include the sources of every
		// reference that emitted into this jar's directory.
		FileUtil.listFilesRecursively(tmpOutputDir, new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory()) {
					String name = f.getName();
					if (name.endsWith(".java"))
						return true;
				}
				return false;
			}
		}, javaFileList);
		String[] sourceFiles = new String[javaFileList.size()];
		Iterator iter = javaFileList.iterator();
		int counter = 0;
		while (iter.hasNext()) {
			File element = (File) iter.next();
			sourceFiles[counter] = element.getAbsolutePath();
			counter++;
		}
		// The stubs are compiled against kernel.jar and launcher.jar under obnefen.install.dir
		// plus the API classpath.
		String classPath = System.getProperty("obnefen.install.dir")
				+ File.separator + "lib" + File.separator + "kernel.jar"
				+ File.pathSeparator
				+ System.getProperty("obnefen.install.dir") + File.separator
				+ "lib" + File.separator + "launcher.jar"
				+ File.pathSeparator + Util.getAPIClasspath();
		javac.setClassPath(classPath);
		javac.setExtDir(System.getProperty("java.ext.dirs"));

		javac.setSourceFiles(sourceFiles);
		// Classes are compiled into the same temporary directory as the sources, so the later scan
		// for .class files finds them there.
		javac.setDestDir(tmpOutputDir.getAbsolutePath());
		javac.execute();

		// Build jar file
		List classFileList = new ArrayList();
		FileUtil.listFilesRecursively(tmpOutputDir, new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory()) {
					String name = f.getName();
					if (name.endsWith(".class"))
						return true;
				}
				return false;
			}
		}, classFileList);

		// source reads from the temporary directory, so it must stay in place until every class
		// has been copied and the jar flushed.
		DirHandle source = Volume.openVolume(tmpOutputDir, null).getRootDir();
		Properties properties = new Properties();
		properties.setProperty("volume.jar.inflate.strategy", "EAGER");
		properties.setProperty("volume.jar.inflate.deflateOnClose", "true");
		Volume stubVolume = Volume.createVolume(new File(outputJarDir,
				outputFile), properties);
		DirHandle stubDirHandle = stubVolume.getRootDir();
		// create META-INF/ dir
		stubDirHandle.createDir("META-INF");
		iter = classFileList.iterator();
		while (iter.hasNext()) {
			File element = (File) iter.next();
			String absolutePath = element.getAbsolutePath();
			// Each class keeps its path relative to the temporary directory. For example,
			// /tmp/wsdlstubs/wsstubs_a.war/com/x/Y.class becomes /com/x/Y.class in the jar.
			absolutePath = absolutePath.substring(tmpOutputDir
					.getAbsolutePath().length());
			source.copy(absolutePath, stubDirHandle);
		}
		stubVolume.flush();

		// Cleanup runs only after flush(), since deleting the directory earlier would remove the
		// classes being copied.
		if (!this.keepGeneratedClasses) {
			FileUtil.deleteDir(tmpOutputDir);
			tmpOutputDir.delete();
		}
	}

	public boolean validate() {
		// Checks run in order, and the first missing setting is logged and fails validation.
		// outputJarName is required even for an ear, although execute() replaces it for each
		// module.
		if (this.topMetaModelElement == null) {
			this.commandLog.error("Internal error: topMetaModelElement not set");
			return false;
		} else if (this.topNodeType == null || this.topNodeType.length() == 0) {
			this.commandLog.error("Internal error: topNodeType not set");
			return false;
		} else if (this.dirHandleArchive == null) {
			this.commandLog.error("Internal error: dirHandleArchive not set");
			return false;
		} else if (this.outputJarDir == null) {
			this.commandLog.error("Internal error: outputJarDir not set");
			return false;
		} else if (this.outputJarName == null || this.outputJarName.length() == 0) {
			this.commandLog.error("Internal error: outputJarName not set");
			return false;
		} else
			return true;
	}

	public void setMetaModelTopNode(Namespace topNode) {
		this.topMetaModelElement = topNode;
	}

	public void setTopNodeType(String topNodeType) {
		this.topNodeType = topNodeType;
	}

	public void setArchive(DirHandle archive) {
		this.dirHandleArchive = archive;
	}

	/**
	 * @return Returns the outputJarDir.
	 */
	public File getOutputJarDir() {
		return this.outputJarDir;
	}

	/**
	 * @return Returns the outputJarName.
	 */
	public String getOutputJarName() {
		return this.outputJarName;
	}

	public void setOutputJarDir(File outputJarDir) {
		this.outputJarDir = outputJarDir;
	}

	public void setOutputJarName(String outputJarName) {
		this.outputJarName = outputJarName;
	}

	/**
	 * @return Returns the keepGeneratedClasses.
	 */
	public boolean getKeepGeneratedClasses() {
		return this.keepGeneratedClasses;
	}

	/**
	 * @param keepGeneratedClasses
	 *            The keepGeneratedClasses to set.
	 */
	public void setKeepGeneratedClasses(boolean keepGeneratedClasses) {
		this.keepGeneratedClasses = keepGeneratedClasses;
	}

	/**
	 * @return Returns the downloadedWsdlDir.
	 */
	public File getDownloadedWsdlDir() {
		return this.downloadedWsdlDir;
	}

	/**
	 * @param downloadedWsdlDir
	 *            The downloadedWsdlDir to set.
	 */
	public void setDownloadedWsdlDir(File downloadedWsdlDir) {
		this.downloadedWsdlDir = downloadedWsdlDir;
	}
}
