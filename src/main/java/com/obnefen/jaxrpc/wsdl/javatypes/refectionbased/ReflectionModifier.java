/*
 * Turns a reflection modifier bit set into a named access modifier, checking private, then
 * protected, then public. Package-private members keep the empty name passed to the superclass.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ModifierImpl;

public class ReflectionModifier extends ModifierImpl implements Modifier {

    public ReflectionModifier(int modifierValue) {
        super("");

        if (java.lang.reflect.Modifier.isPrivate(modifierValue))
            super.setName("private");
        else if (java.lang.reflect.Modifier.isProtected(modifierValue))
            super.setName("protected");
        else if (java.lang.reflect.Modifier.isPublic(modifierValue))
            super.setName("public");
    }

}
