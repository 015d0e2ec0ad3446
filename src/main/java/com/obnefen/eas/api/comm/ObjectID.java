package com.obnefen.eas.api.comm;

/**
 * Abstraction of an id of an remote object. In EJB, such an object
 * might be a primary key identifying a specific instance of an entity
 * bean. For an stateless infrastructure this is simplified to a simple
 * integer or anything that is serializable, or implemented as
 * java.lang.Cloneable.
 */
public interface ObjectID {
    /**
     * The byte form carries no stated length or encoding. Callers should treat it as opaque.
     */
    public byte[] toByteArray();
}
