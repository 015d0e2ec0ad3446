package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.util.Util;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Names the generated service interface and exposes the service's ports to the generator.
 */
public class WSDLServiceInterfaceDataLayer implements ServiceInterfaceDataLayer
{
	private final static Category log = Category.getInstance( WSDLServiceInterfaceDataLayer.class.getName() );

	protected Map ns2Pkg;
	protected WSDLService service;
	protected String siName;

	protected String serviceInterfaceName;
	protected String serviceInterfacePackage;

	protected WSDLPort[] ports;

	protected WebServiceReference webServiceRef = null;


	public WSDLServiceInterfaceDataLayer(WSDLService service, String siName, Map ns2Pkg) {
		this.service = service;
		this.siName = siName;
		this.ns2Pkg = ns2Pkg;
		init();
	}


	public WSDLServiceInterfaceDataLayer( WSDLService service, String siName, Map ns2Pkg, WebServiceReference webServiceRef )
	{
	  // webServiceRef is assigned after init() has run, so init() never sees it.
	  this(service,siName,ns2Pkg);
	  this.webServiceRef = webServiceRef;
	}


	protected void init() {

	  ports = this.service.getPorts();

	  QName serviceQName = this.service.getQName();

	  int index;
	  // siName is a fully qualified class name split at the last dot, for example "a.b.myService"
	  // gives package "a.b" and name "MyService". Without a dot, the package is empty.
	  if( siName != null ) {
		index = siName.lastIndexOf(".");
		serviceInterfacePackage = index < 0 ? "" : siName.substring(0, index);
		serviceInterfaceName = upperCaseFirstChar(siName.substring(index + 1));
	  } else {
		// Can also have a type attribute on the service tag that points
		// at a type that already exists - conforming to the spec - cuold be
		// implemented - if above is insufficient
		serviceInterfaceName = upperCaseFirstChar(serviceQName.getLocalPart());
		// The package comes from the namespace mapping, falling back to the default package
		// derived from the namespace URI.
		serviceInterfacePackage = (String) ns2Pkg.get(service.getQName().getNamespaceURI());
		if (serviceInterfacePackage == null) {
		  serviceInterfacePackage = Util.makeDefaultPackageMapping(service.getQName().getNamespaceURI());
		}
	  }
	}

	
	// Upper-cases only the first character, leaving the rest unchanged
	protected String upperCaseFirstChar( String str )
	{
		String first = str.substring( 0, 1 );
		String last = str.substring( 1 );
		return first.toUpperCase() + last;
	}

	// Methods for ServiceInterfaceDataLayer
	public String getServiceInterfaceName() {
		return serviceInterfaceName;
	}

	public String getServiceInterfacePackage() {
		return serviceInterfacePackage;
	}

	public int getNumberOfPorts() {
		return ports.length;
	}

	/**
	 * portNr indexes getPorts() order, from 0 to getNumberOfPorts() - 1.
	 */
	public String getJavaPortName( int portNr ) {
		return upperCaseFirstChar( ports[ portNr ].getName() );
	}

	public Interface getServiceEndpointInterface( int portNr ) {
		WSDLPortType portType = ports[ portNr ].getBinding().getPortType();

		return portType.getJavaInterface();
	}

	/**
	 * Any web service reference gets the same interface, as its fully qualified name.
	 */
	public void setServiceInterface( Interface _interface ) {
		this.service.setServiceInterface( _interface );
		// If a web service reference is present we must also set its
		// ServiceInterface property
		if( this.webServiceRef != null ) {
		  this.webServiceRef.setServiceInterface( _interface.asFullyQualifiedName() );
		}
	}

	public void setServiceImpl( JavaClass serviceImpl ) {
		this.service.setServiceInterfaceImpl( serviceImpl );
		if( this.webServiceRef != null ) {
		  this.webServiceRef.setServiceInterfaceImpl( serviceImpl.asFullyQualifiedName() );
		}
	}

	public QName getServiceQName() {
		return service.getQName();
	}


}//class WSDLServiceInterfaceDataLayer
