/*
 * Server-side RMI skeleton for DefaultRemoteByteArray with the single operation getNext: dispatch
 * checks the hash, calls getNext on the target and writes the array as the result.
 */
package com.obnefen.util;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class DefaultRemoteByteArray_Skel
	implements Skeleton
{
	private static final Operation[] operations = { new Operation("byte getNext()[]") };
	
    private static final long interfaceHash = 3088702345993446225L;

    public void dispatch(Remote remote, RemoteCall call, int methodNumber, long hash)
	throws Exception
    {
	// A negative method number means the method is named by its hash, which must match getNext's
	// and then selects index 0.
	if (methodNumber < 0)
	{
	    if (hash != -2547815958400723331L)
	    {
		throw new UnmarshalException("invalid method hash");
	    }

	    methodNumber = 0;
	}
	else
	{
	    if (hash != interfaceHash)
	    {
		throw new SkeletonMismatchException("interface hash mismatch");
	    }
	}
	
	DefaultRemoteByteArray array = (DefaultRemoteByteArray)remote;
	switch (methodNumber)
	{
	case 0:
	    {
		// getNext takes no arguments, so the input stream is released before the call.
		call.releaseInputStream();

		byte[] next = array.getNext();

		try
		{
		    call.getResultStream(true).writeObject(next);
		}
		catch (IOException e)
		{
		    throw new MarshalException("error marshalling return", e);
		}

		break;
	    }
	default:
	    throw new UnmarshalException("invalid method number");
	}
    }

    public Operation[] getOperations()
    {
	// Returns a copy so callers cannot alter the shared array.
	return operations.clone();
    }
}
