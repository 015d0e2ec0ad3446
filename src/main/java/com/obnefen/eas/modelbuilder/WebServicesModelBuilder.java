/*
 * Builds the web-services part of the metamodel for a WAR or EJB jar. It finds webservices.xml in
 * the module's directory, lets the registered WebServicesVisitMethods turn it into WebService
 * elements, and afterwards attaches a Java-to-WSDL mapping to each one. preBuild must run before
 * postBuild, because postBuild reads the two verifiers that preBuild creates and hands to the
 * visit methods. postBuild logs the verifiers' warnings and errors, then builds one mapping model
 * for each collected web service.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortVerifier;
import com.obnefen.eas.modelbuilder.visitors.WebServicesVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class WebServicesModelBuilder extends ModelBuilder {

	private static final org.apache.log4j.Category log = org.apache.log4j.Category
			.getInstance(WebServicesModelBuilder.class.getName());

	// jar mount point
	public static final String WEBSERVICES_JAR_DESCRIPTOR_PATH = (new StringBuffer(
			"META-INF").append(File.separator).append("webservices.xml"))
			.toString();

	// war mount point
	public static final String WEBSERVICES_WAR_DESCRIPTOR_PATH = (new StringBuffer(
			"WEB-INF").append(File.separator).append("webservices.xml"))
			.toString();

	protected WebServicesVisitMethods webServicesVisitMethods;

	protected J2EEModule parentJ2eeModule; // web Application or EJB jar

	protected WebServicePortVerifier webServicePortVerifier;

	protected WebServiceHandlerVerifier webServiceHandlerVerifier;

	public WebServicesModelBuilder(DirHandle topDir,
			J2EEModule parentJ2eeModule, MetaModelFactory factory,
			boolean xmlValidating) {

		// The parent constructor receives null for its other arguments. top is then set to the
		// enclosing module, the same object the visit methods are given.
		super(null, topDir, null, factory, xmlValidating, null);
		this.parentJ2eeModule = parentJ2eeModule;
		this.top = this.parentJ2eeModule;
		webServicesVisitMethods = new WebServicesVisitMethods(factory, this,
				parentJ2eeModule);
		addVisitMethodObject(webServicesVisitMethods);
		setXmlValidating(xmlValidating);
	}

	/**
	 * Creates fresh port and handler verifiers on every build and passes them to the visit methods
	 * so those can record findings in them. postBuild depends on these fields being set here
	 * first.
	 */
	protected synchronized void preBuild() {
		webServicePortVerifier = new WebServicePortVerifier();
		webServicesVisitMethods.setWebServicePortVerifier(webServicePortVerifier);

		webServiceHandlerVerifier = new WebServiceHandlerVerifier();
		webServicesVisitMethods.setWebServiceHandlerVerifier(webServiceHandlerVerifier);
	}

	protected void postBuild() {
		// Each verifier's warning and error iterators are reset before the loops below read them
		// with hasNext and next.
		webServicePortVerifier.resetWarningIterator();
		webServicePortVerifier.resetErrorIterator();
		webServiceHandlerVerifier.resetWarningIterator();
		webServiceHandlerVerifier.resetErrorIterator();
		while (webServicePortVerifier.hasNextWarning()) {
			log.warn(webServicePortVerifier.nextWarning().getText());
		}
		while (webServicePortVerifier.hasNextError()) {
			log.error(webServicePortVerifier.nextError().getText());
		}
		while (webServiceHandlerVerifier.hasNextWarning()) {
			log.warn(webServiceHandlerVerifier.nextWarning().getText());
		}
		while (webServiceHandlerVerifier.hasNextError()) {
			log.error(webServiceHandlerVerifier.nextError().getText());
		}
		
		// ok here we will load up the JaxRPC Mapping file
		// and populate the JavaWSDLMapping
		List webServicesList = webServicesVisitMethods.getWebServices();
		// Each WebService the visit methods collected gets its own JAXRPCMappingFileModelBuilder
		// over the same directory, factory and validation flag. The resulting JavaWSDLMapping is
		// stored on that service.
		Iterator iter = webServicesList.iterator();
		while (iter.hasNext()) {
			WebService element = (WebService) iter.next();
			String jaxrpcMappingFile = element.getJAXRPCMappingFile();
			JavaWSDLMapping javaWSDLMapping = (JavaWSDLMapping) (new JAXRPCMappingFileModelBuilder(
					topDir, element, factory, xmlValidating)).build();
			// The mapping's WSDL file name is set to the value the service reports as its JAX-RPC
			// mapping file.
			javaWSDLMapping.setWsdlFileName(jaxrpcMappingFile);
			element.setJavaWSDLMapping(javaWSDLMapping);
		}
	}
	
	/**
	 * Picks the descriptor by module kind: a WebApplication looks in WEB-INF and an EjbJar looks
	 * in META-INF. Each path is joined with File.separator, so on Unix it is
	 * WEB-INF/webservices.xml. Returns null when the file cannot be opened or when the module is
	 * of any other type.
	 */
	protected String getDescriptorPath() {
		if (parentJ2eeModule instanceof WebApplication) {
			if (topDir.openFile(WEBSERVICES_WAR_DESCRIPTOR_PATH) != null) {
				log.debug("Will open webservices descriptor from WEB-INF");
				return WEBSERVICES_WAR_DESCRIPTOR_PATH;
			}
		} else if (parentJ2eeModule instanceof EjbJar) {
			if (topDir.openFile(WEBSERVICES_JAR_DESCRIPTOR_PATH) != null) {
				log.debug("Will open webservices descriptor from META-INF");
				return WEBSERVICES_JAR_DESCRIPTOR_PATH;
			}
		}
		return null;
	}

	/**
	 * Returns null, so this builder supplies no root namespace element.
	 */
	public Namespace createRootElement() {
		return null;
	}

}
