package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortMapping;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;

/**
 * Default implementation of the <code>ServiceInterfaceMapping</code>
 * interface.
 *
 * @see ServiceInterfaceMapping
 */
public class DefaultServiceInterfaceMapping
		extends AbstractXMLNamespaceAwareNamespace
		implements ServiceInterfaceMapping
{
    /**
     * The name of the Java service interface.
     */
    protected String serviceInterface;
    
    /**
     * The WSDL service name.
     */
    protected QNameWrapper wsdlServiceName;

    /**
     * The visitor sees this mapping first, then its child elements, which include the port
     * mappings and the service name.
     */
    public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}
	
	/**
	 * Returns the name of the Java service interface.
	 */
	public String getServiceInterface() {
		return this.serviceInterface;
	}

    /**
     * Returns the WSDL service name.
     */ 
    public QNameWrapper getWSDLServiceName()
    {
        return this.wsdlServiceName;
    }

	/**
	 * Sets the name of the Java service interface.
	 */
	public void setServiceInterface(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

    /**
     * Sets the WSDL service name.
     */
    public void setWSDLServiceName(QNameWrapper wsdlServiceName)
    {
        // This replaces the old service name among the children rather than adding a second one.
        // Passing null removes it.
        if (this.wsdlServiceName != null)
        {
            removeModelElement(this.wsdlServiceName);
        }
        
        if (wsdlServiceName != null)
        {
            addModelElement(wsdlServiceName);
        }

        this.wsdlServiceName = wsdlServiceName;
    }

    /**
	 * Adds the specified <code>PortMapping</code> to this
	 * <code>ServiceInterfaceMapping</code>.
	 *
	 * @param mapping The <code>PortMapping</code> to be added.
	 *
	 * @see #getPortMappings()
	 */
	public void addPortMapping(PortMapping mapping) {
		// Kept as a child element, where getPortMappings finds it again.
		addModelElement(mapping);
	}


	/**
	 * Filled in on first use by getPortMappings and shared by all instances.
	 */
	private static Class portMappingClass;
	
	/**
	 * Returns the <code>PortMapping</code>s that have been 
	 * added to this <code>ServiceInterfaceMapping</code>.
	 *
	 * @see #addPortMapping(PortMapping)
	 */
	public PortMapping[] getPortMappings() {
        Class cls = portMappingClass;
        
        if (cls == null) {
            try {
                // Looked up once and cached. A race between threads only repeats the same lookup.
                cls = portMappingClass = Class.forName("com.obnefen.eas.api.metamodel.PortMapping");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// Only children of type PortMapping are returned. Other children, such as the service
		// name, are left out.
		return (PortMapping[]) selectModelElements(new TypePredicate(cls), new PortMapping[0]);
	}
}
