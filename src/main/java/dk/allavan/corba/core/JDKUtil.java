package dk.allavan.corba.core;

import org.omg.PortableServer.Servant;

/**
 * Calls whose form differs between the JDK's CORBA API versions.
 */
class JDKUtil
{
    /**
     * The interface definition of a servant, asked through the servant itself.
     */
    static org.omg.CORBA.Object get_interface(Servant servant)
    {
        return servant._get_interface_def();
    }
}
