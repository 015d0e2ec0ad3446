/*
 * Models a port used by a service reference. The endpoint interface name is a plain string, and
 * the WSDL port is both a field and a child element. Stub properties exist only as children and
 * are found by type on each getStubProperties call, using a lazily cached Class.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortInfo;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.StubProperty;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultPortInfo extends AbstractXMLNamespaceAwareNamespace implements PortInfo
{
    protected String serviceEndpointInterface;
    protected QNameWrapper wsdlPort;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setServiceEndpointInterface(String serviceEndpointInterface)
    {
        this.serviceEndpointInterface = serviceEndpointInterface;
    }

    public String getServiceEndpointInterface()
    {
        return serviceEndpointInterface;
    }

    /**
     * Null is ignored and keeps the current port. A new port is added as a child without removing
     * the earlier one, and the field then points at the latest.
     */
    public void setWSDLPort(QNameWrapper wsdlPort)
    {
        if (wsdlPort != null)
        {
            addModelElement(wsdlPort);
            this.wsdlPort = wsdlPort;
        }
    }

    public QNameWrapper getWSDLPort()
    {
        return wsdlPort;
    }

    public void addStubProperty(StubProperty stubProperty)
    {
        if (stubProperty != null)
        {
            addModelElement(stubProperty);
        }
    }

    static Class stubPropertyClass;

    public StubProperty[] getStubProperties()
    {
        Class t;

        t = stubPropertyClass;

        if (null == t)
        {
            try
            {
                t = Class.forName("com.obnefen.eas.api.metamodel.StubProperty");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }

            stubPropertyClass = t;
        }
        // Selection is by type over all children, so the result covers every StubProperty child
        // however it was attached. The typed empty array matches the cast.
        return (StubProperty[]) selectModelElements(new TypePredicate(t), new StubProperty[0]);
    }
}
