/*
 * Maps a service endpoint interface, given as a fully qualified class name, to its WSDL binding,
 * its port type and a set of per-method mappings. The binding and port type are held in fields and
 * also as children of this namespace, so their setters keep the two in step. Method mappings exist
 * only as children and are found by type when requested. accept visits this element and then
 * passes the visitor to its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultServiceEndpointInterfaceMapping extends AbstractXMLNamespaceAwareNamespace
    implements ServiceEndpointInterfaceMapping
{
    ////////////////////////////////////////////////////////////////////////////
    // fields

    protected String serviceEndpointInterface;
    /**
     * setWsdlBinding also registers this value as one of this namespace's child elements.
     */
    protected QNameWrapper wsdlBinding;
    protected QNameWrapper wsdlPortType;

    ////////////////////////////////////////////////////////////////////////////
    // RootModelElement operations

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    ////////////////////////////////////////////////////////////////////////////
    // ServiceEndpointInterfaceMapping operations

    /**
     * Returns the fully qualified name of the service endpoint interface class.
     * 
     * @return the fully qualified class name
     */
    public String getServiceEndpointInterface()
    {
        return serviceEndpointInterface;
    }

    public QNameWrapper getWsdlBinding()
    {
        return this.wsdlBinding;
    }

    public QNameWrapper getWsdlPortType()
    {
        return this.wsdlPortType;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ServiceEndpointInterfaceMapping operations

    public void setServiceEndpointInterface(String serviceEndpointInterface)
    {
        this.serviceEndpointInterface = serviceEndpointInterface;
    }

    public void setWsdlBinding(QNameWrapper wsdlBinding)
    {
        // Removing the old child first keeps a replaced binding from lingering; without it, two
        // setter calls would leave both QNames attached as children.
        if (this.wsdlBinding != null)
        {
            removeModelElement(this.wsdlBinding);
        }
        // Passing null clears the binding: the old child is removed, nothing is added, and the
        // field becomes null.
        if (wsdlBinding != null)
        {
            addModelElement(wsdlBinding);
        }
        this.wsdlBinding = wsdlBinding;
    }

    public void setWsdlPortType(QNameWrapper wsdlPortType)
    {
        // Same remove-then-add sequence as setWsdlBinding, applied to the port type.
        if (this.wsdlPortType != null)
        {
            removeModelElement(this.wsdlPortType);
        }
        if (wsdlPortType != null)
        {
            addModelElement(wsdlPortType);
        }
        this.wsdlPortType = wsdlPortType;
    }

    public void addServiceEndpointMethodMapping(
        ServiceEndpointMethodMapping serviceEndpointMethodMapping)
    {
        // No field tracks method mappings; getServiceEndpointMethodMappings finds them again among
        // the children by type.
        addModelElement(serviceEndpointMethodMapping);
    }

    public ServiceEndpointMethodMapping[] getServiceEndpointMethodMappings()
    {
        // The Class object is resolved by name on the first call and cached in a static field; a
        // missing class surfaces as NoClassDefFoundError.
        Class clazz = serviceEndpointMethodMappingClass;
        if (clazz == null)
        {
            try {
                clazz = Class
                    .forName("com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping");
            }
            catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
    
            serviceEndpointMethodMappingClass = clazz;
        }
        
        return (ServiceEndpointMethodMapping[])selectModelElements(new TypePredicate(clazz),
            new ServiceEndpointMethodMapping[0]);
    }

    // Looked up on first use.
    static Class serviceEndpointMethodMappingClass;

	
}
