package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.impl.DefaultXMLNamespace;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Data required to build a WSDL model, and to generate the WSDL.
 */
public class WSDLConfigData
{

    /** target namespace for the WSDL */
    protected String targetNamespace;

    /** name of the port type */
    protected QName portTypeName;

    /** name of the binding */
    protected String bindingName;

    /** name of the service */
    protected QName serviceName;

    /** 
     * location (address) of the service
     */
    protected String location;

    /** maps java package names to namespaces */
    protected Map pkg2NSMap = new HashMap();

    /**
     * All names and the location start as null, and the package mapping starts empty.
     */
    public WSDLConfigData()
    {}

    /**
     * Adds a mapping from a java package to a namespace with an
     * abbreviation (the key is the package name, the value is a
     * WSDLXMLNamespace).  WSDLXMLNamespace can specify both the namespace
     * and its abbreviation.
     */
    public void addPkg2NSMapping(String _package, String namespace, String prefix)
    {
        // A later mapping for the same package replaces the earlier one.
        WSDLXMLNamespace xmlNS = new DefaultXMLNamespace();
        xmlNS.setValue(namespace);
        xmlNS.setPrefix(prefix);
        pkg2NSMap.put(_package, xmlNS);
    }

    /**
     * Adds a mapping from a java package to a namespace (the key is
     * the package name, the value is a WSDLXMLNamespace).
     */
    public void addPkg2NSMapping(String _package, String namespace)
    {
        // The namespace is stored without a prefix (null).
        addPkg2NSMapping(_package, namespace, null);
    }

    public Map getPkg2NSMappings()
    {
        // Returns the live map, so changes made through it change this configuration.
        return pkg2NSMap;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace)
    {
        this.targetNamespace = targetNamespace;
    }

    public String getBindingName()
    {
        return bindingName;
    }

    public void setBindingName(String bindingName)
    {
        this.bindingName = bindingName;
    }

    public QName getPortTypeName()
    {
        return portTypeName;
    }

    public void setPortTypeName(QName portTypeName)
    {
        this.portTypeName = portTypeName;
    }

    public QName getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(QName serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

}
