/*
 * Records each name once and throws NameCollisionException when a name is added a second time;
 * only the map keys matter, and every value is an empty string.
 */
package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

import java.util.HashMap;
import java.util.Map;

public class IdentifierNameSpace {

    private Map names = new HashMap();

    public void addName(String name)
            throws NameCollisionException {

        if (!names.containsKey(name)) {
            names.put(name, "");
        } else {
            throw new NameCollisionException();
        }
    }
}
