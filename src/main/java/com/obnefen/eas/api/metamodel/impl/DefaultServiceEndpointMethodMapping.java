package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;

/**
 * Default implementation of the <code>ServiceEndpointMethodMapping</code>
 * interface.
 *
 * @see ServiceEndpointMethodMapping
 */
public class DefaultServiceEndpointMethodMapping
		extends AbstractXMLNamespaceAwareNamespace
		implements ServiceEndpointMethodMapping
{
    /**
     * The name of the Java method.
     */
    protected String javaMethodName;
    
    /**
     * The wsdl operation.
     */
    protected String wsdlOperation;

    /**
     * The return value mapping loaded from the WSDL.
     */
    protected WSDLReturnValueMapping wsdlReturnValueMapping;
    
    /**
     * The wrapped element.
     */
    protected String wrappedElement;

    /**
     * The visitor sees this mapping first, then the child elements added through
     * addMethodParamPartsMapping and setWSDLReturnValueMapping.
     */
    public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}
	
	/**
	 * Sets the name of the Java method.
	 */
	public void setJavaMethodName(String name) {
		this.javaMethodName = name;
	}
	
	/**
	 * Returns the name of the Java method.
	 */
	public String getJavaMethodName() {
		return this.javaMethodName;
	}
	
	/**
	 * Sets the wsdl operation.
	 */
	public void setWsdlOperation(String wsdlOperation) {
		this.wsdlOperation = wsdlOperation;
	}
	
	/**
	 * Returns the wsdl operation.
	 */
	public String getWsdlOperation() {
		return this.wsdlOperation;
	}

	/**
	 * Adds the specified <code>MethodParamPartsMapping</code> to this
	 * <code>ServiceEndpointMethodMapping</code>.
	 *
	 * @param map The <code>MethodParamPartsMapping</code> to be added.
	 *
	 * @see #getMethodParamPartsMappings()
	 */
	public void addMethodParamPartsMapping(MethodParamPartsMapping map) {
		// The mapping is kept as a child element, which is where getMethodParamPartsMappings finds
		// it again.
		addModelElement(map);
	}

    /**
     * Filled in on first use by getMethodParamPartsMappings and shared by all instances.
     */
    private static Class methodParamPartsMappingClass;

	/**
	 * Returns the <code>MethodParamPartsMapping</code>s that have been 
	 * added to this <code>ServiceEndpointMethodMapping</code>.
	 *
	 * @see #addMethodParamPartsMapping(MethodParamPartsMapping)
	 */
	public MethodParamPartsMapping[] getMethodParamPartsMappings() {
        // The interface is looked up by name once and cached. Two threads racing here both load
        // the same class, so the extra lookup changes nothing.
        Class cls = methodParamPartsMappingClass;
        
        if (cls == null) {
            try {
                cls = methodParamPartsMappingClass = Class.forName("com.obnefen.eas.api.metamodel.MethodParamPartsMapping");
            } catch (ClassNotFoundException e) {
                // A missing interface becomes an Error rather than a checked exception, so callers
                // need no throws clause.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// The empty array sets the element type of the result, which the cast relies on.
		return (MethodParamPartsMapping[]) selectModelElements(new TypePredicate(cls), new MethodParamPartsMapping[0]);
	}

    /**
     * Returns the return value mapping loaded from the WSDL.
     */
    public WSDLReturnValueMapping getWSDLReturnValueMapping()
    {
        return this.wsdlReturnValueMapping;
    }

    /**
     * Sets the wsdl return value mapping.
     */
    public void setWSDLReturnValueMapping(WSDLReturnValueMapping wsdlReturnValueMapping)
    {
        // The old return value mapping is removed from the children before the new one is added,
        // so a replacement never leaves two in the model. Passing null only removes the old one.
        if (this.wsdlReturnValueMapping != null)
        {
            removeModelElement(this.wsdlReturnValueMapping);
        }
        
        if (wsdlReturnValueMapping != null)
        {
            addModelElement(wsdlReturnValueMapping);
        }

        // The field always names the same object that is held as a child.
        this.wsdlReturnValueMapping = wsdlReturnValueMapping;
    }
    
    /**
     * Returns the wrapped element.
     */
    public String getWrappedElement()
    {
        return wrappedElement;
    }
    
    /**
     * Sets the wrapped element.
     * 
     * @param qname the qualified name of the wrapped element.
     */
    public void setWrappedElement(String qname)
    {
        this.wrappedElement = qname;
    }
}
