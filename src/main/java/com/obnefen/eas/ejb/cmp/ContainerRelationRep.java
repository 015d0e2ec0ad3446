package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Relation storage for the container. In the connect, disconnect and query methods, the roleRep
 * names the source end and the other end is the destination. disconnect(roleRep, s, d) returns
 * whether a connection row was removed.
 */
public interface ContainerRelationRep extends com.obnefen.eas.api.cmp.RelationRep
{
    /**
     * The two ends of a relation, as array positions 0 and 1.
     */
    int LEFT  = 0;
    int RIGHT = 1;

    /**
     * To be called on first method invocation.
     */
    void init();

    /**
     * Return a View on the specified schema-role, so the other end of the relationship can be
     * accessed (Collection, Set ...)
     */
    MultiRelationView getMultiView(EjbRelationshipRole role);

    /**
     * Return a View on the specified schema-role, so the other end of the relationship can be
     * accessed.
     */
    MonoRelationView getMonoView(EjbRelationshipRole role);

    /**
     * Get a Collection view on the multi-ended relationship.
     * @param source the source side of the relationship.
     */
    Collection getCollectionView(RelationshipRoleRep roleRep, KeyValue source);

    /**
     * Get a Set view on the multi-ended relationship.
     * @param source the source side of the relationship.
     */
    Set getSetView(RelationshipRoleRep roleRep, KeyValue source);

    /** Used to re-assign a new source to the relationship. */
    void reassign(RelationshipRoleRep roleRep, KeyValue oldSource, KeyValue newSource);

    /** Used to create a conection of the relationship.
     *  @param roleRep this endpoint of the ralation. (source)
     *  @param s the source side of the ralationship.
     *  @param d the destination side of the ralationship.
     *  @param forceInsert implementation specific flag.
     */
    void connect(RelationshipRoleRep roleRep, KeyValue s, KeyValue d, boolean forceInsert);

    /** Used to disconnect a relationship.
     *  @param roleRep this endpoint of the ralation. (source)
     *  @param s the source side of the ralationship.
     *  @param d the destination side of the ralationship.
     */
    boolean disconnect(RelationshipRoleRep roleRep, KeyValue s, KeyValue d);

    /** Used to disconnect a all conection for the source side.
     *  @param roleRep this endpoint of the ralation. (source)
     *  @param s the source side of the ralationship.
     */
    void disconnect(RelationshipRoleRep roleRep, KeyValue s);

    /**
     * Returns the other end of the relationship. (source -> destination)
     */
    Object getDestination(RelationshipRoleRep roleRep, KeyValue source);

    /**
     * Returns an iterator over the selected side of the multi-ended relationship.
     */
    Iterator iterator(RelationshipRoleRep roleRep, KeyValue source);

    /**
     * Returns the count for the selected side of the relationship.
     */
    int count(RelationshipRoleRep roleRep, KeyValue source);
}
