/*
 * Runs the portable interceptors of one ORB. init reads ORBInitializer class names from property
 * keys and creates the initializers. It runs every pre_init and then every post_init through one
 * InitInfo, which stores the client, server and IOR interceptors they register and raises
 * slotCount for each slot they allocate. Each request hook calls the starting points in
 * registration order and appends each interceptor that returned to the request info's called list.
 * Ending points pop that list from the end, so a forward or a replacing exception reaches only the
 * interceptors still on it. Every slot array made by newSlots is sized by slotCount at the moment
 * it is made.
 */
package dk.allavan.corba.interceptor;

import dk.allavan.corba.core.LocationForwardException;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.ObjectDelegate;
import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.ServerInvocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.IOR;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Portable interceptors of one ORB: runs the ORBInitializers named by the
 * org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt; properties, keeps the interceptors
 * they register, and calls them at the interception points the ORB and its POAs pass through.
 * Each request info keeps a stack of the interceptors whose starting point ran; each of those
 * gets exactly one ending point, the innermost first.
 */
public class InterceptorManager
{
    /**
     * Logs initializers that cannot be created and establish_components calls that fail with a
     * system exception.
     */
    static Category log = Category.getInstance(InterceptorManager.class);

    /**
     * Only the part of a key after this prefix is used, as a class name, and the property value is
     * ignored; for example the key org.omg.PortableInterceptor.ORBInitializerClass.a.B names the
     * class a.B.
     */
    static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private final ORB orb;
    /**
     * These lists are filled only through InitInfo while init runs, and list order is the order in
     * which the starting points are called.
     */
    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();
    /**
     * Raised by allocate_slot_id; it sizes every array from newSlots and bounds the slot ids that
     * PICurrent accepts.
     */
    private int slotCount;
    /**
     * Registered as the PICurrent initial reference during init; each thread gets its own slots.
     */
    private final PICurrent current = new PICurrent();

