/*
 * Checks one web service port component at a time and records problems through the inherited error
 * and warning methods. verifyGeneralSettings first requires both a port-component-name and a
 * service endpoint interface class, then rejects a name already seen by this verifier instance,
 * then inspects the interface by reflection. Each stage runs only while hasErrors() reports
 * nothing, so later checks can assume a non-null name and class. The list of known names lives on
 * the instance, so one verifier must be reused across all ports for duplicates to be found, while
 * the cached java.rmi classes are static and shared by every instance.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.PortComponent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Web service port verifier.
 */
public class WebServicePortVerifier extends Verifier
{

    protected PortComponent portComponent;

    protected String portComponentName;

    protected Class seiClass;


    /**
     * Names accepted so far; it grows by one for each port that passes the missing-field checks
     * and is never cleared here.
     */
    protected List knownPortComponentNames = new ArrayList();


    /**
     * Create a web service port verifier.
     */
    public WebServicePortVerifier()
    {
    }


    /**
     * Verify a web service port.
     * @param portComponent web service port meta model.
     */
    public void verifyGeneralSettings(PortComponent portComponent)
    {
        this.portComponent = portComponent;
        this.portComponentName = portComponent.getName();
        this.seiClass = portComponent.getServiceEndpointInterface();

        // The two null checks are independent: a port lacking both fields gets two errors, each
        // worded using whichever other field is known.
        if (portComponentName == null)
        {
            if (seiClass == null)
            {
                addError(ModelErrorConstant.MissingPortComponentName, "Unknown web service port defines no port-component-name ", portComponent);
            }
            else
            {
                addError(ModelErrorConstant.MissingPortComponentName, "Web service port with sei class: \"" + seiClass.getName() + "\" does not define <port-component-name>", portComponent);
            }
        }
        if (seiClass == null)
        {
            if (portComponentName == null)
            {
                addError(ModelErrorConstant.MissingSEIClass, "Unknown web service port defines no service-endpoint-interface ", portComponent);
            }
            else
            {
                addError(ModelErrorConstant.MissingSEIClass, "Web service port: \"" + portComponentName + "\" does not define <service-endpoint-interface>", portComponent);
            }
        }
        // Stops before the duplicate check, which would otherwise look up and store a null name.
        if (hasErrors())
        {
            return;
        }

        // Linear search of the list; a duplicate is reported but not added again, so a third port
        // with the same name is reported too.
        if (knownPortComponentNames.contains(portComponentName))
        {
            addError(ModelErrorConstant.DuplicatePortComponentName, "Duplicate web service port component name: " + portComponentName, portComponent);
        }
        else
        {
            knownPortComponentNames.add(portComponentName);
        }
        if (hasErrors())
        {
            return;
        }

        // seiClass is non-null here, which isAssignableFrom and getMethods rely on.
        verifyServiceEndpointInterface();
        if (hasErrors())
        {
            return;
        }
    }


    /**
     * Verify that the service endpoint interface extends Remote and that its methods throw RemoteException.
     */
    private void verifyServiceEndpointInterface()
    {
        //
        // Check that service endpoint interface implements java.rmi.Remote
        //

        Class remoteType = remoteClass;
        // Loaded once with Class.forName and kept in the static field; a missing class is rethrown
        // as NoClassDefFoundError instead of a checked exception.
        if (remoteType == null)
        {
            try
            {
                remoteType = Class.forName("java.rmi.Remote");
            }
            catch (ClassNotFoundException ce)
            {
                throw new NoClassDefFoundError(ce.getMessage());
            }
            remoteClass = remoteType;
        }
        // True when seiClass is java.rmi.Remote itself or any subinterface or implementing type of
        // it.
        if (!remoteType.isAssignableFrom(seiClass))
        {
            addError(ModelErrorConstant.SEIDoesNotExtendRemote, "Web service port \"" + portComponentName + "\": Service endpoint interface does not extend Remote.", portComponent);
        }

        //
        // Check that all service endpoint interface methods throw RemoteException
        //

        Method[] methods = seiClass.getMethods();
        // getMethods returns public methods, including those inherited from superinterfaces, so
        // every one of them must meet the rule and each failing one gets its own error.
        for (int i = 0; i < methods.length; i++)
        {
            boolean throwsRemote = false;
            Class[] exceptions = methods[i].getExceptionTypes();
            // A method that declares no exceptions skips this loop and keeps throwsRemote false.
            for (int j = 0; j < exceptions.length; j++)
            {
                Class remoteExceptionType = remoteExceptionClass;
                if (remoteExceptionType == null)
                {
                    try
                    {
                        remoteExceptionType = Class.forName("java.rmi.RemoteException");
                    }
                    catch (ClassNotFoundException ce)
                    {
                        throw new NoClassDefFoundError(ce.getMessage());
                    }
                    remoteExceptionClass = remoteExceptionType;
                }
                // Exact match only: a method declaring IOException or Exception, which are
                // supertypes of RemoteException, still counts as not throwing it.
                if (remoteExceptionType.equals(exceptions[j]))
                {
                    throwsRemote = true;
                }
            }
            if (!throwsRemote)
            {
                addError(ModelErrorConstant.SEIMethodDoesNotThrowRemoteException,
                        "Web service port \"" + portComponentName + "\": Service endpoint interface method: " + methods[i].getName() + " does not throw RemoteException.", portComponent);
            }
        }
    }


    // Cached classes used by verifyServiceEndpointInterface()
    static Class remoteExceptionClass;
    static Class remoteClass;
}
