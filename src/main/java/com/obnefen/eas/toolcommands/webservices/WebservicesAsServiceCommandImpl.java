/*
 * Builds a web service archive directory from a service endpoint interface (SEI) and an
 * implementation class that the caller names. validate loads the SEI through a
 * DirHandleClassLoader and accepts it only if it extends java.rmi.Remote. execute then lays out
 * the archive, compiles any listed sources, and writes web.xml or ejb-jar.xml,
 * obnefen-app-conf.xml, webservices.xml, mapping.xml and a WSDL file, each merged with an existing
 * copy through WebservicesCreateServiceCommandImpl.merge. Last, it walks the SEI's type graph and
 * copies the referenced class files in. validate must run before execute, because only validate
 * sets loadedSEIClass and seiClassLoader.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceInfo;
import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.WebservicesAsServiceCommand;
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
import com.obnefen.util.DOMPrettyPrinter;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebservicesAsServiceCommandImpl extends AbstractManagementCommand implements WebservicesAsServiceCommand {
	
	/**
	 * Maps a package name to a namespace URI. Callers fill it through addPkg2NsMapping;
	 * updateMappings adds an entry only for a package not yet present, so a caller's mapping wins.
	 * makeNewMappingFile hands it to MappingGenTool.
	 */
	protected Map pkg2NsMap = new HashMap();
	private File outputArchive;
	private String targetNamespace;
	protected Class loadedSEIClass;
	protected String portTypeName;
	protected String bindingName;
	protected String serviceName;
	protected boolean isEJB = false;
	protected String implClassName;
	protected String contextRoot;
	protected String urlPattern;
	/**
	 * Paths relative to classesDir, each resolved through classesDir.openFile into an absolute
	 * source path for javac.
	 */
	protected List generatedJavaFiles = new ArrayList();
	/**
	 * Fully qualified class names found by findClassesToCopy; its contains check keeps each name
	 * once.
	 */
	protected List classesToCopy = new ArrayList();
	protected DOMPrettyPrinter prettyPrinter = new DOMPrettyPrinter("  ", System.getProperty("line.separator", "\n"));
	/**
	 * Servlet or EJB name set by makeNewWebXml or makeNewEjbJarXml. makeNewWebservicesXml uses it
	 * as the port component link, so one of those must run first.
	 */
	private String serviceImplBeanLink;
	/**
	 * Created anew by each validate call. It is the parent of the loader in getImplClass, and its
	 * dirs are what copyClasses searches.
	 */
	DirHandleClassLoader seiClassLoader;
	/**
	 * META-INF for an EJB, WEB-INF otherwise; every descriptor is read from and written to this
	 * directory.
	 */
	protected DirHandle infDir;
	/**
	 * Archive root for an EJB, WEB-INF/classes for a web module; getImplClass loads from it and
	 * copyClasses writes into it.
	 */
	protected DirHandle classesDir;
	protected DirHandle wsdlDir;
	/**
	 * Set by getImplClass after its first successful load and returned as-is afterwards.
	 */
	protected Class loadedImplClass;

	/**
	 * outputArchive must be set, otherwise exists() throws NullPointerException. Both branches end
	 * in newArchive.
	 */
	public void execute() throws Exception {
		if (outputArchive.exists()) {
			updateArchive();
		} else {
			newArchive();
		}
	}

	/**
	 * Adds the service to an existing archive directory: the steps of newArchive, whose
	 * descriptors are merged into those already in the archive.
	 */
	private void updateArchive() {
		newArchive();
	}

	/**
	 * Lays out an EJB archive (META-INF, classes at the root) or a web archive (WEB-INF, classes
	 * under WEB-INF/classes). Step order matters. Mappings precede the mapping file. Compilation
	 * precedes ejb-jar.xml because the EJB model loads the compiled implementation class. web.xml
	 * or ejb-jar.xml precedes webservices.xml because it sets serviceImplBeanLink for the port
	 * component. Any exception is passed on to execute wrapped in a RuntimeException.
	 */
	private void newArchive() {
		try {
			// create the directory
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

			// Matches the META-INF/wsdl/ or WEB-INF/wsdl/ prefix that makeNewWebservicesXml
			// records for the WSDL file.
			wsdlDir = infDir.createDir("wsdl");
			
			// Adds default namespaces for the SEI and implementation packages.
			updateMappings();
							
			getManagementCommandLog().info("Generating implementation stub");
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
			// The walk starts at the SEI, so only types reachable from its public signatures,
			// superinterfaces and superclass are copied.
			findClassesToCopy(loadedSEIClass);
			copyClasses();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Depth-first walk that records a class, then recurses into the element types of each public
	 * method's parameters and return type, its interfaces and its superclass. Adding the name
	 * before recursing stops cycles, such as a type whose method returns itself. Example: for SEI
	 * com.acme.Quote with method Item[] list(int n), Item[] reduces to com.acme.Item and is
	 * visited, int has no dot and is skipped, and the java.rmi.Remote interface is skipped by its
	 * prefix.
	 */
	private void findClassesToCopy(Class _class) {
		
		_class = getBaseClassFromArray(_class);
		// The prefix test drops every name starting with "java", which covers javax packages as
		// well as java ones.
		if (_class.getName().startsWith("java"))
			return;

		if (classesToCopy.contains(_class.getName()))
			return;

		classesToCopy.add(_class.getName());

		Method [] methods = _class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class [] paramTypes = methods[i].getParameterTypes();
			for (int j = 0; j < paramTypes.length; j++) {
				Class localClass = getBaseClassFromArray(paramTypes[j]);
				// Primitive names such as int contain no dot, so they stop here, as do classes in
				// the default package.
				if (localClass.getName().indexOf(".") == -1)
					continue;
				if (localClass.getName().startsWith("java"))
					continue;
				
				findClassesToCopy(localClass);
			}
			Class returnType = methods[i].getReturnType();
			
			Class localClass = getBaseClassFromArray(returnType);
			if (localClass.getName().indexOf(".") == -1)
				continue;
			
			if (localClass.getName().startsWith("java"))
				continue;
			System.out.println(returnType.getName());
			findClassesToCopy(localClass);
		}
		Class[] interfaces = _class.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Class localClass = getBaseClassFromArray(interfaces[i]);
			
			if (localClass.getName().startsWith("java"))
				continue;
			
			findClassesToCopy(localClass);
		}
		// For an interface such as the SEI, getSuperclass returns null, so only its
		// superinterfaces are followed.
		Class superClass = _class.getSuperclass();
		if (superClass != null) {
			
			Class localClass = getBaseClassFromArray(superClass);
			
			if (localClass.getName().startsWith("java"))
				return;
			
			findClassesToCopy(localClass);
		}
	}
	/**
	 * Strips any number of array dimensions, e.g. String[][] becomes String; a non-array class
	 * comes back unchanged.
	 */
	protected Class getBaseClassFromArray(Class _class) {
		Class result = _class;
		while (result.isArray()){
			result = result.getComponentType();
		}
		return result;
	}
	private void updateMappings() {
		int lastDot = loadedSEIClass.getName().lastIndexOf(".");
		String pkg = loadedSEIClass.getName().substring(0,lastDot);
		
		if (!pkg2NsMap.containsKey(pkg)) {
			// The SEI package is handled first, so when both classes share a package it gets the
			// SEI's target namespace.
			pkg2NsMap.put(pkg, getTargetNamespace());
		}
		
		lastDot = getImplClassName().lastIndexOf(".");
		pkg = getImplClassName().substring(0,lastDot);
		
		if (!pkg2NsMap.containsKey(pkg)) {
			pkg2NsMap.put(pkg, pkg2NS(implClassName));
		}
	}

	/**
	 * Puts kernel.jar and launcher.jar from the install dir's lib, then the API classpath and
	 * getClasspath, on javac's classpath. Compile exceptions are logged as a warning and not
	 * rethrown, so newArchive goes on; an implementation class that failed to compile shows up
	 * later as a null from getImplClass.
	 */
	protected void compileGeneratedClasses() throws IOException {
		JavacCommand javac = (JavacCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JavacCommand");

		// If obnefen.install.dir is unset, the literal text "null" ends up in both jar paths.
		String classPath =
				new StringBuffer(String.valueOf(System.getProperty("obnefen.install.dir")))
		.append(File.separator)
		.append("lib")
		.append(File.separator)
		.append("kernel.jar")
		.append(File.pathSeparator)
		.append(System.getProperty("obnefen.install.dir"))
		.append(File.separator)
		.append("lib")
		.append(File.separator)
		.append("launcher.jar")
		.append(File.pathSeparator)
		.append(Util.getAPIClasspath())
		.append(File.pathSeparator)
		.append(getClasspath())
		.toString();
		
		// Sized to the list, so the loop below fills every slot in iteration order.
		String [] sourceFiles = new String[generatedJavaFiles.size()];
		
		Iterator iter = generatedJavaFiles.iterator();
		int counter = 0;
		while (iter.hasNext()) {
			String javaFilePath = (String) iter.next();
			sourceFiles[counter] =  classesDir.openFile(javaFilePath).getFile().getAbsolutePath();
			counter++;
		}		
		
		javac.setClassPath(classPath);
		javac.setExtDir(System.getProperty("java.ext.dirs"));
		javac.setSourceFiles(sourceFiles);
		try {
			// Nothing to compile when no implementation stub was generated.
			if (javac.validate())
				javac.execute();
		} catch (Exception ex) {
			getManagementCommandLog().warn("Error while compiling generated classes", ex);
			// TODO what should be done here (rethrow?)
		}
	}

	private String getClasspath() {
		return null;
	}

	/**
	 * For each loader directory and each collected name, converts the name to a path such as
	 * com/acme/Item.class and compares it with each entry of that directory's recursive listing.
	 * On a match, it copies the file into the same package path under classesDir. Nested classes
	 * work because getName yields Outer$Inner, which becomes com/acme/Outer$Inner.class.
	 */
	protected void copyClasses() throws IOException {
		DirHandle [] dirHandles = seiClassLoader.getDirs();
				
		for (int i = 0; i < dirHandles.length; i++) {

			Iterator iter = classesToCopy.iterator();
			while (iter.hasNext()) {
				String class2Copy = className2ClassFileName((String) iter.next());

				// A match needs the listing entries in the same slash-separated relative form that
				// className2ClassFileName produces.
				String [] files = dirHandles[i].rlist();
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
	 * Takes a path such as com/acme/Item.class and creates com/acme under classesDir. A path
	 * without a slash gives lastSlash -1, and substring then throws.
	 */
	protected DirHandle getPackageDir(String className) throws IOException {
		int lastSlash = className.lastIndexOf("/");
		String packageString = className.substring(0, lastSlash);
	
		return classesDir.createDir(packageString);
		
	}

	/**
	 * Example: com.acme.Item becomes com/acme/Item.class.
	 */
	protected String className2ClassFileName(String className) {
		return new StringBuffer().append(className.replace('.', '/')).append(".class").toString();
	}

	/**
	 * Writes <portTypeName>.wsdl into wsdlDir, the same name makeNewWebservicesXml puts in the
	 * descriptor, so both must read the same port type name. The endpoint address comes from
	 * getLocation.
	 */
	protected void makeNewWSDLFile() throws IOException {
		WebservicesCreateWSDLCommand wsdlGen = new WebservicesCreateWSDLCommandImpl();
		wsdlGen.setBindingName(getBindingName());
		wsdlGen.setClasspath(getClasspath());
		wsdlGen.setInputSEIName(getSEIClass().getName());
		wsdlGen.setLocation(getLocation());
		wsdlGen.setManagementCommandLog(getManagementCommandLog());
		wsdlGen.setOutputWSDLFile(wsdlDir.createFile(new StringBuffer().append(getPortTypeName()).append(".wsdl").toString()).getFile());
		wsdlGen.setPortTypeName(getPortTypeName());
		wsdlGen.setServiceName(getServiceName());
		wsdlGen.setTargetNamespace(getTargetNamespace());
		
		// When validation fails, no WSDL is written and an IOException is raised. Execution errors
		// are raised as IOException.
		if (wsdlGen.validate()) {
			try {
				wsdlGen.execute();
			} catch (Exception e) {
				throw (IOException) new IOException("Error while generating WSDL file: " + e.getMessage()).initCause(e);
			}	
		} else {
			throw new IOException("WSDL generation could not be validated");
		}		
	}

	/**
	 * Builds the servlet metamodel from the implementation class, URL pattern and context root,
	 * then serializes it. It sets the Servlet 2.4 schema attributes on the fresh root before
	 * merging with any existing web.xml. It records the new servlet name in serviceImplBeanLink.
	 */
	protected WebApplication makeNewWebXml() throws IOException {
		// create the web.xml file
		WebGenTool webGenTool = new WebGenTool();
		WebApplication webApp = webGenTool.makeNewMetaModel(getImplClassName(), getUrlPattern(), getContextRoot());
		WarModelDumper warModelDumper = new WarModelDumper();
		Document webAppDoc = warModelDumper.dump(webApp);
		Element documentElement = webAppDoc.getDocumentElement();
		documentElement.setAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd");
		documentElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		documentElement.setAttribute("xmlns", "http://java.sun.com/xml/ns/j2ee");
		documentElement.setAttribute("version", "2.4");

		webAppDoc = WebservicesCreateServiceCommandImpl.merge(infDir, "web.xml", webAppDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("web.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(webAppDoc, writer);
		writer.flush();
		writer.close();
		serviceImplBeanLink = webGenTool.getLatestAddedServletName();
		return webApp;
	}
	
	/**
	 * getImplClass loads from classesDir, so the compiled implementation must already be there; if
	 * loading fails, a null class is passed on. The endpoint string is contextRoot/urlPattern,
	 * e.g. QuoteImpl/QuoteImpl when both take their defaults.
	 */
	private EjbJar makeNewEjbJarXml() throws IOException {
		// create the ejb-jar.xml file
		EjbJarGenTool ejbJarGenTool = new EjbJarGenTool();
		
		EjbJar ejbJar = ejbJarGenTool.makeNewMetaModel(loadedSEIClass, getImplClass(), new StringBuffer().append(getContextRoot()).append("/").append(getUrlPattern()).toString(), getPortTypeName());
		
		EjbJarModelDumper ejbJarModelDumper = new EjbJarModelDumper();
		Document ejbJarDoc = ejbJarModelDumper.dump(ejbJar);
		
		Element documentElement = ejbJarDoc.getDocumentElement();
		documentElement.setAttribute("version", "2.1");
		documentElement.setAttribute("xmlns", "http://java.sun.com/xml/ns/j2ee");
		documentElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		documentElement.setAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd");
		
		ejbJarDoc = WebservicesCreateServiceCommandImpl.merge(infDir, "ejb-jar.xml", ejbJarDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("ejb-jar.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(ejbJarDoc, writer);
		writer.flush();
		writer.close();
		serviceImplBeanLink = ejbJarGenTool.getLatestAddedEJBName();
		return ejbJar;
	}

	/**
	 * Accepts either the EjbJar or the WebApplication, since both are J2EEModule. The DOCTYPE line
	 * is written by hand after the merge, ahead of the pretty-printed body.
	 */
	protected void makeNewObnefenAppConf(J2EEModule j2eeModule) throws IOException {
		ObnefenAppConfModelDumper obnefenModelDumper = new ObnefenAppConfModelDumper();
		Document obnefenDoc = obnefenModelDumper.dump(j2eeModule);
					
		obnefenDoc = WebservicesCreateServiceCommandImpl.merge(infDir, "obnefen-app-conf.xml", obnefenDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("obnefen-app-conf.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		writer.write("<!DOCTYPE obnefen-app-conf PUBLIC '-//Obnefen, AS.//DTD Application Configuration//EN' 'http://www.obnefen.com/j2ee/dtds/obnefen-app-conf_2_0.dtd'>\n\n");

		prettyPrinter.prettyPrint(obnefenDoc, writer);
		writer.flush();
		writer.close();
	}
	
	protected WebService makeNewWebservicesXml() throws IOException {
		QName wsdlPort = new QName(getTargetNamespace(), getPortTypeName());
		
		WebservicesGenTool webservicesGenTool = new WebservicesGenTool();
		
		WebService webService;
		
		// createNewMetaModel for webservices.xml
		if (isEJB) {
			webService = webservicesGenTool.makeNewMetaModel(getServiceName(), 
				new StringBuffer().append("META-INF/wsdl/").append(getPortTypeName()).append(".wsdl").toString(),
								"META-INF/mapping.xml");
		} else {
			webService = webservicesGenTool.makeNewMetaModel(getServiceName(), 
					new StringBuffer().append("WEB-INF/wsdl/").append(getPortTypeName()).append(".wsdl").toString(),
									"WEB-INF/mapping.xml");
		}
		
		// add portComponent to the metamodel in order to get that dumped to xml
		webservicesGenTool.addPortComponent(webService, getLoadedSEIClass(), wsdlPort, serviceImplBeanLink, isEJB);
		
		WebserviceModelDumper webservicesModelDumper = new WebserviceModelDumper();
		Document webservicesDoc = webservicesModelDumper.dump(new WebService[]{webService});
		
		webservicesDoc = WebservicesCreateServiceCommandImpl.merge(infDir, "webservices.xml", webservicesDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("webservices.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(webservicesDoc, writer);
		writer.flush();
		writer.close();
		return webService;
	}
	
	/**
	 * Uses the package-to-namespace map that updateMappings completed. It writes mapping.xml, the
	 * path makeNewWebservicesXml records in webservices.xml.
	 */
	protected void makeNewMappingFile(WebServiceInfo webServiceInfo) throws IOException {
		MappingGenTool mappingGenTool = new MappingGenTool();
		mappingGenTool.makeNewMetaModel(webServiceInfo, pkg2NsMap);
		
		JAXRPCMappingFileModelDumper jmfModelDumper = new JAXRPCMappingFileModelDumper();
		Document mappingDoc = jmfModelDumper.dump(webServiceInfo);
		
		mappingDoc = WebservicesCreateServiceCommandImpl.merge(infDir, "mapping.xml", mappingDoc);
		OutputStreamWriter writer = new OutputStreamWriter(infDir.createFile("mapping.xml").getOutputStream());
		writer.write("<?xml version=\"1.0\" ?>\n\n");
		prettyPrinter.prettyPrint(mappingDoc, writer);
		writer.flush();
		writer.close();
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
	 * returns the context root for the module
	 * @return context root for the module
	 */
	public String getContextRoot() {
		// Falls back to the simple name of the implementation class, e.g. com.acme.QuoteImpl gives
		// QuoteImpl. The default is recomputed on each call and not stored.
		if (contextRoot == null) {
			String [] parts = getImplClassName().split("\\.");
			return parts[parts.length-1];
		} else {	
			return contextRoot;
		}
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	/**
	 * returns the url-pattern for the servlet implementing the service
	 * @return url-pattern for the servlet
	 */
	public String getUrlPattern() {	
		if (urlPattern == null) {
			String [] parts = getImplClassName().split("\\.");
			return parts[parts.length-1];
		} else {
			return urlPattern;
		}
	}
	
	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;

	}

	public void addPkg2NsMapping(String _package, String namespaceURI) {
		pkg2NsMap.put(_package, namespaceURI);
	}

	public void setOutputArchive(File outputArchive) {
		this.outputArchive = outputArchive;
	}

	public void setTargetNamespace(String tns) {
		this.targetNamespace = tns;
	}

	/**
	 * Static cache of the java.rmi.Remote class, shared by all instances and filled on the first
	 * validate.
	 */
	static Class remoteClass;

	/**
	 * Loads and initializes the SEI through a fresh loader over the thread's context class loader.
	 * It returns false, with a log message, if the class is missing or is not a subtype of
	 * java.rmi.Remote. seiClassName must be set, since Class.forName throws NullPointerException
	 * on null.
	 */
	public boolean validate() {
		seiClassLoader = new DirHandleClassLoader(Thread.currentThread().getContextClassLoader());
		if (getClasspath() != null) {
			seiClassLoader.appendClasspath(getClasspath());
			seiClassLoader.appendClasspath(System.getProperty("user.dir"));
		}
		try {
			loadedSEIClass = Class.forName(seiClassName, true, seiClassLoader);
		} catch (ClassNotFoundException e) {
			getManagementCommandLog().info("Could not load specified service endpoint interface: " + seiClassName);
			return false;
		}
		
		Class remote = remoteClass;
		if (remote == null) {
			try {
				remote = Class.forName("java.rmi.Remote");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			remoteClass = remote;
		}

		// the SEI class is valid only if it is derived from java.rmi.Remote
		if (!remote.isAssignableFrom(loadedSEIClass)) {
			getManagementCommandLog().info("Specified service endpoint interface is not valid since it does not extend java.rmi.Remote");
			return false;
		}

		return true;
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
	 * The default needs loadedSEIClass, so it works only after validate; it is recomputed on each
	 * call and not stored.
	 */
	public String getTargetNamespace() {
		if (targetNamespace == null) {
			return pkg2NS(loadedSEIClass.getName());
		}
		return targetNamespace;
	}

	protected String pkg2NS(String className) {
		String [] parts = className.split("\\.");
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://");
		boolean first = true;
		for (int i=parts.length-2; i > -1; i--) {
			if (!first) {
				buffer.append(".");
			}
			buffer.append(parts[i]);
			first = false;
		}
		return buffer.toString();
	}

	/**
	 * Host and port are fixed; only the context root and URL pattern vary.
	 */
	public String getLocation() {
		return new StringBuffer().append("http://localhost:8080/").append(getContextRoot()).append("/").append(getUrlPattern()).toString();
	}

	public String getImplClassName() {
		return implClassName;
	}

	/**
	 * Builds a loader over classesDir with seiClassLoader as parent, so classesDir must be set by
	 * newArchive and validate must have run. On failure it logs and returns null, and a later call
	 * tries again because nothing is cached.
	 */
	public Class getImplClass() {
		if (loadedImplClass != null)
			return loadedImplClass;
		
		// Create new Class loader for loading the generated classes
		DirHandleClassLoader genClassesCL = new DirHandleClassLoader(seiClassLoader, classesDir);
		
		try {
			loadedImplClass = Class.forName(getImplClassName(), true, genClassesCL);
			
		} catch (ClassNotFoundException e) {
			getManagementCommandLog().info("Could not load generated implementation stub: " + getImplClassName());
			// TODO should the compileGeneratedClasses have compiled the implementation stub?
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
	 * Defaults are cached into the fields on first use, so a later setImplClassName does not
	 * change them. Example: QuoteImpl gives service QuoteImplService, port type QuoteImpl and
	 * binding QuoteImplBinding.
	 */
	public String getServiceName() {
		if (serviceName == null) {
			int lastDot = getImplClassName().lastIndexOf(".");
			serviceName = new StringBuffer().append(getImplClassName().substring(lastDot+1)).append("Service").toString();	
		}

		return serviceName;
	}
	public String getPortTypeName() {
		if (portTypeName == null) {
			int lastDot = getImplClassName().lastIndexOf(".");
			portTypeName =getImplClassName().substring(lastDot+1);
		}
		return portTypeName;
	}
	public String getBindingName() {
		if (bindingName == null) {
			int lastDot = getImplClassName().lastIndexOf(".");
			bindingName = new StringBuffer().append(getImplClassName().substring(lastDot+1)).append("Binding").toString();	
		}
		return bindingName;
	}
	

	private String seiClassName;
	public void setSEIClassName(String seiClassName) {
		this.seiClassName = seiClassName;
	}
	/**
	 * Same value as getLoadedSEIClass; null until validate succeeds.
	 */
	public Class getSEIClass() {
		return loadedSEIClass;
	}
	
}
