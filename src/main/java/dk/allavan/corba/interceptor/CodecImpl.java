/*
 * Converts Any values to and from byte arrays for the IOP Codec interface. Each encoder writes an
 * endian marker and then the data, and each decoder reads that marker before the data. So encode
 * pairs with decode, and encode_value pairs with decode_value. The character converter picked from
 * the encoding's version is shared by all four methods.
 */
package dk.allavan.corba.interceptor;

import dk.allavan.corba.core.CharConverter;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.OutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.Encoding;

public class CodecImpl extends LocalObject 
    implements Codec
{
    Encoding enc;
    ORB orb;
    CharConverter converter;

    CodecImpl(ORB orb, Encoding enc) {
        this.orb = orb;
        this.enc = enc;
        // The converter is chosen by the encoding's major and minor version, so every stream this
        // codec opens uses the same character handling.
        converter = CharConverter.getConverter(null, 
                                               enc.major_version, 
                                               enc.minor_version);
    }

    public byte[] encode(Any data) throws InvalidTypeForEncoding {
        OutputStream out = new OutputStream(null, orb, converter);
        // The endian marker must come first, because decode reads it with __readEndian before
        // anything else to learn the byte order.
        out.__writeEndian();
        out.write_any(data);
        return out.__getByteArray();
    }

    public Any decode(byte[] data) throws FormatMismatch {
        InputStream in = new InputStream(data, orb);
        // The converter is set before any reads so that strings are decoded the same way encode
        // wrote them.
        in.__setCharConverter(converter);
        in.__readEndian();
        return in.read_any();
    }

    public byte[] encode_value(Any data) 
            throws InvalidTypeForEncoding 
    {
        OutputStream out = new OutputStream(null, orb, converter);
        out.__writeEndian();
        // Only the value is written, not its TypeCode, so decode_value has to be handed the
        // matching TypeCode by the caller.
        data.write_value(out);
        return out.__getByteArray();
    }

    public Any decode_value(byte[] data, TypeCode tc) 
            throws FormatMismatch, TypeMismatch 
    {
        InputStream in = new InputStream(data, orb);
        in.__setCharConverter(converter);
        in.__readEndian();
        Any any = orb.create_any();
        any.read_value(in, tc);
        return any;
    }
}
