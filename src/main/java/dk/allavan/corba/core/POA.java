/*
 * Implements a Portable Object Adapter. It keeps a tree of child adapters, maps object ids to
 * servants through a policy-chosen ServantIDMapper, and builds object references whose keys encode
 * the adapter path followed by the oid. Incoming requests enter through __createServerInvocation,
 * which takes a request count and runs request interceptors. They are then dispatched by __invoke,
 * which finds the servant, brackets the call with __preinvoke/__postinvoke and releases the count.
 * A four-step state (ready, destroy requested, destroying, destroyed), guarded by this object's
 * monitor, coordinates destroy() with requests still in flight.
 */
package dk.allavan.corba.core;

import com.obnefen.util.ByteString;

import dk.allavan.corba.IORTool;
import dk.allavan.corba.interceptor.InterceptorManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

public class POA extends LocalObject implements org.omg.PortableServer.POA {
  static final Category log = Category.getInstance(POA.class.getName());
  /**
   * Separate category used only to dump each newly built IOR when its debug level is enabled.
   */
  static final Category csiv2_log = Category.getInstance("dk.allavan.corba.CSI");

  private ORB orb;
  private String name;
  /**
   * Name of the topmost ancestor, found in the child constructor by walking parent links.
   */
  private String rootName;
  
  /**
   * Encoded key of this adapter's path with an empty oid, so each path component is followed by a
   * slash; returned by id() and passed to request interceptors.
   */
  private byte[] adapter_oid;

  // Full path name of this POA, used when building object keys.
  Name poa_name;

  private POA parent;
  private POAManager manager;

  /**
   * Child name to child POA; always accessed while synchronized on the map itself, including when
   * a child removes itself from its parent during teardown.
   */
  private Map childMap;

  /**
   * Components placed in every profile of every IOR this adapter builds; profileMap holds, per
   * profile tag, extra components for that profile type only.
   */
  private TaggedComponent[] allComponents;
  private Map profileMap;
  private AdapterActivator activator;


  ServantManager servantManager;
  private POAPolicies policies;
  private POACurrent current;

  Servant defaultServant;
  private ObjectIDGenerator id_generator;
  private ServantIDMapper servant_mapper;

  /**
   * Locked in __preinvoke and unlocked in __postinvoke under the single-thread policy, so only one
   * servant call runs at a time in this POA.
   */
  private Mutex invocationMutex = new Mutex();
  private long invokecount;


  /**
   * States only move forward, from READY towards DESTROYED.
   */
  static final byte POA_READY = 0;
  static final byte POA_DESTROY_REQUESTED = 1;
  static final byte POA_DESTROYING = 2;
  static final byte POA_DESTROYED = 3;

  /**
   * Volatile so __checkDestroy can read it without taking the monitor; writes happen inside
   * synchronized methods.
   */
  private volatile byte poaState;
  /**
   * Changed only inside synchronized methods; destruction waits for it to reach zero.
   */
  private volatile int outstandingRequests;
  /**
   * Recorded by the first destroy request and used when __finishDestroy hands the servants to the
   * mapper.
   */
  private boolean etherealizeServants;

  /**
   * Child constructor; parent must be non-null because its name is extended by one component. All
   * children share the POACurrent created by the root.
   */
  POA(ORB orb, String name, POA parent, POAManager manager,
      POACurrent current, POAPolicies policies) {
    this.orb = orb;
    this.name = name;
    this.parent = parent;
    this.manager = manager;
    this.current = current;
    this.policies = policies;


    POA top = this;
    while (top.parent != null) 
        top = top.parent;
    this.rootName = top.name;

    // Append our name to the name of the parent POA
    poa_name = new Name(parent.__getPOAName(), name);

    // Must follow the poa_name assignment, since init derives adapter_oid from it.
    init();
  }

  /**
   * Root constructor: it creates the POACurrent that all descendants share and publishes it as the
   * "POACurrent" initial reference. Any runtime failure during setup is passed to orb.__fatal.
   */
  POA(ORB orb, String name, POAManager manager, POAPolicies policies) {
    // Construct the root POA
    this.orb = orb;
    this.name = name;
    // This is the root POA
    this.parent = null;
    this.manager = manager;
    this.policies = policies;
    this.current = null;

    try {
      // Register the POACurrent.
      current = new POACurrent(orb);
      try {
	orb.register_initial_reference("POACurrent", current);
      } catch (InvalidName ex) {
	orb.__fatal(ex);
      }

      poa_name = new Name(name);
      init();
    } catch (RuntimeException ex) {
      orb.__fatal(ex);
    }
  }

