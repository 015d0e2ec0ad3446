/*
 * Turns either a deployable archive or a standalone WSDL document into JAX-RPC client stub code.
 * execute picks the archive path when an archive is set, and the WSDL path otherwise.
 * buildMetaModel opens the archive and records its type and root directory in fields that
 * executeWithArchive then reads. executeWithArchive collects web service references per module and
 * hands each batch to processWebServiceRefs, which calls emitAndCompileStubs once per reference to
 * generate sources, compile them with javac and pack the class files into a jar in outputDir.
 * executeWithWSDL only generates sources, and the namespace-to-package map is shared state read by
 * every generation step.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.WebservicesWSDL2JavaCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.jaxrpc.metamodel.builder.WSDL4JReader;
import com.obnefen.jaxrpc.metamodel.builder.WSDLReader;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.WSDLDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.DirHandleLocator;
import com.obnefen.jaxrpc.util.locator.FileLocator;
import com.obnefen.jaxrpc.util.locator.HTTPCacheLocator;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.FileEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceEndpointInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;
import com.obnefen.util.FileUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Processes an application archive (ear, war, ejb, client) or a single WSDL file into client web service stubs.
 * <p/>
 * For an archive, the stubs for each web service reference are generated, compiled and packed into a stub jar
 * in the output directory. For a WSDL file or URL, the stub sources are generated into the output directory.
 * The output directory defaults to the current working directory.
 */
