package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;

import java.util.HashMap;

/**
 * When resolving paths and variables in EJB QL queries, it is often necessary
 * to think in terms of relationships between entity component types.
 * <p>
 * The JoinTree class keeps track of a forest of trees, that describe which
 * entity component types are to be related to each other, and therefore whether
 * or not joins are needed to access particular fields, and between which
 * entity component types they should be generated.
 */
class JoinTree {

    HashMap roots = new HashMap();

    /**
     * Makes aliases unique within one JoinTree: alias_0, alias_1 and so on.
     */
    int idCount = 0;

    String makeAliasName() {
        return "alias_" + (idCount++);
    }

    /**
     * Create a new root. It needs an index variable, because these roots
     * can be seen as correspondent to the top level entity component type
     * variable in the FROM clause of EJB QL queries.
     *
     * In order for roots to be distinct, they need some kind of key.
     */
    void createRoot(String key, EjbCmpEntityComponent component) {
        ComponentNode node = new ComponentNode(component, makeAliasName());
        roots.put(key, node);
    }

    ComponentNode getRoot(String var) {
        return (ComponentNode) roots.get(var);
    }

    /**
     * Compares by identity and returns the first match in HashMap order, or null. If several roots
     * share a component, which one is returned is unspecified.
     */
    ComponentNode getRoot(EjbCmpEntityComponent component) {
        ComponentNode[] nodes = getRoots();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].component == component) {
                return nodes[i];
            }
        }
        return null;
    }

    ComponentNode[] getRoots() {
        return (ComponentNode[]) roots.values().toArray(new ComponentNode[0]);
    }

}
