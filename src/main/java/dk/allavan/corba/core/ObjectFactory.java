package dk.allavan.corba.core;

import org.omg.IOP.IOR;

/**
 * Makes the ORB's object references: from a stringified reference or URL, from an IOR, or for
 * an object of a POA, whose IOR is made when first needed.
 */
public class ObjectFactory
{
    private final ORB orb;

    ObjectFactory(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * IOR:, iiop:, corbaloc: and corbaname: are understood; anything else gives BAD_PARAM.
     */
    public org.omg.CORBA.Object createObject(String url)
    {
        return createObject(new CorbaURLHandler(orb, url).getIOR());
    }

    /**
     * An IOR without profiles is the nil reference.
     */
    public org.omg.CORBA.Object createObject(IOR ior)
    {
        if (ior.profiles.length == 0)
            return null;
        return new PlainObject(new ObjectDelegate(orb, ior, orb.getPolicies()));
    }

    public org.omg.CORBA.Object createObject(POA poa, byte[] oid, String repository_id)
    {
        return new PlainObject(new ObjectDelegate(orb, poa, oid, repository_id, orb.getPolicies()));
    }
}
