package com.obnefen.eas.jts;

import org.apache.log4j.Category;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer of the transaction service, named in the ORB kernlet's orbInitializerClasses.
 * It installs one RequestInterceptorImpl as client, server and IOR interceptor and registers it
 * as the initial reference "TSIdentification", through which the JTA transaction manager becomes
 * the ORB's Sender and Receiver. It also registers the factories of the transaction policy
 * (type 36) and the OTS policy (type 56).
 */
public class JTSLoader extends LocalObject implements ORBInitializer {

	private static final Category log = Category.getInstance(JTSLoader.class);

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		RequestInterceptorImpl interceptor = new RequestInterceptorImpl(getORB(info));
		try {
			info.add_client_request_interceptor(interceptor);
			info.add_server_request_interceptor(interceptor);
			info.add_ior_interceptor(interceptor);
			info.register_initial_reference("TSIdentification", interceptor);
		} catch (DuplicateName ex) {
			throw new INITIALIZE("transaction interceptor installed twice: " + ex.name);
		} catch (InvalidName ex) {
			throw new INITIALIZE("TSIdentification already registered");
		}
		info.register_policy_factory(36, new TransactionPolicyFactoryImpl());
		info.register_policy_factory(56, new OTSPolicyFactoryImpl());
		if (log.isDebugEnabled())
			log.debug("transaction service installed in ORB " + info.orb_id());
	}

	/**
	 * The interceptor needs the ORB being initialized, to build and decode propagation contexts.
	 * The portable ORBInitInfo does not hand it out; the ORBs' own ORBInitInfo classes do, through
	 * a public getORB().
	 */
	static ORB getORB(ORBInitInfo info) {
		try {
			java.lang.reflect.Method m = info.getClass().getMethod("getORB", new Class[0]);
			m.setAccessible(true);
			return (ORB) m.invoke(info, new Object[0]);
		} catch (Exception ex) {
			INITIALIZE e = new INITIALIZE("cannot get the ORB from " + info.getClass().getName());
			e.initCause(ex);
			throw e;
		}
	}
}
