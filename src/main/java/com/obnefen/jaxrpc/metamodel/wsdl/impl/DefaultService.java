/*
 * Holds one WSDL service in the model: its qualified name, the Java interface and implementing
 * class attached to it, and its ports keyed by port name. addPort stores each port in a HashMap
 * for lookup by name and also registers it with the inherited namespace through addModelElement.
 * getPorts returns ports in HashMap order, not in the order they were added.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class DefaultService extends AbstractNamespace implements WSDLService {

	protected QName qname;
	protected Interface serviceInterface;
	protected JavaClass serviceInterfaceImpl;
	/**
	 * Keys are the names returned by WSDLPort.getName(), so each name maps to at most one port.
	 */
	protected Map ports = new HashMap();

	public DefaultService() {
	}

	public void setQName(QName qname) {
		this.qname = qname;
	}

	public QName getQName() {
		return this.qname;
	}

	public void setServiceInterface(Interface iface) {
		this.serviceInterface = iface;
	}

	public Interface getServiceInterface() {
		return this.serviceInterface;
	}

	public void setServiceInterfaceImpl(JavaClass clss) {
		this.serviceInterfaceImpl = clss;
	}

	public JavaClass getServiceInterfaceImpl() {
		return this.serviceInterfaceImpl;
	}

	/**
	 * A port whose name is already present replaces the earlier map entry, but it is still passed
	 * to addModelElement.
	 */
	public void addPort(WSDLPort port) {
		this.ports.put(port.getName(), port);
		addModelElement(port);
	}

	public WSDLPort[] getPorts() {

		if (ports != null) {
			Collection portsValues = ports.values();
			WSDLPort[] result = new WSDLPort[portsValues.size()];
			portsValues.toArray(result);
			return result;
		}

		return new WSDLPort[0];
	}

	/**
	 * Returns null when no port has that name.
	 */
	public WSDLPort findPort(String name) {
		if (ports.containsKey(name)) {
			return (WSDLPort) ports.get(name);
		}
		return null;
	}
}
