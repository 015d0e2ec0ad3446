/*
 * Builds an EnterpriseArchive model from an application descriptor. visitApplication sets the
 * name, description and spec version on the current top object and must run first, since the
 * module visitors add to that top. Each web, ejb, java or connector element gets its own model
 * builder. The builder shares this builder's top, top directory, factory and validation flag, and
 * it is run through buildModel. buildModel honours an alt-dd sibling element. A built module gets
 * its URI and is added to the top; a null result is logged and skipped.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.modelbuilder.ClientJarModelBuilder;
import com.obnefen.eas.modelbuilder.EjbJarModelBuilder;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.eas.modelbuilder.RARModelBuilder;
import com.obnefen.eas.modelbuilder.WARModelBuilder;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.IOException;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public
class EARVisitMethods
    extends AbstractVisitMethods
{
  private static final Category log;
  /**
   * Set by visitApplication; null before it runs.
   */
  protected EnterpriseArchive ear;


  public
  EARVisitMethods( final MetaModelFactory factory,
                   final ModelBuilder modelBuilder )
  {
    super( factory, modelBuilder );
  }


  public EnterpriseArchive
  getEnterpriseArchive()
  {
    return ear;
  }


  public void
  visitApplication( final Element elm )
  {
    // The top object must already be an EnterpriseArchive or this cast throws ClassCastException.
    ear = (EnterpriseArchive) getTop();

    ear.setName( AbstractVisitMethods.getTextChild( elm, "display-name" ) );
    ear.setDescription( AbstractVisitMethods.getTextChild( elm, "description" ) );

    // The version is the last space-separated word before the final "//" of the DOCTYPE public
    // id. For example, "-//X//DTD J2EE Application 1.3//EN" gives "1.3". A descriptor without a
    // DOCTYPE, or whose DOCTYPE has no public id containing "//", gets the default version "1.4".
    String version = getSpecVersion(elm, "1.4");
    ear.setSpecVersion(version);
    if (log.isDebugEnabled())
      log.debug("Spec. version: \"" + version + '"');

    setTop(ear);
  }


  /**
   * Reports whether uri opens as a volume under the top directory. A missing top directory or a
   * null volume counts as not found, and the volume is closed in finally with close errors
   * ignored.
   */
  private boolean
  checkVolume( String uri )
  {
    Volume volume = null;
    try {

      if (modelBuilder.getTopDir() == null) throw new IOException();

      volume = modelBuilder.getTopDir().openVolume( uri, null );
      if (volume == null) throw new IOException();

      return true;

    } catch (IOException ex) {

      log.error( "Could not find file " + uri + " in EAR file (decared in application.xml)" );
      return false;

    } finally {

      if (volume != null)
      {
        try {
          volume.close();
        } catch (IOException exx) {
          // Ignore silently
        }
      }
    }
  }


  /**
  * Build the Web module, and include the sub-component in
  * the model as well.
  */
  public void
  visitWeb( final Element element )
  {
    // A web module takes its URI from the web-uri child, unlike ejb, java and connector, whose own
    // text is the URI.
    String uri = AbstractVisitMethods.getTextChild( element, "web-uri" );
    String contextroot = AbstractVisitMethods.getTextChild( element, "context-root" );

    ModelBuilder mb = new WARModelBuilder( modelBuilder.getTop(),
                                           modelBuilder.getTopDir(),
                                           uri,
                                           factory,
                                           modelBuilder.getXmlValidating(),
                                           null );

    // Null when buildModel cannot open an alt-dd file or the builder itself returns null.
    WebApplication webApp = (WebApplication) buildModel( mb, element );

    if (webApp != null)
    {
      webApp.setURI( uri );
      // The context root is set only when the element declares one.
      if (contextroot != null)
        webApp.setContextRoot( contextroot );

      addModelElementToTop( webApp );
    }
    else
    {
      log.error( "Unable to create web application from uri: "  + uri );
    }
  }


  /**
  * Create the EjbJar component using the appropriate description
  * file and root directory and add the component to the EAR.
  * @param element The <ejb> element.
  */
  public void
  visitEjb( final Element element )
  {
    // The element text is trimmed before use, so surrounding whitespace in the descriptor does not
    // reach the builder.
    String uri = AbstractVisitMethods.getTextTrim( element );

    if (log.isDebugEnabled())
      log.debug( "Creating EjbJarModelBuilder, URI: " + uri );

    ModelBuilder mb = new EjbJarModelBuilder( modelBuilder.getTop(),
                                              modelBuilder.getTopDir(),
                                              uri,
                                              factory,
                                              modelBuilder.getXmlValidating(),
                                              null );

    EjbJar ejbJar = (EjbJar) buildModel( mb, element );
    if (ejbJar != null)
    {
      ejbJar.setURI( uri );
      addModelElementToTop( ejbJar );
    }
    else
    {
      log.error( "Unable to create ejb components from uri: "  + uri );
    }
  }


  /**
  * Create the application-client component using the appropriate description
  * file and root directory and add the component to the EAR.
  * @param element The <java> element.
  */
  public void
  visitJava( final Element element )
  {
    String uri = AbstractVisitMethods.getTextTrim( element );

    if (log.isDebugEnabled())
      log.debug( "Creating ClientJarModelBuilder, URI: " + uri );

    ModelBuilder mb = new ClientJarModelBuilder( modelBuilder.getTop(),
                                                 modelBuilder.getTopDir(),
                                                 uri,
                                                 factory,
                                                 modelBuilder.getXmlValidating() );

    ApplicationClient appClient = (ApplicationClient) buildModel( mb, element );
    if (appClient != null)
    {
      appClient.setURI( uri );
      addModelElementToTop( appClient );
    }
    else
    {
      log.error( "Unable to create application client from uri: "  + uri );
    }
  }


  /**
  * Create the resource adapter component (connector) using the
  * appropriate description file and root directory
  * and add the component to the EAR.
  * @param element The <connector> element.
  */
  public void
  visitConnector( final Element element )
  {
    String uri = AbstractVisitMethods.getTextTrim (element);

    if (log.isDebugEnabled())
      log.debug( "Creating ClientJarModelBuilder, URI: " + uri );

    ModelBuilder mb = new RARModelBuilder( modelBuilder.getTop(),
                                           modelBuilder.getTopDir(),
                                           uri,
                                           factory,
                                           modelBuilder.getXmlValidating(),
                                           null );

    Connector connector = (Connector) buildModel (mb, element);
    // On failure nothing is added to the archive.
    if (connector == null)
    {
      log.error( "Unable to create connector from uri: "  + uri );
      return;
    }

    connector.setURI( uri );
    addModelElementToTop( connector );
  }


  /**
   * Looks for alt-dd in the parent of the module element. For example, a module holding ejb a.jar
   * and alt-dd dd/a.xml builds a.jar with dd/a.xml opened from the top directory as its
   * descriptor. If that file cannot be opened, null is returned without building.
   */
  private Namespace
  buildModel( final ModelBuilder mb, final Element element )
  {
    Element parent = AbstractVisitMethods.getParent( element );
    String altDD = AbstractVisitMethods.getTextChild( parent, "alt-dd" );
    if (altDD != null)
    {
      if (log.isDebugEnabled())
      {
        log.debug( "Using descriptor specified by alt-dd element: \""
          + altDD + '"' );
      }
      FileHandle alternateDescriptor =
          modelBuilder.getTopDir().openFile( altDD );
      if (alternateDescriptor == null)
      {
        log.error( "Could not open descriptor \""
          + altDD + "\" specified by alt-dd tag" );
        return null;
      }
      // Only set when alt-dd is present; otherwise the builder uses its own default descriptor.
      mb.setAlternateDescriptor( alternateDescriptor );
    }

    return mb.build();
  }


  static {
      // earVisitMethodsClass is still null here, so the class is always looked up by name and the
      // log category is its fully qualified name.
      Class clazz = EARVisitMethods.earVisitMethodsClass;

      if (clazz == null) {
          try {
              clazz = earVisitMethodsClass =
                Class.forName("com.obnefen.eas.modelbuilder.visitors.EARVisitMethods");
          }
          catch (ClassNotFoundException ex) {
              throw new NoClassDefFoundError(ex.getMessage());
          }
      }

      log = Category.getInstance(clazz.getName());
  }

  /**
   * Filled by the static block above.
   */
  static Class earVisitMethodsClass;
}
