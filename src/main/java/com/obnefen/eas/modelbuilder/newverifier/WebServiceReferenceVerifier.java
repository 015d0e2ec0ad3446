/*
 * Checks one web service reference: it needs both a service-ref-name and a service-interface class
 * name, and when both are present the named interface is loaded and tested against
 * javax.xml.rpc.Service. A missing field is an error, while an interface that cannot be loaded is
 * only a warning, after which no further check runs. The class name is resolved through the
 * current thread's context class loader, and the Service class is cached in a static field shared
 * by all instances.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.WebServiceReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Web service reference verifier.
 */
public class WebServiceReferenceVerifier extends Verifier
{


    protected WebServiceReference ref;
    protected String refName;
    protected String serviceClassName;


    protected List knownServiceRefNames = new ArrayList();


    /**
     * Create a web service reference verifier.
     */
    public WebServiceReferenceVerifier()
    {
    }


    /**
     * Verify a web service reference.
     * @param ref web service reference meta model.
     */
    public void verifyGeneralSettings(WebServiceReference ref)
    {
        this.ref = ref;
        this.refName = ref.getName();
        this.serviceClassName = ref.getServiceInterface();

        // As in the port verifier, each missing field yields its own error, so a reference missing
        // both gets two.
        if (refName == null)
        {
            if (serviceClassName == null)
            {
                addError(ModelErrorConstant.MissingServiceRefName, "Unknown web service reference defines no service-ref-name ", ref);
            }
            else
            {
                addError(ModelErrorConstant.MissingServiceRefName, "Web service reference with service interface: \"" + serviceClassName + "\" does not define <service-ref-name>", ref);
            }
        }

        if (serviceClassName == null)
        {
            if (refName == null)
            {
                addError(ModelErrorConstant.MissingServiceInterface, "Unknown web service reference defines no service-interface ", ref);
            }
            else
            {
                addError(ModelErrorConstant.MissingServiceInterface, "Web service reference: \"" + refName + "\" does not define <service-interface>", ref);
            }
        }
        // Stops before loading the class, since Class.forName throws on a null name.
        if (hasErrors())
        {
            return;
        }
        if (hasErrors())
        {
            return;
        }
        verifyServiceInterface();
    }


    /**
     * Verify service qname compared to WSDL file.
     */
    private void verifyServiceQName()
    {
        String wsdlFile = ref.getWSDLFile();
        QNameWrapper serviceQName = ref.getServiceQName();
        // The warning needs a non-empty WSDL file name together with no service qname; a null or
        // empty file name skips it.
        if ((wsdlFile != null && wsdlFile.length() != 0) && serviceQName == null)
        {
            addWarning(ModelErrorConstant.ServiceQNameNotSpecified, "Web service reference \"" + refName + "\": You must specify a service qname when you specify a WSDL file.", ref);
        }
    }


    /**
     * Verify that the service interface extends javax.xml.rpc.Service.
     */
    private void verifyServiceInterface()
    {
        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        Class serviceClass = null;
        try
        {
            // Passing false loads the class without running its static initializers.
            serviceClass = Class.forName(serviceClassName, false, ctxLoader);
        }
        catch (ClassNotFoundException ce)
        {
            // The failure is only printed; the null serviceClass below turns it into a warning
            // rather than an error.
            ce.printStackTrace();
        };
        if (serviceClass == null)
        {
            addWarning(ModelErrorConstant.CouldNotLoadServiceInterface, "Web service reference \"" + refName + "\": Could not load service interface.", ref);
            return;
        }

        Class serviceBaseType = serviceBaseClass;
        // Loaded once and kept in the static field; absence of javax.xml.rpc.Service is rethrown
        // as NoClassDefFoundError.
        if (serviceBaseType == null)
        {
            try
            {
                serviceBaseType = Class.forName("javax.xml.rpc.Service");
            }
            catch (ClassNotFoundException ce)
            {
                throw new NoClassDefFoundError(ce.getMessage());
            }
            serviceBaseClass = serviceBaseType;
        }
        // Passes when the interface is Service itself or extends it.
        if (!serviceBaseType.isAssignableFrom(serviceClass))
        {
            addError(ModelErrorConstant.ServiceInterfaceDoesNotExtendService, "Web service reference \"" + refName + "\": Service interface does not extend javax.xml.rpc.Service.", ref);
        }
    }


    // Cached class used by verifyServiceInterface()
    static Class serviceBaseClass;
}
