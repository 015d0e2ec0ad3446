/*
 * Implements the client-side delegate behind CORBA object references, deciding per call whether to
 * run a local servant in-process or marshal a remote request. Each delegate holds a current IOR,
 * which location forwards may replace, and the original IOR, which backs identity, hashing,
 * marshalling and new policy overrides. Remote calls run as request() then invoke(), through a
 * lazily built ClientProfileIterator; on failure or forward the cached target state is reset, and
 * invoke throws RemarshalException so the stub repeats both steps. A per-thread flag allows one
 * silent retry after a failure that completed with COMPLETED_NO. Local calls pair
 * servant_preinvoke with servant_postinvoke.
 */
package dk.allavan.corba.core;

import com.obnefen.eas.bootstrap.Logging;

import org.apache.log4j.Category;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DomainManager;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.InterfaceDef;
import org.omg.CORBA.InterfaceDefHelper;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.Delegate;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.MultipleComponentProfileHelper;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.PortableServer.Servant;

public class ObjectDelegate extends Delegate {

    static final Category log = Category.getInstance(ObjectDelegate.class.getName());

    private ORB orb;
    /**
     * Original target; it changes only on a permanent forward and is used for equivalence,
     * hashing, marshalling and policy overrides.
     */
    private IOR orig_ior;
    /**
     * Current target, which follows every location forward and falls back to orig_ior on reset or
     * when null.
     */
    private IOR ior;
    private Policies policies;
    private ClientProfileIterator profileIter;
    /**
     * Caches a negative local lookup so is_local skips the ORB query; cleared by reset and by
     * forwards.
     */
    private boolean certainlyRemote;
    private ServantObject servantObject;
    /**
     * Cache for get_codebase; it is set only from components found in the IOR.
     */
    private String codebase;
    private Object userData;

    private POA poa;
    private byte[] oid;
    private String repository_id;

    /**
     * Used when the IOR is already known; orig_ior is set here, so __origIOR never needs the POA.
     */
    ObjectDelegate(ORB orb, IOR ior, Policies policies) {
        this.orb = orb;
        this.ior = ior;
        this.orig_ior = ior;
        this.policies = policies;
    }

    /**
     * Used for POA-created references; no IOR is built until __origIOR is first called.
     */
    ObjectDelegate(ORB orb, POA poa, byte[] oid, String repository_id, Policies policies) {
        this.orb = orb;
        this.poa = poa;
        this.oid = oid;
        this.repository_id = repository_id;
        this.policies = policies;
    }

    /**
     * Created on the first setRetry(false); while null, every thread still has its retry
     * available.
     */
    private ThreadLocal retryState = null;

	/**
	 * A thread value of null means a retry is still allowed, and the delegate itself as the value
	 * means it has been used; setRetry(true) before any ThreadLocal exists needs no change, so it
	 * returns early.
	 */
	private synchronized void setRetry(boolean val) {
		if (retryState == null && val) return;
		if (retryState == null) retryState = new ThreadLocal();
		if (val) { retryState.set(null); } else { retryState.set(this); };
	}

	private synchronized boolean getRetry() {
		if (retryState == null) return true;
		if (retryState.get() == null) return true;
		return false;
	}

	/**
	 * Returns the calling thread's previous flag and stores val only when it differs, so request()
	 * can read and re-arm the flag in one synchronized step.
	 */
	private synchronized boolean getAndSetRetry(boolean val) {
		boolean ret = getRetry();
		if (ret != val) { setRetry(val); }
		return ret;
	}

    public org.omg.CORBA.Object
    get_interface_def(org.omg.CORBA.Object self)  {

        // The loop ends only by returning or throwing; a null servant or a RemarshalException
        // sends control round again so is_local is asked afresh.
        while (true) {
            if (is_local(self)) {
                ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_interface", null);
                if (servantObject != null) {
                    try {
                        Servant servant = servantObject.original_servant;
                        return JDKUtil.get_interface(servant);
                    } finally {
                        servant_postinvoke(self, servantObject);
                    }
                }
                // no usable local servant; check again
                continue;
            }

            OutputStream out = null;
            InputStream in = null;
            try {
                out = (OutputStream) request(self, "_interface", true);
                in = (InputStream) invoke(self, out);
                return InterfaceDefHelper.read(in);
            } catch(ApplicationException ex) {
                // ApplicationException signals a user exception, and this operation declares none,
                // so the ORB's fatal handler is called and the loop goes on only if it returns.
                orb.__fatal(ex);
            } catch (RemarshalException e) {
                // retry the invocation
            } finally {
                releaseReply(self, in);
            }
        }
    }

