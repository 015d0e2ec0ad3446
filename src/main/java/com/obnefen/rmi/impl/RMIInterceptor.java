package com.obnefen.rmi.impl;

import com.obnefen.eas.api.cluster.EjbMetaDataHelper;
import com.obnefen.eas.api.cluster.EjbMetaDataPolicy;
import com.obnefen.eas.api.cluster.EjbMetaDataPolicyType;
import com.obnefen.eas.api.cluster.TAG_EJB_METADATA;
import com.obnefen.eas.api.csi.GSSUPPolicy;
import com.obnefen.eas.api.csi.GSSUPPolicyValue;
import com.obnefen.eas.api.csi.GSSUPPolicyValueHelper;
import com.obnefen.eas.api.csi.SecGSSUPPolicy;
import com.obnefen.util.corba.Porting;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.Security.RequiresSupports;

/**
 * ORB initializer of the RMI-IIOP engine, named in the ORB kernlet's orbInitializerClasses. It
 * registers the factories of the policies RMIState puts on the POAs of the references it makes
 * for EJB components: the GSSUP policy (a GSSUPPolicyValue), from which CSIRequestInterceptor
 * builds the IOR's CSI mechanism list and checks incoming calls, and the EJB metadata policy (an
 * EjbMetaData short of EJB_* flags). As IOR interceptor it writes that metadata into the POA's
 * IORs as a TAG_EJB_METADATA component, which POAObjectAdapter carries into cluster stubs.
 */
public class RMIInterceptor extends LocalObject implements ORBInitializer, IORInterceptor, PolicyFactory {

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		try {
			info.add_ior_interceptor(this);
		} catch (DuplicateName ex) {
			throw new INITIALIZE("RMI interceptor installed twice: " + ex.name);
		}
		info.register_policy_factory(SecGSSUPPolicy.value, this);
		info.register_policy_factory(EjbMetaDataPolicyType.value, this);
	}

	public Policy create_policy(int type, Any value) throws PolicyError {
		try {
			if (type == SecGSSUPPolicy.value) {
				return new GSSUP(GSSUPPolicyValueHelper.extract(value));
			}
			if (type == EjbMetaDataPolicyType.value) {
				return new EjbMetaData(EjbMetaDataHelper.extract(value));
			}
		} catch (BAD_OPERATION ex) {
			throw new PolicyError("policy type " + type, BAD_POLICY_VALUE.value);
		}
		throw new PolicyError("policy type " + type, BAD_POLICY_TYPE.value);
	}

	public void establish_components(IORInfo info) {
		EjbMetaDataPolicy policy;
		try {
			policy = (EjbMetaDataPolicy) info.get_effective_policy(EjbMetaDataPolicyType.value);
		} catch (INV_POLICY ex) {
			return;
		}
		if (policy == null) {
			return;
		}
		OutputStream out = Porting.create_encapsulated_output_stream();
		EjbMetaDataHelper.write(out, policy.ejbMetaData());
		info.add_ior_component(new TaggedComponent(TAG_EJB_METADATA.value, Porting.extract_data(out)));
	}

	public String name() {
		return "RMIInterceptor";
	}

	public void destroy() {
	}

	static class GSSUP extends LocalObject implements GSSUPPolicy {
		private final GSSUPPolicyValue value;

		GSSUP(GSSUPPolicyValue value) {
			this.value = value;
		}

		public RequiresSupports mode() {
			return value.mode;
		}

		public String domain() {
			return value.domain;
		}

		public int policy_type() {
			return SecGSSUPPolicy.value;
		}

		public Policy copy() {
			return this;
		}

		public void destroy() {
		}
	}

	static class EjbMetaData extends LocalObject implements EjbMetaDataPolicy {
		private final short flags;

		EjbMetaData(short flags) {
			this.flags = flags;
		}

		public short ejbMetaData() {
			return flags;
		}

		public int policy_type() {
			return EjbMetaDataPolicyType.value;
		}

		public Policy copy() {
			return this;
		}

		public void destroy() {
		}
	}
}
