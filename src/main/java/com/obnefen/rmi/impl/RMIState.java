package com.obnefen.rmi.impl;

import com.obnefen.eas.api.cluster.EJB_ENTITY;
import com.obnefen.eas.api.cluster.EJB_HOME;
import com.obnefen.eas.api.cluster.EJB_REMOTE;
import com.obnefen.eas.api.cluster.EJB_STATEFUL_SESSION;
import com.obnefen.eas.api.cluster.EJB_STATELESS_SESSION;
import com.obnefen.eas.api.cluster.EjbMetaDataHelper;
import com.obnefen.eas.api.cluster.EjbMetaDataPolicyType;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.csi.GSSUPPolicyValue;
import com.obnefen.eas.api.csi.GSSUPPolicyValueHelper;
import com.obnefen.eas.api.csi.SecGSSUPPolicy;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.service.DuplicateContextRootException;
import com.obnefen.eas.api.service.HTTPService;

import com.obnefen.eas.api.tcp.Endpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CosTransactions.ADAPTS;
import org.omg.CosTransactions.OTSPolicyValueHelper;
import org.omg.CosTransactions.OTS_POLICY_TYPE;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.Security.RequiresSupports;

/**
 * The RMI state of one context: the default state (no name) works on the RootPOA with the class
 * loader it was made under; a named state (an EJB container's object adapter) owns the child
 * POA of that name, whose requests run as invocation blocks of its factory (RMIServantLocator),
 * takes its class loader from that factory and serves its classes to RMI clients over HTTP.
 */
public class RMIState implements PortableRemoteObjectState {

	static Category log = Category.getInstance(RMIState.class);

	private ORB orb;
	private final String name;
	private final String realm;
	private final InvocationBlockFactory handler;
	private final ClassLoader loader;
	private POA poa;
	private IORSecurityConfig securityConfig;
	private RMIClassProvider classProvider;
	private String codebaseRoot;
	private String codebase;

	RMIState(ORB orb, String name, String realm, InvocationBlockFactory handler, ClassLoader loader) {
		this.orb = orb;
		this.name = name;
		this.realm = realm;
		this.handler = handler;
		this.loader = loader;
	}

	public String getName() {
		return name;
	}

	public String getRealm() {
		return realm;
	}

	public synchronized ORB getORB() {
		if (orb == null) {
			orb = PortableRemoteObjectExt.getDefaultOrb();
		}
		return orb;
	}

	/**
	 * The handler's class loader is asked on every call: the object adapter gets its factory
	 * only after the state is made.
	 */
	public ClassLoader getClassLoader() {
		if (handler != null) {
			return handler.getClassLoader();
		}
		return loader;
	}

	InvocationBlockFactory getInvocationBlockFactory() {
		return handler;
	}