    /**
     * No reference counting: duplicate hands back the same reference and release does nothing.
     */
    public org.omg.CORBA.Object
    duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void
    release(org.omg.CORBA.Object self) { }

    public boolean
    is_a(org.omg.CORBA.Object self, String rid) {
        if (log.isDebugEnabled()) {
            log.debug("is_a " + rid);
        }

        // Every object supports the base Object interface, so this id is answered without a call.
        if (rid.equals("IDL:omg.org/CORBA/Object:1.0")) {
            if (log.isDebugEnabled()) {
                log.debug("is_a org.omg.CORBA.Object => true");
            }
            return true;
        } else {

            ObjectImpl obj = (ObjectImpl) self;
            // Cheap checks come first: the stub's own type ids, then the type id in the original
            // IOR; a local servant or remote _is_a call is used only when both miss.
            String[] ids = obj._ids();

            for(int i=0; i<ids.length; i++) {
                if (log.isDebugEnabled()) {
                    log.debug("is_a ids[" + i + "] =" + ids[i]);
                }
                if (ids[i].equals(rid)) {
                    return true;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("is_a ior.type_id =" + __origIOR().type_id);
            }

            if (rid.equals(__origIOR().type_id))
                return true;

            while (true) {
                if (is_local(self)) {
                    if (log.isDebugEnabled()) {
                        log.debug("invoking local _is_a");
                    }
                    // The local servant is fetched with the operation name "_interface" but is
                    // then asked _is_a.
                    ServantObject so = (ServantObject) servant_preinvoke(self, "_interface", null);
                    if (so != null) {
                        try {
                            Servant servant = so.original_servant;
                            boolean res = servant._is_a(rid);
                            if (log.isDebugEnabled()) {
                                log.debug("invoking local _is_a => " + res);
                            }
                            return res;
                        } finally {
                            servant_postinvoke(self, so);
                        }
                    }
                    // no usable local servant; check again
                    continue;
                }

                OutputStream out = null;
                InputStream in = null;
                if (log.isDebugEnabled()) {
                    log.debug("invoking remote _is_a");
                }
                try {
                    out = (OutputStream) request(self, "_is_a", true);
                    // The repository id is the only argument of the remote _is_a request; the
                    // reply carries a single boolean.
                    out.write_string(rid);
                    in = (InputStream) invoke(self, out);
                    boolean res = in.read_boolean();
                    if (log.isDebugEnabled()) {
                        log.debug("invoking remote _is_a => " + res);
                    }
                    return res;
                } catch(ApplicationException ex) {
                    orb.__fatal(ex);
                } catch(RemarshalException ex) {
                    // retry the invocation
                } finally {
                    releaseReply(self, in);
                }
            }
        }
    }

    public boolean
    non_existent(org.omg.CORBA.Object self) {

        while (true) {
            if (is_local(self)) {
                ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_interface", null);
                if (servantObject != null) {
                    try {
                        Servant servant = servantObject.original_servant;
                        return servant._non_existent();
                    } finally {
                        servant_postinvoke(self, servantObject);
                    }
                }
                // no usable local servant; check again
                continue;
            }

            OutputStream out = null;
            InputStream in = null;
            try {
                out = (OutputStream) request(self, "_non_existent", true);
                in = (InputStream) invoke(self, out);
                return in.read_boolean();
            } catch(ApplicationException ex) {
                orb.__fatal(ex);
            } catch (RemarshalException e) {
                // retry the invocation
            } finally {
                releaseReply(self, in);
            }
        }
    }


    /**
     * A null argument is never equivalent and the same reference always is; a LocalObject on
     * either side has no IOR to compare, so only identity counts for it.
     */
    public boolean
    is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object obj) {

        if (obj == null)
            return false;
        else if (self == obj)
            return true;
        else if (self instanceof org.omg.CORBA.LocalObject ||
                 obj instanceof org.omg.CORBA.LocalObject)
            return false;
        else {
            ObjectImpl obj2 = (ObjectImpl) obj;
            // The argument must be an ObjectImpl whose delegate is an ObjectDelegate; any other
            // type makes these casts throw ClassCastException.
            ObjectDelegate del2 = (ObjectDelegate) obj2._get_delegate();
            if (del2 == this)
                return true;
            else {
                synchronized(this) {
                    // Compares original IORs, so a temporary forward on either side does not
                    // change the result.
                    return orb.__equivalent(__origIOR(), del2.__origIOR());
                }
            }
        }
    }

