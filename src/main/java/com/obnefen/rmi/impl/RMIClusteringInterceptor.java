package com.obnefen.rmi.impl;

import com.obnefen.eas.api.cluster.ClusteredServerInfo;
import com.obnefen.eas.api.cluster.ClusteredServerInfoHelper;
import com.obnefen.eas.api.cluster.TAG_CLUSTERED_SERVER;
import com.obnefen.eas.util.Util;
import com.obnefen.util.corba.Porting;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer of clustering, named in the ORB kernlet's orbInitializerClasses. Its IOR
 * interceptor gives the IORs of every POA this server's ClusteredServerInfo (load factor, server
 * and domain name) as a TAG_CLUSTERED_SERVER component. A client ORB hands it to call routers as
 * the ServerInfo of each profile of a cluster stub (ClientAndProfile.getServerInfo), to be matched
 * with the server of the caller's transaction.
 */
public class RMIClusteringInterceptor extends LocalObject implements ORBInitializer, IORInterceptor {

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		try {
			info.add_ior_interceptor(this);
		} catch (DuplicateName ex) {
			throw new INITIALIZE("clustering interceptor installed twice: " + ex.name);
		}
	}

	public void establish_components(IORInfo info) {
		ClusteredServerInfo server = new ClusteredServerInfo(Util.getLoadFactor(), Util.getServerName(),
			Util.getDomainName());
		OutputStream out = Porting.create_encapsulated_output_stream();
		ClusteredServerInfoHelper.write(out, server);
		info.add_ior_component(new TaggedComponent(TAG_CLUSTERED_SERVER.value, Porting.extract_data(out)));
	}

	public String name() {
		return "RMIClusteringInterceptor";
	}

	public void destroy() {
	}
}
