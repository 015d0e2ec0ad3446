package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.JAXRPCMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.impl.DefaultJAXRPCMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;
import com.obnefen.jaxrpc.metamodel.xsd.impl.DefaultXSDMetaModelFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class DefaultServiceEndpointInterfaceReader implements ServiceEndpointInterfaceReader {

	protected JAXRPCMetaModelFactory factory = new DefaultJAXRPCMetaModelFactory();

	protected XSDMetaModelFactory xsdFactory = new DefaultXSDMetaModelFactory();

	protected WSDLDefinition definition;

	protected WSDLConfigData wsdlConfigData;

	protected TypeRepository typeRepos = new TypeRepository();

	/**
	 * This is a map from the Java Class Name and the QName if it represents a complex
	 * WSDL type. If it is not in here I have not yet dealt with it. If it is in here then
	 * the QName in the value is in the map and definition 
	 */
	protected Map knownComplexQNamesMap = new HashMap();

	protected XSDSchema xsdSchema;

	/**
	 * @see com.obnefen.jaxrpc.metamodel.builder.ServiceEndpointInterfaceReader#parseClass(java.lang.Class, WSDLConfigData)
	 */
	public WSDLDefinition parseClass(Class sei, WSDLConfigData wsdlConfigData) {
		this.wsdlConfigData = wsdlConfigData;
		
		String validationResult = validateSEI(sei);
		// A non-null result means the interface was rejected; parseClass then returns null before
		// any definition is built, and the message text is not passed on.
		if (validationResult != null) {
			return null;
		}
		// Creating base definition
		definition = createBaseDefinition(wsdlConfigData.getTargetNamespace());
		xsdSchema = null;
		knownComplexQNamesMap.clear();

		// Mappings with no prefix are numbered in key-set iteration order: with three mappings,
		// one already prefixed, the other two become ns1 and ns2. setPrefix changes the namespace
		// objects held in the config data, so the prefixes remain after this call.
		int namespaceCounter = 1;
		Iterator iter = wsdlConfigData.getPkg2NSMappings().keySet().iterator();
		while (iter.hasNext()) {
			String pkgName = (String) iter.next();
			WSDLXMLNamespace xmlNS = (WSDLXMLNamespace) wsdlConfigData.getPkg2NSMappings().get(
					pkgName);
			if (xmlNS.getPrefix() == null) {
				xmlNS.setPrefix(new StringBuffer().append("ns").append(namespaceCounter++)
						.toString());

			}
			definition.addXMLNamespace(xmlNS);
		}

		// Adding the port type
		WSDLPortType portType = addPortType(sei);
		// adding the binding
		WSDLBinding binding = addBinding(portType);
		// adding the service
		WSDLService service = factory.createService();
		definition.addService(service);
		QName serviceQName = wsdlConfigData.getServiceName();
		// Without a configured name the service is named after the port type in its namespace,
		// e.g. port type "Calc" gives "CalcService".
		if( null == serviceQName ) { 
			serviceQName = new QName(portType.getQName().getNamespaceURI(), new StringBuffer()
					.append(portType.getQName().getLocalPart()).append("Service").toString());
		}
		service.setQName(serviceQName);
		addServicePort(service, binding, portType);

		return definition;
	}
    
    public void addClass(Class sei, WSDLDefinition wsdlDefinition, WSDLConfigData wsdlConfigData) {
    }

	
	/**
	 * @param service
	 * @param binding
	 * @param portType
	 */
	protected  WSDLPort addServicePort(WSDLService service, WSDLBinding binding, WSDLPortType portType) {
		WSDLPort port = factory.createPort();
		port.setName(portType.getQName().getLocalPart());
		service.addPort(port);
		WSDLReference bindingReference = factory.createReference();
		bindingReference.setQName(binding.getQName());
		port.setBindingReference(bindingReference);
		WSDLSOAPAddress soapAddress = factory.createSOAPAddress();
		soapAddress.setLocation(wsdlConfigData.getLocation());
		port.setSOAPAddress(soapAddress);
		return port;
	}

	/**
	 * @param portType
	 * @return
	 */
	protected WSDLBinding addBinding(WSDLPortType portType) {
		QName portTypeQName = portType.getQName();
		WSDLBinding binding = factory.createBinding();
		binding.setQName(new QName(portTypeQName.getNamespaceURI(), new StringBuffer().append(
				portTypeQName.getLocalPart()).append("Binding").toString()));
		WSDLReference portTypeReference = factory.createReference();
		portTypeReference.setQName(portTypeQName);
		binding.setPortTypeReference(portTypeReference);
		WSDLSOAPBinding soapBinding = factory.createSOAPBinding();
		soapBinding.setStyle("rpc");
		soapBinding.setTransport("http://schemas.xmlsoap.org/soap/http");
		binding.setSOAPBinding(soapBinding);
		// Binding operations are copied from the port type, so the port type must already hold all
		// its operations.
		WSDLOperation[] operations = portType.getOperations();
		for (int i = 0; i < operations.length; i++) {
			addBindingOperation(binding, operations[i]);
		}

		definition.addBinding(binding);
		return binding;
	}

	/**
	 * @param binding
	 * @param operation
	 */
	protected  void addBindingOperation(WSDLBinding binding, WSDLOperation operation) {
		WSDLBindingOperation bindingOperation = factory.createBindingOperation();
		bindingOperation.setName(operation.getName());
		WSDLSOAPOperation soapOperation = factory.createSOAPOperation();
		bindingOperation.setSOAPOperation(soapOperation);
		// The SOAP action is the target namespace, a slash and the operation name, e.g. "urn:calc"
		// and "add" give "urn:calc/add".
		soapOperation.setSoapAction(new StringBuffer().append(wsdlConfigData.getTargetNamespace())
				.append("/").append(operation.getName()).toString());
		WSDLInput input = operation.getInput();
		// An operation from a void method has no output, so its binding operation gets no binding
		// output either.
		if (input != null) {
			addBindingInput(bindingOperation, input);
		}
		WSDLOutput output = operation.getOutput();
		if (output != null) {
			addBindingOutput(bindingOperation, output);
		}

		binding.addBindingOperation(bindingOperation);
	}

	/**
	 * @param bindingOperation
	 * @param input
	 */
	protected void addBindingInput(WSDLBindingOperation bindingOperation, WSDLInput input) {
		WSDLBindingInput bindingInput = factory.createBindingInput();
		// the name below is the default name.
		bindingInput.setName(input.getName());
		WSDLSOAPBody soapBody = factory.createSOAPBody();
		soapBody.addEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		soapBody.setNamespace(wsdlConfigData.getTargetNamespace());
		soapBody.setUse("literal");
		bindingInput.setSoapBody(soapBody);
		bindingOperation.setBindingInput(bindingInput);
	}

	/**
	 * @param bindingOperation
	 * @param output
	 */
	protected  void addBindingOutput(WSDLBindingOperation bindingOperation, WSDLOutput output) {
		WSDLBindingOutput bindingOutput = factory.createBindingOutput();
		// the name below is the default name.
		bindingOutput.setName(output.getName());
		WSDLSOAPBody soapBody = factory.createSOAPBody();
		soapBody.addEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		soapBody.setNamespace(wsdlConfigData.getTargetNamespace());
		soapBody.setUse("literal");
		bindingOutput.setSoapBody(soapBody);
		bindingOperation.setBindingOutput(bindingOutput);
	}

	/**
	 * @param sei
	 */
	protected  WSDLPortType addPortType(Class sei) {
		WSDLPortType portType = factory.createPortType();
		QName portTypeQName = wsdlConfigData.getPortTypeName();
		if( null == portTypeQName  ) { 
			portTypeQName = calculatePortTypeQName(wsdlConfigData.getTargetNamespace(), sei); 
		}
		portType.setQName(portTypeQName);
		// getMethods also returns public methods inherited from superinterfaces, so each of them
		// becomes an operation too.
		Method[] methods = sei.getMethods();
		for (int i = 0; i < methods.length; i++) {
			addOperation(portType, methods[i]);
		}
		definition.addPortType(portType);
		return portType;
	}

	/**
	 * @param portType
	 * @param method
	 */
	protected void addOperation(WSDLPortType portType, Method method) {
		WSDLOperation operation = factory.createOperation();
		operation.setName(method.getName());
		addInput(operation, method.getParameterTypes());
		addOutput(operation, method.getReturnType());
		portType.addOperation(operation);
	}

	/**
	 * @param operation
	 * @param methodParamTypes
	 */
	protected void addInput(WSDLOperation operation, Class[] methodParamTypes) {
		WSDLInput input = factory.createInput();
		// The input message is named after the operation, e.g. "add" gives the message "addInput"
		// in the target namespace.
		String inputName = new StringBuffer().append(operation.getName()).append("Input")
				.toString();
		input.setName(inputName);
		WSDLReference messageReference = factory.createReference();
		input.setMessageReference(messageReference);
		QName messageQName = new QName(wsdlConfigData.getTargetNamespace(), inputName);
		messageReference.setQName(messageQName);
		createMessage(messageQName, methodParamTypes);
		operation.setInput(input);
	}

	/**
	 * @param messageQName
	 * @param methodParamTypes
	 */
	protected  void createMessage(QName messageQName, Class[] methodParamTypes) {
		WSDLMessage message = factory.createMessage();
		message.setQName(messageQName);
		// Parts are named by position only (param0, param1, ...), so the message keeps the
		// parameter order but not the Java parameter names.
		for (int i = 0; i < methodParamTypes.length; i++) {
			WSDLPart part = factory.createPart();
			message.addPart(part);
			part.setName(new StringBuffer().append("param").append(i).toString());
			part.setType(getQNameForClass(methodParamTypes[i]));
		}
		definition.addMessage(message);
	}

	/**
	 * @param operation
	 * @param returnType
	 */
	protected void addOutput(WSDLOperation operation, Class returnType) {
		// A void method gets no output element and no output message.
		if( void.class.equals(returnType) ) { 
			return; 	//There is no return type.
		}
		WSDLOutput output = factory.createOutput();
		String outputName = new StringBuffer().append(operation.getName()).append("Output")
				.toString();
		output.setName(outputName);
		WSDLReference messageReference = factory.createReference();
		output.setMessageReference(messageReference);
		QName messageQName = new QName(wsdlConfigData.getTargetNamespace(), outputName);
		messageReference.setQName(messageQName);
		createMessage(messageQName, returnType);
		operation.setOutput(output);

	}

	/**
	 * @param messageQName
	 * @param returnType
	 */
	protected void createMessage(QName messageQName, Class returnType) {
		WSDLMessage message = factory.createMessage();
		message.setQName(messageQName);
		WSDLPart part = factory.createPart();
		message.addPart(part);
		// I use default naming here.
		part.setName("return");
		part.setType(getQNameForClass(returnType));
		definition.addMessage(message);
	}

	/**
	 * Allows me to calculate the Port Type QName
	 * @param targetNamespace
	 * @param sei
	 * @return
	 */
	protected  QName calculatePortTypeQName(String targetNamespace, Class sei) {
		// The simple class name is taken after the last dot; a name with no dot is used whole,
		// since lastIndexOf then gives -1.
		String seiName = sei.getName();
		int lastDot = seiName.lastIndexOf(".");
		String portTypeName = seiName.substring(lastDot + 1);
		return new QName(targetNamespace, portTypeName);
	}

	/**
	 * allows me to create main definition no matter what else happens.
	 * @param targetNamespace
	 * @return Base definition for this SEI
	 */
	protected  WSDLDefinition createBaseDefinition(String targetNamespace) {
		WSDLDefinition definition = factory.createDefinition(null);
		definition.setTargetNamespace(targetNamespace);
		return definition;
	}

	static Class cachedClass;

	static Class remoteClassCache;

	/**
	 * The purpose of this method is to validate that sei is correct
	 * @param sei
	 * @return
	 */
	protected  String validateSEI(Class sei) {
		if (!sei.isInterface()) {
			return new StringBuffer().append("Specified Service Endpoint Interface: ").append(
					sei.getName()).append(" is not an interface").toString();
		}
		// The Class for java.rmi.Remote is looked up once and kept in a static field that all
		// instances share.
		Class remoteClass = remoteClassCache;
		if (remoteClass == null) {
			try {
				remoteClass = Class.forName("java.rmi.Remote");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			remoteClassCache = remoteClass;
		}
		if (!remoteClass.isAssignableFrom(sei)) {
			return new StringBuffer().append("Specified Service Endpoint Interface: ").append(
					sei.getName()).append(" does not extend the java.rmi.Remote interface")
					.toString();
		}
		Method[] methods = sei.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] exceptions = methods[i].getExceptionTypes();
			boolean throwsRemoteException = false;
			for (int j = 0; j < exceptions.length; j++) {
				// The match is on the exact class name, so a method that declares only a subclass
				// of RemoteException fails this check.
				if (exceptions[j].getName().equals("java.rmi.RemoteException")) {
					throwsRemoteException = true;
					break;

				}
			}
			if (!throwsRemoteException) {
				return new StringBuffer().append("The method: ").append(methods[i].getName())
						.append(" of the specified Service Endpoint Interface: ").append(sei.getName())
						.append(" does not throw java.rmi.RemoteException").toString();
			}

		}

		return null;
	}

	/**
	 * This allows me to calculate the QName for a given Class. 
	 * This is the single point that will need to render complex types.
	 * <-- This is key to getting the right QName all over the place.
	 */
	protected QName getQNameForClass(Class _class) {
		// Arrays are handled first so that every array type, including arrays of primitives or of
		// java.* classes, gets its own ArrayOf complex type.
		if (_class.isArray()) {
			// This is where I may need to build a complex type for this Array
			// if it is defined then everything will work. if not ...well...
			if (knownComplexQNamesMap.containsKey(_class.getName())) {
				return (QName) knownComplexQNamesMap.get(_class.getName());
			} else {
				return mapAsArray(_class);
			}
		}
		// Primitives and classes in java.* or javax.xml.* go to the type repository and never get
		// a complex type in the schema.
		if (_class.isPrimitive() || _class.getName().startsWith("java.")
				|| _class.getName().startsWith("javax.xml.")) {
			//This is me being lazy. I assume that anything that starts with java. or javax.xml is going to be an SDK type
			//And the reason it is javax.xml is that it is probably  javax.xml.datatype.XMLGregorianCalendar
			return typeRepos.getXmlTypeFromJavaClass(_class);
		} else {
			// We have some kind of Java Bean. Very likely
			try {
				// The cache is keyed by class name, so each bean class gets one complex type in
				// the schema and every later use returns the same QName.
				if (knownComplexQNamesMap.containsKey(_class.getName())) {
					return (QName) knownComplexQNamesMap.get(_class.getName());
				} else {
					BeanInfo beanInfo = Introspector.getBeanInfo(_class);
					return mapAsJavaBean(beanInfo, _class);
					//this means that I need to generate a Complex Type defn for this class.
				}

			} catch (IntrospectionException e) {
				e.printStackTrace();
				// When introspection fails, the caller gets a null QName and no complex type is
				// added.
				return null;
			}
		}
	}

	/**
	 * This will build an array QNamr but it will also build and add a complex type definition to the schema.  
	 * Within the arrayType attribute, the value  contains XSD:QName that is the type for this array.
	 * @param _class
	 * @return
	 */
	private QName mapAsArray(Class _class) {
		//What I need to do here is map the component class to a QName, and then 
		// construct the QName for the ArrayOf how we do things.
		Class baseClass = _class.getComponentType();
		String namespaceURI = findNamespaceURI(baseClass);
		// The type name is "ArrayOf" plus the component's simple name, e.g. String[] gives
		// "ArrayOfString" and int[] gives "ArrayOfint".
		String[] parts = _class.getComponentType().getName().split("\\.");
		QName qname = new QName(namespaceURI, new StringBuffer().append("ArrayOf").append(
				parts[parts.length - 1]).toString());

		XSDComplexType xsdComplexType = xsdFactory.createXSDComplexType();
		xsdComplexType.setName(qname);

		XSDComplexContent xsdComplexContent = xsdFactory.createXSDComplexContent();
		xsdComplexType.addSchemaElement(xsdComplexContent);

		XSDRestriction xsdRestriction = xsdFactory.createXSDRestriction();
		xsdRestriction.setBase(new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));

		xsdComplexContent.addSchemaElement(xsdRestriction);

		XSDAttribute xsdAttribute = xsdFactory.createXSDAttribute();
		xsdAttribute.setRef(new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"));
		// The component type is mapped first, so a bean or array used as the component gets its
		// own complex type before this one is registered.
		QName arrayTypeQName = getQNameForClass(baseClass);
		// The arrayType value is the component QName with "[]" added to the local part, e.g.
		// xsd:int becomes int[].
		xsdAttribute.setArrayType(new QName(arrayTypeQName.getNamespaceURI(), new StringBuffer().append(arrayTypeQName.getLocalPart()).append("[]").toString()));
		xsdAttribute.setArray(true);

		xsdRestriction.addSchemaElement(xsdAttribute);
		add2Schema(xsdComplexType);
		// Registering the QName lets later uses of the same array class reuse this type instead of
		// building another.
		knownComplexQNamesMap.put(_class.getName(), qname);
		return qname;
	}

	/**
	 * Allows me to calculate the package name for a class
	 * @param _class
	 * @return
	 */
	protected String calcPackageName(Class _class) {
		int lastDot = _class.getName().lastIndexOf(".");
		// classes in the default package (and arrays of primitives) have no dot
		if (lastDot < 0) {
			return "";
		}
		return _class.getName().substring(0, lastDot);

	}

	/**
	 * @param _class
	 * @return
	 */
	protected String findNamespaceURI(Class _class) {
		String namespaceURI = null;
		// Primitives skip the package lookup; they and classes in unmapped packages fall back to
		// the target namespace.
		if (!_class.isPrimitive()) {
			// The mapping values are WSDLXMLNamespace objects (see WSDLConfigData.addPkg2NSMapping).
			WSDLXMLNamespace xmlNS = (WSDLXMLNamespace) wsdlConfigData.getPkg2NSMappings().get(calcPackageName(_class));
			if (xmlNS != null) {
				namespaceURI = xmlNS.getValue();
			}
		}

		if (namespaceURI == null) {
			namespaceURI = wsdlConfigData.getTargetNamespace();
		}
		return namespaceURI;
	}

	/**
	 * This will take a java bean, and return a QName
	 * @param beanInfo
	 * @return
	 */
	protected QName mapAsJavaBean(BeanInfo beanInfo, Class _class) {
		String namespaceURI = findNamespaceURI(_class);
		// The complex type takes the simple class name, e.g. com.acme.Order becomes Order in the
		// namespace for com.acme.
		String[] parts = _class.getName().split("\\.");
		QName qname = new QName(namespaceURI, parts[parts.length - 1]);
		knownComplexQNamesMap.put(_class.getName(), qname);

		XSDComplexType xsdComplexType = xsdFactory.createXSDComplexType();
		xsdComplexType.setName(qname);

		XSDSequence xsdSequence = xsdFactory.createXSDSequence();
		xsdComplexType.addSchemaElement(xsdSequence);

		PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
		for (int i = 0; i < propertyDescriptors.length; i++) {
			// The "class" property from getClass() is skipped.
			XSDElement xsdElement = xsdFactory.createXSDElement();
			String name = propertyDescriptors[i].getName();
			if (!"class".equals(name)) {
				Class type = propertyDescriptors[i].getPropertyType();
				xsdElement.setName(new QName(qname.getNamespaceURI(), name));
				// Array properties do not get an ArrayOf type; they become a repeated element of
				// the component type that may appear zero or more times.
				if (type.isArray()) {
					QName typeQName = getQNameForClass(type.getComponentType());
					xsdElement.setType(typeQName);
					xsdElement.setMinOccurs(0);
					xsdElement.setMaxOccurs(Integer.MAX_VALUE); // Meaning unbounded
				} else {
					QName typeQName = getQNameForClass(type);
					xsdElement.setType(typeQName);
				}
				xsdSequence.addSchemaElement(xsdElement);
			}

		}
		// The class is registered before its properties are mapped, so a property of its own type
		// reuses this QName; the complex type is added to the schema once all properties are mapped.
		add2Schema(xsdComplexType);
		return qname;
	}

	/**
	 * This allows me to add a Schema element to my schema and to put a map entry into the schema
	 * maps.
	 * @param schemaElement
	 */
	protected void add2Schema(SchemaElement schemaElement) { 
		// The schema and the types section are created on the first complex type only; a
		// definition whose types all come from the type repository gets no types section.
		if (xsdSchema == null) {
			xsdSchema = xsdFactory.createXSDSchema("", "");
			// Every complex type is added to this one schema, whose target namespace is the
			// configured target namespace whatever namespace the type's QName uses.
			xsdSchema.setTargetNamespace(wsdlConfigData.getTargetNamespace());
			WSDLTypes types = factory.createWSDLTypes();
			types.addXSDSchema(xsdSchema);
			definition.addTypes(types);
		}
		xsdSchema.addSchemaElement(schemaElement);
	}

}
