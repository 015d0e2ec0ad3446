package dk.allavan.corba.core;

import com.obnefen.eas.api.cluster.ServerInfo;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.SendingContext.RunTime;

/**
 * Abstract class that represents a client socket through which other object
 * can be invoked.
 */

public abstract class Client
{
	ORB orb;
	CharConverter converter;
	/**
	 * Starts at 0 for a new client.
	 */
	int refcount=0;
    /**
     * Filled lazily by ClientAndProfile.getServerInfo and reused after that.
     */
    ServerInfo serverInfo;
    
	Client(ORB orb, CharConverter converter)
	{
		this.orb = orb;
		this.converter = converter;
	}

	/**
	* Get the next request ID which can be used as identifier of a call to be
	* made through this Client object
	*/
	abstract int getNextRequestID();

	/**
	 * Start a client invocation
	 * (which causes a request to be sent).
	 *
	 * @param invocation the invocation to send
	 * @param holder the output stream on which to put arguments before passing
	 *               it back to the caller for writing. Can be null if there
	 *               are no request body.
	 * @return a ClientConnection object which Invocation to later wait for the
	 *               response.
	 */
	abstract ClientConnection startClientInvocation(ClientInvocation invocation, OutputStreamHolder holder);

	/**
	 * Get a converter to use on this connection when transforming chars(ISO-8859-1)
	 * and wchars (UTF16) into bytes.
	 *
	 * @return the converter to use
	 */
	CharConverter getCharConverter(SelectedProfile p)
	{
		// The profile is ignored; every profile on this client uses the same converter.
		return converter;
	}

    abstract SelectedProfile[] getUsableProfiles(IOR ior, Policies policy);

    /*
     * Returns the RMI sending context runtime (if any)
     */
    ServiceContext getCallingContextRuntime()
    {
        ValueHandler valueHandler = javax.rmi.CORBA.Util.createValueHandler();
        RunTime runtimeCodebase = valueHandler.getRunTimeCodeBase();
        if(runtimeCodebase == null)
        {
            return null;
        }
        else
        {
            // Skip the context if the codebase object has no usable delegate
            try
            {
                if (runtimeCodebase instanceof ObjectImpl)
                {
                    ObjectImpl obj = (ObjectImpl) runtimeCodebase;
                    // ObjectImpl throws BAD_OPERATION when no delegate is set, so this probe skips
                    // codebases that cannot be marshalled.
                    obj._get_delegate();
                }
            }
            catch (BAD_OPERATION bo)
            {
                return null;
            }
            ByteBuffer buf = new ByteBuffer(128);
            OutputStream out = new OutputStream(buf,orb,null);
            // The endian flag must come first so the bytes form a CDR encapsulation the receiver
            // can decode.
            out.__writeEndian();
            out.write_Object(runtimeCodebase);
            return new ServiceContext(Util.SENDING_CONTEXT_RUNTIME,out.__getByteArray());
        }
    }

    public abstract String getHostName();
    
    public abstract int getPort();
    
    public abstract boolean isLocal();
    
    public abstract boolean isConnected();
    
    public abstract boolean isSecure();
}
