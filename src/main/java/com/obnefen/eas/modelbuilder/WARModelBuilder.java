/*
 * Builds the metamodel of a web application archive around a WebApplication root. The constructor
 * registers three visit-method objects, and the web-services and connector client ones are also
 * given the WAR visit methods. preBuild must run before postBuild: it creates the four verifiers
 * that postBuild reads, hands three of them to the web-services client visit methods, and sets the
 * classpath from WEB-INF/classes and the jars in WEB-INF/lib. postBuild then verifies the
 * collected elements and registers tag libraries. It runs the post-fixups, builds web services,
 * JAX-RPC mapping, application configuration and portlet models, and finally logs every verifier
 * message.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.modelbuilder.newverifier.WARVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortReferenceVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceReferenceVerifier;
import com.obnefen.eas.modelbuilder.visitors.ConnectorClientVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.WARVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.WebServicesClientVisitMethods;
import com.obnefen.eas.util.Util;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class WARModelBuilder extends ModelBuilder
{
	private static final Category log = Category
			.getInstance(WARModelBuilder.class.getName());

	/**
	 * Null until preBuild assigns it; postBuild dereferences all four verifiers, so it depends on
	 * preBuild having run first.
	 */
	protected WARVerifier warVerifier;
	protected WebServicePortReferenceVerifier webServicePortReferenceVerifier;
	protected WebServiceReferenceVerifier webServiceReferenceVerifier;
	protected WebServiceHandlerVerifier webServiceHandlerVerifier;
	protected WARVisitMethods warVisitMethods;
	protected WebServicesClientVisitMethods webServicesClientVisitMethods;
	protected ConnectorClientVisitMethods connectorClientVisitMethods;

	public WARModelBuilder(Namespace parentTop, DirHandle topDir, String uri, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor)
	{
		super(parentTop, topDir, uri, factory, xmlValidating, obnefenDescriptor);

		// add the visit methods

		warVisitMethods = new WARVisitMethods(factory, this);
		addVisitMethodObject(warVisitMethods);

		// Registered after warVisitMethods so that the existing instance can be passed in,
		// together with this builder.
		webServicesClientVisitMethods = new WebServicesClientVisitMethods(factory, this, warVisitMethods);
		addVisitMethodObject(webServicesClientVisitMethods);

		connectorClientVisitMethods = new ConnectorClientVisitMethods(factory, this, warVisitMethods);
		addVisitMethodObject(connectorClientVisitMethods);
	}

	protected void preBuild()
	{

		warVerifier = new WARVerifier();
		webServicePortReferenceVerifier = new WebServicePortReferenceVerifier();
		webServiceReferenceVerifier = new WebServiceReferenceVerifier();
		webServiceHandlerVerifier = new WebServiceHandlerVerifier();

		// These are the same instances postBuild later drains, so anything the visit methods
		// record through them reaches the final log.
		webServicesClientVisitMethods.setWebServiceHandlerVerifier(webServiceHandlerVerifier);
		webServicesClientVisitMethods.setWebServicePortRefVerifier(webServicePortReferenceVerifier);
		webServicesClientVisitMethods.setWebServiceRefVerifier(webServiceReferenceVerifier);

		// The cast relies on the root being the WebApplication that createRootElement makes.
		WebApplication webApp = (WebApplication)getTop();

		// EAS Manifest
		webApp.handleManifest(topDir);

		// Compute the classpath
		webApp.expandClassPath("WEB-INF/classes");

		// openDir returns null for a missing directory, which is the only case that skips the jar
		// scan.
		DirHandle libDir = topDir.openDir("WEB-INF/lib");
		if (libDir != null) {
			if (log.isDebugEnabled()) {
				log.debug("found lib/ in WAR: " + libDir);
			}
			String[] fileNames = libDir.list();
			for (int i = 0; i < fileNames.length; i++) {
				// Only names ending in .jar are added, each as a path with a trailing "!", for
				// example "foo.jar" becomes "WEB-INF/lib/foo.jar!".
				if (fileNames[i].endsWith(".jar")) {
					webApp.expandClassPath("WEB-INF/lib/" + fileNames[i] + "!");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("no lib/ in WAR");
			}
		}
	}

	protected void postBuild()
	{
	    {
		  WebApplication webApp = (WebApplication)top;
		  warVerifier.verifyLoginConfig(webApp);

		  // Each element kind is checked in turn; findings stay inside warVerifier until the
		  // verification block near the end logs them.
		  ServletComponent[] servletComponent = (ServletComponent[])webApp.selectModelElements(new TypePredicate(ServletComponent.class), new ServletComponent[0]);
		  for ( int i = 0; i < servletComponent.length; i++) {
			  warVerifier.verifyServlet(servletComponent[i]);
		  }
		  JSPComponent[] jspComponent = (JSPComponent[])webApp.selectModelElements(new TypePredicate(JSPComponent.class), new JSPComponent[0]);
		  for ( int i = 0; i < jspComponent.length; i++) {
			  warVerifier.verifyJSP(jspComponent[i]);
		  }
		  ServletMapping[] servletMapping = (ServletMapping[])webApp.selectModelElements(new TypePredicate(ServletMapping.class), new ServletMapping[0]);
		  for ( int i = 0; i < servletMapping.length; i++) {
			  warVerifier.verifyServletMapping(servletMapping[i]);
		  }
		  FilterMapping[] filterMapping = (FilterMapping[])webApp.selectModelElements(new TypePredicate(FilterMapping.class), new FilterMapping[0]);
		  for ( int i = 0; i < filterMapping.length; i++) {
			  warVerifier.verifyFilterMapping(filterMapping[i]);
		  }
		}

		// Search for tld-files below WEB-INF
		DirHandle webInfDir = topDir.openDir("/WEB-INF");
		// WEB-INF itself is searched first, then each entry whose name does not start with lib or
		// classes; a name such as "library" is therefore also skipped.
		if (webInfDir != null) {
			findTldFiles(webInfDir, "/WEB-INF");
			String[] contents = webInfDir.list();
			for (int i = 0; i < contents.length; i++) {
				if (!contents[i].startsWith("lib") && !contents[i].startsWith("classes")) {
					DirHandle subDir = webInfDir.openDir(contents[i]);
					if (subDir != null) {
						findTldFiles(subDir, "/WEB-INF/" + contents[i]);
					}
				}
			}
		}

		// Load and register the taglibs from the jar files of WEB-INF/lib
		DirHandle dir = topDir.openDir("WEB-INF/lib");
		if (dir != null) {
			String[] fileNames = dir.list();
			WebApplication webApp = (WebApplication)top;
			webApp.getTagLibMap();
			for (int i = 0; i < fileNames.length; i++) {
				// Both jars and loose .tld files directly in WEB-INF/lib are registered, after the
				// WEB-INF search, so a URI already registered there keeps its earlier library.
				if (fileNames[i].endsWith(".jar") || fileNames[i].endsWith(".tld")) {
					loadAndRegisterTaglib("/WEB-INF/lib/" + fileNames[i]);
				}
			}
		}

		{ // Search the install directory for builtin tld files
			// topDir is pointed at the install volume's root for this search and restored in
			// finally, so later steps again see the archive even when the search throws.
			DirHandle savedTopDir = topDir;
			try {

				File rootInstallFile;
				rootInstallFile = Util.getFile("obnefen.install.dir");
				topDir = Volume.openVolume(rootInstallFile, null).getRootDir();
				// Any failure in this block, including a missing install directory, ends the
				// builtin search with a warning and does not stop the build.
				DirHandle installDir = topDir.openDir("lib").openDir("tld");
				if (installDir != null) {
					findTldFiles(installDir, "lib/tld");
				}
			} catch (Exception e) {
				log.warn("Error searching for builtin tld files", e);
			} finally {
				topDir = savedTopDir;
			}
		}

		// Load and register the tag-libs from the .tag and .tagx files of WEB-INF/tags
		dir = topDir.openDir("WEB-INF/tags");
		if (dir != null) {
			// Tag files under WEB-INF/tags are loaded by directory location, not by file name.
			findTagDirs(dir, "/WEB-INF/tags");
		}

		// Have all visit methods run their post-fixups
		Iterator runIt = warVisitMethods.postFixups.iterator();
		while (runIt.hasNext()) {
			Runnable runnable = (Runnable)runIt.next();
			runnable.run();
		}
		
		// The web-services model is built only when that descriptor file exists in the archive.
		if (topDir.openFile(WebServicesModelBuilder.WEBSERVICES_WAR_DESCRIPTOR_PATH) != null) {
			WebServicesModelBuilder wsmBuilder = new WebServicesModelBuilder(topDir, (WebApplication)top, factory, xmlValidating);
			wsmBuilder.build();
		}

		// run JAX-RPC model builders on jaxrpc mapping files
		{
			WebApplication webApp = (WebApplication)top;

			Iterator iter;

			// Get the web service references collected by the visit methods
			List webServiceRefsList;
			// References gathered by the web-services client visit methods while the descriptor
			// was visited.
			webServiceRefsList = webServicesClientVisitMethods.getWebServiceRefs();

			iter = webServiceRefsList.iterator();
			while( iter.hasNext() )
			{
				WebServiceReference element = (WebServiceReference)iter.next();
				String jaxrpcMappingFile = element.getJAXRPCMappingFile();

				// A reference without a mapping file gets no JavaWSDLMapping.
				if( jaxrpcMappingFile != null )
				{
					JAXRPCMappingFileModelBuilder builder = new JAXRPCMappingFileModelBuilder( 
							topDir, 
							element, 
							factory, 
							xmlValidating );

					JavaWSDLMapping mapping = (JavaWSDLMapping)builder.build();
					mapping.setWsdlFileName( jaxrpcMappingFile );
					element.setJavaWSDLMapping( mapping );
				}
			} // while elements in list of WebServiceRefs
			
			// Build the Obnefen application configuration when no uri is given
			if (uri == null) {
				ObnefenAppConfModelBuilder taBuilder = new ObnefenAppConfModelBuilder(topDir, webApp, factory, xmlValidating, obnefenDescriptor);
				taBuilder.build();
			}
		}

		//Do Verification
		{
			// Each iterator is reset first so draining starts at the first recorded message.
			// Order: WAR warnings, WAR errors, then the warnings of the three web-service
			// verifiers, then their errors.
			warVerifier.resetWarningIterator();
			warVerifier.resetErrorIterator();
			webServicePortReferenceVerifier.resetWarningIterator();
			webServicePortReferenceVerifier.resetErrorIterator();
			webServiceReferenceVerifier.resetWarningIterator();
			webServiceReferenceVerifier.resetErrorIterator();
			webServiceHandlerVerifier.resetWarningIterator();
			webServiceHandlerVerifier.resetErrorIterator();

			while (warVerifier.hasNextWarning()) {
				log.warn(warVerifier.nextWarning().getText());
			}

			while (warVerifier.hasNextError()) {
				log.error(warVerifier.nextError().getText());
			}

			while (webServicePortReferenceVerifier.hasNextWarning()) {
				log.warn(webServicePortReferenceVerifier.nextWarning().getText());
			}

			while (webServiceReferenceVerifier.hasNextWarning()) {
				log.warn(webServiceReferenceVerifier.nextWarning().getText());
			}

			while (webServiceHandlerVerifier.hasNextWarning()) {
				log.warn(webServiceHandlerVerifier.nextWarning().getText());
			}

			while (webServicePortReferenceVerifier.hasNextError()) {
				log.error(webServicePortReferenceVerifier.nextError().getText());
			}

			while (webServiceReferenceVerifier.hasNextError()) {
				log.error(webServiceReferenceVerifier.nextError().getText());
			}

			while (webServiceHandlerVerifier.hasNextError()) {
				log.error(webServiceHandlerVerifier.nextError().getText());
			}
		}
		
		// Handle the portlet.xml descriptor if it exist.
		if (Boolean.getBoolean("obnefen.portlets.disabled") == false) {
			if (topDir.openFile(PortletModelBuilder.PORTLET_DESCRIPTOR_PATH) != null) {
				PortletModelBuilder portletModelBuilder = new PortletModelBuilder(topDir,
					(WebApplication)top, 
					factory, 
					xmlValidating);
				portletModelBuilder.build();
			}
		}
	}

	/**
	 * Lists dir with rlist and registers each name ending in .tld under the given path prefix,
	 * e.g. path "/WEB-INF" and name "tags/x.tld" give "/WEB-INF/tags/x.tld". If rlist throws
	 * IOException, the error is logged and the directory counts as empty.
	 */
	protected void findTldFiles(DirHandle dir, String path)
	{
		String[] fileNames;
		try {
			fileNames = dir.rlist();
		}
		catch (IOException e) {
			log.error("Directive search for .tld files in directory " + dir.getPath() + " failed");
			fileNames = new String[0];
		}

		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].endsWith(".tld")) {
				loadAndRegisterTaglib(path + "/" + fileNames[i]);
			}
		}
	}

	/**
	 * Recurses through dir. A directory holding any .tag or .tagx file is loaded once, as a
	 * library at its own location, after the loop; e.g. "/WEB-INF/tags/a/b.tag" loads
	 * "/WEB-INF/tags/a". Each .tld name loads the directory location again, and other names are
	 * tried as subdirectories. Results are not added to the taglib map here.
	 */
	protected void findTagDirs(DirHandle dir, String location)
	{
		String[] fileNames = dir.list();
		boolean processed = false;
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].endsWith(".tag") || fileNames[i].endsWith(".tagx")) {
				processed = true;
			} else if (fileNames[i].endsWith(".tld")) {
				warVisitMethods.loadTagLibrary(location);
			} else {
				DirHandle childDir = dir.openDir(fileNames[i]);
				if (childDir != null) {
					findTagDirs(childDir, location + "/" + fileNames[i]);
				}
			}
		}

		if (processed) {
			warVisitMethods.loadTagLibrary(location);
		}
	}

	/**
	 * Loads the taglibs contained in the jar or tld file and registers them with the web application.
	 * 
	 * @param taglibUri The location of the jar or tld file
	 */
	protected void loadAndRegisterTaglib(String taglibUri)
	{
		TagLibrary[] libs = warVisitMethods.loadTagLibrary(taglibUri);
		// A null result from loadTagLibrary registers nothing.
		if (libs != null) {
			String uri;
			for (int i = 0; i < libs.length; i++) {
				uri = libs[i].getURI();
				if (uri != null) {
					// Surrounding spaces are trimmed, so " abc " and "abc" are treated as the same
					// key.
					uri = uri.trim();

					if (log.isDebugEnabled()) {
						log.debug("Loaded taglib, uri: " + uri + " location: " + taglibUri);
					}

					WebApplication webApp = warVisitMethods.getWebApplication();
					Map taglibMap = webApp.getTagLibMap(); // (key: uri, value: TagLib)

					// The first library seen for a URI wins: WEB-INF, then WEB-INF/lib, then the
					// install directory, as called from postBuild.
					if (!taglibMap.containsKey(uri)) {
						taglibMap.put(uri, libs[i]);
					}
				}
			}
		}
	}
	
	protected String getDescriptorPath()
	{
		// Uses the platform separator, giving "WEB-INF/web.xml" on Unix-like systems and
		// "WEB-INF\web.xml" on Windows.
		return "WEB-INF" + File.separator + "web.xml";
	}

	/**
	 * Keeps the rlist entries that start with "WEB-INF" and end with endPostfix. If rlist throws
	 * IOException, the error is logged and an empty iterator is returned.
	 */
	static Iterator searchByPostfix( DirHandle topDir, String endPostfix ) {
		ArrayList elements = new ArrayList();
		String[] searchResult = null;
		try {
			searchResult = topDir.rlist();

			for( int ix = 0; ix < searchResult.length; ix += 1 ) {
				if( searchResult[ ix ].startsWith( "WEB-INF" )
						&& searchResult[ ix ].endsWith( endPostfix ) ) {
					elements.add( searchResult[ ix ] );
				}
			}
		} catch( IOException ex ) {
			log.error( "searchByPostfix failed", ex );
			elements = new ArrayList();
		}
		return elements.iterator();
	}

	/**
	 * Appends path plus File.separator plus name for each entry ending with endPostfix, then
	 * recurses into every entry of the directory opened at path.
	 */
	private static void recSearch( DirHandle topDir, String endPostfix, String path, ArrayList addElements ) { 
		String[] contents;
		contents = topDir.openDir( path ).list();
		for( int i = 0; i < contents.length; i++ ) {
			if( contents[ i ].endsWith( endPostfix ) ) {
				addElements.add( path + File.separator + contents[ i ] );
			}
			recSearch( topDir, 
					endPostfix, 
					path + File.separator + contents[ i ], 
					addElements );
		}
	}

	/**
	 * The root is always a WebApplication with spec version "3.0"; preBuild and postBuild cast top
	 * to WebApplication on that basis.
	 */
	public Namespace createRootElement()
	{
		WebApplication webApp = factory.createWebApplication();
		webApp.setSpecVersion("3.0");

		return webApp;
	}
}
