/*
 * Pairs a WSDL port name with the Java name used for it. Both are plain strings stored without
 * checks, and nulls are kept as given. accept visits this node and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortMapping;

public class DefaultPortMapping extends AbstractXMLNamespaceAwareNamespace implements PortMapping
{
    protected String portName;
    protected String javaPortName;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setPortName(String portName)
    {
        this.portName = portName;
    }

    public String getPortName()
    {
        return portName;
    }

    public void setJavaPortName(String javaPortName)
    {
        this.javaPortName = javaPortName;
    }

    public String getJavaPortName()
    {
        return javaPortName;
    }
}
