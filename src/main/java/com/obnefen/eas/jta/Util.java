/*
 * Provides static helpers for the transaction layer: field-by-field equality for CosTransactions
 * propagation contexts, their identities and their otid_t values; encoding and decoding a
 * PropagationContext as the transaction service context; and mapping XAException error codes to
 * JTA exceptions. The equal overloads call one another, so a PropagationContext comparison
 * descends into each TransIdentity and from there into object references and otid_t values.
 * translateException wraps translateException0 so the XAException becomes the cause of the result.
 * The static initializer sets up the shared log before any method can run.
 */
package com.obnefen.eas.jta;

import com.obnefen.util.corba.Porting;

import java.util.Arrays;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TransactionService;

class Util {
    /**
     * Set once by the static initializer and used by translateException0 for debug and error
     * output.
     */
    static Category log;

    static private Class loggerClass;
    	
    static {
	// loggerClass starts out null, so the class is looked up by name; a ClassNotFoundException is
	// rethrown as NoClassDefFoundError, so class initialization fails rather than leaving log
	// null.
	Class c = loggerClass;
	if (c == null) {
	    try { c = Class.forName("com.obnefen.eas.jta.Util"); }
	    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());
	    }
	    loggerClass = c;
	}
	log = Category.getInstance(c);
    }
	
    /**
     * Contexts match when they are the same reference, or when timeout, current identity, every
     * parent (pairwise, in order) and implementation data all match; exactly one null context
     * gives false.
     */
    static boolean equal(PropagationContext firstPC,PropagationContext secondPC)
    {
	if (firstPC == secondPC)
	    return true;
	
	if (firstPC == null || secondPC == null)
	    return false;
	
	if (firstPC.timeout != secondPC.timeout)
	    return false;

	if (!equal(firstPC.current,secondPC.current))
	    return false;
	
	// The reference test lets two null arrays, or one shared array, pass without a loop; a null
	// array against a non-null one fails.
	if (firstPC.parents != secondPC.parents)
	{
	    if (firstPC.parents == null || secondPC.parents == null)
		return false;
	    
	    if (secondPC.parents.length != firstPC.parents.length)
		return false;
	    
	    for(int i=0;i<firstPC.parents.length;i++)
		if (!equal(firstPC.parents[i],secondPC.parents[i]))
		    return false;
	}
	    
	Any firstImp = firstPC.implementation_specific_data;
	Any secondImp = secondPC.implementation_specific_data;
	
	if (firstImp != secondImp)
	{
	    if (firstImp == null || secondImp ==null)
		return false;
	    // Any.equal compares both the type code and the contained value.
	    if (!firstImp.equal(secondImp))
		return false;
	}
	
	return true;
    }
    
    /**
     * coord and term are compared as object references, and otid is compared field by field.
     */
    static boolean equal(TransIdentity firstID,TransIdentity secondID)
    {
	if (firstID == secondID)
	    return true;
	
	if (firstID == null || secondID == null)
	    return false;
	
	if (!equal(firstID.coord,secondID.coord))
	    return false;
	
	if (!equal(firstID.term,secondID.term))
	    return false;
	
	if (!equal(firstID.otid,secondID.otid))
	    return false;
	
	return true;
    }
    
    static boolean equal(org.omg.CORBA.Object firstObject,org.omg.CORBA.Object secondObject)
    {
	if (firstObject == secondObject)
	    return true;
	
	if (firstObject == null || secondObject == null)
	    return false;
	
	// A true result means both references denote the same object; a false result does not prove
	// that they differ.
	return firstObject._is_equivalent(secondObject);
    }
    
    /**
     * Ids match when bqual_length, formatID and the tid bytes agree; Arrays.equals also treats two
     * null tid arrays as equal.
     */
    static boolean equal(otid_t firstOtid,otid_t secondOtid)
    {
	if (firstOtid == secondOtid)
	    return true;
	
	if (firstOtid == null || secondOtid == null)
	    return false;
	
	if (firstOtid.bqual_length != secondOtid.bqual_length)
	    return false;
	
	if (firstOtid.formatID != secondOtid.formatID)
	    return false;
	
	return Arrays.equals(firstOtid.tid,secondOtid.tid);
    }
    
    /**
     * The data is a CDR encapsulation, so decode must read it as one over the whole array.
     */
    static ServiceContext encode(PropagationContext txContext) 
	{
		OutputStream stream = Porting.create_encapsulated_output_stream();
		PropagationContextHelper.write(stream, txContext);
		byte[] data = Porting.extract_data(stream);
		// The receiver picks this context out of the request's service contexts by the
		// TransactionService id.
		return new ServiceContext(TransactionService.value,data);
	}
    
	static PropagationContext decode(ServiceContext txSC, ORB orb) 
	{
		// Offset 0 and the full length match encode, which writes a single PropagationContext as
		// the whole array.
		InputStream input = Porting.open_encapsulated_input_stream(txSC.context_data,0,txSC.context_data.length, orb);
		return PropagationContextHelper.read(input);
	}

	/**
	 * The test is inclusive at both ends and covers the eight codes from XA_RBROLLBACK to
	 * XA_RBTRANSIENT; XAER_* codes and heuristic codes lie outside it.
	 */
	static boolean isRollbackException(XAException ex) {
		return ex.errorCode >= XAException.XA_RBBASE &&
			   ex.errorCode <= XAException.XA_RBEND;
	}

	static Exception translateException(XAException ex) {
		Exception result = translateException0(ex);
		// initCause may be called only once per exception, so the cause is set only when
		// translateException0 left it empty.
		if (result.getCause() == null) {
			result.initCause(ex);
		}
		return result;
	}

	static Exception translateException0(XAException ex) 
	{
		if (log.isDebugEnabled()) {
			log.debug("translateException",ex);
		}
		
	    // Rollback-range codes become RollbackException, heuristic codes become the matching
	    // heuristic exception (XA_HEURHAZ counts as mixed), and every other code becomes
	    // SystemException, including XA_RDONLY.
	    switch (ex.errorCode)
	    {
		// Transaction rollback errors.
		case XAException.XA_RBROLLBACK:
		    return new RollbackException("unknown reason");
	    
		case XAException.XA_RBCOMMFAIL:
		    return new RollbackException("communication failure");
		
		case XAException.XA_RBDEADLOCK:
		    return new RollbackException("deadlock");
   	    
		case XAException.XA_RBINTEGRITY:
		    return new RollbackException("integrity");
	    
		case XAException.XA_RBOTHER:
		    return new RollbackException("other reason");
		
		case XAException.XA_RBPROTO:
		    return new RollbackException("protocol error");
				    
		case XAException.XA_RBTIMEOUT:
		    return new RollbackException("timeout");
	    
		case XAException.XA_RBTRANSIENT:
		    return new RollbackException("may retry");
		
		// Heuristic errors.
		case XAException.XA_HEURCOM:
		    return new HeuristicCommitException("");
		
		case XAException.XA_HEURHAZ:
		    return new HeuristicMixedException("hazard");
		    
		case XAException.XA_HEURMIX:
		    return new HeuristicMixedException("");
	
		case XAException.XA_HEURRB:
		    return new HeuristicRollbackException("");
		
		// Other XA errors.
		case XAException.XA_NOMIGRATE:	
		    return new SystemException("no migrate");
		
		case XAException.XA_RDONLY:
		    return new SystemException("readonly branch committed");
		    
		case XAException.XAER_DUPID:
		    return new SystemException("duplicate XID");
		
		case XAException.XAER_INVAL:
		    return new SystemException("invalid argument(s)");
		    
		case XAException.XAER_NOTA:
		    return new SystemException("invalid XID");
		    
		case XAException.XAER_OUTSIDE:
		    return new SystemException("work outside global transaction");
		    
		case XAException.XAER_PROTO:
		    return new SystemException("protocol error");
		    
		case XAException.XAER_RMERR:
		    return new SystemException("error in resource manager");
		    
		case XAException.XAER_RMFAIL:
		    return new SystemException("resource manager not available");
		    
		case XAException.XAER_ASYNC:
		    return new SystemException("asynchroneous comm outstanding");
		    	    		
		default:
		    // An unlisted code is logged at error level, and its number and the exception text go
		    // into the message so it can be identified.
		    log.error("Unknown XA exception ",ex);
		    return new SystemException("unknown XAException: "+
					       "errorcode="+ex.errorCode+"; "+
					       "ex="+ex);
	    }
	}
    
}
