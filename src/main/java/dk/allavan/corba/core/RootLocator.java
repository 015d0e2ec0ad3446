package dk.allavan.corba.core;

/**
 * Callback to locate the root object for an object id.
 */
public interface RootLocator
{
    /**
     * Called with an object id and returns the root reference for it.
     */
    org.omg.CORBA.Object locate(byte[] oid);

}
