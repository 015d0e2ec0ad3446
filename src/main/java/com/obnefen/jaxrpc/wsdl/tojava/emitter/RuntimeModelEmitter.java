/*
 * emit() does nothing; queued classes only stay available through getClassesToEmit().
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

public class RuntimeModelEmitter extends AbstractEmitter {

    /* (non-Javadoc)
     * @see com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter#emit()
     */
    public void emit() {
    }
}
