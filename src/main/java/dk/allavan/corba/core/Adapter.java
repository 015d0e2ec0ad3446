package dk.allavan.corba.core;

import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;

/**
 * Functions that a POA need to implement in order to ORB to server calls.
 */
public interface Adapter
{
	/**
	 * Constructs a ServerInvocation for handling a client request.
	 *
	 * @param term     the terminator from which the Invocation object was created
	 * @param profile  the selected profile which was used for the request
	 * @param requestid the GIOP request id
	 * @param _operation the operation to perform
	 * @param in       the stream to read arguments from
	 * @param scl      the service context list
	 */
	ServerInvocation createServerInvocation(
			ServerInvocationTerminator term,
			SelectedProfile profile,
			int requestid,
			String _operation,
			InputStream in,
			ServiceContext[] scl);

	/**
	 * Called on ORB shutdown
	 */
	void discard();

	/**
	 * Called on ORB startup.
	 */
	void activate();

        /**
         * Picks from the IOR the profiles usable under the given policies; Client declares the
         * same signature for outgoing calls.
         */
        SelectedProfile[] getUsableProfiles(IOR ior,Policies policy);
}
