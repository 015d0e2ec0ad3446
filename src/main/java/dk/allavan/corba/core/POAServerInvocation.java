/*
 * Runs one incoming request against a POA object id. invoke passes the id and this object to the
 * POA's __invoke. As ResponseHandler, the object then hands out reply streams built by the
 * inherited marshalling methods. The shorter constructor leaves poa and oid unset.
 */
package dk.allavan.corba.core;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.ServiceContext;
import org.omg.PortableServer.Servant;

class POAServerInvocation 
    extends ServerInvocation 
    implements ResponseHandler 
{
    static final Category log =
        Category.getInstance(POAServerInvocation.class.getName());
    /**
     * Object id inside the POA, passed unchanged to __invoke; null when built with the shorter
     * constructor.
     */
    byte[] oid;

    POAServerInvocation(ORB orb, 
			ServerInvocationTerminator terminator,
			SelectedProfile selectedProfile,
			int request_id, 
			String operation, 
			InputStream in,
			ServiceContext[] requestSCL,
			POA poa,
			byte[] oid) {
        super(orb, terminator, selectedProfile,
              request_id, operation, in, requestSCL);
	this.poa = poa;
        this.oid = oid;
    }

    POAServerInvocation(ORB orb,
			ServerInvocationTerminator terminator,
			SelectedProfile selectedProfile,
			int request_id, 
			String operation, 
			InputStream in,
			ServiceContext[] requestSCL) {
        super(orb, terminator, selectedProfile,
              request_id, operation, in, requestSCL);
    }

    /**
     * A repeated invoke after the reply went out does nothing, and every throwable, including
     * INTERNAL for a missing POA, is logged rather than propagated.
     */
    public void invoke() {
	if (reply_sent) {
	    if (log.isDebugEnabled()) 
		log.debug("reply already sent - ignoring invocation");
	    return;
	}
	try {
	    if (poa == null)
		throw new INTERNAL();
	    poa.__invoke(oid, this);	
        } catch (Throwable ex) {
	    log.error("exception in invoke", ex);
        }
    }

    /**
     * Keeps the current POA and only swaps the servant.
     */
    void setServant(Servant servant) {
	setServantAndPOA(servant, poa);
    }

    /**
     * A location forward raised while preparing the reply cannot be reported through this
     * interface, so it surfaces as NO_IMPLEMENT.
     */
    public org.omg.CORBA.portable.OutputStream createReply() {
        try {
            return preMarshal();
        } catch (LocationForwardException e) {
            throw new NO_IMPLEMENT("implementation limitation");
        }
    }

    public org.omg.CORBA.portable.OutputStream createExceptionReply() {
        org.omg.CORBA.portable.OutputStream out = beginUserException();
	if (out == null) 
	    throw new CreateExceptionReplyFailedException();
	else
	    return out;
    }

}
