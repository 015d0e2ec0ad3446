/*
 * Stand-in for the JTS interface javax.jts.TransactionService, which no Maven artifact serves.
 * Written from its one caller, com.obnefen.eas.jta.JTATransactionManager: a transaction service
 * that is handed the ORB it serves and its TSIdentification, and identifies itself there as the
 * ORB's Sender and Receiver.
 */
package javax.jts;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;

public interface TransactionService {
    void identifyORB(ORB orb, TSIdentification ident, Properties prop);
}
