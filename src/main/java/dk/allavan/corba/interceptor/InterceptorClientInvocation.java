/*
 * Adds client interceptor callbacks to a ClientInvocation. preMarshal creates the request info
 * before marshalling, postUnmarshal reports normal replies, and checkForException reports
 * exceptions and location forwards. The field ci is shared by these steps. It stays null when no
 * client interceptors exist, and every callback is then skipped. The numeric state decides which
 * callback fires.
 */
package dk.allavan.corba.interceptor;

import dk.allavan.corba.core.Client;
import dk.allavan.corba.core.ClientInvocation;
import dk.allavan.corba.core.InvocationFailureException;
import dk.allavan.corba.core.LocationForwardException;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.OutputStream;
import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.SelectedProfile;
import dk.allavan.corba.core.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.IOR;

public class InterceptorClientInvocation extends ClientInvocation {
    IOR effective_ior;
    IOR orig_ior;
    InterceptorManager iManager;
    ClientRequestInfoImpl ci;
    
    public InterceptorClientInvocation(ORB orb, Client client, 
                                       SelectedProfile pi, Policies policies,
                                       String operation, boolean response_expected,
                                       IOR effective_ior, IOR orig_ior) {
        super(orb, client, pi, policies, operation, response_expected);
        this.effective_ior = effective_ior;
        this.orig_ior = orig_ior;
        // The interceptor manager is fetched from the ORB once and used for every callback of this
        // invocation.
        iManager = orb.__getInterceptorManager();
    }

    protected void checkForException(CompletionStatus completed) 
            throws LocationForwardException, InvocationFailureException 
    { 
        // An exception object that is already set gives the id. Failing that, in state 3 the id is
        // read from the reply.
        if (exception != null && exception_id == null)
            exception_id = Util.getExceptionID(exception);
        else if (state == 3 && exception_id == null)
            exception_id = unmarshalExceptionId();

        // if we have a request info object, call the interceptors
        if (ci != null) {
            // States 3, 4 and 5 all report an exception, but state 3 passes false as the second
            // argument while states 4 and 5 pass true. State 6 reports a forward.
            switch (state) {
            case 3:
                iManager.clientReceiveException(ci, false, 
                                                exception, exception_id);
                break;
            case 4:
                if (exception == null)
                    orb.__fatal("no exception!");
                // The unknown system exception is decoded first, so the interceptors see the
                // decoded exception.
                decodeUnknownSystemException();
                iManager.clientReceiveException(ci, true, exception, exception_id);
                break;
            case 5:
                // system exceptions raised by the interceptors are ignored here
                try {
                    if (exception == null)
                        orb.__fatal("no exception!");
                    // In state 5 any SystemException from the interceptors is swallowed, so the
                    // base check below still runs.
                    iManager.clientReceiveException(ci, true, exception, exception_id);
                } catch (SystemException e) {
                }
                break;
            case 6:
                if (forwardIOR == null)
                    orb.__fatal("missing forward IOR");
                iManager.clientReceiveLocationForward(ci, forwardIOR);
                break;
            default:
                break;
            }
        }
        // The base check runs only after the interceptors have seen the outcome.
        super.checkForException(completed);
    }

    protected OutputStream preMarshal()
            throws LocationForwardException, InvocationFailureException
    {
        // This runs before the base marshalling, so the interceptors see the request before its
        // body is written.
        if (iManager.haveClientInterceptors())
            ci = iManager.clientSendRequest(this);
        return super.preMarshal();
    }

    protected void postUnmarshal()
            throws LocationForwardException, InvocationFailureException
    {
        // an exception reply without a known exception is reported as UNKNOWN
        if (state == 3 &&
            exception == null && exception_id == null)  {
            // For example, an id read as X gives UNKNOWN("unknown exception: X"). exception_id
            // keeps X, not UNKNOWN's own id.
            String id = unmarshalExceptionId();
            setSystemException(new UNKNOWN("unknown exception: " +
                                           id));
            exception_id = id;
        }
        
        super.postUnmarshal();
        // Exception replies return early without clientReceiveReply, since checkForException
        // reports them instead.
        if (state == 3)
            return;
        
        if (ci != null) 
            iManager.clientReceiveReply(ci);
    }
}
