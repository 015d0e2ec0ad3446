/*
 * Decodes pieces of CORBA IORs and builds or parses GSS exported-name tokens. Profile and
 * component bytes go through input, which reads the byte-order marker first, and then to the
 * generated Helper readers. Each component reader checks the tag before parsing.
 * encodeGSSExportedName and decodeGSSExportedName are inverses over the layout: header, OID,
 * 4-byte big-endian length, then the UTF-8 name. The decoder logs at debug and returns null on
 * malformed input instead of throwing. The two uncapsulateByteArray overloads strip a 4-byte
 * length prefix, one through a CORBA encapsulation stream and one through plain Java reads.
 */
package dk.allavan.corba;

import com.obnefen.util.corba.Porting;

import dk.allavan.corba.core.ByteBuffer;
import dk.allavan.corba.core.HexUtil;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

import sun.security.util.DerValue;

/** Various utility functions that handle CORBA IOR stuff.
 * 
 * log4j Category name is dk.allavan.corba.IIOPUtil.
 * 
 */

public class IIOPUtil {
	static Category log = Category.getInstance(IIOPUtil.class);
	public final static byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };
	
	/**
	 * Wraps the whole array and consumes the leading endian marker so later reads use the sender's
	 * byte order; the data must start with that marker.
	 */
	public static InputStream input(ORB orb, byte[] data) {
		ByteBuffer buf = new ByteBuffer(data,0, data.length);
		InputStream in = new InputStream(buf, orb, false);
		in.__readEndian();
		return in;
	}
	
	/** Unmarshal CORBA encapsulated profile body in tagged profile. */
    public static ProfileBody_1_0 unmarshalProfileBody(ORB orb, TaggedProfile tp) {
        return ProfileBody_1_0Helper.read(input(orb,tp.profile_data));
    }

    /** Locate specific TaggedComponent in IOR profile body. */
    public static TaggedComponent locateComponent(TaggedComponent[] components, int component_id) {
        // A null array gives the same null as no match, and when tags repeat the first matching
        // component wins.
        if (components==null) return null;
        for (int i=0;i<components.length;i++) {
            if (components[i].tag==component_id) {
                return components[i];
            }
        }
        return null;
    }
    
    /** Unmarshal CORBA encapsulated CompoundSecMechList in tagged component. */
    public static CompoundSecMechList unmarshalCompoundSecMechList(ORB orb, TaggedComponent component) {
        // Reading the bytes with the wrong Helper would misparse them, so a tag mismatch fails at
        // once with INTERNAL.
        if (component.tag!=TAG_CSI_SEC_MECH_LIST.value) {
            throw new INTERNAL();
        }
        return CompoundSecMechListHelper.read(input(orb,component.component_data));
    }

    /** Unmarshal CORBA encapsulated SSL in tagged component. */
    public static SSL unmarshalSSL(ORB orb, TaggedComponent component) {
        if (component.tag!=TAG_SSL_SEC_TRANS.value) {
            throw new INTERNAL();
        }
        return SSLHelper.read(input(orb,component.component_data));        
    }

    /** Unmarshal CORBA encapsulated TLS in tagged component. */
    public static TLS_SEC_TRANS unmarshalTLS(ORB orb, TaggedComponent component) {
        if (component.tag!=TAG_TLS_SEC_TRANS.value) {
            throw new INTERNAL();
        }
        return TLS_SEC_TRANSHelper.read(input(orb,component.component_data));        
    }
    
    
    /** Convenience function for display of a Java 2 byte. */
    public static int us2i(short value) {
    	// Masking drops the sign extension, so (short)-1 shows as 65535.
    	return value & 0xffff;
    }

    public static byte[] utf8encode(String text) {
    	// Null becomes an empty array, so encoding a null name yields a token whose name length is
    	// zero.
    	if (text==null) {
    		return new byte[0];
    	}
    	try {
    		return text.getBytes("UTF8");
    	}
    	catch(UnsupportedEncodingException ex) {
    		throw new INTERNAL(ex.getMessage());
    	}
    }

    public static byte[] encodeGSSExportedName(String value) {
    	byte[] name_data = utf8encode(value);
    	// Size is 4 header bytes, the OID, 4 length bytes and the name; for "bob" with the 8-byte
    	// OID that is 4+4+3+8 = 19 bytes.
    	int len = 4 + 4 + name_data.length + GSSUP_OID.length;
    	byte[] result = new byte[len];
    	result[0] = 0x04; // exported name token
    	result[1] = 0x01; // = 1
    	result[2] = 0x00; // GSS_C_MECH OID token
    	result[3] = (byte) GSSUP_OID.length; // length of next field = 8 
    	for(int i=0; i<GSSUP_OID.length; i++) {
    		result[4+i]=GSSUP_OID[i]; 
    	}
    	int name_len = name_data.length;
    	int idx=4+GSSUP_OID.length;
    	// Writes the name length big-endian, most significant byte first; a length of 300 becomes
    	// 00 00 01 2C.
    	result[idx+0] = (byte) ((name_len>>24) & 0xff);
    	result[idx+1] = (byte) ((name_len>>16) & 0xff);
    	result[idx+2] = (byte) ((name_len>>8) & 0xff);
    	result[idx+3] = (byte) ((name_len>>0) & 0xff);
    	for(int i=0; i<name_len; i++) {
    		result[idx+4+i]=name_data[i]; 
    	}
    	return result;
    }
    
    static String decodeGSSExportedName(byte[] data) {
    	// The shortest accepted token is header, OID and length field with an empty name, which is
    	// 16 bytes.
    	if (data.length < 8 +GSSUP_OID.length) {
    		log.debug("exported name too short len="+data.length);
    		return null;
    	}
    	if ((data[0] != 0x04) || (data[1] != 0x01) || (data[2] != 0x00) || (data[3] != GSSUP_OID.length)) {
    		log.debug("wrong name header");
    		return null;    		
    	}
    	for(int i=0; i<GSSUP_OID.length; i++) {
    		if (data[4+i]!=GSSUP_OID[i]) {
    			log.debug("wrong name OID @ "+i);
    			return null;
    		}
    	}
    	int idx=4+GSSUP_OID.length;
    	// The masks are needed because bytes are signed and the shift sign-extends; without them a
    	// byte of 0x81 would set every higher bit.
    	int i = (data[idx+0]<<24) & 0xff000000;
    	i |= (data[idx+1]<<16) & 0x00ff0000;
    	i |= (data[idx+2]<<8) & 0x0000ff00;
    	i |= (data[idx+3]<<0) & 0x000000ff;
    	// The stated length must equal exactly the bytes left after the length field, so both
    	// trailing and missing bytes are rejected.
    	if (i != data.length-(idx+4)) {
    		log.debug("wrong name length="+i);
    		return null;
    	}

    	try {
    		return new String(data, idx+4, data.length-(idx+4), "UTF8");
    	}
    	catch(UnsupportedEncodingException ex) {
    		throw new INTERNAL(ex.getMessage());
    	}    	
    }
    
    // util
    
    static String der2string(byte[] data) {
    	try {
    		// When DER parsing fails, hex output is returned instead, so the caller always gets
    		// printable text.
    		return (new DerValue(data)).toString();
    	}
    	catch(IOException e) {
    		return HexUtil.byteArrayToHex(data);
    	}
    }
    
    /**
     * Reads a CORBA long as the length and then that many octets; a negative or oversized length
     * raises MARSHAL before any allocation.
     */
    static byte[] uncapsulateByteArray(byte[] data, org.omg.CORBA.ORB orb) {
    	org.omg.CORBA.portable.InputStream in = 
    		Porting.open_encapsulated_input_stream(data, 0, data.length, orb);
		int len = in.read_long();
		if (len < 0 || len > data.length) {
			throw new MARSHAL();
		}
		byte[] name = new byte[len];
		in.read_octet_array(name, 0, len);
		return name;    	
    }
    
    static byte[] uncapsulateByteArray(byte[] data) {
    	// Empty input is returned unchanged instead of failing on the missing length prefix.
    	if (data.length==0) {
    		return data;
    	}
    	ByteArrayInputStream in = new ByteArrayInputStream(data);
    	DataInputStream din = new DataInputStream(in);
		try {
			int len = din.readInt();
			// readInt is big-endian and the bound is the bytes after the prefix, so 00 00 00 02 41
			// 42 yields {41, 42}; extra trailing bytes are ignored, and an early end of stream
			// becomes MARSHAL.
			if (len < 0 || len > data.length - 4) {
				throw new MARSHAL();
			}
			byte[] result = new byte[len];
			din.readFully(result);
			return result;
		} catch (IOException e) {
			throw new MARSHAL();
		} 
    }    
}