  /**
   * Setup shared by both constructors. The id generator and servant mapper are chosen from the
   * policies before the adapter registers with its manager. Tagged components are collected from
   * interceptors first and from the code set step second.
   */
  private void init() {
    // Initialisation that is common to all POAs.
    this.profileMap = new HashMap(3);
    id_generator = ObjectIDGenerator.make(policies);
    servant_mapper = ServantIDMapper.make(policies, orb, this);
    childMap = new HashMap(3);
    this.adapter_oid = new Key(poa_name, new byte[0]).getBytes(orb);
    
    //
    // Determine taggedcomponents
    // =================================================
    //

    // Register the POA with its manager.
    manager.__addPOA(this);

    // Make the profileMap so that we know which components to insert
    Acceptor[] acceptors = null;
    try {
      acceptors = manager.getAcceptors();
    } catch (AdapterInactive ex) {
      orb.__fatal(ex);
    }

    // Creates one empty component list per acceptor profile tag, so interceptors can add
    // components for a specific profile type.
    for (int i=0; i<acceptors.length; i++) {
      profileMap.put(new Integer(acceptors[i].profileTag()), new ArrayList());
    }

    InterceptorManager iManager = orb.__getInterceptorManager();
    ArrayList components = new ArrayList();
    if (iManager != null) {
      iManager.establishComponents("POA "+this.name,
				   profileMap, components, policies);
    }

    orb.__addCodeSetComponent(profileMap, components, policies);

    // Frozen into an array once; __createIOR copies from it for every reference.
    allComponents = new TaggedComponent[components.size()];
    components.toArray(allComponents);
  }

  /**
   * Policies are validated before the lock is taken, and persistent lifespans are refused with
   * NO_IMPLEMENT. The duplicate check and the insert share one childMap lock, so two concurrent
   * calls with the same name cannot both succeed.
   */
  public org.omg.PortableServer.POA
    create_POA(String adapter_name,
	       org.omg.PortableServer.POAManager a_POAManager,
	       Policy[] policiesArg)
    throws AdapterAlreadyExists, InvalidPolicy
  {
    if (adapter_name == null)
      throw new BAD_PARAM("adapter name is null");
    __checkDestroy();
    POAPolicies child_policies = new POAPolicies(orb, policiesArg);
    child_policies.validate();
    if (child_policies.hasPersistentPolicy()) {
      throw new NO_IMPLEMENT("persistent POA");
    }

    POA child = null;
    synchronized (childMap) {
      if (childMap.containsKey(adapter_name))
	throw new AdapterAlreadyExists(adapter_name);
      POAManager pm = null;
      if (a_POAManager == null) {
	// Create a private POA manager
	String name = this.poa_name.toString();
	if ("".equals(name))
	  name = adapter_name;
	else
	  name += "." + adapter_name;
	pm = orb.__create_poa_manager(child_policies, name);
      } else {
	pm = (POAManager)a_POAManager;
      }
      child =
	new POA(orb, adapter_name, this, pm, current, child_policies);
      childMap.put(adapter_name, child);
    }

    return child;
  }

  /**
   * The activator is called without holding childMap, and the map is checked again afterwards. A
   * false result from unknown_adapter, or a true result without a registered child, both end in
   * AdapterNonExistent.
   */
  public org.omg.PortableServer.POA
    find_POA(String adapter_name, boolean activate_it)
    throws AdapterNonExistent
  {
    if (adapter_name == null)
      throw new BAD_PARAM("adapter name is null");
    __checkDestroy();
    
    boolean check = true;
    boolean present;
    synchronized (childMap) {
      present = childMap.containsKey(adapter_name);
    }
    if (!present && 
	activate_it && activator != null) {
      check = activator.unknown_adapter(this, adapter_name);
    }
    POA child = null;
    if (check) {
      synchronized (childMap) {
        child = (POA)childMap.get(adapter_name);
      }
    }
    if (child == null) 
      throw new AdapterNonExistent();
    return child;
  }

  /**
   * Destroys this POA and all descendant POAs.
   *
   * @param wait_for_completion If <code>true</code> then block until
   * outstanding requests are completed.
   * @param etherealize_objects If <code>true</code> then
   * etherealize all servants of the NON_RETAIN+USE_SERVANT_MANAGER type.
   */
  public synchronized void destroy(boolean etherealize_objects,
                                   boolean wait_for_completion)
  {
    __checkDestroy();

    // Waiting from inside a request on this POA is refused, because that request's own count would
    // keep the wait from ending.
    if (wait_for_completion && current.__serverInvocationCurrent(this)) {
      // "This is because deadlock will result from waiting on active
      // requests, since the processing of those requests cannot
      // finish while waiting for the destruction method to
      // complete."
      throw new BAD_INV_ORDER("inside server-side invocation");
    }

    // Only the first caller proceeds with teardown. Later callers that asked to wait block until
    // the state is DESTROYED and then return.
    if (__markDestroyRequested(etherealize_objects, wait_for_completion)) {
      // Recursively destroy all child POAs.
      POA[] children;
      // Children are copied out under the lock first, because each child's teardown removes itself
      // from this map.
      synchronized (childMap) {
        Collection childValues = childMap.values();
        children = new POA[childValues.size()];
        childValues.toArray(children);
      }

      for (int i=0; i<children.length; i++) {
        POA child = children[i];
	if (child != null) {
	  child.destroy(etherealize_objects, wait_for_completion);
	}
      }

      // Without waiting, and with requests still running, the last __decrementRequestCount
      // finishes the destruction instead.
      if (wait_for_completion || !__hasOutstandingRequests()) {
	 __finishDestroy();
      }
    }
  }

