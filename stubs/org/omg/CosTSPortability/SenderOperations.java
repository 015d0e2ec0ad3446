/*
 * Stand-in for the operations interface of OMG CosTSPortability::Sender, missing from both OMG API
 * jars (the glassfish jar has only Sender itself). IDL-to-Java mapping of
 *   interface Sender {
 *     void sending_request(in ReqId id, out CosTransactions::PropagationContext ctx);
 *     void received_reply(in ReqId id, in CosTransactions::PropagationContext ctx,
 *                         in CORBA::Environment env) raises (CORBA::WrongTransaction);
 *   };
 * jts.RequestInterceptorImpl calls the identified Sender through it.
 */
package org.omg.CosTSPortability;

import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHolder;

public interface SenderOperations {
    void sending_request(int id, PropagationContextHolder ctx);

    void received_reply(int id, PropagationContext ctx, org.omg.CORBA.Environment env)
        throws org.omg.CORBA.WrongTransaction;
}
