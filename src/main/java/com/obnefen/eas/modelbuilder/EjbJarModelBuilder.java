/*
 * Turns an EJB jar's descriptors into an EjbJar model by plugging into the base model builder. The
 * constructor registers the EJB, web service client and connector client visit methods, and
 * preBuild gives them new verifiers. postBuild adds the optional web services model, the JAX-RPC
 * mappings and the Obnefen configuration, then logs what the verifiers found. The verifier fields
 * link the two hooks, so preBuild must run in a build before postBuild reads them.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.modelbuilder.newverifier.EntityBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.MessageDrivenBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.SessionBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.Verifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortReferenceVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceReferenceVerifier;
import com.obnefen.eas.modelbuilder.visitors.ConnectorClientVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.EJBVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.WebServicesClientVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Builds the metamodel for an EJB jar from its META-INF/ejb-jar.xml, then from its
 * webservices.xml, JAX-RPC mapping files and, at top level, its Obnefen descriptor.
 */
public class EjbJarModelBuilder extends ModelBuilder
{
	/**
	 * Receives every warning and error text that the verifiers collect, in postBuild.
	 */
	private static final Category log = Category.getInstance(EjbJarModelBuilder.class.getName());

	/**
	 * Replaced on each preBuild and read back in postBuild; if postBuild ran without a preBuild
	 * first, the verifier array there would hold nulls.
	 */
	protected SessionBeanVerifier sessionBeanVerifier;
	protected EntityBeanVerifier entityBeanVerifier;
	protected MessageDrivenBeanVerifier messageDrivenBeanVerifier;
	protected WebServicePortReferenceVerifier webServicePortReferenceVerifier;
	protected WebServiceReferenceVerifier webServiceReferenceVerifier;
	protected WebServiceHandlerVerifier webServiceHandlerVerifier;
	protected EJBVisitMethods ejbVisitMethods;
	/**
	 * Its getWebServiceRefs() supplies the references that postBuild walks to attach JAX-RPC
	 * mappings.
	 */
	protected WebServicesClientVisitMethods webServicesClientVisitMethods;
	protected ConnectorClientVisitMethods connectorClientVisitMethods;

	public EjbJarModelBuilder(Namespace parentTop, DirHandle topDir, String uri, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor)
	{
		super(parentTop, topDir, uri, factory, xmlValidating, obnefenDescriptor);

		// ejbVisitMethods first: the client visitors take it as a constructor argument.
		ejbVisitMethods = new EJBVisitMethods(factory, this);
		addVisitMethodObject(ejbVisitMethods);

		webServicesClientVisitMethods = new WebServicesClientVisitMethods(factory, this, ejbVisitMethods);
		addVisitMethodObject(webServicesClientVisitMethods);

		connectorClientVisitMethods = new ConnectorClientVisitMethods(factory, this, ejbVisitMethods);
		addVisitMethodObject(connectorClientVisitMethods);
	}

	/**
	 * Fresh verifiers for every build, handed to the visit methods before the parse; then the
	 * jar itself goes on the class path the bean classes are loaded from.
	 */
	protected void preBuild()
	{
		// Each verifier is kept in a field as well as handed to its visitor, because postBuild
		// reads the warnings and errors from the field.
		sessionBeanVerifier = new SessionBeanVerifier();
		ejbVisitMethods.setSessionBeanVerifier(sessionBeanVerifier);
		entityBeanVerifier = new EntityBeanVerifier();
		ejbVisitMethods.setEntityBeanVerifier(entityBeanVerifier);
		messageDrivenBeanVerifier = new MessageDrivenBeanVerifier();
		ejbVisitMethods.setMessageDrivenBeanVerifier(messageDrivenBeanVerifier);

		webServicePortReferenceVerifier = new WebServicePortReferenceVerifier();
		webServicesClientVisitMethods.setWebServicePortRefVerifier(webServicePortReferenceVerifier);
		webServiceReferenceVerifier = new WebServiceReferenceVerifier();
		webServicesClientVisitMethods.setWebServiceRefVerifier(webServiceReferenceVerifier);
		webServiceHandlerVerifier = new WebServiceHandlerVerifier();
		webServicesClientVisitMethods.setWebServiceHandlerVerifier(webServiceHandlerVerifier);

		((EjbJar) getTop()).expandClassPath("");
	}

	protected void postBuild()
	{
		// The cast relies on top being an EjbJar, the kind that createRootElement makes.
		EjbJar ejbJar = (EjbJar) top;

		// The web services descriptor is optional: when the file is absent this step is skipped
		// and the rest of postBuild still runs.
		if (topDir.openFile(WebServicesModelBuilder.WEBSERVICES_JAR_DESCRIPTOR_PATH) != null) {
			new WebServicesModelBuilder(topDir, ejbJar, factory, xmlValidating).build();
		}

		// References that name a JAX-RPC mapping file get that mapping.
		Iterator iter = webServicesClientVisitMethods.getWebServiceRefs().iterator();
		// Every reference the client visitor gathered is checked; one that names no mapping file
		// is left as it is.
		while (iter.hasNext()) {
			WebServiceReference element = (WebServiceReference) iter.next();
			String jaxrpcMappingFile = element.getJAXRPCMappingFile();
			if (jaxrpcMappingFile != null) {
				// The mapping is built from topDir with the reference passed in. The mapping
				// file's name is stored on the result as its WSDL file name, and the result is
				// attached back to the reference.
				JavaWSDLMapping mapping = (JavaWSDLMapping) new JAXRPCMappingFileModelBuilder(topDir, element, factory,
						xmlValidating).build();
				mapping.setWsdlFileName(jaxrpcMappingFile);
				element.setJavaWSDLMapping(mapping);
			}
		}

		// Only a top level jar reads the Obnefen descriptor; in an ear the ear's covers it.
		if (uri == null) {
			new ObnefenAppConfModelBuilder(topDir, ejbJar, factory, xmlValidating, obnefenDescriptor).build();
		}

		// All warnings first, then all errors.
		Verifier[] verifiers = new Verifier[] { sessionBeanVerifier, entityBeanVerifier, messageDrivenBeanVerifier,
				webServicePortReferenceVerifier, webServiceReferenceVerifier, webServiceHandlerVerifier };
		// Each verifier's warning iterator is reset before it is drained, and the verifiers are
		// taken in array order, session beans first.
		for (int i = 0; i < verifiers.length; i++) {
			verifiers[i].resetWarningIterator();
			while (verifiers[i].hasNextWarning()) {
				log.warn(verifiers[i].nextWarning().getText());
			}
		}
		// Errors are only logged: postBuild neither throws nor stops for them, however many a
		// verifier holds.
		for (int i = 0; i < verifiers.length; i++) {
			verifiers[i].resetErrorIterator();
			while (verifiers[i].hasNextError()) {
				log.error(verifiers[i].nextError().getText());
			}
		}
	}

	protected String getDescriptorPath()
	{
		// Joined with File.separator, e.g. META-INF\ejb-jar.xml on Windows and
		// META-INF/ejb-jar.xml on Unix-like systems.
		return "META-INF" + File.separator + "ejb-jar.xml";
	}

	public Namespace createRootElement()
	{
		// Makes a new EjbJar from the factory on each call; preBuild and postBuild cast the top
		// element to EjbJar, so this must stay an EjbJar.
		return factory.createEjbJar();
	}
}