    public int
    hash(org.omg.CORBA.Object self, int maximum) {
        synchronized(this) {
            // Hashes the original IOR, so the value stays the same across temporary forwards and
            // is consistent with is_equivalent.
            return orb.__hash(__origIOR(), maximum);
        }
    }

    public Request
    create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                   NVList arg_list, NamedValue result) {
        // The argument list and result must be this ORB's NVListImpl and NamedValueImpl, or the
        // casts throw ClassCastException.
        return new RequestImpl(orb, (ObjectImpl) self, operation, ctx,
                               (NVListImpl) arg_list, (NamedValueImpl) result);
    }

    public Request
    create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                   NVList arg_list, NamedValue result, ExceptionList exListParm,
                   ContextList ctxListParm) {
        return new RequestImpl(orb, (ObjectImpl) self, operation, ctx,
                               (NVListImpl) arg_list, (NamedValueImpl) result,
                               (ExceptionListImpl) exListParm, ctxListParm);
    }

    public Request
    request(org.omg.CORBA.Object self, String operation) {
        return new RequestImpl(orb, (ObjectImpl) self, operation);
    }


    public org.omg.CORBA.portable.OutputStream
    request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        // Reads whether this thread may still retry and re-arms the flag for the next call; the
        // old value governs this request.
        boolean currentRetry = getAndSetRetry(true);

        if (log.isDebugEnabled()) {
            log.debug("request(" + operation + ") retry=" + currentRetry);
        }

        while (true) {
            ClientProfileIterator localProfileIter = __getClientProfileIterator(self);
            try {
                OutputStream res = localProfileIter.setupRequest(self, operation, responseExpected);
                // With the retry used, the flag is set false again after setup, so the following
                // invoke() will not grant a second retry.
                if (! currentRetry) {
                    setRetry(false);
                }
                return res;
            } catch(LocationForwardException ex) {
                // A forward replaces the target IOR and drops the profile iterator, so the next
                // pass sets up against the new target.
                __effectuateLocationForward(ex);
            } catch(InvocationFailureException ex) {
                org.omg.CORBA.SystemException sex = ex.getLinkedException();
                if (Logging.isDebugEnabled(log)) {
                	log.debug("handling exception. retry=" + currentRetry + "; mode="
                            + (sex.completed == CompletionStatus.COMPLETED_NO ? "no" :
                               (sex.completed == CompletionStatus.COMPLETED_YES ? "yes" : "maybe")));
                }
                __resetProfileIterator();
                // Only a failure that completed with COMPLETED_NO is retried, and only once; for
                // example a first COMM_FAILURE with COMPLETED_NO clears currentRetry and loops,
                // and a second failure throws the linked system exception.
                if (currentRetry  && ex.completed == CompletionStatus.COMPLETED_NO) {
                    currentRetry = false;
                } else {
                    orb.__debugPrintProfiles(__ior());
                    throw sex;
                }
            }
        }
    }


    /**
     * Restores the original IOR and drops cached routing and locality state, so the next call
     * chooses a profile and locality check afresh.
     */
    public void
    __resetProfileIterator() {
        synchronized(this) {
            profileIter = null;
            ior = __origIOR();
            servantObject = null;
            certainlyRemote = false;
        }
    }


    /**
     * A permanent forward also replaces orig_ior, so identity, hashing and marshalling then use
     * the new target; a temporary one changes only the current IOR.
     */
    public void
    __effectuateLocationForward(LocationForwardException fEx) {
        synchronized(this) {
            ior = fEx.getIor();
            if (fEx.isPermanent()) {
                orig_ior = ior;
            }
            profileIter = null;
            certainlyRemote = false;
        }
    }

    public org.omg.CORBA.portable.InputStream
    invoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream out)
        throws org.omg.CORBA.portable.ApplicationException,
               org.omg.CORBA.portable.RemarshalException {

        boolean currentRetry = getRetry();
        if (log.isDebugEnabled()) {
            log.debug("invoke retry=" + currentRetry);
        }


        // Uses the same iterator that request() set up, so it can map the output stream back to
        // its selected profile.
        ClientProfileIterator localProfileIter = __getClientProfileIterator(self);

        try {
            InputStream in = localProfileIter.invoke(self, (OutputStream)out);
            if (in != null) {
                // When a reply stream is returned, it gets the codebase from the components of the
                // profile that carried the request, for use while unmarshalling values.
                SelectedProfile selectedProfile = localProfileIter.getSelectedProfile((OutputStream)out);
                in.__setCodeBase(__getCodebaseFromComponents(selectedProfile.components));
            }
            return in;
        } catch(InvocationFailureException ex) {
            __resetProfileIterator();
            if (Logging.isDebugEnabled(log)) {
            	log.debug("Serious communication exception completion = " +
                        (ex.completed == CompletionStatus.COMPLETED_YES ? "YES" :
                         (ex.completed == CompletionStatus.COMPLETED_NO ? "NO" : "MAYBE")));
            }
            // Example: a first COMPLETED_NO failure clears currentRetry, stores false for this
            // thread and throws RemarshalException; the stub calls request() again, which sees
            // false, and any further failure is thrown to the caller.
            if (currentRetry  && ex.completed == CompletionStatus.COMPLETED_NO) {
                currentRetry = false;
            } else {
                throw ex.getLinkedException();
            }
        } catch(LocationForwardException ex) {
            __effectuateLocationForward(ex);
        }

        if (! currentRetry) {
            setRetry(false);
        }
        // Reached only after a forward or a retriable failure; RemarshalException tells the stub
        // to rebuild and resend the request.
        throw new RemarshalException();
    }

    public void
    releaseReply(org.omg.CORBA.Object self,
                 org.omg.CORBA.portable.InputStream in) {
    }

    public org.omg.CORBA.Policy
    get_policy(org.omg.CORBA.Object self, int policy_type) {
        // Returns the policy held for this delegate; no override is looked up in the ORB here.
        return policies.get(policy_type);
    }

    public DomainManager[]
    get_domain_managers(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object
    set_policy_override(org.omg.CORBA.Object self,
                        org.omg.CORBA.Policy[] np,
                        SetOverrideType override) {
        Policies newPolicies;
        // SET_OVERRIDE replaces all policies with np, while ADD_OVERRIDE merges np into the
        // existing set.
        if (override == SetOverrideType.SET_OVERRIDE) {
            newPolicies = new Policies(np, true);
        } else {
            newPolicies = policies.addOverride(np);
        }
        // The new reference starts from the original IOR, so it carries no forward this delegate
        // has followed and no cached servant.
        ObjectDelegate p = new ObjectDelegate(orb, __origIOR(), newPolicies);
        return new PlainObject(p);
    }

    public org.omg.CORBA.ORB
    orb(org.omg.CORBA.Object self) {
        return orb;
    }

    /**
     * Synchronized because it reads and rewrites ior, orig_ior, profileIter, servantObject and
     * certainlyRemote together.
     */
    public synchronized boolean
    is_local(org.omg.CORBA.Object self) {
        if (log.isDebugEnabled()) {
            log.debug("is_local " + self);
        }
        if (certainlyRemote) {
            if (log.isDebugEnabled()) {
                log.debug("is_local ==> false [certainlyRemote == true]");
            }
            return false;
        }
        // A deactivated servant is not reused; control falls through to a fresh lookup.
        if (servantObject != null &&
            !servantObject.isDeactivated()) {
            if (log.isDebugEnabled()) {
                log.debug("is_local ==> true [servantObject != null]");
            }
            return true;
        } else {
            int nForward=0;
            while (true) {
                try {
                    // Each forward raised by the ORB's lookup rewrites the IOR as
                    // __effectuateLocationForward does, and the lookup is tried again.
                    servantObject = orb.__getServantObject(__ior(), policies);
                    break;
                } catch(LocationForwardException ex) {
                    ior = ex.getIor();
                    if (ex.isPermanent()) {
                        orig_ior = ior;
                    }
                    profileIter = null;
                    certainlyRemote = false;
                    // The counter is checked before it is incremented, so the COMM_FAILURE comes
                    // on the 101st successive forward.
                    if (nForward++ == 100) {
                        throw Util.systemException(new org.omg.CORBA.COMM_FAILURE("More than 100 successive forwards?"));
                    }
                }
            }

            if (servantObject != null) {
                // Finding a local servant re-arms the calling thread's retry flag.
                setRetry(true);
                if (log.isDebugEnabled()) {
                    log.debug("is_local ==> true [found local servant]");
                }
                return true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("is_local ==> false [no local servant]");
                }
                // The negative result stays cached until a reset or a forward clears
                // certainlyRemote.
                certainlyRemote = true;
                return false;
            }
        }
    }

    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
        ServantObject servantObject = null;
        // Reads the field once into a local variable so the checks below see the same object even
        // if another thread clears the field.
        ServantObject so = this.servantObject;
        if (so != null) {
            if (log.isDebugEnabled()) {
                log.debug("servant_preinvoke [servantObject != null]");
            }
            if (! so.isDeactivated()) {
                if (log.isDebugEnabled()) {
                    log.debug("servant_preinvoke [servantObject active]");
                }
                if (! so.mediated) {
                    if (log.isDebugEnabled()) {
                        log.debug("servant_preinvoke [not mediated]");
                    }
                    servantObject = so;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("servant_preinvoke [mediated]");
                    }
                    // A mediated servant is checked through its own preinvoke for this operation,
                    // which may return null and so refuse the local call.
                    servantObject = so.preinvoke(operation);
                }
                if (servantObject != null &&
                    expectedType != null &&
                    !expectedType.isInstance(servantObject.servant)) {
                    if (log.isDebugEnabled()) {
                        log.debug("servant_preinvoke [wrong result]: " + servantObject.servant);
                    }
                    // A servant of the wrong type marks the reference as remote, so the caller's
                    // next is_local check picks the remote path.
                    certainlyRemote = true;
                    servantObject = null;
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("servant_preinvoke [setting servantObject = null]");
                }
                synchronized(this) {
                    this.servantObject = null;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("servant_preinvoke => " + servantObject);
        }
        // Null means the caller must use the remote path; a non-null result must be paired with
        // servant_postinvoke.
        return servantObject;
    }


    public void servant_postinvoke(org.omg.CORBA.Object self,
                                   org.omg.CORBA.portable.ServantObject servant) {
        ServantObject so =  (ServantObject) servant;
        // Only mediated servants have work to undo; the ServantObject passed in must be the one
        // servant_preinvoke returned.
        if (so.mediated) {
            so.postinvoke();
        }
    }

    public String
    get_codebase(org.omg.CORBA.Object self) {

        if (codebase != null)
            return codebase;

        // Called for its side effect: a POA-created delegate gets its IOR built before __ior()
        // reads it.
        __origIOR(); // Set up ior
        if (log.isDebugEnabled()) {
            log.debug("codebase in " + __ior().type_id);
        }

        // Profiles are searched in IOR order and the first codebase found is cached and returned;
        // when none is found nothing is cached, so the search runs again on the next call.
        for (int i=0; i< __ior().profiles.length; i++) {
            if (log.isDebugEnabled()) {
                log.debug("profiletag[" + i + "]=" + __ior().profiles[i].tag);
            }

            if (__ior().profiles[i].tag == org.omg.IOP.TAG_MULTIPLE_COMPONENTS.value) {
                byte[] data = __ior().profiles[i].profile_data;
                // Profile data is a CDR encapsulation, so its first byte sets the byte order
                // before the component sequence is read.
                InputStream in = new InputStream(new ByteBuffer(data, 0, data.length),
                                                 orb, false);
                in.__readEndian();
                TaggedComponent mcp[] = MultipleComponentProfileHelper.read(in);
                codebase = __getCodebaseFromComponents(mcp);
                if (codebase != null) {
                    return codebase;
                }
            } else if (__ior().profiles[i].tag == org.omg.IOP.TAG_INTERNET_IOP.value) {
                byte[] data = __ior().profiles[i].profile_data;
                InputStream in = new InputStream(new ByteBuffer(data, 0, data.length),
                                                 orb, false);
                in.__readEndian();
                ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
                // IIOP 1.0 profile bodies have no tagged components, so components are read only
                // for minor version 1 or above.
                if (body.iiop_version.minor > 0) {
                    TaggedComponent components[] = TaggedComponentSeqHelper.read(in);
                    codebase = __getCodebaseFromComponents(components);
                    if (codebase != null) {
                        return codebase;
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("found no codebase in IOR");
        }
        return null;
    }

    /**
     * Returns the string in the first TAG_JAVA_CODEBASE component; a null array, no such component
     * or an empty string all give null, and the empty case also logs an error.
     */
    String __getCodebaseFromComponents(TaggedComponent[] components) {
        if (components == null) {
            if (log.isDebugEnabled()) {
                log.debug("selected profile has no components");
            }
            return null;
        }
        for (int j=0; j<components.length; j++) {
            if (components[j].tag == org.omg.IOP.TAG_JAVA_CODEBASE.value) {
                byte data[] = components[j].component_data;
                InputStream in = new InputStream(new ByteBuffer(data, 0, data.length),
                                                 orb, false);
                in.__readEndian();
                String codebase1 = in.read_string();
                if (codebase1 != null && codebase1.length() == 0) {
                    log.error("found empty codebase in profile");
                    return null;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("found codebase in profile: " + codebase1);
                    }
                    return codebase1;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("found no codebase in profile");
        }
        return null;
    }

    /**
     * Builds the iterator lazily from the current IOR, the original IOR and the policies; a reset
     * or forward sets profileIter to null, so the next call builds a fresh one.
     */
    ClientProfileIterator __getClientProfileIterator(org.omg.CORBA.Object self) {
        ClientProfileIterator pi = profileIter;
        if (pi == null) {
            pi = new ClientProfileIterator(orb, __ior(), __origIOR(), policies);
            profileIter = pi;
        }
        return pi;
    }


    /**
     * Returns the caller's retry flag after a forward, and false after a retriable COMPLETED_NO
     * failure of kind COMM_FAILURE, TRANSIENT or NO_RESPONSE; other system and runtime exceptions
     * are thrown, and other exceptions go to the ORB's fatal handler.
     */
    boolean __handleException(org.omg.CORBA.Object self, Exception ex, boolean retry) {
        if (ex instanceof LocationForwardException) {
            LocationForwardException fEx = (LocationForwardException)ex;
            synchronized(this) {
                ior = fEx.getIor();
                if (fEx.isPermanent()) {
                    orig_ior = ior;
                }
                profileIter = null;
                certainlyRemote = false;
            }
            return retry;
        } else if (ex instanceof InvocationFailureException) {
            InvocationFailureException iEx = (InvocationFailureException)ex;
            org.omg.CORBA.SystemException sex = iEx.getLinkedException();
            profileIter = null;
            ior = __origIOR();
            servantObject = null;
            certainlyRemote = false;
            log.debug("handling exception. retry=" + retry + "; mode="
                           + (iEx.completed == CompletionStatus.COMPLETED_NO ? "no" :
                              (iEx.completed == CompletionStatus.COMPLETED_YES ? "yes" : "maybe")));
            if (retry && iEx.completed == CompletionStatus.COMPLETED_NO) {
                if (sex instanceof org.omg.CORBA.COMM_FAILURE ||
                    sex instanceof org.omg.CORBA.TRANSIENT ||
                    sex instanceof org.omg.CORBA.NO_RESPONSE) {
                    return false;
                } else {
                    throw sex;
                }
            } else {
                throw sex;
            }
        } else if (ex instanceof SystemException) {
            throw (SystemException) ex;
        } else if (ex instanceof UserException) {
            orb.__fatal(ex);
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        } else {
            orb.__fatal(ex);
        }
        return false;
    }



    /**
     * Writes the original IOR, so a temporary forward never leaks into a marshalled reference.
     */
    void __marshalIOR(OutputStream out) {
        IORHelper.write(out, __origIOR());
    }

    /**
     * When no forward has happened, the current IOR is the original one.
     */
    public IOR __ior() {
        if (ior == null)
            ior = __origIOR();
        return ior;
    }

    /**
     * Builds the IOR on first use from the POA key for oid and the repository id; this needs the
     * POA-based constructor's fields whenever orig_ior is still null.
     */
    public IOR __origIOR() {
        if (orig_ior == null)
            orig_ior = poa.__createIOR(poa.__getKey(oid), repository_id);
        return orig_ior;
    }

    /**
     * Opaque per-reference data stored for callers; this class never reads it.
     */
    public Object __getUserData() {
        return userData;
    }

    public void __setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Installs a non-mediated local servant, so is_local and servant_preinvoke use it without an
     * ORB lookup; the POA must be this ORB's POA implementation or the cast fails.
     */
    public void __setServantObject(org.omg.PortableServer.POA poa, byte[] oid, Servant servant) {
        servantObject = new ServantObject((dk.allavan.corba.core.POA) poa, oid, servant);
    }
}
