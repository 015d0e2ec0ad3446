/*
 * Gives client request interceptors their view of one stub invocation. Request id, operation,
 * service context lists, selected profile and policies are read from the
 * InterceptorClientInvocation. The reply outcome lives in package fields that start unset (-1 or
 * null) and must be filled in before the reply-side getters are called. Until then those getters
 * throw BAD_INV_ORDER with minor code 14. Attributes a stub call cannot supply throw NO_RESOURCES.
 * target and effective_target are built from the invocation's IORs on first use and then cached.
 */
package dk.allavan.corba.interceptor;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * What client request interceptors see of one invocation through a stub.
 */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo
{
    private final InterceptorManager manager;
    private final InterceptorClientInvocation inv;
    private final Any[] slots;
    private org.omg.CORBA.Object target;
    private org.omg.CORBA.Object effective_target;

    /** Interceptors whose send_request has run, in order. */
    final List called = new ArrayList();
    /**
     * -1 stands for "no reply yet"; reply_status() checks for it.
     */
    short reply_status = -1;
    Exception exception;
    String exception_id;
    /**
     * IOR of a location forward; forward_reference turns it into an object each time it is called.
     */
    IOR forward;

    ClientRequestInfoImpl(InterceptorManager manager, InterceptorClientInvocation inv, Any[] slots)
    {
        this.manager = manager;
        this.inv = inv;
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
     * Not available for calls through stubs.
     */
    public Parameter[] arguments()
    {
        throw new NO_RESOURCES("no arguments for stub invocations", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public TypeCode[] exceptions()
    {
        throw new NO_RESOURCES("no exceptions for stub invocations", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] contexts()
    {
        throw new NO_RESOURCES("no contexts for stub invocations", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] operation_context()
    {
        throw new NO_RESOURCES("no operation context for stub invocations", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public Any result()
    {
        throw new NO_RESOURCES("no result for stub invocations", 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public boolean response_expected()
    {
        return inv.isResponseExpected();
    }

    /**
     * SYNC_WITH_TARGET for two-way calls, SYNC_NONE for oneways.
     */
    public short sync_scope()
    {
        return (short) (inv.isResponseExpected() ? 3 : 0);
    }

    public short reply_status()
    {
        if (reply_status == -1)
            throw new BAD_INV_ORDER("no reply yet", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return reply_status;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        if (forward == null)
            throw new BAD_INV_ORDER("no forward", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return manager.getORB().__createObject(forward);
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        // Valid ids run from 0 to slots.length - 1; with three slots, id 3 throws InvalidSlot.
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        // Returns the stored Any itself, so a change an interceptor makes to it shows in the slot.
        return slots[id];
    }

    public ServiceContext get_request_service_context(int id)
    {
        // Both context getters share find. Each throws BAD_PARAM (minor 26) when the id is absent,
        // and also when the list is null.
        return find(inv.getRequestSCLReference(), id);
    }

    public ServiceContext get_reply_service_context(int id)
    {
        return find(inv.getReplySCLReference(), id);
    }

    /**
     * Linear search; if two contexts share an id, the first one wins.
     */
    static ServiceContext find(List scl, int id)
    {
        for (int i = 0; scl != null && i < scl.size(); i++) {
            ServiceContext sc = (ServiceContext) scl.get(i);
            if (sc.context_id == id)
                return sc;
        }
        throw new BAD_PARAM("no service context " + id, 26, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * A context with the same id is replaced only when replace is set.
     */
    static void add(List scl, ServiceContext context, boolean replace)
    {
        // With replace false, adding id 5 when a context 5 already exists throws BAD_INV_ORDER
        // (minor 15). With replace true, the entry is overwritten at its old position.
        for (int i = 0; i < scl.size(); i++) {
            if (((ServiceContext) scl.get(i)).context_id == context.context_id) {
                if (!replace)
                    throw new BAD_INV_ORDER("service context " + context.context_id + " exists", 15,
                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                scl.set(i, context);
                return;
            }
        }
        // A new id is appended, so contexts keep the order in which they were added.
        scl.add(context);
    }

    public org.omg.CORBA.Object target()
    {
        // Built from the IOR the call started with; later calls return the same object.
        if (target == null)
            target = manager.getORB().__createObject(inv.orig_ior);
        return target;
    }

    public org.omg.CORBA.Object effective_target()
    {
        if (effective_target == null)
            effective_target = manager.getORB().__createObject(inv.effective_ior);
        return effective_target;
    }

    public TaggedProfile effective_profile()
    {
        // The selected profile's index is its position in the IOR's profile array, and here it is
        // used to index effective_ior.
        return inv.effective_ior.profiles[inv.getSelectedProfile().index];
    }

    public Any received_exception()
    {
        // Either the exception or its id is enough; the manager builds the Any from whichever it
        // has.
        if (exception == null && exception_id == null)
            throw new BAD_INV_ORDER("no exception", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return manager.exceptionAny(exception, exception_id);
    }

    public String received_exception_id()
    {
        if (exception_id == null)
            throw new BAD_INV_ORDER("no exception", 14, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return exception_id;
    }

    public TaggedComponent get_effective_component(int id)
    {
        // Takes the first matching component. When none match, get_effective_components throws
        // BAD_PARAM, so no empty array reaches this index.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        // Only the selected profile's components are searched; a null array counts as none.
        TaggedComponent[] components = inv.getSelectedProfile().components;
        List found = new ArrayList();
        for (int i = 0; components != null && i < components.length; i++)
            if (components[i].tag == id)
                found.add(components[i]);
        if (found.size() == 0)
            throw new BAD_PARAM("no component " + id, 28, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return (TaggedComponent[]) found.toArray(new TaggedComponent[found.size()]);
    }

    public Policy get_request_policy(int type)
    {
        // The invocation's policies are resolved to the one for this type by InterceptorManager.
        return InterceptorManager.effectivePolicy(inv.getPolicies(), type);
    }

    public void add_request_service_context(ServiceContext service_context, boolean replace)
    {
        // Adds to the request context list of the invocation itself, under the same duplicate rule
        // as add.
        add(inv.getRequestSCLReference(), service_context, replace);
    }
}
