/*
 * Turns the elements of a resource adapter deployment descriptor into Connector metamodel objects,
 * with one visit method per element kind, each reading child text through getTextChild and
 * creating objects through the factory. visitConnector must run first, because it takes the
 * Connector from getTop and every other method adds to it or loads classes through it. The fields
 * carry state between calls. visitOutboundResourceadapter, or visitResourceadapter for a 1.0 or
 * versionless descriptor, must come before visitConnectionDefinition, and
 * visitInboundResourceadapter must come before visitMessagelistener. Config properties from the
 * connector, resourceadapter and connection-definition elements all pass through
 * handleConfigProperty, which converts declared values to their Java types.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.AuthenticationMechanism;
import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.InboundResourceAdapter;
import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.SecurityPermission;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import org.w3c.dom.Element;

public class RARVisitMethods extends AbstractVisitMethods {
  /**
   * Set by visitConnector from getTop; every other visit method dereferences it, so it is null
   * until that call.
   */
  protected Connector                connector;
  /**
   * Replaced by visitOutboundResourceadapter or by the 1.0 branch of visitResourceadapter;
   * visitConnectionDefinition adds to whichever instance was created last.
   */
  protected OutboundResourceAdapter  outboundResourceAdapter;
  protected InboundResourceAdapter   inboundResourceAdapter;
  /**
   * The connection definition that handleConnectionDefinitionProperties fills in; each new
   * definition replaces the previous one here.
   */
  protected ConnectionDefinition     currentConnectionDefinition;

  public RARVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder) {
    super(factory, modelBuilder);
  }

  public Connector getConnector() {
    return connector;
  }


  public void visitAuthenticationMechanism(Element elm) {
    AuthenticationMechanism authMech = factory.createAuthenticationMechanism();

    authMech.setDescription(getTextChild(elm, "description"));
    authMech.setType(getTextChild(elm, "authentication-mechanism-type"));

    String credentialInterfaceName = getTextChild(elm, "credential-interface");

    // Only this exact name is rewritten, to the same class name under javax.resource.spi.security,
    // before it is loaded through the connector.
    if (credentialInterfaceName.equals("javax.resource.security.PasswordCredential")) {
      credentialInterfaceName = "javax.resource.spi.security.PasswordCredential";
    }
    authMech.setCredentialInterface(connector.loadClass(credentialInterfaceName));

    connector.addModelElement(authMech);
  }


  public void visitSecurityPermission(Element elm) {
    // FIXME the created permission is not yet added to any model element.
    SecurityPermission securityPermission = factory.createSecurityPermission();
    securityPermission.setDescription(getTextChild(elm, "description"));
    securityPermission.setSpec(getTextChild(elm, "security-permission-spec"));
  }


  public void visitInboundResourceadapter(Element elm) {
    // Construct the InboundResourceAdapter model object, but don't populate
    // it with its child elements - it doesn't have any attributes of its own.
    inboundResourceAdapter = factory.createInboundResourceAdapter();
    // Kept in the field so that later visitMessagelistener calls attach their listeners to this
    // adapter.
    connector.addModelElement(inboundResourceAdapter);
  }


  public void visitMessagelistener(Element elm) {
    MessageListener messageListener = factory.createMessageListener();
    messageListener.setMessageListenerType(connector.loadClass(getTextChild(elm, "messagelistener-type")));

    // Each activationspec child overwrites the activation spec type, so with several children the
    // last one wins, and with none it is never set.
    Element children[] = getChildren(elm, "activationspec");
    for (int n = 0; n < children.length; n++) {
      Element celm = children[n];
      messageListener.setActivationSpecType(connector.loadClass(getTextChild(celm, "activationspec-class")));
    }

    inboundResourceAdapter.addModelElement(messageListener);
  }


  public void visitOutboundResourceadapter(Element elm) {
    outboundResourceAdapter = factory.createOutboundResourceAdapter();
    // Transaction and reauthentication settings are read from this element's own children.
    handleOutboundResourceAdapterProperties(elm);
    connector.addModelElement(outboundResourceAdapter);
  }


  public void visitConnector(Element elm) {
    // The top namespace must be a Connector, or this cast throws ClassCastException; every other
    // visit method relies on this field being set here.
    connector = (Connector)getTop();

    // J2EE namespace elements.
    connector.setDescription(getTextChild(elm, "description"));
    connector.setDisplayName(getTextChild(elm, "display-name"));
    // The name is also taken from display-name, so name and display name hold the same text.
    connector.setName(getTextChild(elm, "display-name"));
    connector.setSmallIcon(getTextChild(elm, "icon"));
    // Both icon sizes come from the same icon element.
    connector.setLargeIcon(getTextChild(elm, "icon"));
    connector.setVendorName(getTextChild(elm, "vendor-name"));
    connector.setSpecVersion(getTextChild(elm, "spec-version"));
    connector.setVersion(getTextChild(elm, "resourceadapter-version"));
    connector.setEISType(getTextChild(elm, "eis-type"));
    // The version attribute overrides the spec-version element when present.
    String xsd_version = elm.getAttribute("version");
    // DOM getAttribute returns an empty string for a missing attribute, hence the length check.
    // Example: version="1.5" with spec-version 1.0 leaves 1.5, so visitResourceadapter later takes
    // its non-1.0 branch.
    if ( xsd_version != null && xsd_version.length() > 0 ) connector.setSpecVersion(xsd_version);

    // Without a license element the license-required flag is left untouched; with one,
    // Boolean.valueOf gives true only for text equal to true ignoring case, and false for anything
    // else, including a missing child.
    Element license = getChild(elm, "license");
    if (license != null) {
      connector.setLicenseRequired(Boolean.valueOf(getTextChild(license, "license-required")));
    }

    // Config-property children of the connector element become ConfigProperty elements owned by
    // the connector.
    handleConfigProperties(elm, connector);
  }


  public void visitResourceadapter(Element elm) {
    // A version that is set and not 1.0 only loads the adapter class and its config properties
    // here; a null or 1.0 version builds the outbound adapter and its single connection definition
    // directly from this element's children.
    if (connector.getSpecVersion() != null && !connector.getSpecVersion().equals("1.0")) {
      connector.setResourceAdapterClass(connector.loadClass(getTextChild(elm, "resourceadapter-class")));
      handleConfigProperties(elm, connector);
    } else {
      // Construct the Outbound resource adapter without its attributes first,
      // then construct the ConnectionDefinition and populate it (usually it has the same fields).
      // Finally populate the Outbound resource adapter as well.
      outboundResourceAdapter = factory.createOutboundResourceAdapter();
      currentConnectionDefinition = factory.createConnectionDefinition();

      // Config properties found here go to the connection definition, not the connector, since
      // handleConnectionDefinitionProperties passes currentConnectionDefinition as their owner.
      handleConnectionDefinitionProperties(elm);
      handleOutboundResourceAdapterProperties(elm);

      outboundResourceAdapter.addModelElement(currentConnectionDefinition);
      connector.addModelElement(outboundResourceAdapter);
    }
  }


  public void visitConnectionDefinition(Element elm) {
    currentConnectionDefinition = factory.createConnectionDefinition();
    handleConnectionDefinitionProperties(elm);
    // Needs outboundResourceAdapter from an earlier visitOutboundResourceadapter call; several
    // definitions all attach to that same adapter.
    outboundResourceAdapter.addModelElement(currentConnectionDefinition);
  }


  public void handleOutboundResourceAdapterProperties(Element elm) {
    outboundResourceAdapter.setTransactionSupportLevel(getTextChild(elm, "transaction-support"));
    // Boolean.valueOf yields false for a missing child or for any text other than true in any
    // case.
    outboundResourceAdapter.setReauthenticationSupport(Boolean.valueOf(getTextChild(elm, "reauthentication-support")));
  }


  /**
   * Fills in the props of the currentConnectionDefinition object.
   */
  public void handleConnectionDefinitionProperties(Element elm) {
    // Each of the five class names is loaded through the connector, so the definition holds Class
    // objects rather than names; connector must already be set by visitConnector.
    currentConnectionDefinition.setManagedConnectionFactoryClass(connector.loadClass(getTextChild(elm, "managedconnectionfactory-class")));
    currentConnectionDefinition.setConnectionFactoryInterface(connector.loadClass(getTextChild(elm, "connectionfactory-interface")));
    currentConnectionDefinition.setConnectionFactoryImplClass(connector.loadClass(getTextChild(elm, "connectionfactory-impl-class")));
    currentConnectionDefinition.setConnectionInterface(connector.loadClass(getTextChild(elm, "connection-interface")));
    currentConnectionDefinition.setConnectionImplClass(connector.loadClass(getTextChild(elm, "connection-impl-class")));

    handleConfigProperties(elm, currentConnectionDefinition);
  }


  // Code shared by several visitors.
  void handleConfigProperties(Element elm, Namespace configPropertiesHolder) {
    // Each config-property child becomes a separate ConfigProperty on the holder; with none,
    // nothing is added.
    Element children[] = getChildren(elm, "config-property");

    for (int n = 0; n < children.length; n++) {
      Element celm = children[n];

      handleConfigProperty(celm, configPropertiesHolder);
    }
  }


  public void handleConfigProperty(Element elm, Namespace owner) {
    ConfigProperty configProperty = factory.createConfigProperty();

    configProperty.setName(getTextChild(elm, "config-property-name"));

    // The declared type string is loaded as a class, and the conversion below compares it by
    // identity against the wrapper classes.
    Class type = connector.loadClass(getTextChild(elm, "config-property-type"));
    configProperty.setType(type);

    // A property with no value element gets binding none and keeps no value; one with a value
    // element gets that text converted instead.
    if (getChild(elm, "config-property-value") == null) {
      configProperty.setBinding("none");
    } else {
      Object value = null;
      String stringValue = getTextChild(elm, "config-property-value");

      // Convert the string value to the declared property type.
      if (type == String.class)
        value = stringValue;
      else if (type == Boolean.class)
        value = Boolean.valueOf(stringValue);
      else if (type == Integer.class)
        value = Integer.valueOf(stringValue);
      else if (type == Double.class)
        value = Double.valueOf(stringValue);
      else if (type == Byte.class)
        value = Byte.valueOf(stringValue);
      else if (type == Short.class)
        value = Short.valueOf(stringValue);
      else if (type == Long.class)
        value = Long.valueOf(stringValue);
      else if (type == Float.class)
        value = Float.valueOf(stringValue);
      else if (type == Character.class)
        value = new Character(stringValue.trim().charAt(0));

      // Types outside the list leave value null. Example: type java.lang.Integer with text 42
      // stores Integer 42, while text abc throws NumberFormatException. For Character, text " x "
      // gives 'x', and empty or blank text throws StringIndexOutOfBoundsException.
      configProperty.setValue(value);
    }

    // The property is added to the owner even when no value was set.
    owner.addModelElement(configProperty);
  }
}
