/*
 * Streamable holder for one EjbMetaDataPolicy reference that delegates to the helper, so reading a
 * reference of another type fails with BAD_PARAM.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public class EjbMetaDataPolicyHolder implements Streamable {
	public EjbMetaDataPolicy value;

	public EjbMetaDataPolicyHolder() {
	}

	public EjbMetaDataPolicyHolder(EjbMetaDataPolicy initialValue) {
		value = initialValue;
	}

	public void _read(InputStream i) {
		value = EjbMetaDataPolicyHelper.read(i);
	}

	public void _write(OutputStream _out) {
		EjbMetaDataPolicyHelper.write(_out, value);
	}

	public TypeCode _type() {
		return EjbMetaDataPolicyHelper.type();
	}

} // class EjbMetaDataPolicyHolder
