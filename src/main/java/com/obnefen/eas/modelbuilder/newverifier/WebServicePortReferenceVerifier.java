package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.PortComponentReference;

import java.lang.reflect.Method;

/**
 * Web service port reference verifier.
 */
public class WebServicePortReferenceVerifier extends Verifier
{


    protected PortComponentReference ref;
    protected String seiClassName;


    /**
     * Create a web service port reference verifier.
     */
    public WebServicePortReferenceVerifier()
    {
    }


    /**
     * Verify a web service port reference.
     * @param ref web service port reference meta model.
     */
    public void verifyGeneralSettings(PortComponentReference ref)
    {
        // Kept in fields so verifyServiceEndpointInterface can read the SEI name and attach each
        // message to this reference.
        this.ref = ref;
        this.seiClassName = ref.getServiceEndpointInterface();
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

        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        Class seiClass = null;
        try
        {
            // Loads through the thread context class loader with initialize set to false, so the
            // interface's static initializers do not run during verification.
            seiClass = Class.forName(seiClassName, false, ctxLoader);
        }
        catch (ClassNotFoundException ce)  {};
        // A missing SEI is only a warning. The remaining checks need the Class, so they are
        // skipped.
        if (seiClass == null)
        {
            addWarning(ModelErrorConstant.CouldNotLoadSEI, "Web service reference : Could not load service endpoint interface.", ref);
            return;  // Just a warning, so just return. We can't check any SEI stuff if we don't know the SEI..
        }

        // java.rmi.Remote is looked up once and cached in a static field shared by all instances.
        // Two threads racing here only repeat the same lookup.
        Class remoteType = remoteClass;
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
        if (!remoteType.isAssignableFrom(seiClass))
        {
            addError(ModelErrorConstant.SEIDoesNotExtendRemote, "Web service port reference: Service endpoint interface does not extend Remote.", ref);
        }

        //
        // Check that all service endpoint interface methods throw RemoteException
        //

        Method[] methods = seiClass.getMethods();
        // Each public method, inherited ones included, must name RemoteException itself. A
        // subclass of it in the throws clause does not count, because equals compares exact types.
        for (int i = 0; i < methods.length; i++)
        {
            boolean throwsRemote = false;
            Class[] exceptions = methods[i].getExceptionTypes();
            for (int j = 0; j < exceptions.length; j++)
            {
                // RemoteException is resolved only when some method declares an exception. A
                // method with no throws clause gets the error without any lookup.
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
                if (remoteExceptionType.equals(exceptions[j]))
                {
                    throwsRemote = true;
                }
            }
            if (!throwsRemote)
            {
                addError(ModelErrorConstant.SEIMethodDoesNotThrowRemoteException, 
                        "Web service port : Service endpoint interface method: " + methods[i].getName() + " does not throw RemoteException.", ref);
            }
        }
    }


    // Cached classes used by verifyServiceEndpointInterface()
    static Class remoteExceptionClass;
    static Class remoteClass;
}
