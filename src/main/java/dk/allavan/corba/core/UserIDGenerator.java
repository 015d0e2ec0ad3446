package dk.allavan.corba.core;

import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * USER_ID POAs: the application supplies every id, so the POA cannot make one.
 */
class UserIDGenerator extends ObjectIDGenerator
{
    byte[] create() throws WrongPolicy
    {
        throw new WrongPolicy();
    }

    void validate(byte[] oid)
    {
    }
}