	public synchronized POA getPOA() {
		if (poa == null) {
			try {
				POA root = POAHelper.narrow(getORB().resolve_initial_references("RootPOA"));
				if (name == null) {
					poa = root;
				} else {
					try {
						poa = root.find_POA(name, false);
					} catch (AdapterNonExistent e) {
						Policy[] policies = {
							root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
							root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
							root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
							root.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL) };
						poa = root.create_POA(name, root.the_POAManager(), policies);
						poa.set_servant_manager(new RMIServantLocator(this));
					}
				}
			} catch (org.omg.CORBA.UserException e) {
				log.error("cannot get POA " + name, e);
				throw new INTERNAL("cannot get POA " + name + ": " + e);
			}
		}
		return poa;
	}

	/**
	 * The RMI repository id of a remote interface; interfaces carry no hash.
	 */
	static String repositoryId(Class remoteInterface) {
		return "RMI:" + remoteInterface.getName() + ":0000000000000000";
	}

	/**
	 * A reference to the object oid of the state's POA. A named state's references carry the
	 * interface in their key, for RMIServantLocator.
	 */
	public Remote toStub(ObjectID oid, Class stubInterface) {
		return toStub(oid, stubInterface, getPOA());
	}

	private Remote toStub(ObjectID oid, Class stubInterface, POA poa) {
		byte[] key = name == null ? oid.toByteArray() : RMIServantLocator.objectKey(oid, stubInterface);
		org.omg.CORBA.Object ref = poa.create_reference_with_id(key, repositoryId(stubInterface));
		return (Remote) PortableRemoteObject.narrow(ref, stubInterface);
	}

	public Remote toStub(ObjectID oid, Class remoteInterface, IORSecurityConfig config) {
		return toStub(oid, remoteInterface, getPOA(config, (short) 0));
	}

	/**
	 * The reference carries the component's security configuration and its EJB metadata: home or
	 * remote interface, entity, stateful or stateless session.
	 */
	public Remote toStub(ObjectID oid, Class remoteInterface, EjbComponent ejbComponent) {
		short flags = remoteInterface == ejbComponent.getHomeInterfaceClass() ? EJB_HOME.value : EJB_REMOTE.value;
		if (ejbComponent.isEntityComponent()) {
			flags |= EJB_ENTITY.value;
		} else if (ejbComponent instanceof EjbStatefulSessionComponent) {
			flags |= EJB_STATEFUL_SESSION.value;
		} else if (ejbComponent instanceof EjbStatelessSessionComponent) {
			flags |= EJB_STATELESS_SESSION.value;
		}
		return toStub(oid, remoteInterface, getPOA(ejbComponent.getIORSecurityConfig(), flags));
	}

	/**
	 * The child of a named state's POA whose policies say what the references' IORs carry: GSSUP
	 * as the configuration asks for it (in the state's realm unless it names one) and the EJB
	 * metadata flags (none if 0). Its requests go to the same RMIServantLocator. The default state
	 * has no servant manager and makes plain references.
	 */
	synchronized POA getPOA(IORSecurityConfig config, short flags) {
		POA parent = getPOA();
		boolean gssup = config != null && !"none".equals(config.getASAuthMethod());
		if (name == null || (!gssup && flags == 0)) {
			return parent;
		}
		String domain = gssup && config.getASRealm() != null ? config.getASRealm() : realm;
		String child = (gssup ? (config.getASRequired() ? "gssup-required-" : "gssup-supported-") + domain : "plain")
			+ "-" + flags;
		try {
			return parent.find_POA(child, false);
		} catch (AdapterNonExistent e) {
		}
		try {
			ORB orb = getORB();
			List policies = new ArrayList();
			policies.add(parent.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID));
			policies.add(parent.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN));
			policies.add(parent.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
			policies.add(parent.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL));
			if (gssup) {
				Any any = orb.create_any();
				GSSUPPolicyValueHelper.insert(any, new GSSUPPolicyValue(
					config.getASRequired() ? RequiresSupports.SecRequires : RequiresSupports.SecSupports, domain));
				policies.add(orb.create_policy(SecGSSUPPolicy.value, any));
			}
			if (flags != 0) {
				Any any = orb.create_any();
				EjbMetaDataHelper.insert(any, flags);
				policies.add(orb.create_policy(EjbMetaDataPolicyType.value, any));
				// OTS policy ADAPTS: a caller's transaction goes with its calls to the bean
				try {
					any = orb.create_any();
					OTSPolicyValueHelper.insert(any, ADAPTS.value);
					policies.add(orb.create_policy(OTS_POLICY_TYPE.value, any));
				} catch (PolicyError e) {
					log.debug("no OTS policy for POA " + child, e);
				}
			}
			POA poa = parent.create_POA(child, parent.the_POAManager(),
				(Policy[]) policies.toArray(new Policy[policies.size()]));
			poa.set_servant_manager(new RMIServantLocator(this));
			return poa;
		} catch (org.omg.CORBA.UserException e) {
			log.error("cannot create POA " + child, e);
			throw new INTERNAL("cannot create POA " + child + ": " + e);
		}
	}

	public void setIORSecurityConfig(IORSecurityConfig config) {
		this.securityConfig = config;
	}

	public IORSecurityConfig getIORSecurityConfig() {
		return securityConfig;
	}

	public void exportObject(Remote remote) throws RemoteException {
		PortableRemoteObject.exportObject(remote);
	}

	public void unexportObject(Remote remote) throws RemoteException {
		PortableRemoteObject.unexportObject(remote);
	}

	/**
	 * Destroys the state's own POA; the RootPOA of the default state belongs to the ORB.
	 */
	public synchronized void shutdown() {
		if (poa != null && name != null) {
			poa.destroy(false, false);
		}
		poa = null;
	}

	/**
	 * Serves this state's classes under /<name>/ on the named HTTP endpoint.
	 */
	public void registerHttpServer(HTTPService service, String endpointName) throws IOException {
		if (service == null) {
			return;
		}
		codebaseRoot = "/" + name;
		classProvider = new RMIClassProvider(codebaseRoot + "/", this);
		try {
			service.addHTTPHandler(codebaseRoot, endpointName, classProvider);
		} catch (DuplicateContextRootException e) {
			throw new IOException("codebase " + codebaseRoot + " already served");
		}
		Endpoint[] endpoints = service.getEndpoints(endpointName);
		StringBuffer urls = new StringBuffer();
		for (int i = 0; endpoints != null && i < endpoints.length; i++) {
			InetAddress address = endpoints[i].getLocalAddress();
			String host = address == null || address.isAnyLocalAddress()
				? System.getProperty("obnefen.local.host", InetAddress.getLocalHost().getHostAddress())
				: address.getHostAddress();
			urls.append(i == 0 ? "" : " ").append(endpoints[i].isSecure() ? "https" : "http").append("://")
				.append(host).append(':').append(endpoints[i].getPort()).append(codebaseRoot).append('/');
		}
		codebase = urls.length() == 0 ? null : urls.toString();
	}

	/**
	 * The URLs this state's classes are served under, or null.
	 */
	public String getCodebase() {
		return codebase;
	}

	public void unregisterHttpService(HTTPService service, String endpointName) throws IOException {
		if (service != null && classProvider != null) {
			service.removeHTTPHandler(codebaseRoot, endpointName);
		}
		classProvider = null;
		codebase = null;
	}

	public String toString() {
		return "RMIState[" + (name == null ? "default" : name) + "]";
	}
}
