/*
 * Stand-in for the operations interface of the OMG CORBA::TSIdentification pseudo interface,
 * missing from both OMG API jars (the glassfish jar has only TSIdentification itself). Mapping of
 *   void identify_sender(in CosTSPortability::Sender sender) raises (NotAvailable, AlreadyIdentified);
 *   void identify_receiver(in CosTSPortability::Receiver receiver) raises (NotAvailable, AlreadyIdentified);
 * jta.JTATransactionManager identifies itself through it.
 */
package org.omg.CORBA;

import org.omg.CORBA.TSIdentificationPackage.AlreadyIdentified;
import org.omg.CORBA.TSIdentificationPackage.NotAvailable;
import org.omg.CosTSPortability.Receiver;
import org.omg.CosTSPortability.Sender;

public interface TSIdentificationOperations {
    void identify_sender(Sender sender) throws NotAvailable, AlreadyIdentified;

    void identify_receiver(Receiver receiver) throws NotAvailable, AlreadyIdentified;
}
