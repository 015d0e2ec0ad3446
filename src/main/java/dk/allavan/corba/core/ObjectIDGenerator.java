/*
 * Picks the object id generator that matches the POA policies: system-assigned ids, with the
 * persistence flag passed on, or user-supplied ids; the base validate rejects every id with
 * BAD_PARAM.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.BAD_PARAM;
import org.omg.PortableServer.POAPackage.WrongPolicy;

abstract class ObjectIDGenerator
{
    abstract byte[] create() throws WrongPolicy;

    void validate(byte[] oid)
    {
        throw new BAD_PARAM("invalid id");
    }

    static ObjectIDGenerator make(POAPolicies policies)
    {
        if (policies.hasSystemIdPolicy()) {
            return new SystemIDGenerator(policies.hasPersistentPolicy());
        }
        else {
            return new UserIDGenerator();
        }
    }

}
