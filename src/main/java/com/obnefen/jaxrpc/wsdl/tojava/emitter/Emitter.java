/*
 * Contract for sinks of generated types: callers queue ClassType objects with addClassToEmit, then
 * call emit() to output them.
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;

import java.io.IOException;
import java.util.List;

public interface Emitter {

    public abstract void emit() throws IOException;

    public abstract void addClassToEmit(ClassType clazz);

    public abstract List getClassesToEmit();
}
