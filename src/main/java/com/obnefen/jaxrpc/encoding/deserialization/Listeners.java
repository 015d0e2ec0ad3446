/*
 * Declares how deserialization listeners are registered and queried, how objects resolved for an
 * id are recorded and looked up, and how a type QName is attached to a registered id.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.deserialization.listeners.DeserializationListener;

import javax.xml.namespace.QName;

public interface Listeners {
	 // Deserialization listeners
   public void registerDeserializationListener(DeserializationListener listener );
   public boolean moreListenersRegistered();
   public void idResolved(String id, Object resolved);
   public Object getResolvedID(String id);
   public void insertTypeInListener(String registerID, QName deserializationTypeQName);
}
