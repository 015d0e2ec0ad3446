/*
 * Describes one method parameter: its position and type as unvalidated strings, plus a single WSDL
 * message mapping that is also kept as a child element. accept visits this node before its
 * children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;

public class DefaultMethodParamPartsMapping extends AbstractXMLNamespaceAwareNamespace implements MethodParamPartsMapping
{
    private String paramPosition;
    private String paramType;
    private WSDLMessageMapping wsdlMessageMapping;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setParamPosition(String paramPosition)
    {
        this.paramPosition = paramPosition;
    }

    public String getParamPosition()
    {
        return paramPosition;
    }

    public void setParamType(String paramType)
    {
        this.paramType = paramType;
    }

    public String getParamType()
    {
        return paramType;
    }

    /**
     * Swaps the child instead of adding a second one beside it. The old mapping goes to
     * removeModelElement before the new one goes to addModelElement, so at most one mapping is
     * attached. Null only detaches the current one and clears the field.
     */
    public void setWSDLMessageMapping(WSDLMessageMapping wsdlMessageMapping)
    {
        if (this.wsdlMessageMapping != null)
        {
            removeModelElement(this.wsdlMessageMapping);
        }
        if (wsdlMessageMapping != null)
        {
            addModelElement(wsdlMessageMapping);
        }
        this.wsdlMessageMapping = wsdlMessageMapping;
    }

    public WSDLMessageMapping getWSDLMessageMapping()
    {
        return wsdlMessageMapping;
    }
}
