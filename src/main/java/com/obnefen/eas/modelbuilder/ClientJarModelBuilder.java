/*
 * Builds an application-client model from a client jar by registering three visitor objects with
 * the base builder, two of which are handed the client-jar visitor. preBuild expands the client's
 * class path and gives the web-services visitor three new verifiers, while visitManifest reads
 * Main-Class into both this builder and the client-jar visitor. postBuild builds a JAX-RPC mapping
 * model for each collected web service reference that names a mapping file, then logs every
 * verifier warning before any verifier error. postBuild reads the verifiers that preBuild creates,
 * so preBuild must run first or the verifier fields are still null.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortReferenceVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceReferenceVerifier;
import com.obnefen.eas.modelbuilder.visitors.ClientJarVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.ConnectorClientVisitMethods;
import com.obnefen.eas.modelbuilder.visitors.WebServicesClientVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;

import org.apache.log4j.Category;

/**
 * Creates a ApplicationClient meta-model object from a J2EE Client Jar file
 */
public class ClientJarModelBuilder extends ModelBuilder
{
   private static final Category log = Category.getInstance(ClientJarModelBuilder.class.getName());
   /**
    * Holds the manifest's Main-Class value; it stays null when the manifest lacks that attribute.
    */
   protected String mainClassName;
   protected ClientJarVisitMethods clientJarVisitMethods;
   protected WebServicesClientVisitMethods webServicesClientVisitMethods;

   private ConnectorClientVisitMethods connectorClientVisitMethods;
   /**
    * These three verifiers are null until preBuild runs, and postBuild reads them.
    */
   protected WebServicePortReferenceVerifier webServicePortReferenceVerifier;
   protected WebServiceReferenceVerifier webServiceReferenceVerifier;
   protected WebServiceHandlerVerifier webServiceHandlerVerifier;

   public ClientJarModelBuilder(
      Namespace parentTop, 
      DirHandle topDir, 
      String uri, 
      MetaModelFactory factory,
      boolean xmlValidating)
   {
      super(parentTop, topDir, uri, factory, xmlValidating, null);

      clientJarVisitMethods = new ClientJarVisitMethods(factory, this);
      addVisitMethodObject(clientJarVisitMethods);

      // Receives the client-jar visitor as well as this builder, so the web-services visitor is
      // built around the same client-jar visitor object that was registered just above.
      webServicesClientVisitMethods = new WebServicesClientVisitMethods(
         factory, 
         this, 
         clientJarVisitMethods);
      addVisitMethodObject(webServicesClientVisitMethods);
      
      //ConnectorClientVisitMethods
   
      connectorClientVisitMethods = new ConnectorClientVisitMethods(
         factory, 
         this, 
         clientJarVisitMethods);
      addVisitMethodObject(connectorClientVisitMethods);

   }

   protected  void preBuild()
   {
      ((ApplicationClient) getTop()).expandClassPath("");

      // Each preBuild call creates new verifiers and passes them to the web-services visitor, so
      // its findings can be read back here in postBuild.
      webServicePortReferenceVerifier = new WebServicePortReferenceVerifier();
      webServicesClientVisitMethods.setWebServicePortRefVerifier(webServicePortReferenceVerifier);

      webServiceReferenceVerifier = new WebServiceReferenceVerifier();
      webServicesClientVisitMethods.setWebServiceRefVerifier(webServiceReferenceVerifier);

      webServiceHandlerVerifier = new WebServiceHandlerVerifier();
      webServicesClientVisitMethods.setWebServiceHandlerVerifier(webServiceHandlerVerifier);
   }//preBuild

   protected  void postBuild()
   {
      // Only references that name a JAX-RPC mapping file get a JavaWSDLMapping; the others are
      // left without one.
      List webServiceRefsList = webServicesClientVisitMethods.getWebServiceRefs();
      Iterator iter = webServiceRefsList.iterator();
      while (iter.hasNext())
      {
         WebServiceReference element = (WebServiceReference)iter.next();
         String jaxrpcMappingFile = element.getJAXRPCMappingFile();
         if (jaxrpcMappingFile != null)
         {
            // The mapping is parsed from the same top directory, and the result is cast to
            // JavaWSDLMapping; setWsdlFileName is then given the mapping-file path.
            JavaWSDLMapping javaWSDLMapping = (JavaWSDLMapping) new JAXRPCMappingFileModelBuilder(topDir, element, factory, xmlValidating).build();
            javaWSDLMapping.setWsdlFileName(jaxrpcMappingFile);
            element.setJavaWSDLMapping(javaWSDLMapping);
         }
      }


      // Each warning and error iterator is reset so the loops below start from the first finding.
      webServicePortReferenceVerifier.resetWarningIterator();
      webServicePortReferenceVerifier.resetErrorIterator();

      webServiceReferenceVerifier.resetWarningIterator();
      webServiceReferenceVerifier.resetErrorIterator();

      webServiceHandlerVerifier.resetWarningIterator();
      webServiceHandlerVerifier.resetErrorIterator();

      // The three warning loops run before the three error loops, so all warnings appear in the
      // log ahead of all errors.
      while (webServicePortReferenceVerifier.hasNextWarning())
         log.warn( webServicePortReferenceVerifier.nextWarning().getText());

      while (webServiceReferenceVerifier.hasNextWarning())
         log.warn( webServiceReferenceVerifier.nextWarning().getText());

      while (webServiceHandlerVerifier.hasNextWarning())
         log.warn( webServiceHandlerVerifier.nextWarning().getText());

      while (webServicePortReferenceVerifier.hasNextError())
         log.error( webServicePortReferenceVerifier.nextError().getText());

      while (webServiceReferenceVerifier.hasNextError())
         log.error( webServiceReferenceVerifier.nextError().getText());

      while (webServiceHandlerVerifier.hasNextError())
         log.error( webServiceHandlerVerifier.nextError().getText());

   }//postBuild

   protected String getDescriptorPath()
   {
      // File.separator makes this "META-INF/application-client.xml" on Unix and uses a backslash
      // on Windows.
      return "META-INF" + File.separator + "application-client.xml";
   }

   protected void visitManifest(Attributes attr)
   {
      super.visitManifest(attr);

      mainClassName = attr.getValue("Main-Class");
      if (log.isDebugEnabled())
         log.debug("Main class: " + mainClassName);

      // A missing Main-Class is only logged; the null value is still passed on to the client-jar
      // visitor.
      if (mainClassName == null)
      {
          log.error("Main class not specified in manifest for application client " + topDir);
      }

      clientJarVisitMethods.setMainClassName(mainClassName);
   }

   public Namespace createRootElement()
   {
      return factory.createApplicationClient();
   }

}//class ClientJarModelBuilder