    public InterceptorManager(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Initializers come from the ORB properties and the system properties; one that cannot be
     * loaded or made is logged and skipped. All pre_init calls run before all post_init calls.
     */
    public void init(String[] args, Properties props)
    {
        // A LinkedHashSet keeps first-seen order and drops a name found in both property sets, so
        // that initializer is created once.
        Set names = new LinkedHashSet();
        collectInitializers(props, names);
        // The ORB properties are collected first, so their initializers come before those found
        // only in the system properties.
        collectInitializers(System.getProperties(), names);
        List initializers = new ArrayList();
        for (java.util.Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            try {
                // newInstance needs an accessible no-argument constructor; if it fails, the
                // exception is logged and that name is skipped.
                initializers.add(loadClass(name).newInstance());
            } catch (Exception ex) {
                log.error("cannot create ORB initializer " + name, ex);
            } catch (LinkageError ex) {
                // Link and initialization errors, such as a class that depends on a missing class,
                // are also logged and skipped, and init goes on.
                log.error("cannot create ORB initializer " + name, ex);
            }
        }
        // PICurrent is registered before any pre_init runs, so initializers can already resolve
        // it.
        try {
            orb.register_initial_reference("PICurrent", current);
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            // A clash with an already registered PICurrent name is passed to the ORB's fatal
            // handler.
            orb.__fatal(ex);
        }
        // All initializers share one InitInfo, so they all add to the same lists and the same slot
        // counter.
        InitInfo info = new InitInfo(args);
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).pre_init(info);
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).post_init(info);
        // After this, every InitInfo method that calls check throws OBJECT_NOT_EXIST, so a kept
        // reference cannot add interceptors or slots later.
        info.done = true;
    }

    private static void collectInitializers(Properties props, Set names)
    {
        // A null property set adds nothing.
        if (props == null)
            return;
        // propertyNames also returns keys that come from the defaults of the Properties.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(INITIALIZER_PREFIX))
                names.add(key.substring(INITIALIZER_PREFIX.length()));
        }
    }

    private static Class loadClass(String name) throws ClassNotFoundException
    {
        // The thread's context class loader is tried first; if it is absent or cannot find the
        // class, Class.forName uses the loader of this class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        return Class.forName(name);
    }

    public boolean haveClientInterceptors()
    {
        // True once any initializer has registered a client request interceptor.
        return clientInterceptors.size() != 0;
    }

    public boolean haveServerInterceptors()
    {
        return serverInterceptors.size() != 0;
    }

    /**
     * Lets the IOR interceptors add components to the IORs of a new POA: to all its profiles
     * (components) or to those of one profile tag (profileMap, tag to list).
     */
    public void establishComponents(String name, Map profileMap, List components, Policies policies)
    {
        // One info object serves all IOR interceptors, so their components build up in the same
        // lists owned by the caller.
        IORInfoImpl info = new IORInfoImpl(profileMap, components, policies);
        for (int i = 0; i < iorInterceptors.size(); i++) {
            // A system exception from one interceptor is logged and the remaining interceptors
            // still run.
            try {
                ((IORInterceptor) iorInterceptors.get(i)).establish_components(info);
            } catch (SystemException ex) {
                log.error("establish_components failed for " + name, ex);
            }
        }
    }

    /**
     * Each slot gets its own new Any, so slot arrays made by different calls share no Any objects.
     */
    Any[] newSlots()
    {
        Any[] slots = new Any[slotCount];
        for (int i = 0; i < slots.length; i++)
            slots[i] = orb.create_any();
        return slots;
    }

    ORB getORB()
    {
        return orb;
    }

    //
    // Client side.
    //

    public ClientRequestInfoImpl clientSendRequest(InterceptorClientInvocation inv) throws LocationForwardException
    {
        // The info gets a copy of the thread's slot array, so set_slot on the info does not change
        // which Any the thread's own slots hold.
        ClientRequestInfoImpl ri = new ClientRequestInfoImpl(this, inv, current.copySlots());
        for (int i = 0; i < clientInterceptors.size(); i++) {
            ClientRequestInterceptor ci = (ClientRequestInterceptor) clientInterceptors.get(i);
            try {
                ci.send_request(ri);
            } catch (ForwardRequest ex) {
                // The interceptor that raised the forward has not been added to called, so only
                // the ones before it get receive_other; then LocationForwardException is thrown
                // with the new target.
                clientLocationForward(ri, ior(ex.forward));
            } catch (SystemException ex) {
                // The interceptors before this one get receive_exception; if none replaces the
                // exception, the original is rethrown here.
                clientReceiveException(ri, true, ex, dk.allavan.corba.core.Util.getExceptionID(ex));
                throw ex;
            }
            // An interceptor is added only after its send_request returns normally; only those
            // added get an ending point.
            ri.called.add(ci);
        }
        return ri;
    }

    public void clientReceiveReply(ClientRequestInfoImpl ri) throws LocationForwardException
    {
        // The status is set before the loop, so every receive_reply sees SUCCESSFUL.
        ri.reply_status = SUCCESSFUL.value;
        while (ri.called.size() > 0) {
            // Popping from the end reverses the send order: if A then B sent, B receives first,
            // then A.
            ClientRequestInterceptor ci = (ClientRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            try {
                ci.receive_reply(ri);
            } catch (SystemException ex) {
                // The failing interceptor has already been popped, so only the ones still in
                // called get receive_exception.
                clientReceiveException(ri, true, ex, dk.allavan.corba.core.Util.getExceptionID(ex));
                throw ex;
            }
        }
    }

    /**
     * An interceptor may replace the exception with a system exception of its own, which is then
     * thrown once all have seen it, or turn it into a forward.
     */
    public void clientReceiveException(ClientRequestInfoImpl ri, boolean system, Exception exception, String id)
            throws LocationForwardException
    {
        // These fields are set before any interceptor runs, so receive_exception can read the
        // status, the exception and its id.
        ri.reply_status = system ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value;
        ri.exception = exception;
        ri.exception_id = id;
        while (ri.called.size() > 0) {
            ClientRequestInterceptor ci = (ClientRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            try {
                ci.receive_exception(ri);
            } catch (ForwardRequest ex) {
                // A forward drains the rest of called through receive_other and throws, so the
                // loop stops here.
                clientLocationForward(ri, ior(ex.forward));
            } catch (SystemException ex) {
                // A replacement changes what the later interceptors see, and its id is recomputed.
                ri.reply_status = SYSTEM_EXCEPTION.value;
                ri.exception = ex;
                ri.exception_id = dk.allavan.corba.core.Util.getExceptionID(ex);
            }
        }
        // This is an identity check: if the exception is unchanged the method returns and the
        // caller keeps the original; otherwise the replacement is thrown.
        if (ri.exception != exception)
            throw (SystemException) ri.exception;
    }

    public void clientReceiveLocationForward(ClientRequestInfoImpl ri, IOR ior) throws LocationForwardException
    {
        ri.reply_status = LOCATION_FORWARD.value;
        ri.forward = ior;
        while (ri.called.size() > 0) {
            ClientRequestInterceptor ci = (ClientRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            try {
                ci.receive_other(ri);
            } catch (ForwardRequest ex) {
                // A new forward replaces the target, and later interceptors see it through
                // ri.forward.
                ri.forward = ior(ex.forward);
            }
        }
        // Also an identity check: if no interceptor redirected, the method returns normally.
        if (ri.forward != ior)
            throw new LocationForwardException(ri.forward, false);
    }

    private void clientLocationForward(ClientRequestInfoImpl ri, IOR ior) throws LocationForwardException
    {
        clientReceiveLocationForward(ri, ior);
        // Reached only if clientReceiveLocationForward returns, so a forward is thrown with the
        // final target even when no interceptor changed it.
        throw new LocationForwardException(ri.forward, false);
    }

    //
    // Server side.
    //

    public ServerRequestInfoImpl serverCreateReceiveRequest(ServerInvocation inv, org.omg.IOP.ServiceContext[] requestSCL,
            ArrayList replySCL, Policies policies, byte[] adapter_id, byte[] object_id)
    {
        // Server requests get new empty slots instead of a copy of the thread's PICurrent slots.
        return new ServerRequestInfoImpl(this, inv, requestSCL, replySCL, policies, adapter_id, object_id, newSlots());
    }

    /**
     * The interceptors whose receive_request_service_contexts completed get an ending point
     * later, when the invocation replies.
     */
    public void serverReceiveRequestServiceContexts(ServerRequestInfoImpl ri) throws LocationForwardException
    {
        // Interceptors run in registration order, before the servant is known.
        for (int i = 0; i < serverInterceptors.size(); i++) {
            ServerRequestInterceptor si = (ServerRequestInterceptor) serverInterceptors.get(i);
            try {
                si.receive_request_service_contexts(ri);
            } catch (ForwardRequest ex) {
                // The forward is thrown at once; the interceptors already in called stay there.
                throw new LocationForwardException(ior(ex.forward), false);
            }
            // Only interceptors that returned normally are added; receive_request and the ending
            // points use this list.
            ri.called.add(si);
        }
    }

    public void serverReceiveRequest(ServerRequestInfoImpl ri) throws LocationForwardException
    {
        // receive_request goes only to the interceptors in called, in the same order, and the list
        // is left unchanged for the ending points.
        for (int i = 0; i < ri.called.size(); i++) {
            try {
                ((ServerRequestInterceptor) ri.called.get(i)).receive_request(ri);
            } catch (ForwardRequest ex) {
                throw new LocationForwardException(ior(ex.forward), false);
            }
        }
    }

    public void serverSetupServant(ServerRequestInfoImpl ri, Servant servant, POA poa)
    {
        // These fields let the info answer adapter_name, target_is_a and
        // target_most_derived_interface.
        ri.servant = servant;
        ri.poa = poa;
    }

    public void serverSendReply(ServerRequestInfoImpl ri) throws LocationForwardException
    {
        // The status is set first, so every send_reply sees SUCCESSFUL.
        ri.reply_status = SUCCESSFUL.value;
        while (ri.called.size() > 0) {
            ServerRequestInterceptor si = (ServerRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            si.send_reply(ri);
        }
    }

    /**
     * A replacing system exception is thrown after all interceptors have seen the exception, a
     * forward raised by one of them is thrown as LocationForwardException.
     */
    public void serverSendException(ServerRequestInfoImpl ri, boolean system, Exception exception)
            throws LocationForwardException
    {
        ri.reply_status = system ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value;
        ri.exception = exception;
        // Stays null until an interceptor turns the exception into a forward.
        IOR forward = null;
        while (ri.called.size() > 0) {
            ServerRequestInterceptor si = (ServerRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            try {
                // Once a forward has been raised, the remaining interceptors get send_other
                // instead of send_exception.
                if (forward == null)
                    si.send_exception(ri);
                else
                    si.send_other(ri);
            } catch (ForwardRequest ex) {
                forward = ior(ex.forward);
                ri.reply_status = LOCATION_FORWARD.value;
                // The forward target is also stored, so the later send_other calls can read it
                // through the info.
                ri.forward = forward;
            } catch (SystemException ex) {
                // A replacing exception is stored for the later interceptors to see.
                ri.reply_status = SYSTEM_EXCEPTION.value;
                ri.exception = ex;
            }
        }
        // A forward takes precedence over a replacing exception, even if the replacement came
        // later.
        if (forward != null)
            throw new LocationForwardException(forward, false);
        // Identity check: an unchanged exception leads to a normal return, and a replacement is
        // thrown.
        if (ri.exception != exception)
            throw (SystemException) ri.exception;
    }

    public void serverSendLocationForward(ServerRequestInfoImpl ri, IOR ior) throws LocationForwardException
    {
        ri.reply_status = LOCATION_FORWARD.value;
        ri.forward = ior;
        while (ri.called.size() > 0) {
            ServerRequestInterceptor si = (ServerRequestInterceptor) ri.called.remove(ri.called.size() - 1);
            try {
                si.send_other(ri);
            } catch (ForwardRequest ex) {
                // The latest forward wins, and later interceptors see it.
                ri.forward = ior(ex.forward);
            }
        }
        // No LocationForwardException is thrown when all interceptors leave the target unchanged.
        if (ri.forward != ior)
            throw new LocationForwardException(ri.forward, false);
    }

    //
    // Helpers for the request infos.
    //

    static IOR ior(org.omg.CORBA.Object obj)
    {
        // The object must be an ObjectImpl whose delegate is this ORB's ObjectDelegate; its IOR is
        // taken from there.
        return ((ObjectDelegate) ((ObjectImpl) obj)._get_delegate()).__ior();
    }

    /**
     * The exception in an any: a user exception through its helper when there is one, a system
     * exception as its id, minor code and completion status.
     */
    Any exceptionAny(Exception exception, String id)
    {
        // Each call fills a new Any.
        Any any = orb.create_any();
        if (exception instanceof UserException) {
            try {
                // For a user exception of class a.b.Failed, this looks up a.b.FailedHelper and its
                // static insert(Any, Failed).
                Class helper = loadClass(exception.getClass().getName() + "Helper");
                Method insert = helper.getMethod("insert", new Class[] { Any.class, exception.getClass() });
                insert.invoke(null, new Object[] { any, exception });
                // On success the any holds the full user exception, with all of its members.
                return any;
            } catch (Exception ex) {
                // no helper: the id alone
            }
        }
        // A user exception without a usable helper gets no members and carries only its id.
        StructMember[] members = new StructMember[0];
        OutputStream out = orb.create_output_stream();
        // The stream starts with the repository id, as the exception encoding read back below
        // begins with it.
        out.write_string(id);
        if (exception instanceof SystemException) {
            SystemException sex = (SystemException) exception;
            // The two members match the two values written below, in the same order: minor first,
            // then completed.
            members = new StructMember[] {
                    new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
                    new StructMember("completed", orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0",
                            "CompletionStatus", new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" }), null) };
            out.write_ulong(sex.minor);
            // completed is written as its enum value, 0, 1 or 2, in the order of the enum member
            // names above.
            out.write_ulong(sex.completed.value());
        }
        // The name is left empty, and the type code follows the id and the members chosen above.
        TypeCode tc = orb.create_exception_tc(id, "", members);
        // The any is filled by reading the written stream back with that type code.
        any.read_value(out.create_input_stream(), tc);
        return any;
    }

    static Policy effectivePolicy(Policies policies, int type)
    {
        Policy policy = policies.get(type);
        // No policy of the type gives INV_POLICY with minor 2.
        if (policy == null)
            throw new INV_POLICY("no policy of type " + type, 2, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return policy;
    }

    /**
     * PICurrent: slots of the current thread, as many as the initializers allocated.
     */
    class PICurrent extends LocalObject implements Current
    {
        /**
         * Each thread keeps its own slot array here.
         */
        private final ThreadLocal slots = new ThreadLocal();

        private Any[] slots()
        {
            Any[] s = (Any[]) slots.get();
            if (s == null) {
                // A thread's array is made the first time it is used, with as many slots as
                // slotCount holds then.
                s = newSlots();
                slots.set(s);
            }
            return s;
        }

        Any[] copySlots()
        {
            // Clones the array only: both arrays hold the same Any objects until one of them is
            // set.
            return slots().clone();
        }

        public Any get_slot(int id) throws InvalidSlot
        {
            // Ids are checked against slotCount, not against the length of this thread's array.
            if (id < 0 || id >= slotCount)
                throw new InvalidSlot();
            return slots()[id];
        }

        public void set_slot(int id, Any data) throws InvalidSlot
        {
            if (id < 0 || id >= slotCount)
                throw new InvalidSlot();
            slots()[id] = data;
        }
    }

    /**
     * What ORBInitializers see; usable only while they run.
     */
    class InitInfo extends LocalObject implements ORBInitInfo
    {
        private final String[] args;
        /**
         * Set by init after all post_init calls have returned.
         */
        boolean done;

        InitInfo(String[] args)
        {
            this.args = args;
        }

        private void check()
        {
            if (done)
                throw new OBJECT_NOT_EXIST("ORB initialization has ended");
        }

        public ORB getORB()
        {
            // getORB skips check, so it still works after initialization has ended.
            return orb;
        }

        public String[] arguments()
        {
            check();
            return args;
        }

        public String orb_id()
        {
            check();
            // This ORB reports an empty ORB id.
            return "";
        }

        public CodecFactory codec_factory()
        {
            check();
            try {
                return (CodecFactory) orb.resolve_initial_references("CodecFactory");
            } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
                // If the ORB has no CodecFactory, initializers get BAD_INV_ORDER.
                throw new BAD_INV_ORDER("no CodecFactory");
            }
        }

        public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
        {
            check();
            try {
                orb.register_initial_reference(id, obj);
            } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
                // ORB name errors are rethrown as the interceptor package's InvalidName, keeping
                // the message.
                throw new InvalidName(ex.getMessage());
            }
        }

        public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
        {
            check();
            try {
                return orb.resolve_initial_references(id);
            } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
                throw new InvalidName(ex.getMessage());
            }
        }

        public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName
        {
            check();
            // Nothing here throws DuplicateName; an interceptor added twice is called twice at
            // every point.
            clientInterceptors.add(interceptor);
        }

        public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName
        {
            check();
            serverInterceptors.add(interceptor);
        }

        public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName
        {
            check();
            iorInterceptors.add(interceptor);
        }

        public int allocate_slot_id()
        {
            check();
            // Post-increment hands out 0, 1, 2 and so on, in allocation order; slot arrays made
            // later get one more entry per id.
            return slotCount++;
        }

        public void register_policy_factory(int type, PolicyFactory policy_factory)
        {
            check();
            // Policy factories are handed to the ORB, and each is registered under its policy type
            // number.
            orb.__register_policy_factory(type, policy_factory);
        }
    }

    /**
     * What IOR interceptors see while a POA's components are established.
     */
    static class IORInfoImpl extends LocalObject implements IORInfo
    {
        private final Map profileMap;
        private final List components;
        private final Policies policies;

        IORInfoImpl(Map profileMap, List components, Policies policies)
        {
            this.profileMap = profileMap;
            // The map and the lists belong to the caller, so every component added here goes
            // straight into the POA's data.
            this.components = components;
            this.policies = policies;
        }

        public Policy get_effective_policy(int type)
        {
            // Uses the POA's policies; a missing type gives INV_POLICY.
            return effectivePolicy(policies, type);
        }

        public void add_ior_component(TaggedComponent component)
        {
            // These components go to every profile of the POA.
            components.add(component);
        }

        /**
         * Only profile tags the POA's acceptors make profiles for are known.
         */
        public void add_ior_component_to_profile(TaggedComponent component, int profile_id)
        {
            // Keys are Integer profile tags; a tag with no entry gives BAD_PARAM.
            List list = (List) profileMap.get(new Integer(profile_id));
            if (list == null)
                throw new org.omg.CORBA.BAD_PARAM("no profile with tag " + profile_id);
            list.add(component);
        }

        public int manager_id()
        {
            // The object reference template operations all throw NO_IMPLEMENT.
            throw new NO_IMPLEMENT();
        }

        public short state()
        {
            throw new NO_IMPLEMENT();
        }

        public ObjectReferenceTemplate adapter_template()
        {
            throw new NO_IMPLEMENT();
        }

        public ObjectReferenceFactory current_factory()
        {
            throw new NO_IMPLEMENT();
        }

        public void current_factory(ObjectReferenceFactory factory)
        {
            throw new NO_IMPLEMENT();
        }
    }
}
