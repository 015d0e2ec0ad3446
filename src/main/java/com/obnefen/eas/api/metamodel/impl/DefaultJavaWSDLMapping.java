/*
 * Models a Java-to-WSDL mapping document as a namespace whose children are exception, package,
 * Java-XML type, service endpoint interface and service interface mappings. Every add method puts
 * its argument into one shared child collection through addModelElement. Each typed getter then
 * picks its kind back out with a type filter, so the getters show whatever was added. The class
 * for each filter is loaded by name on first use and kept in a static field shared by all
 * instances. Package mappings are also offered as a namespace-to-package map, and the WSDL file
 * name is a plain property.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ExceptionMapping;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;

import java.util.HashMap;
import java.util.Map;

public class DefaultJavaWSDLMapping
    extends AbstractXMLNamespaceAwareNamespace
    implements JavaWSDLMapping
{
    /**
     * Visits this mapping first and then hands the visitor on to the children, so a visitor meets
     * the container before its mappings.
     */
    public void accept(MetaModelVisitor visitor){
	visitor.visit(this);
	visitChildren(visitor);
    }


    /**
     * All five add methods feed the same child collection. The kind of each element is recovered
     * later only from its type.
     */
    public void addExceptionMapping(ExceptionMapping exceptionMapping){
        addModelElement(exceptionMapping);
    }
    

    public void addPackageMapping(PackageMapping packageMapping){
        addModelElement(packageMapping);
    }
    

    public void addJavaXMLTypeMapping(JavaXMLTypeMapping javaXMLTypeMapping){
        addModelElement(javaXMLTypeMapping);
    }
    

    public void addServiceEndpointInterfaceMapping(ServiceEndpointInterfaceMapping serviceEndpointInterfaceMapping){
        addModelElement(serviceEndpointInterfaceMapping);
    }
    

    public void addServiceInterfaceMapping(ServiceInterfaceMapping serviceInterfaceMapping){
        addModelElement(serviceInterfaceMapping);
    }
    


    /**
     * Set on the first call to getExceptionMappings and reused afterwards. The other static class
     * fields here follow the same pattern, and a missing class is rethrown as NoClassDefFoundError
     * instead of a checked exception.
     */
    static Class exceptionMappingClass;
    public ExceptionMapping[] getExceptionMappings(){
        if (exceptionMappingClass == null) {
            try {
                exceptionMappingClass = Class.forName("com.obnefen.eas.api.metamodel.ExceptionMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        // The cast to ExceptionMapping[] needs the returned array to have that runtime type, and
        // the empty array passed in carries it.
        return (ExceptionMapping[])
            selectModelElements(new TypePredicate(exceptionMappingClass), new ExceptionMapping[0]);
    }
    
    static Class packageMappingClass;
    public PackageMapping[] getPackageMappings(){
        if (packageMappingClass == null) {
            try {
                packageMappingClass = Class.forName("com.obnefen.eas.api.metamodel.PackageMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        return (PackageMapping[])
            selectModelElements(new TypePredicate(packageMappingClass), new PackageMapping[0]);
    }
    
    /**
     * Builds a new HashMap on each call from the current package mappings, keyed by namespace URI.
     * If two mappings share a URI, the later one in getPackageMappings overwrites the earlier. For
     * example, urn:a to p1 followed by urn:a to p2 leaves urn:a mapped to p2. With no package
     * mappings the map is empty.
     */
    public Map getNamespace2PackageMap(){
	PackageMapping[] pms = getPackageMappings();
	Map ns2PkgMap = new HashMap();
	for(int i=0; i<pms.length; i++){
	    ns2PkgMap.put(pms[i].getNamespaceURI(), pms[i].getPackageType());
	}
	return ns2PkgMap;
    }

    static Class javaXMLTypeMappingClass;
    public JavaXMLTypeMapping[] getJavaXMLTypeMappings(){
        if (javaXMLTypeMappingClass == null) {
            try {
                javaXMLTypeMappingClass = Class.forName("com.obnefen.eas.api.metamodel.JavaXMLTypeMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        return (JavaXMLTypeMapping[])
            selectModelElements(new TypePredicate(javaXMLTypeMappingClass), new JavaXMLTypeMapping[0]);
    }
    
    static Class serviceEndpointInterfaceMappingClass;
    public ServiceEndpointInterfaceMapping[] getServiceEndpointInterfaceMappings(){
        if (serviceEndpointInterfaceMappingClass == null) {
            try {
                serviceEndpointInterfaceMappingClass = Class.forName("com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        return (ServiceEndpointInterfaceMapping[])
            selectModelElements(new TypePredicate(serviceEndpointInterfaceMappingClass), new ServiceEndpointInterfaceMapping[0]);
    }
    
    static Class serviceInterfaceMappingClass;
    public ServiceInterfaceMapping[] getServiceInterfaceMappings(){
        if (serviceInterfaceMappingClass == null) {
            try {
                serviceInterfaceMappingClass = Class.forName("com.obnefen.eas.api.metamodel.ServiceInterfaceMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        return (ServiceInterfaceMapping[])
            selectModelElements(new TypePredicate(serviceInterfaceMappingClass), new ServiceInterfaceMapping[0]);
    }
    

    protected String wsdlFileName;

    public String getWsdlFileName(){
	return this.wsdlFileName;
    }

    public void setWsdlFileName(String wsdlFileName){
	this.wsdlFileName = wsdlFileName;
    }

}
