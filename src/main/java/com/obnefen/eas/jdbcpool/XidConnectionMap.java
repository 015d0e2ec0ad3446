/*
 * Hash map keyed by Xid for txConnMap, matching keys by global transaction through the owning data
 * source's sameGXID and hashGXID.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.util.DynamicHashMap;

import javax.transaction.xa.Xid;

final class XidConnectionMap extends DynamicHashMap {

    final EASXADataSource dataSource;

    XidConnectionMap(EASXADataSource source) {
	dataSource = source;
    }

    protected boolean keyEquals(Object o1, Object o2) {
	// Two nulls match; null never matches an Xid, and non-Xid keys never match.
	if ((o1 == null) || (o2 == null)) {
	    if (o1 == o2) {
		return true;
	    } else {
		return false;
	    }
	}
	if (!(o1 instanceof Xid)) {
	    return false;
	}
	if (!(o2 instanceof Xid)) {
	    return false;
	}
	return dataSource.sameGXID((Xid)o1,(Xid)o2);
    }

    protected int keyHash(Object o1) {
	return EASXADataSource.hashGXID((Xid)o1);
    }
}
