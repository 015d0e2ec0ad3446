/*
 * Creates CodecImpl instances for CDR encapsulation encodings and rejects any other format or
 * version.
 */
package dk.allavan.corba.interceptor;

import dk.allavan.corba.core.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/**
 * The ORB's CodecFactory: CDR encapsulations of GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory
{
    private final ORB orb;

    public CodecFactoryImpl(ORB orb)
    {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding
    {
        // An encoding of CDR encapsulation 1.2 gets a codec; 1.3, 2.0 or any other format throws
        // UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version > 2)
            throw new UnknownEncoding();
        return new CodecImpl(orb, enc);
    }
}
