/*
 * Turns message-destination-ref and message-destination elements into metamodel objects and
 * attaches them to the EJB jar, web application or application client whose visitor created this
 * one. The constructor used fixes parentModuleType and the parent visitor. Each visit method then
 * calls initializeParentBinding to read the current module back from that visitor. References are
 * attached by the name of their DOM parent element and are also kept in webServiceRefsList.
 * lookupWebServiceRef searches the model first and then that list. Class objects for model lookups
 * are looked up once and cached in static fields.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public
class ConnectorClientVisitMethods
    extends AbstractWebServiceVisitMethods
{
  /**
   * Set once in the static block below, with the fully qualified class name as the category.
   */
  private static final Category log;

  /**
   * Values for parentModuleType; each constructor sets one of the first three, and
   * initializeParentBinding compares against them with equals.
   */
  protected static final String  EJB_JAR_TYPE     = "ejb-jar";
  protected static final String  WAR_TYPE         = "war";
  protected static final String  APP_CLIENT_TYPE  = "app-client";
  protected static final String  OTHER_TYPE       = "other";

  /**
   * Null until initializeParentBinding runs, so any method that reads it must call that method
   * first.
   */
  protected J2EEModule                  parentJ2eeModule;
  /**
   * Only the field matching parentModuleType is filled by initializeParentBinding; the other two
   * keep their previous value, null by default.
   */
  protected EjbComponent[]              ejbComponents;
  protected WebApplication              webApplication;
  protected ApplicationClient           applicationClient;
  protected String                      parentModuleType;
  /**
   * Holds every reference created by visitMessageDestinationRef, in visit order, including ones
   * not attached to any module.
   */
  protected List                        webServiceRefsList    = new ArrayList();
  /**
   * Cast back to EJBVisitMethods, WARVisitMethods or ClientJarVisitMethods according to
   * parentModuleType, so the two fields must always be set together.
   */
  protected VisitMethods parentVisitMethods;

  /**
   * The module as the parent visitor returned it when this object was constructed.
   */
  private J2EEModule    j2eeModule;


  /**
   * Binds to an EJB jar; the parent visitor's current EjbJar is read immediately.
   */
  public
  ConnectorClientVisitMethods( final MetaModelFactory factory,
                               final ModelBuilder modelBuilder,
                               final EJBVisitMethods ejbVisitMethods )
  {
    super (factory, modelBuilder);

    parentModuleType = EJB_JAR_TYPE;
    parentVisitMethods = ejbVisitMethods;
    j2eeModule = ((EJBVisitMethods)parentVisitMethods).getEjbJar();
  }


  public
  ConnectorClientVisitMethods( final MetaModelFactory factory,
                               final ModelBuilder modelBuilder,
                               final WARVisitMethods warVisitMethods )
  {
    super (factory, modelBuilder);

    parentModuleType = WAR_TYPE;
    parentVisitMethods = warVisitMethods;
    this.j2eeModule = ((WARVisitMethods)parentVisitMethods).getWebApplication();
  }


  public
  ConnectorClientVisitMethods( final MetaModelFactory factory,
                               final ModelBuilder modelBuilder,
                               final ClientJarVisitMethods clientJarVisitMethods )
  {
    super (factory, modelBuilder);

    parentModuleType = APP_CLIENT_TYPE;
    parentVisitMethods = clientJarVisitMethods;
    this.j2eeModule = ((ClientJarVisitMethods)parentVisitMethods).getApplicationClient();
  }


  /**
   * Re-reads the module from the parent visitor on every call, so a module the parent replaces
   * after construction is still picked up; an unmatched type leaves all fields unchanged.
   */
  protected void
  initializeParentBinding()
  {
    if (EJB_JAR_TYPE.equals( parentModuleType ))
    {
      EjbJar ejbJar = ((EJBVisitMethods)parentVisitMethods).getEjbJar();
      parentJ2eeModule = ejbJar;
      ejbComponents = ejbJar.getEjbComponents();
    }
    else
    if (WAR_TYPE.equals( parentModuleType ))
    {
      WebApplication webApp = ((WARVisitMethods)parentVisitMethods).getWebApplication();
      parentJ2eeModule = webApp;
      webApplication = webApp;
    }
    else
    if (APP_CLIENT_TYPE.equals( parentModuleType ))
    {
      ApplicationClient appClient = ((ClientJarVisitMethods)parentVisitMethods).getApplicationClient();
      parentJ2eeModule = appClient;
      applicationClient = appClient;
    }
  } // end initializeParentBinding


  /**
   * Returns the live list itself, so callers see later additions and can change it.
   */
  public
  List getWebServiceRefs()
  {
    return webServiceRefsList;
  }


  public void
  visitMessageDestinationRef( final Element elm )
  {
    if (log.isDebugEnabled())
      log.debug( "visitMessageDestinationRef called" );

    // Must run before the setters below, since the destination type is resolved through
    // parentJ2eeModule.
    initializeParentBinding();

    MessageDestinationReference messageRef =
        factory.createMessageDestinationReference();

      // Init the description:
    messageRef.setDescription (AbstractVisitMethods.getTextChildTrim (elm, "description"));
    messageRef.setDestinationLink (AbstractVisitMethods.getTextChildTrim (elm, "message-destination-link"));
    messageRef.setName (AbstractVisitMethods.getTextChildTrim( elm, "message-destination-ref-name"));
    // The type text is a class name resolved by the parent module's loadClass rather than stored
    // as a string.
    messageRef.setDestinationType (parentJ2eeModule.loadClass ( AbstractVisitMethods.getTextChildTrim (elm, "message-destination-type")));
    messageRef.setDestinationUsage (AbstractVisitMethods.getTextChildTrim (elm, "message-destination-usage"));

    // Attach the reference to the bean, web application or application
    // client that declares it.
    String parentNodeName = elm.getParentNode().getNodeName();

    // Parent names are compared case-insensitively; any other parent leaves the reference
    // unattached, though it is still added to the local list.
    if ("message-driven".equalsIgnoreCase (parentNodeName)
        || "session".equalsIgnoreCase (parentNodeName)
        || "entity".equalsIgnoreCase (parentNodeName))
    {
      Element beanNameElement = (Element) elm.getParentNode();
      // The enclosing bean element's ejb-name is the key used to find the bean in the model.
      String beanName = AbstractVisitMethods.getTextChild (beanNameElement, "ejb-name");

      // The Class object is looked up on first use and cached; a ClassNotFoundException is
      // rethrown as NoClassDefFoundError.
      if (ejbComponentClass == null) {
          try {
              ejbComponentClass = Class.forName("com.obnefen.eas.api.metamodel.EjbComponent");
          }
          catch (ClassNotFoundException ex) {
              throw new NoClassDefFoundError(ex.getMessage());
          }
      }

      // Update the bean with the info.
      EjbComponent component = (EjbComponent) modelBuilder.modelLookup( beanName, ejbComponentClass );
      component.addModelElement (messageRef);
    }
    else if ("web-app".equalsIgnoreCase (parentNodeName))
    {
      // webApplication is set by initializeParentBinding only when parentModuleType is war.
      webApplication.addModelElement (messageRef);
    }
    else if ("application-client".equalsIgnoreCase (parentNodeName))
    {
      applicationClient.addModelElement (messageRef);
    }

    // Add the reference to our local list.
    webServiceRefsList.add (messageRef);

  } // end visitMessageDestinationRef


  /**
   * A destination is added to the whole parent module, never to a single bean, and is not added to
   * webServiceRefsList.
   */
  public void
  visitMessageDestination( final Element elm )
  {
    MessageDestination dest = factory.createMessageDestination();

    // Init the description:
    dest.setName (AbstractVisitMethods.getTextChildTrim ( elm, "message-destination-name"));
    dest.setDescription (AbstractVisitMethods.getTextChildTrim ( elm, "description"));
    dest.setDisplayName (AbstractVisitMethods.getTextChildTrim ( elm, "display-name"));
    initializeParentBinding();
    parentJ2eeModule.addModelElement (dest);
  }


  /**
   * Returns the reference from the model when modelLookup finds one. Otherwise it scans the local
   * list with a case-insensitive name match, so "jms/Queue" finds a stored "JMS/queue". It returns
   * null if neither finds the name.
   */
  protected MessageDestinationReference
  lookupWebServiceRef( final String serviceRefName )
  {
    MessageDestinationReference webServiceReference;

    if (messageDestinationReferenceClass == null) {
        try {
            messageDestinationReferenceClass =
             Class.forName("com.obnefen.eas.api.metamodel.MessageDestinationReference");
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Check the model first, then fall back to the local list.
    webServiceReference = (MessageDestinationReference) modelBuilder.modelLookup (serviceRefName, messageDestinationReferenceClass);
    if (webServiceReference != null)
      return webServiceReference;

    for (Iterator iter = webServiceRefsList.iterator(); iter.hasNext();)
    {
      webServiceReference = (MessageDestinationReference) iter.next();
      if (serviceRefName.equalsIgnoreCase (webServiceReference.getName()))
        return webServiceReference;
    }

    return null;

  } // end lookupWebServiceRef


  static {
      // connectorClientClass has no initializer and is still null here, so the lookup runs on
      // class initialization.
      Class clazz = ConnectorClientVisitMethods.connectorClientClass;

      if (clazz == null) {
          try {
              clazz = connectorClientClass =
               Class.forName("com.obnefen.eas.modelbuilder.visitors.ConnectorClientVisitMethods");
          }
          catch (ClassNotFoundException ex) {
              throw new NoClassDefFoundError(ex.getMessage());
          }
      }

      log = Category.getInstance(clazz.getName());
  }

  /**
   * Lazily filled Class caches shared by all instances.
   */
  static Class connectorClientClass;
  static Class ejbComponentClass;
  static Class messageDestinationReferenceClass;
}
