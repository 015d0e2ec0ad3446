/*
 * Prints each queued class's toString() text to standard output; for a class that fails
 * validate(), its validation error message is printed there instead of being logged.
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;

import java.util.Iterator;

public class StdOutEmitter extends AbstractEmitter {
    public StdOutEmitter() {
    }

    public void emit() {
        for (Iterator iter = getClassesToEmit().iterator(); iter.hasNext();) {
            ClassType element = (ClassType) iter.next();

            if (element.validate()) {
                System.out.println(element.toString());
            } else {
                System.out.println(element.getValidateErrorMessage());
            }
        }
    }
}
