/*
 * Streamable holder that boxes one ClusteredServerInfo and hands marshalling and the type code to
 * ClusteredServerInfoHelper.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ClusteredServerInfoHolder implements Streamable {
	public com.obnefen.eas.api.cluster.ClusteredServerInfo value = null;

	public ClusteredServerInfoHolder() {
	}

	public ClusteredServerInfoHolder(com.obnefen.eas.api.cluster.ClusteredServerInfo initialValue) {
		value = initialValue;
	}

	/**
	 * Replaces value with a freshly read instance rather than filling in the existing one.
	 */
	public void _read(InputStream i) {
		value = ClusteredServerInfoHelper.read(i);
	}

	public void _write(OutputStream o) {
		ClusteredServerInfoHelper.write(o, value);
	}

	public TypeCode _type() {
		return ClusteredServerInfoHelper.type();
	}

}
