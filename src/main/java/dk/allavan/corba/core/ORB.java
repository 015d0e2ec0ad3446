/*
 * Implements the ORB core: it turns object references into hex "IOR:" strings and back, parses
 * startup arguments into properties, and resolves initial services, creating and caching them on
 * first use. set_parameters(String[], Properties) must run first, because __init fills the
 * properties, service maps, factory lists, thread pools and interceptor manager that most methods
 * read. POAs and POA managers are kept in maps that are locked on themselves, and a volatile array
 * copy of the managers is read without locking. __getServantObject and __getClientsAndProfiles use
 * that array to find a local servant or to choose clients for an IOR. Client choice tries local
 * clients first, then multiplexed clients held through weak references, then new GIOP clients from
 * the connector factories.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.api.corba.IIOPPortNumberPolicyType;
import com.obnefen.eas.api.corba.PortNumberPolicyValueHelper;
import com.obnefen.eas.api.corba.SSLIOPPortNumberPolicyType;
import com.obnefen.eas.threadpool.DefaultThreadPool;
import com.obnefen.util.ClientUtil;
import com.obnefen.util.ThreadPool;

import dk.allavan.corba.interceptor.CodecFactoryImpl;
import dk.allavan.corba.interceptor.InterceptorManager;

import java.applet.Applet;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;
import org.omg.CONV_FRAME.CodeSetComponent;
import org.omg.CONV_FRAME.CodeSetComponentInfo;
import org.omg.CONV_FRAME.CodeSetComponentInfoHelper;
import org.omg.CONV_FRAME.CodeSetContext;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.IOP.CodeSets;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.Servant;

public class ORB extends SingletonORB {
    /**
     * Used for errors and debug output; iorlog is a separate category used only for profile dumps,
     * and both are assigned in the static initializer at the end of the class.
     */
    public static Category    log;
    public static Category    iorlog;

    /**
     * Checks the destroyed flag first, then gives the servant a new ServantDelegate bound to this
     * ORB; any other object gets BAD_PARAM.
     */
    public void set_delegate(Object wrapper) {
        __checkDestroy();
        if (wrapper instanceof Servant) {
            Servant servant = (Servant) wrapper;
            servant._set_delegate(new ServantDelegate(this));
        } else
            throw new org.omg.CORBA.BAD_PARAM("object is not a Servant");
    }

    /**
     * A null reference becomes an IOR with an empty type id and no profiles, so it still produces
     * an "IOR:" string. Local objects have no IOR and are rejected. Any other object must be an
     * ObjectImpl whose delegate is an ObjectDelegate, because its IOR is taken from that delegate.
     */
    public String object_to_string(org.omg.CORBA.Object object) {
        IOR ior;
        if (object == null) {
            ior = new IOR();
            ior.type_id = "";
            ior.profiles = new TaggedProfile[0];
        } else {
            if (object instanceof org.omg.CORBA.LocalObject)
                throw new org.omg.CORBA.BAD_PARAM(
                        "cannot stringify local object");
            ObjectDelegate d = (ObjectDelegate) ((ObjectImpl) object)
                    ._get_delegate();
            ior = d.__ior();
        }
        // The buffer starts with position 0, and the hex string covers only arrayOffset up to the
        // final position, so only the bytes actually written are encoded.
        ByteBuffer buf = new ByteBuffer(new byte[128], 0, 0);
        OutputStream out = new OutputStream(buf, null, null);
        // The endian flag goes first so that the stream is a CDR encapsulation and a reader can
        // tell the byte order of the IORHelper data that follows.
        out.__writeEndian();
        org.omg.IOP.IORHelper.write(out, ior);
        return "IOR:"
                + HexUtil.byteArrayToHex(buf.array(), buf.arrayOffset(), buf
                        .position());
    }

    /**
     * Parsing is done by the shared ObjectFactory, which is created on first use.
     */
    public org.omg.CORBA.Object string_to_object(String str) {
        return __getObjectFactory().createObject(str);
    }

    public NVList create_list(int count) {
        return new NVListImpl(this, count);
    }

    public NVList create_operation_list(org.omg.CORBA.OperationDef oper) {
        throw new NO_IMPLEMENT();
    }

    public NVList create_operation_list(org.omg.CORBA.Object oper) {
        // not implemented yet
        throw new NO_IMPLEMENT();
    }

    public NamedValue create_named_value(String name, Any value, int flags) {
        return new NamedValueImpl(name, value, flags);
    }

    public ExceptionList create_exception_list() {
        return new ExceptionListImpl();
    }

    public ContextList create_context_list() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new NO_IMPLEMENT();
    }

    public Environment create_environment() {
        return new EnvironmentImpl();
    }

    /**
     * Requests are sent in array order, and an exception from one request stops the ones after it.
     */
    public void send_multiple_requests_oneway(Request[] requests) {
        for (int i = 0; i < requests.length; i++)
            requests[i].send_oneway();
    }

    public void send_multiple_requests_deferred(Request[] requests) {
        for (int i = 0; i < requests.length; i++)
            requests[i].send_deferred();
    }

    public boolean poll_next_response() {
        throw new NO_IMPLEMENT();
    }

    public Request get_next_response() throws WrongTransaction {
        throw new NO_IMPLEMENT();
    }

    /**
     * True only when the pool reports at least one pending task.
     */
    public boolean work_pending() {
        if (threadpool.pendingSize() > 0)
            return true;
        else
            return false;
    }

    /**
     * perform_work and run hand control to the thread pool assigned in __init, so they depend on
     * set_parameters having run.
     */
    public void perform_work() {
        threadpool.performWork();
    }

    public void run() {
        threadpool.run();
    }

    /**
     * Holding the services mutex keeps resolve_initial_references from creating a new root POA
     * during the destroy. Afterwards "RootPOA" maps to null rather than being removed, so
     * containsKey in resolve_initial_references still finds it, and the lazy creation there is
     * skipped.
     */
    public void shutdown(boolean wait_for_completion) {
        synchronized (initialServicesMutex) {
            POA root = (POA) initialServices.get("RootPOA");
            if (root != null)
                root.destroy(true, wait_for_completion);
            initialServices.put("RootPOA", null);
        }
    }

    /**
     * Does nothing; the destroyed flag read by __checkDestroy changes only through __setDestroyed.
     */
    public void destroy() {
    }

    // ---- ORB extensions --------------------------------------------------

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        // The stream is bound to this ORB and starts with a 128-byte buffer.
        return new OutputStream(new ByteBuffer(128), this, null);
    }

    /**
     * The existing factory is looked up before the put, so the caller gets the previous factory
     * for this id, or null. The map is created on the first registration.
     */
    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        ValueFactory result = lookup_value_factory(id);
        if (valueFactories == null)
            valueFactories = new HashMap();
        valueFactories.put(id, factory);
        return result;
    }

    /**
     * Returns null when no factory has ever been registered, as well as for an unknown id.
     */
    public ValueFactory lookup_value_factory(String id) {
        if (valueFactories == null)
            return null;
        return (ValueFactory) valueFactories.get(id);
    }

    // ---- ORB internal functions ------------------------------------------

    /** Checks if two IOR's are equivalent (not fully) */
    boolean __equivalent(IOR ior1, IOR ior2) {
        // check typeid
        if (!__equals(ior1.type_id, ior2.type_id))
            return false;
        // check profiles
        return __equals(ior1.profiles, ior2.profiles);
    }

    /** Tests two strings for equality, possibly null */
    private boolean __equals(String s1, String s2) {
        // Identity covers two nulls and the same instance. A null s1 against a non-null s2 is
        // unequal, and equals returns false when only s2 is null.
        if (s1 == s2)
            return true;
        if (s1 == null)
            return false;
        return s1.equals(s2);
    }

    /** Tests for equality of two TaggedProfile arrays */
    private boolean __equals(TaggedProfile[] p1, TaggedProfile[] p2) {
        // Arrays match only when they have the same length and the profiles are pairwise equal in
        // order, so the same profiles in a different order compare unequal.
        if (p1 == p2)
            return true;
        if (p1 == null || p2 == null)
            return false;
        if (p1.length != p2.length)
            return false;
        for (int i = 0; i < p1.length; i++)
            if (!__equals(p1[i], p2[i]))
                return false;
        return true;
    }

    /** Tests two TaggedProfiles for equality */
    private boolean __equals(TaggedProfile p1, TaggedProfile p2) {
        if (p1 == p2)
            return true;
        if (p1 == null || p2 == null)
            return false;
        // After the tag, profile data is compared byte for byte, so two encodings of the same
        // profile in different byte orders are unequal.
        if (p1.tag != p2.tag)
            return false;
        // compare profile_data byte arrays
        return Arrays.equals(p1.profile_data, p2.profile_data);
    }

    /** Report a fatal ORB error */
    public void __fatal(Exception ex) throws RuntimeException {
        // Logs the stack trace and then throws InternalError, which is an Error. A catch of
        // Exception does not stop it, and the method never returns normally.
        log.error("__fatal", ex);
        throw new InternalError("ORB internal error: " + ex.getMessage());
    }

    /** Report a fatal ORB error */
    public void __fatal(String reason) throws RuntimeException {
        // Wraps the reason in a RuntimeException so that a stack trace is logged with the message.
        __fatal(new RuntimeException(reason));
    }

    int __hash(IOR ior, int max) {
        throw new NO_IMPLEMENT();
    }

    /**
     * Set only through __setDestroyed; __checkDestroy reads it at the start of set_delegate and
     * __getClientsAndProfiles.
     */
    private boolean isDestroyed = false;

    final void __checkDestroy() {
        if (isDestroyed)
            throw new OBJECT_NOT_EXIST("ORB is destroyed");
    }

    final void __setDestroyed(boolean value) {
        isDestroyed = value;
    }

    /**
     * One ObjectFactory is created on the first call and reused by string_to_object,
     * __createObject and resolve_initial_references.
     */
    public final ObjectFactory __getObjectFactory() {
        if (objectFactory == null)
            objectFactory = new ObjectFactory(this);
        return objectFactory;
    }

    public void __run(Task task) {
        threadpool.executeLater(task);
    }

    /**
     * Acceptor tasks go to a separate pool, sized in __init by accept.poolsize (default 100),
     * instead of the general pool.
     */
    public void __run_acceptor(Task task) {
        acceptor_threadpool.executeLater(task);
    }

    public void __run(Task task, long delay) {
        // The relative delay becomes an absolute time; for example, a delay of 5000 schedules the
        // task five seconds after the current clock reading.
        Date when = new Date(System.currentTimeMillis() + delay);
        threadpool.executeLater(task, when);
    }

    /**
     * POAs are keyed by name, and the map lock makes the check and the put atomic. Registering a
     * second POA with the same name raises INTERNAL.
     */
    public void __register(POA poa) {
        POA.Name name = poa.__getPOAName();
        synchronized (poas) {
            if (poas.containsKey(name))
                throw new org.omg.CORBA.INTERNAL("poa already registered "
                        + name);
            poas.put(name, poa);
        }
    }

    /**
     * Unregistering a name that is not present raises INTERNAL instead of being ignored.
     */
    public void __unregister(POA poa) {
        POA.Name name = poa.__getPOAName();
        synchronized (poas) {
            if (!poas.containsKey(name))
                throw new org.omg.CORBA.INTERNAL("no such POA: " + name);
            poas.remove(name);
        }
    }

    /**
     * An exact match is returned at once. Otherwise the method walks up the ancestors of the name
     * until one is registered, then walks back down with find_POA and create set to true. For
     * example, for A/B/C with only A registered, the walk checks A/B and then A, then calls
     * find_POA("B") and find_POA("C") and returns C. The poas lock is held only for each get, not
     * during find_POA.
     */
    public POA __locate(POA.Name name) throws LocationForwardException {
        POA result = null;
        synchronized (poas) {
            result = (POA) poas.get(name);
        }
        if (result != null)
            return result;
        // An empty path has no parent to search from, so a missing entry for it simply means no
        // POA.
        if (name.path.length == 0)
            return null;
        POA.Name n = name.parent();
        while (n != null) {
            POA p = null;
            synchronized (poas) {
                p = (POA) poas.get(n);
            }
            if (p != null) {
                // recurse using p's find_POA
                boolean create = true;
                int name_len = name.path.length;
                int n_len = n.path.length;
                while (n_len < name_len) {
                    try {
                        p = (POA) p.find_POA(name.path[n_len++].toString(),
                                create);
                    } catch (org.omg.PortableServer.POAPackage.AdapterNonExistent adapterNonExistent) {
                        // If any child on the way down cannot be found or created, the whole
                        // lookup yields null.
                        return null;
                    }
                }
                return p;
            } else {
                n = n.parent();
            }
        }
        // no easy way of finding the result poa we just give up
        return null;
    }

    // ---- ORB internal intializers ----------------------------------------

    /*
     * intialize from applet context
     */
    public void set_parameters(Applet applet, Properties props) {
        // Only the command-line form of initialisation is supported.
        throw new NO_IMPLEMENT("applet context ORB");
    }

    /*
     * initialize from command line arguments
     */
    public void set_parameters(String[] args, Properties props) {
        // The caller's Properties are cloned so that entries added from arguments never change the
        // caller's object; null becomes an empty set.
        if (props == null)
            props = new Properties();
        else
            props = (Properties) props.clone();
        if (args == null)
            args = new String[0];
        try {
            // Only -ORBInitRef and -ORBDefaultInitRef are read here; all arguments, including
            // these, are still passed to __init and on to the interceptor manager. For example,
            // "-ORBInitRef A=B" sets "obnefen.corba.InitRef.A" to "B".
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-ORBInitRef")) {
                    String propertyName;
                    String propertyValue;

                    // ++i takes the next argument as the value. A missing value, or one without
                    // '=' (indexOf returns -1, so substring(0, -1) throws
                    // StringIndexOutOfBoundsException), ends in the IndexOutOfBoundsException
                    // catch and becomes INITIALIZE.
                    String val = args[++i];
                    int idx = val.indexOf('=');
                    propertyName = INITIAL_SERVICE_PREFIX + val.substring(0, idx);
                    propertyValue = val.substring(idx + 1);
                    // A property already given in props wins over the same reference on the
                    // command line.
                    if (!props.containsKey(propertyName))
                        props.setProperty(propertyName,
                                propertyValue);
                } else if (args[i].equals("-ORBDefaultInitRef")) {
                    String propertyName = DEFAULT_INITIAL_SERVICE;
                    String propertyValue = args[++i];
                    if (!props.containsKey(propertyName))
                        props.setProperty(propertyName,
                                propertyValue);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new INITIALIZE("exception with arguments");
        }
        __init(args, props);
    }

    /** Called by set_parameters(String[], Properties) to intialize the ORB */
    private void __init(String[] args, Properties props) {
        // Properties must be stored before the pool sizes and the multiplex flag below are read
        // through __get*Property.
        properties = props;

        // The default base URL may be null; resolve_initial_references tries it only when it is
        // set.
        initialServicesUrl = props.getProperty(DEFAULT_INITIAL_SERVICE);
        initialServicesRefs = new HashMap();
        initialServices = new HashMap();
        // Every "obnefen.corba.InitRef.X" property becomes an entry X mapped to its URL.
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.startsWith(INITIAL_SERVICE_PREFIX)) {
                String serviceName =
                        key.substring(INITIAL_SERVICE_PREFIX.length());
                String serviceUrl = props.getProperty(key);
                initialServicesRefs.put(serviceName, serviceUrl);
            }
        }

        // The order, IIOP before SSLIOP, sets the order in which __getClientsAndProfiles offers
        // new clients.
        connFactories = new ArrayList();
        connFactories.add(new dk.allavan.corba.iiop.IIOPConnectorFactory(this));
        connFactories.add(new dk.allavan.corba.ssliop.SSLIOPConnectorFactory(this));

        // This order likewise sets the order of the acceptors given to each POA manager.
        accFactories = new ArrayList();
        accFactories.add(new dk.allavan.corba.iiop.IIOPAcceptorFactory(this));
        accFactories.add(new dk.allavan.corba.ssliop.SSLIOPAcceptorFactory(this));

        poas = new HashMap();
        poaManagers = new HashMap();

        // A shared pool registered under this name is reused; otherwise a new pool is created with
        // poolsize threads (default 50).
        ThreadPool pool = DefaultThreadPool
                .getPoolByName("DefaultCORBAThreadPool");
        if (pool == null)
            threadpool = new com.obnefen.eas.threadpool.DefaultThreadPool(
                    __getIntProperty("poolsize", 50), "Obnefen CORBA");
        else
            threadpool = pool;

        pool = DefaultThreadPool
                .getPoolByName("DefaultCORBAAcceptorThreadPool");
        if (pool == null)
            acceptor_threadpool = new com.obnefen.eas.threadpool.DefaultThreadPool(
                    __getIntProperty("accept.poolsize", 100),
                    "Obnefen CORBA Acceptor");
        else
            acceptor_threadpool = pool;

        // Multiplexing is on by default; when it is off, multiplexClients stays null and
        // getMultiplexClients returns an empty list instead.
        multiplexEnabled = __getBooleanProperty("multiplex.enabled", true);
        if (multiplexEnabled)
            multiplexClients = new ArrayList();

        // Created last because getPolicies, and so resolve_initial_references, ask it whether
        // interceptors exist.
        interceptormanager = new InterceptorManager(this);
        interceptormanager.init(args, props);
    }

    /**
     * "RootPOA" always comes first, even before it has been created, followed by the configured
     * references and then the cached services, each name once. A name cached with a null value, as
     * after shutdown, is still listed.
     */
    public String[] list_initial_services() {
        synchronized (initialServicesMutex) {
            ArrayList result = new ArrayList();
            result.add("RootPOA");

            Iterator it = initialServicesRefs.keySet().iterator();
            while (it.hasNext()) {
                String service = (String) it.next();
                if (!result.contains(service))
                    result.add(service);
            }

            it = initialServices.keySet().iterator();
            while (it.hasNext()) {
                String service = (String) it.next();
                if (!result.contains(service))
                    result.add(service);
            }

            String[] service_names = new String[result.size()];
            result.toArray(service_names);
            return service_names;
        }
    }

    /**
     * The resolution order is: cache, then the configured InitRef URL, the built-in RootPOA, the
     * built-in CodecFactory, the default base URL plus "/" plus the name, and finally the name
     * itself as a reference string. A BAD_PARAM at any step is swallowed, and the next step is
     * tried. For example, base "X" and name "N" give "X/N".
     */
    public org.omg.CORBA.Object resolve_initial_references(String name)
            throws InvalidName {
        synchronized (initialServicesMutex) {
            org.omg.CORBA.Object ref =
                    (org.omg.CORBA.Object) initialServices.get(name);
            // containsKey is checked, not the value, so a key mapped to null counts as resolved
            // and none of the lookups below run.
            if (!initialServices.containsKey(name)) {
                String url = (String) initialServicesRefs.get(name);
                if (url != null)
                    try {
                        ref = __getObjectFactory().createObject(url);
                        // Whatever createObject returns is cached. If it is null, the later steps
                        // can still replace it.
                        initialServices.put(name, ref);
                    } catch (BAD_PARAM e) {
                    }
                if (ref == null && name.equals("RootPOA")) {
                    ref = __create_root_poa();
                    initialServices.put("RootPOA", ref);
                }
                if (ref == null && name.equals("CodecFactory")) {
                    ref = new CodecFactoryImpl(this);
                    initialServices.put("CodecFactory", ref);
                }
                // try default init ref
                if (ref == null && initialServicesUrl != null) {
                    url = initialServicesUrl + "/" + name;
                    try {
                        ref = __getObjectFactory().createObject(url);
                        if (ref != null)
                            initialServices.put(name, ref);
                    } catch (BAD_PARAM e) {
                    }
                }
                if (ref == null)
                    try {
                        ref = __getObjectFactory().createObject(name);
                        if (ref != null)
                            initialServices.put(name, ref);
                    } catch (BAD_PARAM e) {
                    }
            }
            // Local objects are returned unchanged. Other references get the ORB-wide policies as
            // an ADD_OVERRIDE only when that list is not empty, and a null result becomes
            // InvalidName.
            if (ref instanceof LocalObject) {
                return ref;
            } else if (ref == null) {
                throw new InvalidName();
            } else {
                Policies policies = getPolicies();
                if (policies.data.length != 0) {
                    return ref._set_policy_override(policies.data,
                            SetOverrideType.ADD_OVERRIDE);
                }
                return ref;
            }
        }
    }

    /**
     * Replaces any existing entry, including the built-in RootPOA or CodecFactory, under the same
     * mutex that resolution uses.
     */
    public void register_initial_reference(String name,
                                           org.omg.CORBA.Object value)
            throws InvalidName {
        synchronized (initialServicesMutex) {
            initialServices.put(name, value);
        }
    }

    /**
     * Factories are keyed by policy type, and a later registration for the same type replaces the
     * earlier one.
     */
    public void __register_policy_factory(int type, PolicyFactory policy_factory) {
        if (policyFactories == null)
            policyFactories = new HashMap();
        if (log.isDebugEnabled())
            log.debug("registering PolicyFactory policy_type=" + type);
        policyFactories.put(new Integer(type), policy_factory);
    }

    /**
     * A registered factory takes precedence, even for the port number types. Otherwise the IIOP
     * and SSLIOP port number types read an int port from the Any, and any other type raises
     * PolicyError with reason 0.
     */
    public Policy create_policy(int policy_type, Any val)
            throws PolicyError {
        Integer type = new Integer(policy_type);
        PolicyFactory factory = null;
        if (policyFactories != null)
            factory = (PolicyFactory) policyFactories.get(type);
        if (factory != null)
            return factory.create_policy(type, val);
        // Handle PortNumberPolices
        if (policy_type == IIOPPortNumberPolicyType.value ||
            policy_type == SSLIOPPortNumberPolicyType.value) {
            int port = PortNumberPolicyValueHelper.extract(val);
            return new PortNumberPolicy(port, policy_type);
        } else {
            throw new PolicyError("Unknown policy type " + policy_type, (short)0);
        }
    }

    // ---- private functions ---------------------------------------------
    IOR __locate_root(byte[] key) {
        // Asks the "RootLocator" initial service to map an object key to a reference and returns
        // that reference's IOR. An unknown service, a null locator, OBJECT_NOT_EXIST,
        // BAD_OPERATION or a result that is not an ObjectImpl all yield null.
        RootLocator locator = null;
        try {
            locator = (RootLocator) resolve_initial_references("RootLocator");
        } catch (InvalidName name) {
            return null;
        }
        if (locator == null)
            return null;
        try {
            org.omg.CORBA.Object ref = locator.locate(key);
            if (ref instanceof ObjectImpl) {
                ObjectDelegate d = (ObjectDelegate) ((ObjectImpl) ref)
                        ._get_delegate();
                return d.__ior();
            }
        } catch (OBJECT_NOT_EXIST e) {
            return null;
        } catch (BAD_OPERATION e) {
            return null;
        }
        return null;
    }

    /** Returns the RootPOA's poa_manager. Created if not present. */
    private POAManager __get_root_poa_manager(POAPolicies policies) {
        // The lookup and the possible creation run under one lock, so only one root manager is
        // created. The policies are used only when the manager has to be created.
        POAManager manager = null;
        synchronized (poaManagers) {
            manager = (POAManager) poaManagers.get("RootPOAManager");
            if (manager == null)
                manager = __create_poa_manager(policies, "RootPOAManager");
        }
        return manager;
    }

    /** Creates the root POA. */
    private POA __create_root_poa() {
        // Always use the same policies for root POA
        POAPolicies policies = __get_root_poa_policies();
        // The root POAs manager must be reused
        POAManager manager = __get_root_poa_manager(policies);
        // Create the root poa
        POA root = new POA(this, "_RootPOA", manager, policies);
        // Activate the root poa POAManager
        try {
            // The manager is activated at once so the root POA can take requests; AdapterInactive
            // is treated as fatal and ends in InternalError.
            manager.activate();
        } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive ex) {
            __fatal(ex);
        }
        // Return the root POA
        return root;
    }

    /** Creates the root POA policies. When running as a server, the
        server port is added as a port number policy. */
    private POAPolicies __get_root_poa_policies() {
        // Create Policies
        boolean is_server = !ClientUtil.isRunningAsClientContainer();
        // The array has two entries when running as a server and one in a client container. The
        // server entry adds an IIOP port number policy parsed from the server port string, so a
        // non-numeric port throws NumberFormatException.
        Policy[] p = new Policy[is_server ? 2 : 1];
        p[0] = new ImplicitActivationPolicy(
                ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION);
        if (is_server)
            p[1] = new PortNumberPolicy(Integer.parseInt(com.obnefen.eas.util.Util.getServerPort()),
                    IIOPPortNumberPolicyType.value);
        // Return policies
        return new POAPolicies(this, p);
    }

    /** Removes the POA manager from manager-table */
    void __poa_manager_deactivated(POAManager manager) {
        // Removal and the refresh of the snapshot array happen under the same lock that creation
        // uses.
        synchronized (poaManagers) {
            poaManagers.remove(manager.getName());
            __updatePoaManagersArray();
        }
    }

    /**
     * Builds a new array and assigns it to the volatile field, so readers that copy the reference
     * once never see a half-updated array. Both callers hold the poaManagers lock.
     */
    void __updatePoaManagersArray() {
        Collection coll = poaManagers.values();
        POAManager[] arr = new POAManager[coll.size()];
        coll.toArray(arr);
        poaManagersArray = arr;
    }

    /** Creates a POA manager */
    public POAManager __create_poa_manager(POAPolicies policies, String name) {
        POAManager result;
        synchronized (poaManagers) {
            // Determine unique POAManager name, if required
            if (name.length() == 0) {
                do {
                    name = "POA" + (poa_counter++);
                } while (poaManagers.containsKey(name));
            } else if (poaManagers.containsKey(name))
                throw new org.omg.CORBA.OBJ_ADAPTER("poa " + name
                        + " already exists");
            // Create POA Manager
            result = new POAManager(this, name, __getAcceptors(policies, name));
            poaManagers.put(name, result);
            __updatePoaManagersArray();
        }
        return result;
    }

    /**
     * Every ORB property name gets the "obnefen.corba." prefix; for example, "poolsize" reads
     * "obnefen.corba.poolsize".
     */
    public String __getStringProperty(String name, String defaultValue) {
        return properties.getProperty(PROPERTY_PREFIX + name, defaultValue);
    }

    /**
     * Only "true" in any letter case gives true; values such as "yes" or "1" give false, and a
     * missing property gives the default.
     */
    public boolean __getBooleanProperty(String name, boolean defaultValue) {
        String propString = properties.getProperty(PROPERTY_PREFIX + name,
                (defaultValue ? "true" : "false"));
        return propString.equalsIgnoreCase("true");
    }

    /**
     * A missing value gives the default silently; an unparsable value such as "abc" is logged and
     * also gives the default.
     */
    public int __getIntProperty(String name, int defaultValue) {
        String propString = properties.getProperty(PROPERTY_PREFIX + name, null);
        if (propString == null)
            return defaultValue;
        try {
            return Integer.parseInt(propString);
        } catch (NumberFormatException e) {
            log.error("cannot parse property " + PROPERTY_PREFIX + name);
        }
        return defaultValue;
    }

    /**
     * Factories that return null are skipped, and the array keeps the order of accFactories.
     */
    private Acceptor[] __getAcceptors(POAPolicies policies, String name) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < accFactories.size(); i++) {
            AcceptorFactory accFac = (AcceptorFactory) accFactories.get(i);
            Acceptor acc = accFac.getAcceptor(name, policies);
            if (acc != null)
                result.add(acc);
        }
        Acceptor[] arr = new Acceptor[result
                .size()];
        result.toArray(arr);
        return arr;
    }

    /**
     * Scans the snapshot of managers and skips inactive ones and any that report AdapterInactive.
     * For each acceptor that sees a local profile in the IOR, it asks the manager for a servant
     * using the key of the first such profile. The first non-null servant wins; null means that no
     * local manager serves the IOR.
     */
    public ServantObject __getServantObject(IOR ior, Policies policies) throws LocationForwardException {
        POAManager[] managers = poaManagersArray;
        if (managers == null)
            return null;
        for (int i = 0; i < managers.length; i++) {
            if (managers[i].get_state()
                    == org.omg.PortableServer.POAManagerPackage.State.INACTIVE)
                continue;
            Acceptor[] acceptors;
            try {
                acceptors = managers[i].getAcceptors();
            } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive adapterInactive) {
                continue;
            }
            for (int j = 0; j < acceptors.length; j++) {
                SelectedProfile[] pi = acceptors[j].get_local_profiles(ior);
                if (pi.length > 0)
                    try {
                        ServantObject so = managers[i].__getServantObject(
                                pi[0].key, policies);
                        if (so != null)
                            return so;
                    } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive adapterInactive) {
                    }
            }
        }
        return null;
    }

    /**
     * Returns an empty list when multiplexing is off, since multiplexClients is then null.
     */
    private List getMultiplexClients() {
        if (!multiplexEnabled)
            return Collections.EMPTY_LIST;
        return multiplexClients;
    }

    /**
     * Builds client and profile pairs in tiers. If any active manager's acceptors see the IOR as
     * local, only LocalClient pairs are returned. Otherwise, multiplexed clients that are still
     * reachable come first, followed by new GIOP clients from each connector factory.
     * selectedClients stops a new client equal to one already chosen from being added twice. An
     * empty result raises NO_RESOURCES.
     */
    List __getClientsAndProfiles(IOR ior, Policies policies) {
        __checkDestroy();

        List pairs = new ArrayList();
        Set selectedClients = new HashSet();

        POAManager[] managers = poaManagersArray;
        if (managers != null) {
            for (int i = 0; i < managers.length; i++) {
                Acceptor[] acceptors = null;
                try {
                    acceptors = managers[i].getAcceptors();
                    boolean local = false;
                    for (int j = 0; j < acceptors.length; j++) {
                        SelectedProfile[] pis = acceptors[j].get_local_profiles(ior);
                        if (pis.length > 0) {
                            local = true;
                            break;
                        }
                    }
                    if (local) {
                        POAManager manager = managers[i];
                        LocalServer server = manager.getLocalServer();
                        LocalClient client = new LocalClient(this, server);
                        SelectedProfile[] pis = client.getUsableProfiles(ior, policies);
                        for (int j = 0; j < pis.length; j++) {
                            ClientAndProfile clap = new ClientAndProfile(client, pis[j]);
                            pairs.add(clap);
                            selectedClients.add(client);
                            if (log.isDebugEnabled())
                                log.debug("adding local client " + clap);
                        }
                    }
                } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive e) {
                }
            }
        }
        // Any local pair ends the search, so no network client is made for an IOR that this ORB
        // serves.
        if (pairs.size() != 0)
            return pairs;

        // Find clients with multiplex connections...
        if (multiplexEnabled) {
            List multiplex = getMultiplexClients();
            Reference[] mux;
            // The list is copied under its lock and walked without it; each removal of a cleared
            // reference takes the lock again.
            synchronized (multiplex) {
                mux = new Reference[multiplex.size()];
                multiplex.toArray(mux);
            }
            for (int i = 0; i < mux.length; i++) {
                Reference ref = mux[i];
                Client cl = (Client) ref.get();
                if (cl != null) {
                    SelectedProfile[] pi = cl.getUsableProfiles(ior, policies);
                    for (int j = 0; j < pi.length; j++) {
                        ClientAndProfile clap;
                        pairs.add(clap = new ClientAndProfile(cl, pi[j]));
                        selectedClients.add(cl);
                        if (log.isDebugEnabled())
                            log.debug("adding mux client " + clap);
                    }
                } else {
                    // drop cleared reference from multiplex clients
                    synchronized (multiplex) {
                        multiplex.remove(ref);
                    }
                }
            }
        }

        // looks for connections that can be used...
        for (int k = 0; k < connFactories.size(); k++) {
            ConnectorFactory fac = (ConnectorFactory) connFactories.get(k);
            Connector[] conns = fac.create_connectors(ior, policies);
            for (int l = 0; l < conns.length; l++) {
                Connector conn = conns[l];
                SelectedProfile[] pis = conn.getUsableProfiles(ior, policies);
                if (pis.length != 0) {
                    for (int i = 0; i < pis.length; i++) {
                        // Create a GIOP client for the profile with its char converter
                        CharConverter converter = CharConverter.getConverter(pis[i]);
                        // The client timeout is read from client.timeout (default 0) each time a
                        // client is created.
                        Client c = new GIOPClient(this, conn, converter, __getIntProperty("client.timeout", 0));
                        // Did we already create a client?
                        if (!selectedClients.contains(c)) {
                            // Get client specific profiles
                            SelectedProfile[] cpi = c.getUsableProfiles(ior, policies);
                            // Add these profiles with the client
                            for (int j = 0; j < cpi.length; j++) {
                                ClientAndProfile clap;
                                pairs.add(clap = new ClientAndProfile(c, cpi[j]));
                                if (log.isDebugEnabled())
                                    log.debug("adding client " + clap);
                            }
                            // New clients are added to the multiplex list as weak references, so
                            // later calls reuse them while something else still holds them
                            // strongly.
                            selectedClients.add(c);
                            if (multiplexEnabled) {
                                List multiplex = getMultiplexClients();
                                synchronized (multiplex) {
                                    multiplex.add(new WeakReference(c));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (pairs.size() == 0)
            throw new NO_RESOURCES("Unable to create client");

        return pairs;
    }

    void __debugPrintProfiles(IOR ior) {
        // Returns at once unless IOR debug logging is on, so acceptors are asked to dump profiles
        // only when that output is wanted.
        if (!iorlog.isDebugEnabled()) return;

        POAManager[] managers = poaManagersArray;
        if (managers != null) {
            for (int i = 0; i < managers.length; i++) {
                try {
                    Acceptor[] acceptors = managers[i].getAcceptors();
                    for (int j = 0; j < acceptors.length; j++) {
                        acceptors[j].debug_local_profiles(iorlog, ior);
                    }
                } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive e) {
                }
            }
        }
    }

    // -----------------------------------------------------------------

    public synchronized InterceptorManager __getInterceptorManager() {
        // Synchronized on the ORB itself, unlike the other accessors.
        return interceptormanager;
    }

    public org.omg.CORBA.Object __createObject(IOR ior) {
        return __getObjectFactory().createObject(ior);
    }


    Policies getPolicies() {
        // A new, empty policy array is built on each call; only the two interceptor flags are set,
        // from the interceptor manager.
        Policies policies = new Policies(new Policy[0]);
        // we always have the same policies for the ORB
        policies.useServerInterceptor = interceptormanager.haveServerInterceptors();
        policies.useClientInterceptor = interceptormanager.haveClientInterceptors();
        return policies;
    }

    TaggedComponent codeSetComponent = null;
    /**
     * The component is encoded on the first call, and that same instance is appended to every
     * components list passed in.
     */
    void __addCodeSetComponent(Map profileMap, java.util.List components, Policies policies) {
        if (codeSetComponent == null) {
            int native_char_codeset = 0x00010020;
            int native_wchar_codeset = 0x00010100;
            // Each code set component lists no conversion code sets, only a native one.
            CodeSetComponent forCharData = new CodeSetComponent(native_char_codeset, new int[0]);
            CodeSetComponent forWCharData = new CodeSetComponent(native_wchar_codeset, new int[0]);
            CodeSetComponentInfo component = new CodeSetComponentInfo(forCharData, forWCharData);
            OutputStream out = new OutputStream();
            // The endian flag makes the component data a CDR encapsulation of the
            // CodeSetComponentInfo.
            out.__writeEndian();
            CodeSetComponentInfoHelper.write(out, component);
            codeSetComponent = new TaggedComponent(TAG_CODE_SETS.value, out.__getByteArray());
        }
        components.add(codeSetComponent);
    }

    ServiceContext codeSetContext = null;
    /**
     * The service context is encoded once with fixed char and wchar values and then shared by
     * every caller.
     */
    ServiceContext __get_code_set_context() {
        if (codeSetContext == null) {
            CodeSetContext ctx = new CodeSetContext();
            ctx.char_data = 0x00010001;
            ctx.wchar_data = 0x00010100;
            OutputStream out = new OutputStream();
            out.__writeEndian();
            org.omg.CONV_FRAME.CodeSetContextHelper.write(out, ctx);
            codeSetContext = new ServiceContext(CodeSets.value, out.__getByteArray());
        }
        return codeSetContext;
    }

    /**
     * These prefixes build the property keys; for example, a reference named N is read from
     * "obnefen.corba.InitRef.N".
     */
    private final static String PROPERTY_PREFIX = "obnefen.corba.";
    private final static String INITIAL_SERVICE_PREFIX = PROPERTY_PREFIX + "InitRef.";
    private final static String DEFAULT_INITIAL_SERVICE = PROPERTY_PREFIX + "DefaultInitRef";

    private ObjectFactory objectFactory;

    /**
     * Used only to generate names for POA managers created with an empty name; it only ever
     * increases.
     */
    private int poa_counter;

    /**
     * Maps POA names to POAs and is guarded by its own monitor.
     */
    private Map poas;

    /**
     * Maps manager names to managers and is guarded by its own monitor; poaManagersArray is the
     * copy for readers that do not lock.
     */
    private Map poaManagers;

    private volatile POAManager[] poaManagersArray;
    private List accFactories;
    private List connFactories;

    private Properties properties;
    /**
     * Guards initialServices during resolve, register, list and shutdown.
     */
    private Object initialServicesMutex = new Object();
    private Map initialServices;
    /**
     * Maps service names to URL strings taken from InitRef properties.
     */
    private Map initialServicesRefs;
    private String initialServicesUrl;
    private Map valueFactories;
    private Map policyFactories;

    /**
     * Holds WeakReferences to Clients and is synchronized on itself when read or changed.
     */
    private ArrayList
            multiplexClients;

    private boolean multiplexEnabled;

    private ThreadPool threadpool;
    private ThreadPool acceptor_threadpool;

    private InterceptorManager interceptormanager;

    static
    {
      // Both loggers are set when the class loads, before any instance can log; iorlog uses its
      // own category name.
      log = Category.getInstance(ORB.class);
      iorlog = Category.getInstance("dk.allavan.corba.core.ORB.IOR");
    }

}
