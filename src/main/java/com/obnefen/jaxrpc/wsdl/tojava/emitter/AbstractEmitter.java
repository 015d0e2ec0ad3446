/*
 * Base for emitters: keeps the classes queued by addClassToEmit in a list and leaves output to
 * each subclass's emit().
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEmitter implements Emitter {
    protected List classesToEmit = new ArrayList();

    public void addClassToEmit(ClassType clazz) {
        classesToEmit.add(clazz);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can change it.
     */
    public List getClassesToEmit() {
        return classesToEmit;
    }

    /*
      (non-Javadoc)
      @see com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter#emit()
    */
    public abstract void emit() throws IOException;
}
