/*
 * Stand-in for the operations interface of OMG CosTSPortability::Receiver, missing from both OMG
 * API jars (the glassfish jar has only Receiver itself). IDL-to-Java mapping of
 *   interface Receiver {
 *     void received_request(in ReqId id, in CosTransactions::PropagationContext ctx);
 *     void sending_reply(in ReqId id, out CosTransactions::PropagationContext ctx);
 *   };
 * jts.RequestInterceptorImpl calls the identified Receiver through it.
 */
package org.omg.CosTSPortability;

import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHolder;

public interface ReceiverOperations {
    void received_request(int id, PropagationContext ctx);

    void sending_reply(int id, PropagationContextHolder ctx);
}