public class WebservicesWSDL2JavaCommandImpl extends AbstractManagementCommand
        implements WebservicesWSDL2JavaCommand {

	/**
	 * Maps namespace URI to Java package name; it is filled by addNs2PkgMapping and by the mapping
	 * file of each reference, and kept across all references of one run.
	 */
	protected Map ns2PkgMap = new HashMap();
	protected File archive;
	protected File outputDir = new File(".");
	protected File wsdlFile;
	protected String wsdlURL;
	/**
	 * Holds "web", "ejb", "client" or "ear" and is set only by buildMetaModel; it is not set when
	 * the archive could not be classified.
	 */
	protected String archiveType;
	/**
	 * Root of the opened archive, set by buildMetaModel; modules outside an ear read their WSDL
	 * files from it.
	 */
	protected DirHandle rootArchiveDirHandle;

	public void execute() throws Exception {
		// An archive, when set, wins over any WSDL file or URL.
		if (archive != null)
			executeWithArchive();
		else
			executeWithWSDL();
	}

	protected void executeWithArchive() throws Exception {
		// On a null model archiveType keeps its old value; while it is still null no branch below
		// sets webServiceRefs, so processWebServiceRefs receives null and does nothing.
		Namespace topMetaModelElement = buildMetaModel(archive);
		String outputJarName = null;
		WebServiceReference[] webServiceRefs = null;
		if ("ear".equals(archiveType)) {
			// The root is a EAR archive
			EnterpriseArchive ear = (EnterpriseArchive) topMetaModelElement;
			WebApplication[] webApps = ear.getWebApplications();
			if (webApps != null && webApps.length != 0) {
				for (int i = 0; i < webApps.length; i++) {
					// Each module of the ear gets its own jar named after its URI, e.g. URI
					// "shop.war" gives "wsstubs_shop.war.jar", and its WSDL files are read from
					// that module's own volume rather than the ear root.
					outputJarName = "wsstubs_" + webApps[i].getURI() + ".jar";
					webServiceRefs = webApps[i].getWebServiceReferences();
					processWebServiceRefs(webServiceRefs, outputJarName, rootArchiveDirHandle.openVolume(webApps[i]
					        .getURI(), null).getRootDir());
				}// for
			}
			EjbJar[] ejbJars = ear.getEjbJars();
			if (ejbJars != null && ejbJars.length != 0) {
				for (int i = 0; i < ejbJars.length; i++) {
					EjbSessionComponent[] sessionBeans = ejbJars[i].getEjbSessionComponents();
					// References are processed per session bean, so every bean of one ejb jar is
					// passed the same jar name.
					for (int j = 0; j < sessionBeans.length; j++) {
						outputJarName = "wsstubs_" + ejbJars[i].getURI() + ".jar";
						webServiceRefs = sessionBeans[j].getWebServiceReferences();
						processWebServiceRefs(webServiceRefs, outputJarName, rootArchiveDirHandle.openVolume(
						        ejbJars[i].getURI(), null).getRootDir());
					}
				}// for
			}
			ApplicationClient[] appClients = ear.getApplicationClients();
			if (appClients != null && appClients.length != 0) {
				for (int i = 0; i < appClients.length; i++) {
					outputJarName = "wsstubs_" + appClients[i].getURI() + ".jar";
					webServiceRefs = appClients[i].getWebServiceReferences();
					processWebServiceRefs(webServiceRefs, outputJarName, rootArchiveDirHandle.openVolume(
					        appClients[i].getURI(), null).getRootDir());
				}// for
			}
		} else {
			if ("web".equals(archiveType)) {
				WebApplication webApp = (WebApplication) topMetaModelElement;
				webServiceRefs = webApp.getWebServiceReferences();
			} else if ("ejb".equals(archiveType)) {
				EjbJar ejbJar = (EjbJar) topMetaModelElement;
				EjbSessionComponent[] sessionBeans = ejbJar.getEjbSessionComponents();
				// For a standalone ejb jar the references of all session beans are merged into one
				// array, skipping beans that declare none, so a single processWebServiceRefs call
				// handles them.
				List refList = new ArrayList();
				for (int i = 0; i < sessionBeans.length; i++) {
					WebServiceReference[] beanRefs = sessionBeans[i].getWebServiceReferences();
					if (beanRefs != null)
						refList.addAll(Arrays.asList(beanRefs));
				}
				webServiceRefs = (WebServiceReference[]) refList.toArray(new WebServiceReference[refList.size()]);
			} else if ("client".equals(archiveType)) {
				ApplicationClient appClient = (ApplicationClient) topMetaModelElement;
				webServiceRefs = appClient.getWebServiceReferences();
			}
			// Standalone modules are named after the archive file itself, e.g. "orders.jar" gives
			// "wsstubs_orders.jar.jar".
			outputJarName = "wsstubs_" + archive.getName() + ".jar";
			processWebServiceRefs(webServiceRefs, outputJarName, rootArchiveDirHandle);
		}
	}

	protected void processWebServiceRefs(WebServiceReference[] webServiceRefs, String outputJarName,
	        DirHandle archiveDirHandle) {
		if (webServiceRefs != null) {
			System.out.println("Process web service ref - " + webServiceRefs.length);
			Exception failure = null;
			// A failing reference does not stop the rest; only the first exception is kept and
			// rethrown as the cause once all references were tried.
			for (int i = 0; i < webServiceRefs.length; i++) {
				try {
					// Only the first reference uses the plain name; later ones get their index
					// prefixed, e.g. three references for "wsstubs_a.jar" give "wsstubs_a.jar",
					// "1_wsstubs_a.jar" and "2_wsstubs_a.jar".
					if (i > 0) {
						emitAndCompileStubs(webServiceRefs[i], i + "_" + outputJarName, archiveDirHandle);
					} else {
						emitAndCompileStubs(webServiceRefs[i], outputJarName, archiveDirHandle);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (failure == null)
						failure = e;
				}
			}
			if (failure != null)
				throw new RuntimeException("Could not generate stubs for all web service references", failure);
		}
	}

	protected void emitAndCompileStubs(WebServiceReference webServiceRef, String outputFile, DirHandle archiveDirHandle)
	        throws Exception {
		WSDLReader reader = new WSDL4JReader();
		String wsdlFileFromDD = webServiceRef.getWSDLFile();
		if (wsdlFileFromDD == null) {
			// No WSDL file declared, so there is nothing to generate
			return;
		}
		archiveDirHandle.openFile(wsdlFileFromDD).getFile().getAbsolutePath();
		// The WSDL is read through the module's directory handle at the path the deployment
		// descriptor declares.
		Locator locator = new DirHandleLocator(archiveDirHandle, wsdlFileFromDD);
		WSDLDefinition definition = reader.readFile(locator);
		JavaWSDLMapping javaWSDLMapping = webServiceRef.getJavaWSDLMapping();

		// The reference falls back to the generic service class only when both the mapping and the
		// parsed definition are missing; with either one present, generation goes on.
		if (javaWSDLMapping == null && definition == null) {
			// Fall back to the generic WSService implementation
			webServiceRef.setServiceInterfaceImpl("com.obnefen.jaxrpc.client.WSService");
			return;
		}
		Emitter emitter = new FileEmitter(outputDir);

		if (javaWSDLMapping != null) {
			PackageMapping[] packageMappings = javaWSDLMapping.getPackageMappings();
			for (int i = 0; i < packageMappings.length; i++) {
				String namespaceURI = packageMappings[i].getNamespaceURI();
				String packageName = packageMappings[i].getPackageType();
				// A namespace already in the map keeps its package, so entries from
				// addNs2PkgMapping or from an earlier reference take precedence over this mapping
				// file.
				if (!ns2PkgMap.containsKey(namespaceURI))
					ns2PkgMap.put(namespaceURI, packageName);
			}
		}
		// Both generators write into the same emitter, and nothing reaches disk until
		// emitter.emit() runs after both.
		DataLayerFactory dataLayerFactory = DataLayerFactory.getDataLayerFactoryForSEI(definition, javaWSDLMapping,
		        ns2PkgMap, emitter);
		Generator seiWriter = new ServiceEndpointInterfaceWriter(emitter, dataLayerFactory);
		seiWriter.generate();

		dataLayerFactory = DataLayerFactory.getDataLayerFactoryForServiceInterface(definition, javaWSDLMapping,
		        ns2PkgMap, emitter);
		Generator siWriter = new ServiceInterfaceWriter(emitter, dataLayerFactory, false, webServiceRef);
		siWriter.generate();
		emitter.emit();

		JavacCommand javac = (JavacCommand) DefaultToolCmdFactory
		        .getToolCommand(JavacCommand.class.getName());

		// Every .java file under outputDir is found recursively and compiled, so sources left
		// there by earlier references are included too.
		List javaFileList = new ArrayList();
		FileUtil.listFilesRecursively(outputDir, new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory()) {
					String name = f.getName();
					if (name.endsWith(".java")) {
						return true;
					}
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

		// The classpath is kernel.jar and launcher.jar from the lib directory under the
		// obnefen.install.dir system property, followed by the API classpath.
		String classPath = System.getProperty("obnefen.install.dir") + File.separator
		        + "lib" + File.separator + "kernel.jar" + File.pathSeparator
		        + System.getProperty("obnefen.install.dir") + File.separator + "lib" + File.separator + "launcher.jar"
		        + File.pathSeparator + Util.getAPIClasspath();
		javac.setClassPath(classPath);
		javac.setExtDir(System.getProperty("java.ext.dirs"));
		javac.setSourceFiles(sourceFiles);
		javac.execute();

		// This scan runs after javac so it sees the freshly compiled classes; like the source scan
		// it covers all of outputDir, not only this reference's output.
		List classFileList = new ArrayList();
		FileUtil.listFilesRecursively(outputDir, new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory()) {
					String name = f.getName();
					if (name.endsWith(".class")) {
						return true;
					}
				}
				return false;
			}
		}, classFileList);

		// Zip up everything
		DirHandle source = Volume.openVolume(outputDir, null).getRootDir();

		Properties properties = new Properties();
		properties.setProperty("volume.jar.inflate.strategy", "EAGER");
		properties.setProperty("volume.jar.inflate.deflateOnClose", "true");
		// The stub jar is created inside outputDir itself, inflated eagerly and deflated on close.
		Volume stubVolume = Volume.createVolume(new File(outputDir, outputFile), properties);
		DirHandle stubDirHandle = stubVolume.getRootDir();
		// Create META-INF directory
		stubDirHandle.createDir("META-INF");
		Iterator iterator = classFileList.iterator();
		while (iterator.hasNext()) {
			File element = (File) iterator.next();
			String absolutePath = element.getAbsolutePath();
			// Path of the class file relative to the output directory
			String relativePath = absolutePath.substring(outputDir.getAbsolutePath().length());
			// Example: with outputDir "/out" and a class at "/out/p/Svc.class" the relative path
			// is "/p/Svc.class", leading separator included, and the file is copied from the
			// outputDir volume into the same path in the jar.
			source.copy(relativePath, stubDirHandle);
		}
		stubVolume.flush();
	}

	protected void executeWithWSDL() throws Exception {
		WSDLReader reader = new WSDL4JReader();
		Locator locator;
		// A URL wins over a WSDL file, and the fetched document is cached under java.io.tmpdir.
		if (wsdlURL != null) {
			locator = new HTTPCacheLocator(new File(System.getProperty("java.io.tmpdir")), wsdlURL, false);
		} else {
			locator = new FileLocator(wsdlFile);
		}
		WSDLDefinition definition = reader.readFile(locator);
		definition.getPortTypes();
		definition.getServices();
		definition.getTypes();

		// Unlike the archive path, this one only generates sources into outputDir; nothing is
		// compiled or packed, and one WSDLDataLayerFactory serves both generators.
		Emitter emitter = new FileEmitter(outputDir);
		TypesMapper typesMapper = new TypesMapper(emitter, definition, ns2PkgMap, definition.getTypeRepository(), null);
		DataLayerFactory dataLayerFactory = new WSDLDataLayerFactory(definition, ns2PkgMap, typesMapper);
		Generator seiWriter = new ServiceEndpointInterfaceWriter(emitter, dataLayerFactory);
		seiWriter.generate();

		Generator siWriter = new ServiceInterfaceWriter(emitter, dataLayerFactory, false);
		siWriter.generate();
		emitter.emit();

	}

	public boolean validate() {
		// An existing output path must be a directory
		if (outputDir.exists() && !outputDir.isDirectory()) {
			getManagementCommandLog().error(
			        "Specified outputdir: " + outputDir.getAbsolutePath() + " is not a directory");
			return false;
		}
		// If not then try to create it
		if (!outputDir.exists()) {
			boolean check = true;
			try {
				check = outputDir.mkdirs();
			} catch (Exception e) {
				check = false;
			}
			if (!check) {
				getManagementCommandLog().error("Could not create output: " + outputDir.getAbsolutePath());
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks the archive type from the file extension and sets rootArchiveDirHandle and archiveType
	 * as side effects. Returns null for a missing or unreadable archive or an unsupported type,
	 * leaving archiveType unchanged.
	 */
	protected Namespace buildMetaModel(File archiveFile) {
		DeploymentParser deploymentParser = new DeploymentParser();
		Properties properties = new Properties();
		// The input archive is inflated lazily, unlike the eager setting used for the stub jar.
		properties.setProperty("volume.jar.inflate.strategy", "LAZY");
		properties.setProperty("volume.jar.inflate.deflateOnClose", "true");
		if (!archiveFile.exists()) {
			commandLog.error("Archive file does not exist: " + archiveFile.getAbsolutePath());
			return null;
		}
		try {
			// The archive exists (a missing one was rejected above), so it is opened, never created.
			Volume vol = Volume.openVolume(archiveFile, properties);
			rootArchiveDirHandle = vol.getRootDir();
		} catch (Exception e) {
			// On failure the error is logged and no model is built.
			commandLog.error("Exception while opening file: " + archiveFile.getAbsolutePath(), e);
			return null;
		}
		Namespace topMetaModelElement = null;
		if (archiveFile.getName().endsWith(".war")) {
			topMetaModelElement = deploymentParser.webJar2Model(rootArchiveDirHandle, true, null);
			archiveType = "web";
		} else if (archiveFile.getName().endsWith(".jar")) {
			// A jar is tested for ejb-jar.xml first, so one holding both descriptors is treated as
			// an ejb module.
			if (rootArchiveDirHandle.openFile("META-INF" + File.separator + "ejb-jar.xml") != null) {
				topMetaModelElement = deploymentParser.ejbJar2Model(rootArchiveDirHandle, true, null);
				archiveType = "ejb";
			} else if (rootArchiveDirHandle.openFile("META-INF" + File.separator + "application-client.xml") != null) {
				topMetaModelElement = deploymentParser.clientJar2Model(rootArchiveDirHandle, true);
				archiveType = "client";
			} else {
				commandLog
				        .error("Unsupported archive type: The archive is a jar file but is does not containe a ejb-jar.xml nor a application-client.xml file");
			}
		} else if (archiveFile.getName().endsWith(".ear")) {
			topMetaModelElement = deploymentParser.earJar2Model(rootArchiveDirHandle, true, null);
			archiveType = "ear";
		} else {
			commandLog.error("Unsupported archive type: " + archiveFile.getName());
		}
		return topMetaModelElement;
	}

	/**
	 * put replaces an earlier package for the same namespace; since mapping files only add
	 * namespaces that are missing, entries set here before execute win over them.
	 */
	public void addNs2PkgMapping(String namespaceURI, String _package) {
		ns2PkgMap.put(namespaceURI, _package);
	}

	/**
	 * A non-null archive makes execute ignore the WSDL file and URL.
	 */
	public void setArchive(File archive) {
		this.archive = archive;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setWSDLFile(File wsdlFile) {
		this.wsdlFile = wsdlFile;
	}

	/**
	 * In executeWithWSDL a URL set here takes precedence over setWSDLFile.
	 */
	public void setWSDLURL(String wsdlURL) {
		this.wsdlURL = wsdlURL;
	}

	public boolean requiresManagementEJB() {
		return false;
	}
}
