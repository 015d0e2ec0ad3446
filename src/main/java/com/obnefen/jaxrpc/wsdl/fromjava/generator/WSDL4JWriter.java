/*
 * Builds a WSDL4J Definition from the WSDLDefinition metamodel and writes it as WSDL to the output
 * file. generate creates the factory, the extension registry and the definition, and stores the
 * latter two in fields that every helper reads, so the helpers work only after generate has set
 * them. It declares namespaces and adds the types. It then reaches bindings through each service's
 * ports and port types through each binding, handing individual elements to converter classes.
 * Port types and bindings enter the output only by this path from services.
 */
package com.obnefen.jaxrpc.wsdl.fromjava.generator;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.BindingOperationConverter;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.OperationConverter;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.SOAPAddressConverter;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.SOAPBindingConverter;
import com.obnefen.jaxrpc.wsdl.fromjava.converters.TypesConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;

public class WSDL4JWriter extends AbstractWSDLWriter
{
  protected Definition def;
  protected ExtensionRegistry extReg;

  public WSDL4JWriter(WSDLDefinition definition, File outputFile)
  {
    setDefinition(definition);
    setOutputFile(outputFile);
  }

  /**
   * Any failure to build the factory or to write the document reaches the caller as an
   * IOException, with the WSDL4J exception kept as its cause.
   */
  public void generate()
    throws IOException
  {
    WSDLFactory factory = null;

    try
    {
      factory = WSDLFactory.newInstance();
    }
    catch (WSDLException e1)
    {
      e1.printStackTrace();
      throw new IOException(e1.getMessage(), e1);
    }

    this.extReg = factory.newPopulatedExtensionRegistry();

    this.def = factory.newDefinition();

    // The target namespace is bound to tns first, then each metamodel namespace, then the fixed
    // SOAP binding, XML Schema and SOAP encoding prefixes.
    this.def.addNamespace("tns", this.definition.getTargetNamespace());

    WSDLXMLNamespace[] namespaces = this.definition.getXMLNamespaces();

    for (int i = 0; i < namespaces.length; i++) {
      this.def.addNamespace(namespaces[i].getPrefix(), namespaces[i].getValue());
    }

    this.def.addNamespace("wsdlsoap", "http://schemas.xmlsoap.org/wsdl/soap/");
    this.def.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
    this.def.addNamespace("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");

    this.def.setTargetNamespace(this.definition.getTargetNamespace());

    this.def.setQName(this.definition.getQName());

    WSDLTypes[] types = this.definition.getTypes();

    addTypes(types);

    this.definition.getPortTypes();
    this.definition.getBindings();
    WSDLService[] services = this.definition.getServices();

    addServices(services);

    WSDLWriter writer = factory.newWSDLWriter();
    try {
      // finally closes the stream even when writeWSDL throws. FileNotFoundException and
      // WSDLException are printed and rethrown as IOException. An IOException from close
      // propagates to the caller.
      FileOutputStream out = new FileOutputStream(getOutputFile());
      try {
        writer.writeWSDL(this.def, out);
      } finally {
        out.close();
      }
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      throw e;
    } catch (WSDLException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Wraps every WSDLTypes entry in one Types element, with one extensibility element per entry; an
   * empty array still sets an empty Types. Each TypesConverter result must be an
   * UnknownExtensibilityElement or the cast throws.
   */
  private void addTypes(WSDLTypes[] types)
  {
    Types wsdl4jTypes = this.def.createTypes();

    for (int i = 0; i < types.length; i++)
    {
      Converter converter = new TypesConverter(this.def, this.extReg, types[i]);
      UnknownExtensibilityElement uee = (UnknownExtensibilityElement)converter.convert();

      wsdl4jTypes.addExtensibilityElement(uee);
    }

    this.def.setTypes(wsdl4jTypes);
  }

  /**
   * Services are added in array order; the return value of createService is not needed here
   * because createService also registers the service in def.
   */
  protected void addServices(WSDLService[] services)
  {
    for (int i = 0; i < services.length; i++)
    {
      createService(services[i]);
    }
  }

  /**
   * Each port gets a newly built Binding from createBinding and a soap:address extension from
   * SOAPAddressConverter before it is added; the service is registered in def only after all its
   * ports are in place.
   */
  protected Service createService(WSDLService service)
  {
    Service wsdl4jService = this.def.createService();
    wsdl4jService.setQName(service.getQName());

    WSDLPort[] ports = service.getPorts();

    for (int i = 0; i < ports.length; i++)
    {
      Port wsdl4jPort = this.def.createPort();
      wsdl4jPort.setName(ports[i].getName());

      WSDLBinding binding = ports[i].getBinding();

      Binding wsdl4jBinding = createBinding(binding);

      wsdl4jPort.setBinding(wsdl4jBinding);

      WSDLSOAPAddress soapAddress = ports[i].getSOAPAddress();

      SOAPAddress wsdl4jSOAPAddress = (SOAPAddress)new SOAPAddressConverter(this.def, this.extReg, soapAddress).convert();

      wsdl4jPort.addExtensibilityElement(wsdl4jSOAPAddress);
      wsdl4jService.addPort(wsdl4jPort);
    }

    this.def.addService(wsdl4jService);

    return wsdl4jService;
  }

  /**
   * Builds and registers a binding together with its port type, so a binding shared by two ports
   * is built and added once per port.
   */
  protected Binding createBinding(WSDLBinding binding)
  {
    Binding wsdl4jBinding = this.def.createBinding();

    wsdl4jBinding.setQName(binding.getQName());

    // Marking the binding as not undefined makes WSDL4J treat it as a full definition rather than
    // as a reference to one.
    wsdl4jBinding.setUndefined(false);

    PortType wsdl4jPortType = createPortType(binding.getPortType());
    wsdl4jBinding.setPortType(wsdl4jPortType);

    WSDLSOAPBinding soapBinding = binding.getSOAPBinding();

    // A binding without a SOAP binding is written with no soap:binding extension.
    if (soapBinding != null)
    {
      SOAPBinding wsdl4jSOAPBinding = (SOAPBinding)new SOAPBindingConverter(this.def, this.extReg, soapBinding).convert();
      wsdl4jBinding.addExtensibilityElement(wsdl4jSOAPBinding);
    }

    WSDLBindingOperation[] bindingOperations = binding.getBindingOperations();

    for (int i = 0; i < bindingOperations.length; i++)
    {
      BindingOperation wsdl4jBindingOperation = (BindingOperation)new BindingOperationConverter(this.def, this.extReg, bindingOperations[i]).convert();

      wsdl4jBinding.addBindingOperation(wsdl4jBindingOperation);
    }

    this.def.addBinding(wsdl4jBinding);

    return wsdl4jBinding;
  }

  protected PortType createPortType(WSDLPortType portType)
  {
    PortType wsdl4jPortType = this.def.createPortType();

    wsdl4jPortType.setQName(portType.getQName());

    wsdl4jPortType.setUndefined(false);

    WSDLOperation[] operations = portType.getOperations();

    for (int i = 0; i < operations.length; i++)
    {
      // Unlike the other converters, OperationConverter also receives the whole metamodel
      // definition along with the operation.
      Operation wsdl4jOperation = (Operation)new OperationConverter(this.def, this.extReg, operations[i], this.definition).convert();

      wsdl4jPortType.addOperation(wsdl4jOperation);
    }

    this.def.addPortType(wsdl4jPortType);

    return wsdl4jPortType;
  }
}
