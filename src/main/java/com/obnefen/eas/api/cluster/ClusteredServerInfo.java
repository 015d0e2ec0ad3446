/*
 * IDL struct holding a server's load factor, server name and domain; the no-argument constructor
 * leaves both strings null.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.portable.IDLEntity;

public final class ClusteredServerInfo implements IDLEntity {
	public int load_factor = 0;
	public String server = null;
	public String domain = null;

	public ClusteredServerInfo() {
	} // ctor

	public ClusteredServerInfo(int _load_factor, String _server, String _domain) {
		load_factor = _load_factor;
		server = _server;
		domain = _domain;
	} // ctor

} // class ClusteredServerInfo