  /**
   * Each policy factory only checks that the POA is not destroyed and wraps the value.
   */
  public org.omg.PortableServer.ThreadPolicy
    create_thread_policy(ThreadPolicyValue value)
  {
    __checkDestroy();
    return new ThreadPolicy(value);
  }

  public org.omg.PortableServer.LifespanPolicy create_lifespan_policy
    (LifespanPolicyValue value)
  {
    __checkDestroy();
    return new LifespanPolicy(value);
  }

  public org.omg.PortableServer.IdUniquenessPolicy create_id_uniqueness_policy
    (IdUniquenessPolicyValue value)
  {
    __checkDestroy();
    return new IdUniquenessPolicy(value);
  }

  public org.omg.PortableServer.IdAssignmentPolicy create_id_assignment_policy
    (IdAssignmentPolicyValue value)
  {
    __checkDestroy();
    return new IdAssignmentPolicy(value);
  }

  public org.omg.PortableServer.ImplicitActivationPolicy
    create_implicit_activation_policy(ImplicitActivationPolicyValue value)
  {
    __checkDestroy();
    return new ImplicitActivationPolicy(value);
  }

  public org.omg.PortableServer.ServantRetentionPolicy
    create_servant_retention_policy(ServantRetentionPolicyValue value)
  {
    __checkDestroy();
    return new ServantRetentionPolicy(value);
  }

  public org.omg.PortableServer.RequestProcessingPolicy
    create_request_processing_policy(RequestProcessingPolicyValue value)
  {
    __checkDestroy();
    return new RequestProcessingPolicy(value);
  }

  public String the_name() {
    __checkDestroy();
    return name;
  }

  public org.omg.PortableServer.POA the_parent() {
    __checkDestroy();
    return parent;
  }

  /**
   * Returns a snapshot; children created or destroyed later do not change the array.
   */
  public org.omg.PortableServer.POA[] the_children() {
    __checkDestroy();
    org.omg.PortableServer.POA[] c;
    synchronized (childMap) {
      Collection values = childMap.values();
      c = new org.omg.PortableServer.POA[values.size()];
      values.toArray(c);
    }

    return c;
  }

  public org.omg.PortableServer.POAManager the_POAManager() {
    __checkDestroy();
    return manager;
  }

  public AdapterActivator the_activator() {
    __checkDestroy();
    return activator;
  }

  public void the_activator(AdapterActivator val) {
    __checkDestroy();
    activator = val;
  }



  // Servant Manager operations.

  public ServantManager get_servant_manager() throws WrongPolicy {
    __checkDestroy();
    if (!policies.hasUseServantManagerPolicy())
      throw new WrongPolicy();
    return servantManager;
  }

  /**
   * No policy check here; the mapper receives the manager first, so if it throws, the field keeps
   * its old value.
   */
  public void set_servant_manager(ServantManager imgr) throws WrongPolicy {
    __checkDestroy();
    this.servant_mapper.setServantManager(imgr);
    this.servantManager = imgr;
  }

  /**
   * WrongPolicy unless USE_DEFAULT_SERVANT; NoServant if none has been set yet.
   */
  public Servant get_servant() throws NoServant, WrongPolicy {
    __checkDestroy();
    if (!policies.hasUseDefaultServantPolicy())
      throw new WrongPolicy();
    if (defaultServant == null)
      throw new NoServant();
    return defaultServant;
  }

  public void set_servant(Servant p_servant) throws WrongPolicy {
    __checkDestroy();
    if (!policies.hasUseDefaultServantPolicy())
      throw new WrongPolicy();
    defaultServant = p_servant;
  }


  // Object activation operations.

  public byte[] activate_object(Servant servant)
    throws ServantAlreadyActive, WrongPolicy
  {
    __checkDestroy();
    // A fresh generator id, which is why an ObjectAlreadyActive from the mapper is treated as
    // fatal.
    byte[] oid = id_generator.create();
    try {
      servant_mapper.activate(oid, servant);
    } catch (ObjectAlreadyActive ex) {
      // Should never happen since the id_generator is guaranteed
      // unique if the activate() is the first op on the
      // servant_mapper
      orb.__fatal(ex);
    }

    return oid;
  }

  public void activate_object_with_id(byte[] oid, Servant servant)
    throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy
  {
    __checkDestroy();
    servant_mapper.activate(oid, servant);
  }

  public void deactivate_object(byte[] id)
    throws ObjectNotActive, WrongPolicy
  {
    __checkDestroy();
    servant_mapper.deactivate(this, id);
  }

  // Object reference operations.

  public org.omg.CORBA.Object create_reference(String repository_id)
    throws WrongPolicy
  {
    __checkDestroy();
    return __createReference(id_generator.create(), repository_id);
  }

  public org.omg.CORBA.Object create_reference_with_id
    (byte[] id, String repository_id)
  {
    __checkDestroy();
    // The caller's id is checked by the generator before a reference is made for it.
    id_generator.validate(id);
    return __createReference(id, repository_id);
  }

