/*
 * Builds a web-service archive directory from a service endpoint interface. First, validate loads
 * the interface through a class loader over the given classpath. Then execute generates and
 * compiles an implementation stub, writes the deployment descriptors, the JAX-RPC mapping file and
 * a WSDL file, and copies into the archive the interface and the non-java classes it reaches. The
 * EJB flag decides the layout: META-INF with classes at the root, or WEB-INF with WEB-INF/classes.
 * Descriptors already in the directory are merged with the new ones, not replaced. validate must
 * run first, since execute uses the loader and class it sets.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceInfo;
import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.WebservicesCreateServiceCommand;
import com.obnefen.eas.api.tools.WebservicesCreateWSDLCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.modelbuilder.EjbJarModelDumper;
import com.obnefen.eas.modelbuilder.JAXRPCMappingFileModelDumper;
import com.obnefen.eas.modelbuilder.ObnefenAppConfModelDumper;
import com.obnefen.eas.modelbuilder.WarModelDumper;
import com.obnefen.eas.modelbuilder.WebserviceModelDumper;
import com.obnefen.eas.modelbuilder.wstools.EjbJarGenTool;
import com.obnefen.eas.modelbuilder.wstools.MappingGenTool;
import com.obnefen.eas.modelbuilder.wstools.WebGenTool;
import com.obnefen.eas.modelbuilder.wstools.WebservicesGenTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.helpers.SEIEJBStubImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.helpers.SEIServletStubImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.refectionbased.ReflectionInterface;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.FileHandleEmitter;
import com.obnefen.util.DOMPrettyPrinter;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebservicesCreateServiceCommandImpl extends AbstractManagementCommand implements WebservicesCreateServiceCommand {
	
	/**
	 * Created in validate with the thread's context class loader as parent. copyClasses searches
	 * its directories for class files, and getImplClass loads generated classes through a child of
	 * it.
	 */
	DirHandleClassLoader seiClassLoader;
	
	/**
	 * Maps package names to namespace URIs. Entries added with addPkg2NsMapping survive, because
	 * updateMappings only fills packages not yet mapped; makeNewMappingFile hands the map to
	 * MappingGenTool.
	 */
	protected Map pkg2NsMap = new HashMap();
	
	//input parameters
	private String classpath;
	/**
	 * Fully qualified SEI name; the default service, port type, binding, context root, URL pattern
	 * and implementation names are all derived from it.
	 */
	private String inputSEIName;
	private File outputArchive;
	private String targetNamespace;
	
	protected Class loadedSEIClass;
	protected boolean isServiceInterface = false;
	protected String portTypeName;
	protected String bindingName;
	protected String serviceName;
	protected boolean isEJB = false;
	protected String implClassName;
	protected String contextRoot;
	protected String urlPattern;
	
	//data refreshed during execute()
	protected List generatedJavaFiles = new ArrayList();
	/**
	 * Dotted class names gathered by findClassesToCopy; a name already present stops the
	 * recursion, so cyclic references between types end.
	 */
	protected List classesToCopy = new ArrayList();
	/**
	 * Indents with two spaces and ends lines with the platform separator, falling back to "\n".
	 */
	protected DOMPrettyPrinter prettyPrinter = new DOMPrettyPrinter("  ", System.getProperty("line.separator", "\n"));
	/**
	 * Name of the servlet or bean just added to web.xml or ejb-jar.xml; makeNewWebservicesXml
	 * links the port component to it, so one of those two must run before it.
	 */
	private String serviceImplBeanLink;
	/**
	 * Set by newArchive to META-INF or WEB-INF below the archive root; every descriptor is written
	 * here and wsdlDir sits below it.
	 */
	protected DirHandle infDir;
	/**
	 * Archive root for EJB, WEB-INF/classes otherwise; receives the generated source, its compiled
	 * class and the copied classes.
	 */
	protected DirHandle classesDir;
	protected DirHandle wsdlDir;
	/**
	 * Cached by getImplClass after the first successful load only.
	 */
	protected Class loadedImplClass; 
	
	//cached java.rmi.Remote class
	static Class remoteClass;
	
	/**
	 * Both branches run the same steps; with an existing directory the generated descriptors are
	 * merged into those found there.
	 */
	public void execute() throws Exception {
		if (outputArchive.exists()) {
			updateArchive();
		} else {
			newArchive();
		}
	}

	/**
	 * Step order matters: the stub is emitted before compiling, the compiled class before
	 * ejb-jar.xml (getImplClass loads it), web.xml or ejb-jar.xml before webservices.xml (it sets
	 * serviceImplBeanLink), and webservices.xml before the mapping file that reads the WebService
	 * it returns. Any failure is rethrown wrapped in a RuntimeException.
	 */
	private void newArchive() {
		try {
			
			// On the update path the directory already exists and mkdirs just returns false.
			outputArchive.mkdirs();
			DirHandle outputArchiveDirHandle = null;
			Volume vol = Volume.openVolume(outputArchive, new Properties());
			outputArchiveDirHandle = vol.getRootDir();
			
			if (isEJB) {
				infDir = outputArchiveDirHandle.createDir("META-INF");
				classesDir = outputArchiveDirHandle;
			} else {
				infDir = outputArchiveDirHandle.createDir("WEB-INF");
				classesDir = infDir.createDir("classes");
			}
			
			// Matches the wsdl-file path that makeNewWebservicesXml writes into webservices.xml.
			wsdlDir = infDir.createDir("wsdl");
			
			updateMappings();
			
			getManagementCommandLog().info("Generating implementation stub");
			
			// Both branches make the same call; generateImplStub chooses the EJB or servlet stub
			// itself from isEJB.
			if (isEJB) {
				generateImplStub();
			} else {
				generateImplStub();
			}
			
			getManagementCommandLog().info("Compiling generated classes");
			compileGeneratedClasses();
			
			if (isEJB) {
				getManagementCommandLog().info("Generating ejb-jar.xml file");
				EjbJar ejbJar = makeNewEjbJarXml();
				getManagementCommandLog().info("Generating obnefen-app-conf.xml file");
				makeNewObnefenAppConf(ejbJar);
			} else {
				getManagementCommandLog().info("Generating web.xml file");
				WebApplication webApp = makeNewWebXml();
				getManagementCommandLog().info("Generating obnefen-app-conf.xml file");
				makeNewObnefenAppConf(webApp);
			}

			
			getManagementCommandLog().info("Generating webservices.xml file");
			WebService webService = makeNewWebservicesXml();
			
			getManagementCommandLog().info("Generating mapping file");
			makeNewMappingFile(webService);
			
			getManagementCommandLog().info("Generating wsdl file");
			makeNewWSDLFile();
			
			getManagementCommandLog().info("Copying generated classes and SEI to archive");
			// The SEI's own name goes in first, then every type it reaches; copyClasses copies
			// only what this list holds.
			findClassesToCopy(loadedSEIClass);
			copyClasses();
		}	catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Strips array dimensions, then walks parameter types, return types, interfaces and the
	 * superclass recursively. Names starting with "java" (which covers javax too) end the walk;
	 * for parameters and return types a name without a dot ends it as well, dropping primitives
	 * and void. Example: a method String[] find(org.example.Key k) adds org.example.Key and skips
	 * java.lang.String.
	 */
	private void findClassesToCopy(Class _class) {
		_class = getBaseClassFromArray(_class);
		if (_class.getName().startsWith("java")) return;
		
		// Stops the recursion on types already visited, including cycles.
		if (classesToCopy.contains(_class.getName())) return;
		
		classesToCopy.add(_class.getName());
		
		Method[] methods = _class.getMethods();
		for (int i = 0; i < methods.length; i++) {

			Class[] paramTypes = methods[i].getParameterTypes();
			for (int j = 0; j < paramTypes.length; j++) {
				Class localClass = getBaseClassFromArray(paramTypes[j]) ;
				if (localClass.getName().indexOf(".") != -1 && !localClass.getName().startsWith("java")) {
					
					findClassesToCopy(localClass);
				}
			}
			Class returnType = methods[i].getReturnType();
			
			Class localClass = getBaseClassFromArray(returnType);
			if (localClass.getName().indexOf(".") != -1 && !localClass.getName().startsWith("java")) {
				findClassesToCopy(localClass);
			}			
		}
		
		Class[] interfaces = _class.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Class localClass = getBaseClassFromArray(interfaces[i]);
			if (localClass.getName().startsWith("java")) continue;
			
			findClassesToCopy(localClass);
		}
		
		Class superClass = _class.getSuperclass();
		// Interfaces have a null superclass; for classes the walk ends at java.lang.Object.
		if (superClass != null) {
			Class localClass = getBaseClassFromArray(superClass) ;
			if (localClass.getName().startsWith("java")) return;
			
			findClassesToCopy(localClass);
		}
	}

	/**
	 * Example: int[][] gives int; a non-array class comes back unchanged.
	 */
	protected Class getBaseClassFromArray(Class _class) {
		while (_class.isArray()) {
			_class = _class.getComponentType();
		}
		return _class;
	}
	
	private void updateMappings() {
		int lastDot = loadedSEIClass.getName().lastIndexOf(".");
		String pkg = loadedSEIClass.getName().substring(0, lastDot);
		if (!pkg2NsMap.containsKey(pkg)) {
			pkg2NsMap.put(pkg, getTargetNamespace());
		}
		
		lastDot = getImplClassName().lastIndexOf(".");
		pkg = getImplClassName().substring(0, lastDot);
		if (!pkg2NsMap.containsKey(pkg)) {
			pkg2NsMap.put(pkg, pkg2NS(implClassName));
		}
	}

	/**
	 * A compile failure is only logged as a warning, so execution goes on and getImplClass may
	 * later fail to load the stub.
	 */
	protected void compileGeneratedClasses() throws IOException {
		JavacCommand javac = (JavacCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JavacCommand");
		// Compile classpath order: kernel.jar and launcher.jar from obnefen.install.dir/lib, then
		// the API classpath, then the user's classpath.
		String classPath = 
			new StringBuffer().append(System.getProperty("obnefen.install.dir"))
			.append(File.separator).append("lib").append(File.separator).append("kernel.jar")
			.append(File.pathSeparator).append(System.getProperty("obnefen.install.dir")).append(File.separator).append("lib").append(File.separator).append("launcher.jar")
			.append(File.pathSeparator).append(Util.getAPIClasspath()) //Framework API classpath
			.append(File.pathSeparator).append(getClasspath()) //classpath user passed to this command
			.toString();
		
		String[] sourceFiles = new String[generatedJavaFiles.size()];
		
		Iterator iter = generatedJavaFiles.iterator();
		int counter = 0;
		while (iter.hasNext()) {
			String javaFilePath = (String)iter.next();
			// Entries in generatedJavaFiles are relative to classesDir and are resolved here to
			// absolute paths for javac.
			sourceFiles[counter] = classesDir.openFile(javaFilePath).getFile().getAbsolutePath();
			counter++;
		}
		
		javac.setClassPath(classPath);
		javac.setExtDir(System.getProperty("java.ext.dirs"));
		javac.setSourceFiles(sourceFiles);
		try {
			javac.execute();
		} catch (Exception e) {
			getManagementCommandLog().warn("Error while compiling generated classes", e);
		}
	}

	/**
	 * Splits the implementation class name at its last dot into package and simple name, models
	 * the SEI by reflection and emits an EJB or servlet stub under classesDir. Any failure becomes
	 * an IOException that keeps the cause.
	 */
	protected void generateImplStub() throws IOException {
		ClassType implClass = null;
		try {
			int lastDot = getImplClassName().lastIndexOf(".");
			String packageName = getImplClassName().substring(0, lastDot);
			String className = getImplClassName().substring(lastDot+1);
			
			Interface sei = new ReflectionInterface(loadedSEIClass);
			
			if (isEJB) {
				implClass = new SEIEJBStubImpl(className, packageName, sei);
			} else {
				implClass = new SEIServletStubImpl(className, packageName, sei);
			}
			
			Emitter emitter = new FileHandleEmitter(classesDir);
			emitter.addClassToEmit(implClass);
			// Records the relative source path that compileGeneratedClasses compiles.
			generatedJavaFiles.add(implClass.asFileSystemPath());
			emitter.emit();
		} catch (Exception e) {
			throw new IOException("Could not generate implementation stub", e);
		}
	}

	/**
	 * For each loader directory and each gathered class, the dotted name becomes a path such as
	 * org/example/Hello.class. When that path appears in the directory's rlist listing, the file
	 * is copied into the matching package directory under classesDir. A class found in several
	 * directories is copied from each of them.
	 */
	protected void copyClasses() throws IOException {
		DirHandle[] dirHandles = seiClassLoader.getDirs();
		for (int i = 0; i < dirHandles.length; i++) {
			Iterator iter = classesToCopy.iterator();
			while (iter.hasNext()) {
				String class2Copy = className2ClassFileName((String)iter.next());
				String[] files = dirHandles[i].rlist();
				for (int j = 0; j < files.length; j++) {
					if (class2Copy.equals(files[j])) {
						DirHandle destination = getPackageDir(class2Copy);
						FileHandle fileHandle = dirHandles[i].openFile(class2Copy);
						fileHandle.copy(destination);
					}
				}
			}
		}
	}

	/**
	 * Takes the part before the last slash, e.g. "org/example/Hello.class" gives "org/example",
	 * and creates that directory under classesDir; a name without a slash makes substring throw.
	 */
	protected DirHandle getPackageDir(String className) throws IOException {
		int lastSlash = className.lastIndexOf("/");
		String packageString = className.substring(0, lastSlash);
		return classesDir.createDir(packageString);
	}
	
	/**
	 * Example: "org.example.Hello" becomes "org/example/Hello.class"; a nested class
	 * org.example.Outer$Inner keeps its $ in the file name.
	 */
	protected String className2ClassFileName(String className) {
		return new StringBuffer().append(className.replace('.', '/')).append(".class").toString();
	}
	
	/**
	 * Hands the same names and classpath to the WSDL command, which writes the port type name plus
	 * ".wsdl" (e.g. Hello.wsdl) into wsdlDir, the path webservices.xml points to. When that
	 * command's validate returns false, no WSDL is written and no error is raised.
	 */
	protected void makeNewWSDLFile() throws IOException {
		WebservicesCreateWSDLCommand wsdlGen = new WebservicesCreateWSDLCommandImpl();
		wsdlGen.setBindingName(getBindingName());
		wsdlGen.setClasspath(getClasspath());
		wsdlGen.setInputSEIName(inputSEIName);
		// The endpoint address comes from getLocation, built from the context root and URL
		// pattern.
		wsdlGen.setLocation(getLocation());
		wsdlGen.setManagementCommandLog(getManagementCommandLog());
		wsdlGen.setOutputWSDLFile(
				wsdlDir.createFile(
						new StringBuffer()
								.append(getPortTypeName())
								.append(".wsdl")
								.toString())
				.getFile());
		wsdlGen.setPortTypeName(getPortTypeName());
		wsdlGen.setServiceName(getServiceName());
		wsdlGen.setTargetNamespace(getTargetNamespace());
		if (wsdlGen.validate()) {
			try {
				wsdlGen.execute();
			} catch(Exception e) {
				throw new IOException("Could not generate WSDL file", e);
			}
		}
	}

	/**
	 * Builds the web application model for the implementation class, URL pattern and context root,
	 * dumps it to DOM and marks the root as a 2.4 descriptor. Those root attributes only reach the
	 * file when no web.xml exists yet, since merge keeps the existing root element.
	 */
	protected WebApplication makeNewWebXml() throws IOException {
		
		WebGenTool webGenTool = new WebGenTool();
		WebApplication webApp = webGenTool.makeNewMetaModel(getImplClassName(), getUrlPattern(), getContextRoot());
		WarModelDumper warModelDumper = new WarModelDumper();
		Document webAppDoc = warModelDumper.dump(webApp);
		
		Element documentElement = webAppDoc.getDocumentElement();
		documentElement.setAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd");
		documentElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		documentElement.setAttribute("xmlns", "http://java.sun.com/xml/ns/j2ee");
		documentElement.setAttribute("version", "2.4");
		
		webAppDoc = merge(infDir, "web.xml", webAppDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("web.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(webAppDoc, writer);
		writer.flush();
		writer.close();
		// The servlet name just added becomes the link target in webservices.xml.
		serviceImplBeanLink = webGenTool.getLatestAddedServletName();
		return webApp;
	}
	
	/**
	 * Works like makeNewWebXml for ejb-jar.xml version 2.1, but the model also needs the compiled
	 * class from getImplClass, so it must run after compileGeneratedClasses. The endpoint argument
	 * joins context root and URL pattern, e.g. "Hello/Hello" with the defaults.
	 */
	private EjbJar makeNewEjbJarXml() throws IOException {
		EjbJarGenTool ejbJarGenTool = new EjbJarGenTool();
		EjbJar ejbJar = ejbJarGenTool.makeNewMetaModel(loadedSEIClass , getImplClass(), 
				new StringBuffer().append(getContextRoot()).append("/").append(getUrlPattern()).toString(), getPortTypeName());
		
		EjbJarModelDumper ejbJarModelDumper = new EjbJarModelDumper();
		Document ejbJarDoc = ejbJarModelDumper.dump(ejbJar);
		
		Element documentElement = ejbJarDoc.getDocumentElement();
		documentElement.setAttribute("version", "2.1");
		documentElement.setAttribute("xmlns", "http://java.sun.com/xml/ns/j2ee");
		documentElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		documentElement.setAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd");
		
		ejbJarDoc = merge(infDir, "ejb-jar.xml", ejbJarDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("ejb-jar.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(ejbJarDoc, writer);
		writer.flush();
		writer.close();
		serviceImplBeanLink = ejbJarGenTool.getLatestAddedEJBName();
		return ejbJar;
	}
	
	/**
	 * The DOCTYPE line is written by hand ahead of the body; when merge later reads this file
	 * back, its external DTD is not loaded.
	 */
	protected void makeNewObnefenAppConf(J2EEModule j2eeModule) throws IOException {
		ObnefenAppConfModelDumper obnefenModelDumper = new ObnefenAppConfModelDumper();
		Document obnefenDoc = obnefenModelDumper.dump(j2eeModule);
		obnefenDoc = merge(infDir, "obnefen-app-conf.xml", obnefenDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("obnefen-app-conf.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		writer.write("<!DOCTYPE obnefen-app-conf PUBLIC '-//Obnefen, AS.//DTD Application Configuration//EN' 'http://www.obnefen.com/j2ee/dtds/obnefen-app-conf_2_0.dtd'>\n\n");
		prettyPrinter.prettyPrint(obnefenDoc, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * The wsdl-file and mapping-file paths are relative to the archive root and follow the layout
	 * chosen by isEJB, matching where makeNewWSDLFile and makeNewMappingFile write. The port
	 * component's WSDL port is the target namespace with the port type name, and it links to
	 * serviceImplBeanLink.
	 */
	protected WebService makeNewWebservicesXml() throws IOException {
		QName wsdlPort = new QName(getTargetNamespace(), getPortTypeName());
		WebservicesGenTool webservicesGenTool = new WebservicesGenTool();
		WebService webService;
		if (isEJB) {
			webService = webservicesGenTool.makeNewMetaModel(getServiceName(), new StringBuffer().append("META-INF/wsdl/").append(getPortTypeName()).append(".wsdl").toString(), "META-INF/mapping.xml");
		} else {
			webService = webservicesGenTool.makeNewMetaModel(getServiceName(), new StringBuffer().append("WEB-INF/wsdl/").append(getPortTypeName()).append(".wsdl").toString(), "WEB-INF/mapping.xml");
		}
		webservicesGenTool.addPortComponent(webService, getLoadedSEIClass(), wsdlPort, serviceImplBeanLink, isEJB);
		
		WebserviceModelDumper webservicesModelDumper = new WebserviceModelDumper();
		Document webservicesDoc = webservicesModelDumper.dump(new WebService[]{webService});
		webservicesDoc = merge(infDir, "webservices.xml", webservicesDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("webservices.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(webservicesDoc, writer);
		writer.flush();
		writer.close();
		return webService;		
	}
	
	/**
	 * Fills the mapping model from the WebService returned by makeNewWebservicesXml and the
	 * package-to-namespace map, then writes mapping.xml into infDir, merged with any existing
	 * file.
	 */
	protected void makeNewMappingFile(WebServiceInfo webServiceInfo) throws IOException {
		MappingGenTool mappingGenTool = new MappingGenTool();
		mappingGenTool.makeNewMetaModel(webServiceInfo, pkg2NsMap);
		
		JAXRPCMappingFileModelDumper jmfModelDumper = new JAXRPCMappingFileModelDumper();
		Document mappingDoc = jmfModelDumper.dump(webServiceInfo);
		mappingDoc = merge(infDir, "mapping.xml", mappingDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("mapping.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(mappingDoc, writer);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Adds the service to an existing archive directory: the steps of newArchive, whose
	 * descriptors are merged into those already in the archive (see merge).
	 */
	private void updateArchive() {
		newArchive();
	}
	
	/**
	 * Elements that stand once per servlet, bean, service or package in the descriptors, named by
	 * their first child (servlet-name, ejb-name, webservice-description-name, package-type).
	 */
	static final List ENTRIES = Arrays.asList(new String[] {"servlet", "servlet-mapping", "session", "ejb", "webservice-description", "package-mapping"});
	
	/**
	 * The descriptor to write to infDir: doc, or the one already there with doc merged into it.
	 * The blank text between its elements is dropped, as DOMPrettyPrinter writes an element's
	 * first child as its text.
	 */
	static Document merge(DirHandle infDir, String fileName, Document doc) throws IOException {
		FileHandle file = infDir.openFile(fileName);
		// A null handle means there is no file yet, so the new document is written on its own.
		if (file == null) return doc;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// This Apache parser feature keeps a DOCTYPE's DTD, such as the one in
			// obnefen-app-conf.xml, from being fetched; a parser without the feature throws, and
			// that ends as the IOException below.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputStream in = file.getInputStream();
			Document existing;
			try {
				existing = dbf.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			// Selects whitespace-only text nodes, such as the newlines and indents left by an
			// earlier pretty print.
			NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", existing, XPathConstants.NODESET);
			for (int i = 0; i < blanks.getLength(); i++) {
				blanks.item(i).getParentNode().removeChild(blanks.item(i));
			}
			// Only children are merged; the existing root keeps its own attributes, and those on
			// doc's root are dropped.
			merge(existing.getDocumentElement(), doc.getDocumentElement());
			return existing;
		} catch (Exception e) {
			throw new IOException("Could not read " + fileName, e);
		}
	}
	
	/**
	 * An entry of from is added unless into has one of the same name. Any other element is
	 * merged into the element of its name in into, or added when there is none.
	 */
	static void merge(Element into, Element from) {
		Element[] children = DOMPrettyPrinter.getChildren(from);
		for (int i = 0; i < children.length; i++) {
			Element namesake = null;
			// The children of into are re-read on each pass, so an entry appended earlier in this
			// loop matches later ones; a second entry of the same name in from is then dropped.
			Element[] existing = DOMPrettyPrinter.getChildren(into);
			for (int j = 0; j < existing.length && namesake == null; j++) {
				// Example: an existing servlet named A and a new one named B don't match, so B is
				// appended; a new servlet named A matches and is left out, so the existing one
				// wins. Each entry element needs at least one child element, or the [0] lookup
				// throws.
				if (existing[j].getNodeName().equals(children[i].getNodeName())
						&& (!ENTRIES.contains(children[i].getNodeName())
								|| DOMPrettyPrinter.getText(DOMPrettyPrinter.getChildren(existing[j])[0]).equals(DOMPrettyPrinter.getText(DOMPrettyPrinter.getChildren(children[i])[0])))) {
					namesake = existing[j];
				}
			}
			if (namesake == null) {
				into.appendChild(into.getOwnerDocument().importNode(children[i], true));
			} else if (!ENTRIES.contains(children[i].getNodeName())) {
				// A matching leaf such as display-name keeps its old text, since it has no element
				// children to add.
				merge(namesake, children[i]);
			}
		}
	}
	
	public boolean requiresManagementEJB() {
		return false;
	}
	
	public void setEJB(boolean isEJB) {
		this.isEJB = isEJB;
	}
	
	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}
	
	/**
	 * Without a set value, gives the last segment of the SEI name, e.g. "Hello" for
	 * org.example.Hello; unlike getServiceName, the result is not stored in the field.
	 */
	public String getContextRoot() {
		if (contextRoot == null) {
			String[] parts = inputSEIName.split("\\.");
			return parts[parts.length -1];
		}
		return contextRoot;
	}
	
	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	
	/**
	 * Same default as the context root, so the default endpoint path ends in /Hello/Hello.
	 */
	public String getUrlPattern() {
		if (urlPattern == null) {
			String[] parts = inputSEIName.split("\\.");
			return parts[parts.length - 1];
		}
		return urlPattern;
	}
	
	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}
	
	/**
	 * Overwrites any earlier mapping for the package.
	 */
	public void addPkg2NsMapping(String _package, String namespaceURI) {
		pkg2NsMap.put(_package, namespaceURI);
	}
	
	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}
	
	public void setInputSEIName(String inputSEIName) {
		this.inputSEIName = inputSEIName;
	}
	
	public void setOutputArchive(File outputArchive) {
		this.outputArchive = outputArchive;
	}
	
	public void setTargetNamespace(String tns) {
		this.targetNamespace = tns;
	}
	
	/**
	 * Creates seiClassLoader and sets loadedSEIClass, which execute and the name-deriving getters
	 * rely on. The classpath and the working directory are appended only when a classpath was set;
	 * otherwise only the context class loader is searched. The SEI is loaded and initialized, and
	 * must be an interface extending java.rmi.Remote; each failed check is logged at info level
	 * and returns false.
	 */
	public boolean validate() {
		seiClassLoader = new DirHandleClassLoader(Thread.currentThread().getContextClassLoader());
		if (getClasspath() != null) {
			seiClassLoader.appendClasspath(getClasspath());
			seiClassLoader.appendClasspath(System.getProperty("user.dir"));
		}
		
		try {
			loadedSEIClass = Class.forName(inputSEIName, true, seiClassLoader);
		} catch (ClassNotFoundException e) {
			getManagementCommandLog().info(
					new StringBuffer()
							.append("Could not load specified service endpoint interface: ").append(inputSEIName)
							.toString());
			return false;
		}
		
		if (!loadedSEIClass.isInterface()) {
			getManagementCommandLog().info(
					new StringBuffer()
							.append("Specified service endpoint interface: ").append(inputSEIName).append(" is not an interface")
							.toString());
			return false;
		}
		
		// java.rmi.Remote is looked up once and kept in the static remoteClass for later calls.
		Class cachedRemote = remoteClass;
		if (cachedRemote == null) {
			
			try {
				cachedRemote = Class.forName("java.rmi.Remote");
			} catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			remoteClass = cachedRemote;
		}
		
		if (!cachedRemote.isAssignableFrom(loadedSEIClass)) {
			getManagementCommandLog().info("Specified service endpoint interface is not valid since it does not extend java.rmi.Remote");
			return false;
		}
		 
		return true;
	}
	
	public String getClasspath() {
		return classpath;
	}
	
	public Class getLoadedSEIClass() {
		return loadedSEIClass;
	}
	
	public File getOutputArchive() {
		return outputArchive;
	}
	
	public Map getPkg2NsMap() {
		return pkg2NsMap;
	}
		
	/**
	 * Falls back to pkg2NS on the loaded SEI, so an unset namespace needs validate to have run.
	 */
	public String getTargetNamespace() {
		if (targetNamespace == null) {
			return pkg2NS(loadedSEIClass.getName());
		}
		return targetNamespace;
	}
	
	//builds "http://" followed by the package parts in reverse order, dropping the simple class name
	protected String pkg2NS(String className) {
		String[] parts = className.split("\\.");
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://");
		boolean first = true;
		for (int i = parts.length - 2; i > -1; i--) {
			if (!first) {
				buffer.append(".");
			}
			buffer.append(parts[i]);
			first = false;
		}
		return buffer.toString();
	}
	
	public String getLocation() {
		//TODO what about https based services?
		return new StringBuffer().append("http://localhost:8080/").append(getContextRoot()).append("/").append(getUrlPattern()).toString();
	}
	
	/**
	 * Default is the SEI name plus "Impl", e.g. org.example.HelloImpl, which puts it in the SEI's
	 * package.
	 */
	public String getImplClassName() {
		if (implClassName == null) {
			return new StringBuffer().append(inputSEIName).append("Impl").toString();
		}
		return implClassName;
	}
	
	/**
	 * Loads the implementation through a new loader over classesDir with seiClassLoader as parent,
	 * so it needs validate and the compiled stub. A failed load is logged and null is returned; a
	 * later call tries again, since only a loaded class is cached.
	 */
	public Class getImplClass() {
		if (loadedImplClass != null) return loadedImplClass;
		
		DirHandleClassLoader genClassesCL = new DirHandleClassLoader(seiClassLoader, classesDir);
		try {
			loadedImplClass = Class.forName(getImplClassName(), true, genClassesCL);
		} catch (ClassNotFoundException e) {
			getManagementCommandLog().info(
					new StringBuffer()
							.append("Could not load generated implementation stub: ").append(getImplClassName())
							.toString());
		}
		return loadedImplClass;
	}
	
	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}
	
	public void setPortTypeName(String portTypeName) {
		this.portTypeName = portTypeName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Derived once and stored: the SEI's simple name plus "Service", e.g. HelloService. For an
	 * undotted name, lastIndexOf gives -1 and the whole name is used.
	 */
	public String getServiceName() {
		if (serviceName == null) {
			int lastDot = inputSEIName.lastIndexOf(".");
			serviceName = new StringBuffer().append(inputSEIName.substring(lastDot+1)).append("Service").toString();
		}
		return serviceName;
	}
	
	/**
	 * Example: "Hello"; it names the WSDL file and the WSDL port and is passed to the EJB model.
	 */
	public String getPortTypeName() {
		if (portTypeName == null) {
			int lastDot = inputSEIName.lastIndexOf(".");
			portTypeName = inputSEIName.substring(lastDot+1);
		}
		return portTypeName;
	}
	
	/**
	 * Example: "HelloBinding"; only the WSDL command receives it.
	 */
	public String getBindingName() {
		if (bindingName == null) {
			int lastDot = inputSEIName.lastIndexOf(".");
			bindingName = new StringBuffer().append(inputSEIName.substring(lastDot+1)).append("Binding").toString();
		}
		return bindingName;
	}
	
}
