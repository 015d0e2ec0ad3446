/*
 * Models a web service port component. Display name, icons and the service endpoint interface are
 * plain fields. The WSDL port, the service implementation bean reference and each JAXRPC handler
 * are also passed to addModelElement as children. Handlers are held twice: in their own list for
 * ordered reads and among the children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;

import java.util.ArrayList;

public class DefaultPortComponent extends AbstractXMLNamespaceAwareNamespace implements PortComponent
{
    protected String displayName;
    protected String largeIcon;
    protected String smallIcon;
    protected Class serviceEndpointInterface;
    protected QNameWrapper wsdlPort;
    protected J2EEComponentReference j2eeComponentReference;
    /**
     * Created eagerly, so getJAXRPCHandlers never sees null. It only grows, since nothing here
     * removes a handler.
     */
    protected ArrayList jaxrpcHandlers = new ArrayList();

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setLargeIcon(String icon)
    {
        largeIcon = icon;
    }

    public String getLargeIcon()
    {
        return largeIcon;
    }

    public void setSmallIcon(String icon)
    {
        smallIcon = icon;
    }

    public String getSmallIcon()
    {
        return smallIcon;
    }

    public void setServiceEndpointInterface(Class clazz)
    {
        serviceEndpointInterface = clazz;
    }

    public Class getServiceEndpointInterface()
    {
        return serviceEndpointInterface;
    }

    /**
     * The previous port is handed to removeModelElement before the new one is added, so only the
     * current port stays attached. Null detaches it and clears the field.
     */
    public void setWSDLPort(QNameWrapper wsdlPort)
    {
        if (this.wsdlPort != null)
        {
            removeModelElement(this.wsdlPort);
        }
        if (wsdlPort != null)
        {
            addModelElement(wsdlPort);
        }
        this.wsdlPort = wsdlPort;
    }

    public QNameWrapper getWSDLPort()
    {
        return wsdlPort;
    }

    /**
     * Null handlers are skipped, and a handler added twice appears twice in the list.
     */
    public void addJAXRPCHandler(JAXRPCHandler jaxrpcHandler)
    {
        if (jaxrpcHandler != null)
        {
            jaxrpcHandlers.add(jaxrpcHandler);
            addModelElement(jaxrpcHandler);
        }
    }

    /**
     * Appends each entry to the handlers already held instead of replacing them. A null array
     * throws.
     */
    public void setJAXRPCHandlers(JAXRPCHandler[] jaxrpcHandlers)
    {
        for (int i = 0; i < jaxrpcHandlers.length; i++)
        {
            addJAXRPCHandler(jaxrpcHandlers[i]);
        }
    }

    public JAXRPCHandler[] getJAXRPCHandlers()
    {
        // Copies into a new array in insertion order, so callers can change the result without
        // affecting the list.
        JAXRPCHandler[] result = new JAXRPCHandler[jaxrpcHandlers.size()];
        jaxrpcHandlers.toArray(result);
        return result;
    }

    /**
     * Same swap as setWSDLPort: the old reference is removed, the new one added, and null clears
     * the field.
     */
    public void setServiceImplBeanRef(J2EEComponentReference j2eeComponentReference)
    {
        if (this.j2eeComponentReference != null)
        {
            removeModelElement(this.j2eeComponentReference);
        }
        if (j2eeComponentReference != null)
        {
            addModelElement(j2eeComponentReference);
        }
        this.j2eeComponentReference = j2eeComponentReference;
    }

    public J2EEComponentReference getServiceImplBeanRef()
    {
        return j2eeComponentReference;
    }
}