  public byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
    __checkDestroy();
    // WrongPolicy unless the POA uses a default servant, or RETAIN together with UNIQUE_ID or
    // IMPLICIT_ACTIVATION. For example, RETAIN with MULTIPLE_ID and NO_IMPLICIT_ACTIVATION, and no
    // default servant, is rejected.
    if ((!policies.hasUseDefaultServantPolicy()) &&
			   (!policies.hasRetainPolicy() ||
			    !(policies.hasUniqueIdPolicy() ||
			      policies.hasImplicitActivationPolicy())))
      throw new WrongPolicy();

    byte[] id = servant_mapper.servant_to_id(servant, current);
    // An unknown servant is activated under a new id only when implicit activation is allowed.
    if (id == null) {
      if (!policies.hasImplicitActivationPolicy()) 
	throw new ServantNotActive();

      try {
	id = activate_object(servant);
      } catch (ServantAlreadyActive ex) {
	orb.__fatal(ex);
      }
    }
    
    return id;
  }

  public org.omg.CORBA.Object servant_to_reference(Servant servant)
    throws ServantNotActive, WrongPolicy
  {
    __checkDestroy();

    // Inside an invocation on this servant, use the current object id.
    if (current.__serverInvocationActive()) {
      try {
        if (current.__getServant() == servant) {
          byte[] id = current.get_object_id();
          String repository_id = servant._all_interfaces(this, id)[0];
          return __createReference(id, repository_id);
        }
      } catch (NoContext ex) {
        orb.__fatal(ex);
      }
    }

    byte[] id = servant_to_id(servant);
    String[] ifaces = servant._all_interfaces(this, id);
    String repository_id = null;
    // A servant that reports no interfaces gets the generic CORBA Object repository id.
    if ((ifaces == null) || (ifaces.length==0))
      repository_id = "IDL:omg.org/CORBA/Object:1.0";
    else
      repository_id = ifaces[0];

    return __createReference(id, repository_id);
  }

  public Servant reference_to_servant(org.omg.CORBA.Object reference)
    throws ObjectNotActive, WrongAdapter, WrongPolicy
  {
    __checkDestroy();
    // The spec says we should only check for one of these 
    // RETAIN and USE_DEFAULT_SERVANT policies but it that 
    // is so we would have to check to make sure that the
    // object key starts with the POA's name.
    // It is much easier just to also check if the POA is
    // RETAIN and then go on as we would anyway.
    if (!policies.hasRetainPolicy() && !policies.hasUseDefaultServantPolicy())
      throw new WrongPolicy();

    Servant servant = null;
    // With USE_DEFAULT_SERVANT and without RETAIN the default servant is returned for any reference,
    // without checking that it belongs to this POA. With RETAIN the active servant is preferred.
    if (policies.hasUseDefaultServantPolicy() && !policies.hasRetainPolicy()) {
      servant = defaultServant;
    } else {
      // Throws WrongAdapter when the reference's key does not name this POA.
      byte[] id = reference_to_id(reference);
      servant = servant_mapper.id_to_servant(id, true);
    }

    if (servant == null)
      throw new ObjectNotActive();

    return servant;
  }

  public byte[] reference_to_id(org.omg.CORBA.Object reference)
      throws WrongAdapter, WrongPolicy
      {
      __checkDestroy();
      // The reference must carry an ObjectImpl with this ORB's ObjectDelegate; other kinds fail
      // with ClassCastException.
      ObjectDelegate d = (ObjectDelegate)((ObjectImpl)reference)._get_delegate();
      IOR ior = d.__ior();
      
          Acceptor[] acceptors = null;
          try {
            acceptors = manager.getAcceptors();
              } catch (AdapterInactive ex) {
            orb.__fatal(ex);
              }

          SelectedProfile[] pi = null;
          for (int i=0; i<acceptors.length; i++) {
            // Only the first local profile of each acceptor is parsed. The key's path must equal
            // this POA's path exactly, so a key naming a child or parent POA does not match. For
            // example, key "R/A/k" gives path [R, A] and oid "k".
            pi = acceptors[i].get_local_profiles(ior);
            if (pi.length > 0) {
              Key key = new Key();
              if (key.parse(orb, pi[0].key) && key.getPOAName().equals(poa_name)) {
        	return key.getOID();
              }
            }
        }

          throw new WrongAdapter();
      }

  public Servant id_to_servant(byte[] oid)
      throws ObjectNotActive, WrongPolicy
  {
      __checkDestroy();
      // The spec says we should only check for one of these 
      // RETAIN and USE_DEFAULT_SERVANT policies but it that 
      // is so we would have to check to make sure that the
      // object key starts with the POA's name.
      // It is much easier just to also check if the POA is
      // RETAIN and then go on as we would anyway.
      if (!policies.hasRetainPolicy() && !policies.hasUseDefaultServantPolicy())
          throw new WrongPolicy();

       Servant servant = servant_mapper.id_to_servant(oid, true);
       if (servant == null)
          throw new ObjectNotActive();
       return servant;
  }

  public org.omg.CORBA.Object id_to_reference(byte[] oid)
    throws ObjectNotActive, WrongPolicy
  {
    __checkDestroy();
    // Unlike id_to_servant, only RETAIN is accepted here, because a reference needs a retained
    // servant to supply its repository id.
    if (!policies.hasRetainPolicy())
      throw new WrongPolicy();

    Servant servant = servant_mapper.id_to_servant(oid, false);
    if (servant == null)
      throw new ObjectNotActive();

    String repository_id = servant._all_interfaces(this, oid)[0];

    return __createReference(oid, repository_id);
  }

  // Internal methods.

  org.omg.CORBA.Object __createReference(byte[] oid, String repository_id) {
    return orb.__getObjectFactory().createObject(this, oid, repository_id);
  }

  /**
   * Example: path [R, X] and oid bytes "a/b" give the key "R/X/a\/b".
   */
  byte[] __getKey(byte[] oid) {
    return new Key(poa_name, oid).getBytes(orb);
  }



  /**
   * Starts with no profiles and lets each acceptor append its own through the holder. The same
   * SelectedProfile is reused, with its components reassigned for each acceptor.
   */
  IOR __createIOR(byte[] key, String repository_id) {
    IOR ior = new IOR();
    ior.type_id = repository_id;
    ior.profiles = new TaggedProfile[0];
      
    Acceptor[] acceptors = null;
    try {
      acceptors = manager.getAcceptors();
    } catch (AdapterInactive ex) {
      orb.__fatal(ex);
    }

    SelectedProfile pi = new SelectedProfile();
    pi.major = manager.giop_major;
    pi.minor = manager.giop_minor;
    pi.key = key;
    IORHolder iorH = new IORHolder();
    iorH.value = ior;

      
    for (int i=0; i<acceptors.length; i++) {
      Integer intKey = new Integer(acceptors[i].profileTag());
      List list = (List)profileMap.get(intKey);
	
      // Shared components come first, then those for this profile tag. With 2 shared and 1
      // tag-specific component, the array has 3 entries and the specific one is at index 2.
      if ((list != null) && (list.size() > 0)) {
	int allLen = allComponents.length;
	int len = allLen + list.size();
	pi.components = new TaggedComponent[len];
	System.arraycopy(allComponents, 0, pi.components, 0, allLen);
	for (int j=0; j<list.size(); j++) {
	  pi.components[allLen+j] = (TaggedComponent)list.get(j);
	}
      } else {
	pi.components = allComponents;
      }
      
      acceptors[i].add_profiles(pi, iorH);
    }

    if (csiv2_log.isDebugEnabled()) {
      IORTool tool = new IORTool(orb);
      tool.dump_ior(csiv2_log, iorH.value);
    }
    
    return iorH.value;
  }

  /**
   * Returns null when no request count can be taken, which happens once destruction has started;
   * that call first blocks until the POA is destroyed. On success the count stays held until
   * __invoke's finally releases it. Each catch below records the error on the invocation and gives
   * the count back.
   */
  public ServerInvocation
    __createServerInvocation
    (byte[] oid, ServerInvocationTerminator terminator, SelectedProfile pi,
     int request_id, String operation, InputStream input, ServiceContext[] scl)
  {
    ServerInvocation inv = null;

    if (__incrementRequestCount()) {
      try {
        inv = new POAServerInvocation(orb, terminator, pi,
                                      request_id, operation, input, scl, this, oid);

        // NB. This cannot be called without a POA instance.
        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.0");
    
        inv.receiveRequestServiceContexts(this.policies, this.adapter_oid, oid);

        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.1");
      } catch (SystemException ex) {
        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.2");
        try {
          inv.setSystemException(ex);
        } finally {
          log.debug("SystemException in interceptor", ex);
          __decrementRequestCount();
        }
      } catch (LocationForwardException ex) {
        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.3");
	try {
	  inv.setLocationForward(ex.getIor(), ex.isPermanent());
	} finally {
	  log.debug("LocationForward in interceptor", ex);
	  __decrementRequestCount();
	}
      } catch (Throwable ex) {
        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.4");
        log.error("exception creating server invocation", ex);
        try {
          inv.setSystemException(new INTERNAL("creating server invocation"));
        } finally {
          __decrementRequestCount();
        }
      } finally {
        if (log.isDebugEnabled()) log.debug("INTERCEPTOR receive.5");
      }
    }

    return inv;
  }

  /**
   * Pairs with the count taken in __createServerInvocation. Releasing it in finally means an
   * exception cannot leave destruction waiting forever.
   */
  public void __invoke(byte[] oid, POAServerInvocation inv) {
    try {
      __invoke0(oid, inv);
    }
    finally {
      __decrementRequestCount();
    }
  }

  /**
   * Finds the servant and runs it between __preinvoke and __postinvoke, turning every failure into
   * a reply on the invocation. The catch order matters, since SystemException is an Exception and
   * must be caught before the generic UNKNOWN case.
   */
  public void __invoke0(byte[] oid, POAServerInvocation inv) {
    String operation = inv.getOperation();

    try {
      CookieHolder cookieHolder = new CookieHolder();

      Servant servant;
      // A default servant bypasses the mapper entirely, so no servant-manager cookie is produced
      // for that path.
      if (policies.hasUseDefaultServantPolicy())
	servant = defaultServant;
      else {
        servant = servant_mapper.locate(oid, this, operation, cookieHolder);
      }
      
      if (servant != null) {
        __preinvoke(operation, oid, servant, cookieHolder.value);
        try {
          __servant_invoke(inv, servant);
        } finally {
          // Skipped when the invocation already ran postinvoke itself, so the mutex and current
          // frame are released exactly once.
          if (!inv.didCallPostinvoke())
            __postinvoke();
        }
      } else { // servant == null
          // This is a workaround for the CORBA specification missing to
          // mention which POA that is responsible for the _non_existent op.
          if(operation.equals("_non_existent")) {
              inv.preUnmarshal();
              inv.postUnmarshal();
              OutputStream out = inv.preMarshal();

              out.write_boolean(true);
              
              inv.postMarshal();
          } else {
              inv.setSystemException(new OBJECT_NOT_EXIST());
          }
      }
    } catch (LocationForwardException ex) {
      if (log.isDebugEnabled()) log.debug("invoke::LocationForwardException", ex);
      inv.setLocationForward(ex.getIor(), ex.isPermanent());
    } catch (SystemException ex) {
      if (log.isDebugEnabled()) log.debug("invoke::SystemException", ex);
      inv.setSystemException(ex);
    } catch (Exception ex) {
      if (log.isDebugEnabled()) log.debug("invoke::Exception", ex);
      inv.setSystemException(new UNKNOWN());
    } catch (Throwable ex) {
      log.error("invoke::Throwable", ex);
      inv.setSystemException(new UNKNOWN());
    }
    // A pending user exception is completed here after any error handling, so the reply is closed
    // in every path.
    if (inv.userExceptionHappened()) {
      inv.endUserException();
    }
  }

  private void __servant_invoke(POAServerInvocation inv, Servant servant)
    throws LocationForwardException
  {
    __servant_invoke0(inv, servant);
  }

  /**
   * Three built-in operations are answered directly. Each follows the order preUnmarshal,
   * postUnmarshal, preMarshal, write, postMarshal. An empty operation name makes charAt throw,
   * which __invoke0 reports as UNKNOWN.
   */
  private void __servant_invoke0(POAServerInvocation inv, Servant servant)
    throws LocationForwardException
  {
    inv.setServant(servant);

    String operation = inv.getOperation();

    // Optimized handling of some predefined operations.

    if (operation.charAt(0) == '_') {
      if (operation.equals("_interface")) {
        inv.preUnmarshal();
        inv.postUnmarshal();
        org.omg.CORBA.Object def = JDKUtil.get_interface(servant);
	OutputStream out = inv.preMarshal();
        try {
          out.write_Object(def);
        } catch (SystemException ex) {
          inv.marshalEx(ex);
        }
	inv.postMarshal();
        return;
      }
      else if (operation.equals("_is_a")) {
        InputStream in = inv.preUnmarshal();
        String repository_id = null;
        try {
          repository_id = in.read_string();
        } catch (SystemException ex) {
          inv.unmarshalEx(ex);
        }

        inv.postUnmarshal();

	if (log.isDebugEnabled()) log.debug("invoking _is_a "+repository_id);
	boolean result = servant._is_a(repository_id);
	if (log.isDebugEnabled()) log.debug("invoking _is_a "+repository_id+" => "+result);

	OutputStream out = inv.preMarshal();
        try {
          out.write_boolean(result);
        } catch (SystemException ex) {
          inv.marshalEx(ex);
        }
	inv.postMarshal();
        return;
      }
      else if (operation.equals("_non_existent")) {
        inv.preUnmarshal();
        inv.postUnmarshal();
	boolean result = servant._non_existent();
	OutputStream out = inv.preMarshal();
        try {
          out.write_boolean(result);
        } catch (SystemException ex) {
          inv.marshalEx(ex);
        }
	inv.postMarshal();
        return;
      }
    }

    // Other operations go through the generated skeleton. The returned stream must be the
    // invocation's own output, and postMarshal is left to endUserException when a user exception
    // was raised.
    if (servant instanceof InvokeHandler) {
      try {
	InvokeHandler handler = (InvokeHandler)servant;

	InputStream in = inv.preUnmarshal();
	inv.postUnmarshal();
	try {
	  org.omg.CORBA.portable.OutputStream out =
	    handler._invoke(operation, in, inv);
	  if (out != inv.getOutput())
	    orb.__fatal("returned output stream is illegal");
          if (!inv.userExceptionHappened())
              inv.postMarshal();
	} catch(SystemException ex) {
	  inv.setSystemException(ex);
	}
      } catch (CreateExceptionReplyFailedException e) {
      }
    }
    else {
      orb.__fatal("unsupported servant "+servant.getClass());
    }
  }

  /**
   * Only the final state is rejected; calls made while destruction is in progress still go
   * through.
   */
  private void __checkDestroy() {

    if (poaState == POA_DESTROYED)
      throw new OBJECT_NOT_EXIST("POA has been destroyed");
  }
  /**
   * The first caller moves READY to DESTROY_REQUESTED and records the etherealize flag. Later
   * callers get false, after waiting for DESTROYED if they asked to wait. An interrupt is ignored
   * and the wait resumes.
   */
  private synchronized boolean __markDestroyRequested(boolean etherealizeServants, boolean waitForCompletion) {
      if (poaState != POA_READY) {
          while (waitForCompletion && poaState != POA_DESTROYED) {
              try {
                  this.wait();
              } catch(InterruptedException ie) {}
          }
          return false;
      }
      this.etherealizeServants = etherealizeServants;
      poaState = POA_DESTROY_REQUESTED;
      
      return true;
  }

  /**
   * Wakes threads blocked in __markDestroyRequested and __incrementRequestCount.
   */
  private synchronized void __markDestroyCompleted() {
      poaState = POA_DESTROYED;
      notifyAll();
  }

  /**
   * Once destruction is requested, new requests are not counted. The caller blocks until DESTROYED
   * and then gets false.
   */
  synchronized boolean __incrementRequestCount() {
    if (poaState != POA_READY) {
      while (poaState != POA_DESTROYED) {
	try {
	  this.wait();
	} catch (InterruptedException ie) {}
      }
      return false;
    }
    outstandingRequests++;
    return true;
  }

  /**
   * The last finishing request wakes waiters, and if destruction was requested it runs the
   * teardown in this thread, returning true.
   */
  synchronized boolean __decrementRequestCount() {
    if (outstandingRequests <= 0) {
      orb.__fatal("outstandingRequests below zero");
    }
    outstandingRequests--;

    if (outstandingRequests == 0) {
      notifyAll();
      if (poaState == POA_DESTROY_REQUESTED) {
        this.__finishDestroy();
        return true;
      }
    }
    return false;
  }

  /**
   * Waits on this monitor until no requests remain or the ORB "shutdown.timeout" (default 10000
   * ms) runs out; a timeout of zero or less waits with no limit. For example, with 10000 ms and a
   * wake-up after 4000 ms, it waits 6000 ms more, then proceeds even with requests left.
   */
  synchronized boolean __waitForOutstandingRequests() {
      long start = System.currentTimeMillis();

      System.getProperty("obnefen.corba.shutdown.timeout", "10000");
      long timeout = orb.__getIntProperty("shutdown.timeout", 10000);
      boolean done = false;
      while (outstandingRequests > 0 && !done) {
          if (log.isDebugEnabled()) log.debug("outstandingRequests="+outstandingRequests);
          try {
              if (timeout > 0) {
                  long now = System.currentTimeMillis();
                  long wait = start + timeout - now;
                  if (wait > 0) {
                      this.wait(wait);
                  } else {
                      done = true;
                  }
              } else {
                  this.wait();
              }
          } catch(InterruptedException ie) {}
      }
      // Only one thread can move DESTROY_REQUESTED to DESTROYING, so the teardown in
      // __finishDestroy runs once even if several threads reach it.
      if (poaState != POA_DESTROY_REQUESTED) {
        // POA destroyed through another thread.
        return false;
      }
      // We are gonna destroy the POA in this thread
      poaState = POA_DESTROYING;  

      return true;
  }

  private synchronized boolean __hasOutstandingRequests() {
    if (outstandingRequests > 0)
      return true;
    return false;
  }

  private boolean __isDestroyed() {
    if (poaState == POA_DESTROYED)
      return true;
    return false;
  }


  /**
   * Teardown order: leave the manager, unregister from the ORB, leave the parent's child map, let
   * the mapper destroy or etherealize servants, then mark DESTROYED to wake waiters.
   */
  private void __finishDestroy() {
      if (this.__waitForOutstandingRequests()) {
          this.manager.__removePOA(this); 
          this.orb.__unregister(this);
          
          if (this.parent != null) {
              synchronized (parent.childMap) {
                  parent.childMap.remove(name);
              }
          }
          
          if ((this.manager != null) && policies.hasPersistentPolicy()) {
              throw new NO_IMPLEMENT();
          }
             
          this.servant_mapper.destroy(this, this.etherealizeServants);
          this.activator = null;
          
          this.__markDestroyCompleted();
      }
  }


  public Name __getPOAName() {
    return poa_name;
  }

  /**
   * A POA path of byte strings, root first, with value equality so it can be compared to paths
   * parsed from keys.
   */
  public static class Name {
    public final ByteString[] path;

    Name(String root) {
      this.path = new ByteString[] {new ByteString(root)};
    }
    
    Name(Name prefix, String name) {
      int len = prefix.path.length;
      this.path = new ByteString[len+1];
      for (int i=0; i<len; i++) {
	this.path[i] = prefix.path[i];
      }
      this.path[len] = new ByteString(name);
    }
    
    Name(ByteString[] path) {
      this.path = path;
    }

    /**
     * Skips the root and joins the rest with dots: [R, A, B] gives "A.B", and a root alone gives
     * "".
     */
    public String toString() {
      StringBuffer sb = new StringBuffer();
      for (int i=1; i<path.length; i++) {
	if (i != 1)
	  sb.append('.');
	sb.append(path[i].toString());
      }
      return sb.toString();
    }

    public Name parent() {
      // The root has no parent.
      if (this.path.length == 1)
	return null;

      ByteString[] parent_name = new ByteString[this.path.length-1];
      for (int i=0; i<this.path.length-1; i++) {
	parent_name[i] = this.path[i];
      }

      return new Name(parent_name);
    }

    public boolean equals(Object other) {
      if (this == other)
	return true;
      if (!(other instanceof Name))
	return false;
      Name otherName = (Name) other;
      if (this.path.length != otherName.path.length)
	return false;
      // Lengths are compared first, then components from last to first.
      for (int i=this.path.length-1; i>=0; i--) {
	if (!this.path[i].equals(otherName.path[i]))
	  return false;
      }
      return true;
    }

    /**
     * Sums component hashes, which agrees with equals because equal names have equal components.
     */
    public int hashCode() {
      int code = 0;
      for (int i=0; i<path.length; i++) {
	code += path[i].hashCode();
      }
      return code;
    }
  }

  // Object key format: each component of the POA name is followed by
  // a slash, and the OID is the last part. Slashes and backslashes
  // inside names and the OID are escaped with a backslash.
  static class Key {
    private byte[] key;
    private Name poa_name;
    private byte[] oid;

    byte[] getOID() { return oid; }

    Name getPOAName() { return poa_name; }

    Key() {
    }

    Key(Name poa_name, byte[] oid) {
      this.poa_name = poa_name;
      this.oid = oid;
    }

    final byte slash = '/';
    final byte escape = '\\';
    
    /**
     * Encodes once and caches the bytes. Example: path [R, "a/b"] and oid x\ give R/a\/b/x\\.
     */
    byte[] getBytes(ORB orb) {
      if (this.key == null) {
        com.obnefen.util.ByteBuffer bb = new com.obnefen.util.ByteBuffer();

        ByteString[] path = poa_name.path;
        for (int i=0; i<path.length; i++) {
          ByteString poa = path[i];
          for (int j=0; j<poa.length(); j++) {
            byte b = poa.byteAt(j);
            if (b == slash || b == escape)
              bb.append(escape);
            bb.append(b);
          }
          bb.append(slash);
        }
        
        for (int i=0; i<oid.length; i++) {
          byte b = oid[i];
          if (b == slash || b == escape)
            bb.append(escape);
          bb.append(b);
        }

        this.key = bb.toByteArray();
      }

      return this.key;
    }

    /**
     * Reverses getBytes. An escape makes the next byte literal, an unescaped slash closes a path
     * component, and the bytes after the last one form the oid. A trailing lone escape returns
     * false; a key with no slash gives an empty path and the whole key as oid.
     */
    boolean parse(ORB orb, byte[] key) {
      this.key = key;
      this.poa_name = null;
      this.oid = null;

      ArrayList pathList = new ArrayList();
      com.obnefen.util.ByteBuffer bb = new com.obnefen.util.ByteBuffer();

      for (int i=0; i<key.length; i++) {
        if (key[i] == escape) {
          i++;
          if (i == key.length) {
            // Key is ill-formed
            return false;
          }
        } else if (key[i] == slash) {
          pathList.add(bb.toByteString());
          bb = new com.obnefen.util.ByteBuffer();
          continue;
        }
        bb.append(key[i]);
      }
      this.oid = bb.toByteArray();

      ByteString[] path = new ByteString[pathList.size()];
      pathList.toArray(path);
      this.poa_name = new Name(path);

      return true;
    }
  }


  /**
   * Only a retaining mapper has servants to etherealize; with any other mapper nothing happens.
   */
  void __etheralize() {
    if(servant_mapper instanceof RetainIDMapper)
      ((RetainIDMapper)servant_mapper).etherealize(this);
  }
  
  /**
   * Must be paired with __postinvoke, which undoes these steps in reverse order. Otherwise, under
   * the single-thread policy, the mutex stays locked and later requests block.
   */
  void __preinvoke(String operation, byte[] oid, Servant servant, Object cookie) {
      servant_mapper.preinvoke(oid);

    current.__preinvoke(this, servant, operation, oid, cookie);

    if (policies.hasSingleThreadPolicy())
      invocationMutex.lock();
  }

  void __postinvoke() {

    if (policies.hasSingleThreadPolicy())
      invocationMutex.unlock();

    // The popped frame supplies the servant, operation, oid and cookie saved by __preinvoke, so
    // the mapper's postinvoke sees the same values.
    POACurrent.Frame f = current.__postinvoke();

    servant_mapper.postinvoke(this, f.servant, f.operation, f.oid, f.cookie);
  }

  /**
   * Synchronized on this POA, so these lookups never overlap each other or the state changes made
   * under the same monitor.
   */
  synchronized ServantObject __getServantObject(byte[] oid, Policies policies) 
    throws LocationForwardException 
  {
      return servant_mapper.getServantObject(this,
                                                         oid, policies);
  }
    
  public byte[] id() {
    return this.adapter_oid;
  }
}
