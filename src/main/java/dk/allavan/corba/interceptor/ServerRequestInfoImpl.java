/*
 * Holds the data server request interceptors see for one request. InterceptorManager creates it
 * with the request's service contexts, policies, adapter and object ids and a new slot array. As
 * the request passes each interception point, the manager sets the called, reply_status,
 * exception, forward, servant and poa fields directly. Accessors that depend on one of these
 * fields throw BAD_INV_ORDER with minor 14 until it is set. The five operations for arguments,
 * exceptions, contexts, operation context and result always throw NO_RESOURCES.
 */
package dk.allavan.corba.interceptor;

import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.ServerInvocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * What server request interceptors see of one request to a POA.
 */
public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo
{
    /**
     * Used to get the ORB for forward_reference and to build the exception any.
     */
    private final InterceptorManager manager;
    private final ServerInvocation inv;
    private final ServiceContext[] requestSCL;
    /**
     * The list is the caller's, so contexts added here go into the reply the caller builds.
     */
    private final ArrayList replySCL;
    private final Policies policies;
    private final byte[] adapter_id;
    private final byte[] object_id;
    /**
     * This request's own slots, made by newSlots; their count is fixed when the info is created.
     */
    private final Any[] slots;

    /** Interceptors whose receive_request_service_contexts has run, in order. */
    final List called = new ArrayList();
    /**
     * -1 means no reply status has been set yet; reply_status() throws until the manager sets one.
     */
    short reply_status = -1;
    /**
     * Set by serverSendException and replaced when an interceptor raises a system exception.
     */
    Exception exception;
    IOR forward;
    /**
     * servant and poa stay null until serverSetupServant runs.
     */
    Servant servant;
    POA poa;

    ServerRequestInfoImpl(InterceptorManager manager, ServerInvocation inv, ServiceContext[] requestSCL,
            ArrayList replySCL, Policies policies, byte[] adapter_id, byte[] object_id, Any[] slots)
    {
        this.manager = manager;
        this.inv = inv;
        this.requestSCL = requestSCL;
        this.replySCL = replySCL;
        this.policies = policies;
        this.adapter_id = adapter_id;
        this.object_id = object_id;
        this.slots = slots;
    }

    public int request_id()
    {
        return inv.getRequestID();
    }

    public String operation()
    {
        return inv.getOperation();
    }

    /**
     * Not available for requests to skeletons.
     */
    public Parameter[] arguments()
    {
        throw new NO_RESOURCES("no arguments for skeleton requests", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public TypeCode[] exceptions()
    {
        throw new NO_RESOURCES("no exceptions for skeleton requests", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] contexts()
    {
        throw new NO_RESOURCES("no contexts for skeleton requests", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] operation_context()
    {
        throw new NO_RESOURCES("no operation context for skeleton requests", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public Any result()
    {
        throw new NO_RESOURCES("no result for skeleton requests", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public boolean response_expected()
    {
        return inv.responseExpected();
    }

    public short sync_scope()
    {
        return (short) (inv.responseExpected() ? 3 : 0);
    }

    public short reply_status()
    {
        // Before any ending point has run, the -1 marker gives BAD_INV_ORDER with minor 14.
        if (reply_status == -1)
            throw new BAD_INV_ORDER("no reply yet", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return reply_status;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        if (forward == null)
            throw new BAD_INV_ORDER("no forward", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        // The stored IOR is turned into an object reference by the ORB each time this is called.
        return manager.getORB().__createObject(forward);
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        // Ids are checked against this request's array length, which is fixed when the info is
        // created.
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        return slots[id];
    }

    public void set_slot(int id, Any data) throws InvalidSlot
    {
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        // Setting a slot replaces the Any in this request's array only, not in the thread's
        // PICurrent slots.
        slots[id] = data;
    }

    public ServiceContext get_request_service_context(int id)
    {
        // The array is wrapped as a list so the shared find helper can search it by context id.
        return ClientRequestInfoImpl.find(Arrays.asList(requestSCL), id);
    }

    public ServiceContext get_reply_service_context(int id)
    {
        // Reply contexts are searched in the same list that add_reply_service_context adds to.
        return ClientRequestInfoImpl.find(replySCL, id);
    }

    public void add_reply_service_context(ServiceContext service_context, boolean replace)
    {
        // The replace flag is passed on unchanged to the shared add helper.
        ClientRequestInfoImpl.add(replySCL, service_context, replace);
    }

    public Any sending_exception()
    {
        // Only exception ending points have an exception to report; otherwise this throws
        // BAD_INV_ORDER with minor 14.
        if (exception == null)
            throw new BAD_INV_ORDER("no exception", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        // The id comes from the current exception, so a replacing exception set by an earlier
        // interceptor is the one shown.
        return manager.exceptionAny(exception, dk.allavan.corba.core.Util.getExceptionID(exception));
    }

    public byte[] object_id()
    {
        return object_id;
    }

    public byte[] adapter_id()
    {
        return adapter_id;
    }

    public String server_id()
    {
        // Both server_id and orb_id give an empty string.
        return "";
    }

    public String orb_id()
    {
        return "";
    }

    /**
     * The POA names from the root down; known once the servant is set up.
     */
    public String[] adapter_name()
    {
        // Without a POA, for example before the servant is set up, this throws BAD_INV_ORDER.
        if (poa == null)
            throw new BAD_INV_ORDER("no POA yet", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        List names = new ArrayList();
        // Walks up through the_parent until it returns null and inserts each name at the front; a
        // POA named Child under RootPOA gives {RootPOA, Child}.
        for (POA p = poa; p != null; p = p.the_parent())
            names.add(0, p.the_name());
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String target_most_derived_interface()
    {
        if (servant == null)
            throw new BAD_INV_ORDER("no servant yet", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        // The first id that the servant lists for this POA and object id is taken as the most
        // derived interface.
        return servant._all_interfaces(poa, object_id)[0];
    }

    public Policy get_server_policy(int type)
    {
        // A policy type the POA does not have gives INV_POLICY.
        return InterceptorManager.effectivePolicy(policies, type);
    }

    public boolean target_is_a(String id)
    {
        if (servant == null)
            throw new BAD_INV_ORDER("no servant yet", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        // Asks the servant, so this is known only after serverSetupServant.
        return servant._is_a(id);
    }
}
