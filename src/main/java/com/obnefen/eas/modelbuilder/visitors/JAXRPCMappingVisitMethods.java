/*
 * Builds an in-memory model of a JAX-RPC Java-to-WSDL mapping from DOM elements, with one visit
 * method per element kind. visitJavaWsdlMapping must run first: it stores the base class's top
 * object in javaWSDLMapping, and most other visit methods append their new objects to it. Each
 * visit method creates an object through the factory, calls declareNamespaces with the visited
 * element, attaches the object to its parent, then fills it from the text of child elements. QName
 * children are placed in a factory-made QNameWrapper before being set.
 * visitServiceEndpointMethodMapping instead finds its parent through the model builder, using the
 * service-endpoint-interface text as the lookup key.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.ConstructorParameterOrder;
import com.obnefen.eas.api.metamodel.ExceptionMapping;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.PortMapping;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class JAXRPCMappingVisitMethods
    extends AbstractWebServiceVisitMethods
{
  public JAXRPCMappingVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder)
  {
    super(factory, modelBuilder);
  }


  ///////////////////////////////////////////////////////////////////////////
  //
  // Variables and accessors.
  //
  //

  private static final Category  log = Category.getInstance(JAXRPCMappingVisitMethods.class);

  /**
   * Set only by visitJavaWsdlMapping. The package, type, exception, service-interface and
   * endpoint-interface visits dereference it, so they need that visit to have run first.
   */
  protected JavaWSDLMapping javaWSDLMapping;

  public JavaWSDLMapping getJavaWSDLMapping()
  {
    return this.javaWSDLMapping;
  }



  ///////////////////////////////////////////////////////////////////////////
  //
  // Visitor methods that create and assemble IR objects.
  //
  //

  public void visitJavaWsdlMapping(Element e)
  {
    // The javaWSDLMapping is the top() for all JAXRPC Mapping objects.
    this.javaWSDLMapping = (JavaWSDLMapping) getTop();
    declareNamespaces(e, javaWSDLMapping);
  }

  public void visitPackageMapping(Element e)
  {
      if (log.isDebugEnabled()) {
	  log.debug("visitPackageMapping called");
      }

    PackageMapping packageMapping = factory.createPackageMapping();
    declareNamespaces(e, packageMapping);
    packageMapping.setPackageType(getTextChild(e, "package-type"));
    // The name set next joins the package-type and namespaceURI texts with no separator, so
    // "com.example" and "urn:ex" give "com.exampleurn:ex".
    packageMapping.setNamespaceURI(getTextChild(e, "namespaceURI"));
    // get the name from somewhere else
    packageMapping.setName(getTextChild(e, "package-type") + getTextChild(e, "namespaceURI"));
    javaWSDLMapping.addPackageMapping(packageMapping);
  }

  public void visitJavaXmlTypeMapping(Element e)
  {
    JavaXMLTypeMapping javaXMLTypeMapping = factory.createJavaXMLTypeMapping();
    declareNamespaces(e, javaXMLTypeMapping);
    // The mapping is attached before it is filled, so the parent list holds the same object that
    // the following steps populate.
    javaWSDLMapping.addJavaXMLTypeMapping(javaXMLTypeMapping);

    String javaType = getTextChild(e, "java-type");
    javaXMLTypeMapping.setJavaType(javaType);

    QName rootTypeQName = getQNameChild(e, "root-type-qname", javaXMLTypeMapping);
    // Only a root-type-qname produces a wrapper. Otherwise the anonymous-type-qname text is read
    // and discarded, and the root type is never set.
    if (rootTypeQName != null) {
      QNameWrapper rootTypeQNameWrapper = factory.createQNameWrapper();
      rootTypeQNameWrapper.putQName(rootTypeQName);
      javaXMLTypeMapping.setRootTypeQName(rootTypeQNameWrapper);
    } else {
      // we would want to check for other types (anonymous-type-qname here)
      getTextChildTrim(e, "anonymous-type-qname");
    }
    // qname-scope is stored as given, whichever branch above ran.
    String qnameScope = getTextChild(e, "qname-scope");
    javaXMLTypeMapping.setQNameScope(qnameScope);

    // variable mapping
    Element[] variableMappings = getChildren(e, "variable-mapping");
    // Each variable-mapping child yields one VariableMapping. A type mapping with no such children
    // gets none added.
    for (int i=0; i<variableMappings.length; i++) {

      VariableMapping variableMapping = factory.createVariableMapping();
      // Namespace declarations are taken from the outer type-mapping element e, not from the
      // variable-mapping child.
      declareNamespaces(e, variableMapping);
      javaXMLTypeMapping.addVariableMapping(variableMapping);

      // All four fields are read from the current child, not from e, so each variable mapping
      // keeps its own names.
      String javaVariableName = getTextChild(variableMappings[i], "java-variable-name");
      variableMapping.setJavaVariableName(javaVariableName);
      String dataMember = getTextChild(variableMappings[i], "data-member");
      variableMapping.setDataMember(dataMember);
      String xmlElementName = getTextChild(variableMappings[i], "xml-element-name");
      variableMapping.setXMLElementName(xmlElementName);
      String xmlAttributeName = getTextChild(variableMappings[i], "xml-attribute-name");
      variableMapping.setXMLAttributeName(xmlAttributeName);
    }
  }



  public void visitExceptionMapping(Element e)
  {
    ExceptionMapping exceptionMapping = factory.createExceptionMapping();
    declareNamespaces(e, exceptionMapping);
    javaWSDLMapping.addExceptionMapping(exceptionMapping);

    // exception-type
    String exceptionType = getTextChild(e, "exception-type");
    exceptionMapping.setExceptionType(exceptionType);

    // wsdl-message
    String wsdlMessage = getTextChild(e, "wsdl-message");
    exceptionMapping.setWSDLMessage(wsdlMessage);

    // constructor-parameter-order
    Element cpoElement = getChild(e, "constructor-parameter-order");
    // With no constructor-parameter-order element, no ConstructorParameterOrder is created and the
    // exception mapping's order is left unset rather than empty.
    if (cpoElement != null)
    {
      ConstructorParameterOrder cpo = factory.createConstructorParameterOrder();
      declareNamespaces(e, cpo);
      exceptionMapping.setConstructorParameterOrder(cpo);

      Element[] elementNames = getChildren(cpoElement, "element-name");
      for (int i=0; i<elementNames.length; i++)
      {
        // The text of each element-name is trimmed before it is added, and names are added in the
        // order getChildren returns them.
        String elementName = getTextTrim(elementNames[i]);
        cpo.addElementName(elementName);
      }
    }
  }



  public void visitServiceInterfaceMapping(Element e)
  {
    ServiceInterfaceMapping serviceInterfaceMapping = factory.createServiceInterfaceMapping();
    declareNamespaces(e, serviceInterfaceMapping);
    javaWSDLMapping.addServiceInterfaceMapping(serviceInterfaceMapping);

    String serviceInterface = getTextChild(e, "service-interface");
    serviceInterfaceMapping.setServiceInterface(serviceInterface);

    // Unlike root-type-qname, this QName is wrapped without a null check, so the wrapper gets
    // whatever getQNameChild returned even when the child is absent.
    QName wsdlServiceName = getQNameChild(e, "wsdl-service-name", serviceInterfaceMapping);
    QNameWrapper wsdlServiceNameWrapper = factory.createQNameWrapper();
    wsdlServiceNameWrapper.putQName(wsdlServiceName);
    serviceInterfaceMapping.setWSDLServiceName(wsdlServiceNameWrapper);

    // port-mappings
    Element[] portMappingElements = getChildren(e, "port-mapping");
    // Each port-mapping child becomes one PortMapping. Its names are set before it is added to the
    // service interface mapping.
    for (int i=0; i<portMappingElements.length; i++)
    {
      PortMapping portMapping = factory.createPortMapping();
      declareNamespaces(e, portMapping);

      // port-name
      String portName = getTextChild(portMappingElements[i], "port-name");
      // java-port-name
      String javaPortName = getTextChild(portMappingElements[i], "java-port-name");

      portMapping.setPortName(portName);
      portMapping.setJavaPortName(javaPortName);

      serviceInterfaceMapping.addPortMapping(portMapping);
    }
  }



  public void visitServiceEndpointInterfaceMapping(Element e)
  {
    ServiceEndpointInterfaceMapping seiMapping = factory.createServiceEndpointInterfaceMapping();
    declareNamespaces(e, seiMapping);
    javaWSDLMapping.addServiceEndpointInterfaceMapping(seiMapping);

    // service-endpoint-interface
    String sei = getTextChild(e, "service-endpoint-interface");
    seiMapping.setServiceEndpointInterface(sei);

    // the name is the service-endpoint-interface
    seiMapping.setName(sei);

    // wsdl-port-type
    QName wsdlPortType = getQNameChild(e, "wsdl-port-type", seiMapping);
    // Port type and binding are wrapped the same way as the service name, also without a null
    // check.
    QNameWrapper wsdlPortTypeWrapper = factory.createQNameWrapper();
    wsdlPortTypeWrapper.putQName(wsdlPortType);
    seiMapping.setWsdlPortType(wsdlPortTypeWrapper);

    // wsdl-binding
    QName wsdlBinding = getQNameChild(e, "wsdl-binding", seiMapping);
    QNameWrapper wsdlBindingWrapper = factory.createQNameWrapper();
    wsdlBindingWrapper.putQName(wsdlBinding);
    seiMapping.setWsdlBinding(wsdlBindingWrapper);
  }



  public void visitServiceEndpointMethodMapping(Element e)
  {
    // The key is the service-endpoint-interface text of the parent element, which matches the name
    // given to the endpoint interface mapping. If the lookup yields null, the add below throws
    // NullPointerException, so that mapping must already be in the model.
    String parentName = getTextChild(getParent(e), "service-endpoint-interface");
    ServiceEndpointInterfaceMapping seiMapping = (ServiceEndpointInterfaceMapping) modelBuilder.modelLookup(parentName, ServiceEndpointInterfaceMapping.class);

    ServiceEndpointMethodMapping serviceEndpointMethodMapping = factory.createServiceEndpointMethodMapping();
    declareNamespaces(e, serviceEndpointMethodMapping);
    seiMapping.addServiceEndpointMethodMapping(serviceEndpointMethodMapping);

    // java-method-name
    String javaMethodName = getTextChild(e, "java-method-name");
    serviceEndpointMethodMapping.setJavaMethodName(javaMethodName);

    // wsdl-operation
    String wsdlOperation = getTextChild(e, "wsdl-operation");
    serviceEndpointMethodMapping.setWsdlOperation(wsdlOperation);

    // wrapped-element
    String wrappedElement = getTextChild(e, "wrapped-element");
    serviceEndpointMethodMapping.setWrappedElement(wrappedElement);

    Element[] mppmElements = getChildren(e, "method-param-parts-mapping");
    // One MethodParamPartsMapping is made per child. param-position is kept as text and is never
    // parsed into a number here.
    for (int i=0; i<mppmElements.length; i++)
    {
      MethodParamPartsMapping mppm = factory.createMethodParamPartsMapping();
      declareNamespaces(e, mppm);
      serviceEndpointMethodMapping.addMethodParamPartsMapping(mppm);

      // param-position
      String paramPosition = getTextChild(mppmElements[i], "param-position");
      mppm.setParamPosition(paramPosition);

      // param-type
      String paramType = getTextChild(mppmElements[i], "param-type");
      mppm.setParamType(paramType);

      // wsdl-message-mapping
      Element wmmElement = getChild(mppmElements[i], "wsdl-message-mapping");
      // The message mapping is optional. Without it the parts mapping gets no WSDLMessageMapping
      // at all.
      if (wmmElement != null)
      {
        WSDLMessageMapping wmm = factory.createWSDLMessageMapping();
        // As with the other nested objects, namespaces come from the method-mapping element e
        // rather than from wmmElement.
        declareNamespaces(e, wmm);
        mppm.setWSDLMessageMapping(wmm);

        // wsdl-message
        QName wsdlMessage = getQNameChild(wmmElement, "wsdl-message", wmm);
        QNameWrapper wsdlMessageWrapper = factory.createQNameWrapper();
        wsdlMessageWrapper.putQName(wsdlMessage);
        wmm.setWSDLMessage(wsdlMessageWrapper);

        // wsdl-message-part-name
        String wsdlMessagePartName = getTextChild(wmmElement, "wsdl-message-part-name");
        wmm.setWSDLMessagePartName(wsdlMessagePartName);

        // parameter-mode
        String parameterMode = getTextChild(wmmElement, "parameter-mode");
        wmm.setParameterMode(parameterMode);

        // soap-header
        Element soapHeader = getChild(wmmElement, "soap-header");
        // Only the presence of soap-header matters, and its content is not read. When it is
        // absent, setSOAPHeader is never called, so the flag keeps whatever value the object
        // starts with.
        if (soapHeader != null)
        {
          wmm.setSOAPHeader(true);
        }
      }
    }
 
    // wsdl-return-value-mapping
    Element wrvmElement = getChild(e, "wsdl-return-value-mapping");
    // The return value mapping is optional. When it is missing, no WSDLReturnValueMapping is
    // created or set.
    if (wrvmElement != null)
    {
      WSDLReturnValueMapping wrvm = factory.createWSDLReturnValueMapping();
      declareNamespaces(e, wrvm);
      serviceEndpointMethodMapping.setWSDLReturnValueMapping(wrvm);

      // method-return-value
      String methodReturnValue = getTextChild(wrvmElement, "method-return-value");
      wrvm.setMethodReturnValue(methodReturnValue);

      // wsdl-message
      QName wsdlMessage = getQNameChild(wrvmElement, "wsdl-message", wrvm);
      // The return message QName is wrapped exactly like the parameter message above, with no null
      // check.
      QNameWrapper wsdlMessageWrapper = factory.createQNameWrapper();
      wsdlMessageWrapper.putQName(wsdlMessage);
      wrvm.setWSDLMessage(wsdlMessageWrapper);

      // wsdl-message-part-name
      String wsdlMessagePartName = getTextChild(wrvmElement, "wsdl-message-part-name");
      wrvm.setWSDLMessagePartName(wsdlMessagePartName);
    }
  }
}
