package dk.allavan.corba.core;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.Context;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.SendingContext.CodeBase;

/**
 * Input stream: the CDR reader, mirror of OutputStream. It reads big-endian data unless the
 * sender's byte-order flag said otherwise (swap), and measures padding from the absolute buffer
 * index, or from the start of the encapsulation being read.
 */
public class InputStream extends org.omg.CORBA_2_3.portable.InputStream
        implements DataInputStream {

    static Category log = Category.getInstance(InputStream.class);

    ByteBuffer buf;
    ValueReader reader;
    ORB orb;
    CharConverter converter;
    boolean swap;

    /**
     * Absolute index of the current encapsulation's first byte (its byte-order flag), 0 at top
     * level.
     */
    private int base = 0;
    private String codebase;
    private CodeBase sendingContextRuntime;

    /**
     * Reads buf from its position to its limit.
     * @param swap true for little-endian data
     * @param conv an optional char converter; null gives the default one
     */
    public InputStream(ByteBuffer buf, ORB orb, boolean swap, CharConverter conv) {
        super();
        if (conv == null) {
            conv = CharConverter.getDefaultConverter();
        }
        this.buf = buf;
        this.orb = orb;
        this.swap = swap;
        this.converter = conv;
    }

    public InputStream(ByteBuffer buf, ORB orb, boolean swap) {
        this(buf, orb, swap, null);
    }

    /**
     * A stream over the whole array; an encapsulation's byte-order flag is left to __readEndian.
     */
    public InputStream(byte[] data, ORB orb) {
        this(new ByteBuffer(data, 0, data.length), orb, false, null);
    }

    /**
     * A stream over a profile body, past its byte-order flag.
     */
    public InputStream(TaggedProfile profile, ORB orb) {
        this(profile.profile_data, orb);
        __readEndian();
    }

    /**
     * A stream over a component's data, past its byte-order flag.
     */
    public InputStream(TaggedComponent component, ORB orb) {
        this(component.component_data, orb);
        __readEndian();
    }

    //
    // Buffer access.
    //

    /**
     * Ends a value chunk when due, skips the padding for the alignment and checks that amount
     * bytes follow.
     */
    private void __prepare(int amount, int align) {
        if (reader != null) {
            reader.checkChunk();
        }
        if (align > 1) {
            __align(align);
        }
        __check(amount);
    }

    private void __check(int amount) {
        if (amount < 0 || buf.pos + amount > buf.off + buf.limit) {
            throw new MARSHAL("read of " + amount + " bytes @ " + buf.pos + " beyond end of data");
        }
    }

    private short getShort() {
        byte[] d = buf.data;
        int p = buf.pos;
        buf.pos += 2;
        if (swap) {
            return (short) ((d[p + 1] << 8) | (d[p] & 0xff));
        }
        return (short) ((d[p] << 8) | (d[p + 1] & 0xff));
    }

    private int getInt() {
        byte[] d = buf.data;
        int p = buf.pos;
        buf.pos += 4;
        if (swap) {
            return (d[p + 3] << 24) | (d[p + 2] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p] & 0xff);
        }
        return (d[p] << 24) | (d[p + 1] & 0xff) << 16 | (d[p + 2] & 0xff) << 8 | (d[p + 3] & 0xff);
    }

    private long getLong() {
        long first = getInt() & 0xffffffffL;
        long second = getInt() & 0xffffffffL;
        if (swap) {
            return (second << 32) | first;
        }
        return (first << 32) | second;
    }

    private ValueReader getReader() {
        if (reader == null) {
            reader = new ValueReader(orb, this);
        }
        return reader;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    //
    // Primitive types.
    //

    public boolean read_boolean() {
        __prepare(1, 1);
        return buf.data[buf.pos++] != 0;
    }

    public char read_char() {
        __prepare(1, 1);
        return converter.read_char(this);
    }

    public char read_wchar() {
        return converter.read_wchar(this);
    }

    public byte read_octet() {
        __prepare(1, 1);
        return buf.data[buf.pos++];
    }

    public short read_short() {
        __prepare(2, 2);
        return getShort();
    }

    public short read_ushort() {
        return read_short();
    }

    public int read_long() {
        __prepare(4, 4);
        return getInt();
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        __prepare(8, 8);
        return getLong();
    }

    public long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    public String read_string() {
        return converter.read_string(this);
    }

    public String read_wstring() {
        return converter.read_wstring(this);
    }

    //
    // Arrays: each is checked once and read without padding between elements.
    //

    public void read_boolean_array(boolean[] array, int off, int len) {
        if (len > 0) {
            __prepare(len, 1);
            for (int k = off; k < off + len; k++) {
                array[k] = buf.data[buf.pos++] != 0;
            }
        }
    }

    public void read_char_array(char[] array, int off, int len) {
        if (len > 0) {
            __prepare(len, 1);
            for (int k = off; k < off + len; k++) {
                array[k] = converter.read_char(this);
            }
        }
    }

    public void read_wchar_array(char[] array, int off, int len) {
        for (int k = off; k < off + len; k++) {
            array[k] = read_wchar();
        }
    }

    public void read_octet_array(byte[] array, int off, int len) {
        if (len > 0) {
            __prepare(len, 1);
            System.arraycopy(buf.data, buf.pos, array, off, len);
            buf.pos += len;
        }
    }

    public void read_short_array(short[] array, int off, int len) {
        if (len > 0) {
            __prepare(len * 2, 2);
            for (int k = off; k < off + len; k++) {
                array[k] = getShort();
            }
        }
    }

    public void read_ushort_array(short[] array, int off, int len) {
        read_short_array(array, off, len);
    }

    public void read_long_array(int[] array, int off, int len) {
        if (len > 0) {
            __prepare(len * 4, 4);
            for (int k = off; k < off + len; k++) {
                array[k] = getInt();
            }
        }
    }

    public void read_ulong_array(int[] array, int off, int len) {
        read_long_array(array, off, len);
    }

    public void read_longlong_array(long[] array, int off, int len) {
        if (len > 0) {
            __prepare(len * 8, 8);
            for (int k = off; k < off + len; k++) {
                array[k] = getLong();
            }
        }
    }

    public void read_ulonglong_array(long[] array, int off, int len) {
        read_longlong_array(array, off, len);
    }

    public void read_float_array(float[] array, int off, int len) {
        if (len > 0) {
            __prepare(len * 4, 4);
            for (int k = off; k < off + len; k++) {
                array[k] = Float.intBitsToFloat(getInt());
            }
        }
    }

    public void read_double_array(double[] array, int off, int len) {
        if (len > 0) {
            __prepare(len * 8, 8);
            for (int k = off; k < off + len; k++) {
                array[k] = Double.longBitsToDouble(getLong());
            }
        }
    }

    //
    // Constructed types.
    //

    /**
     * An IOR with no profiles is the nil reference; others become objects of this stream's ORB.
     */
    public org.omg.CORBA.Object read_Object() {
        IOR ior = IORHelper.read(this);
        if (ior.profiles.length == 0) {
            return null;
        }
        if (orb == null) {
            throw new MARSHAL("no ORB to create an object reference with");
        }
        return orb.__createObject(ior);
    }

    /**
     * The reference under a stub of the given class; for an interface the RMI stub naming
     * (package._Name_Stub) is used.
     */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object obj = read_Object();
        if (obj == null || clz.isInstance(obj)) {
            return obj;
        }
        try {
            Class stubClass = clz;
            if (clz.isInterface()) {
                String name = clz.getName();
                int dot = name.lastIndexOf('.');
                stubClass = Util.classForName(name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Stub");
            }
            ObjectImpl stub = (ObjectImpl) stubClass.newInstance();
            stub._set_delegate(((ObjectImpl) obj)._get_delegate());
            return stub;
        }
        catch (Exception ex) {
            throw new MARSHAL("cannot create stub for " + clz.getName());
        }
    }

    public TypeCode read_TypeCode() {
        try {
            // Positions of the typecodes read so far, for indirections back to them.
            return TypeCodeUtil.read(this, new HashMap());
        }
        catch (BadKind ex) {
            throw new BAD_TYPECODE(ex.getMessage());
        }
        catch (Bounds ex) {
            throw new BAD_TYPECODE(ex.getMessage());
        }
    }

    public Any read_any() {
        // The typecode comes first and tells how to read the value after it.
        TypeCode tc = read_TypeCode();
        AnyImpl any = new AnyImpl(orb);
        any.read_value(this, tc);
        return any;
    }

    public Context read_Context() {
        throw new NO_IMPLEMENT();
    }

    public Principal read_Principal() {
        throw new NO_IMPLEMENT();
    }

    public BigDecimal read_fixed() {
        throw new NO_IMPLEMENT();
    }

    public Serializable read_value() {
        return getReader().readValue();
    }

    public Serializable read_value(String rep_id) {
        return getReader().readValue(rep_id);
    }

    public Serializable read_value(Class clz) {
        // A String goes as a boxed wide string (CORBA::WStringValue), not as a value of its class.
        if (clz == String.class)
            return read_value(new org.omg.CORBA.WStringValueHelper());
        return getReader().readValue(clz);
    }

    public Serializable read_value(BoxedValueHelper factory) {
        return getReader().readValue(factory);
    }

    /**
     * Fills a value a ValueFactory has just created, for the value whose header was read last.
     */
    public Serializable read_value(Serializable value) {
        getReader().readValue(value);
        return value;
    }

    /**
     * The discriminator is true for an object reference and false for a value.
     */
    public Object read_abstract_interface() {
        if (read_boolean()) {
            return read_Object();
        }
        return read_value();
    }

    public Object read_abstract_interface(Class clz) {
        if (read_boolean()) {
            return read_Object(clz);
        }
        return read_value(clz);
    }

    //
    // Infrastructure.
    //

    /**
     * Reads an encapsulation's byte-order flag; true means little-endian data follows.
     */
    public void __readEndian() {
        swap = read_boolean();
    }

    public boolean __swap() {
        return swap;
    }

    /**
     * raw reads skip the chunk check; the value reader uses them for chunk sizes and end tags.
     */
    public int __read_long(boolean raw) {
        if (!raw) {
            return read_long();
        }
        __align(4);
        __check(4);
        return getInt();
    }

    public void __align(int alignment) {
        int gap = (buf.pos - base) % alignment;
        if (gap != 0) {
            buf.pos += alignment - gap;
        }
    }

    public void __skip(int amount) {
        __check(amount);
        buf.pos += amount;
    }

    public int __position() {
        return buf.pos;
    }

    public void __position(int pos) {
        buf.pos = pos;
    }

    /**
     * Enters an encapsulation in place: its length, then its byte-order flag. The returned state
     * goes to __finishEncapsulation.
     */
    int[] __beginEncapsulation() {
        int length = read_ulong();
        __check(length);
        int[] state = new int[] { base, swap ? 1 : 0, buf.pos + length };
        base = buf.pos;
        __readEndian();
        return state;
    }

    /**
     * Leaves the encapsulation: byte order and base are restored and reading resumes after it,
     * whether or not all of it was read.
     */
    void __finishEncapsulation(int[] state) {
        base = state[0];
        swap = state[1] != 0;
        buf.pos = state[2];
    }

    public void __setORB(ORB orb) {
        this.orb = orb;
    }

    public void __setCharConverter(CharConverter converter) {
        this.converter = converter;
    }

    public CharConverter __getCharConverter() {
        return converter;
    }

    public void __setCodeBase(String codebase) {
        this.codebase = codebase;
    }

    public String __getCodeBase() {
        return codebase;
    }

    public void __setSendingContextRuntime(CodeBase runtime) {
        this.sendingContextRuntime = runtime;
    }

    public CodeBase __getSendingContextRuntime() {
        return sendingContextRuntime;
    }

    public String[] _truncatable_ids() {
        throw new NO_IMPLEMENT();
    }

    //
    // DataInputStream.
    //

    public Object read_Abstract() {
        return read_abstract_interface();
    }

    public Serializable read_Value() {
        return read_value();
    }

    public void read_any_array(AnySeqHolder seq, int offset, int length) {
        for (int k = 0; k < length; k++) {
            seq.value[offset + k] = read_any();
        }
    }

    public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
        read_boolean_array(seq.value, offset, length);
    }

    public void read_char_array(CharSeqHolder seq, int offset, int length) {
        read_char_array(seq.value, offset, length);
    }

    public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
        read_wchar_array(seq.value, offset, length);
    }

    public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
        read_octet_array(seq.value, offset, length);
    }

    public void read_short_array(ShortSeqHolder seq, int offset, int length) {
        read_short_array(seq.value, offset, length);
    }

    public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
        read_ushort_array(seq.value, offset, length);
    }

    public void read_long_array(LongSeqHolder seq, int offset, int length) {
        read_long_array(seq.value, offset, length);
    }

    public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
        read_ulong_array(seq.value, offset, length);
    }

    public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
        read_ulonglong_array(seq.value, offset, length);
    }

    public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
        read_longlong_array(seq.value, offset, length);
    }

    public void read_float_array(FloatSeqHolder seq, int offset, int length) {
        read_float_array(seq.value, offset, length);
    }

    public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
        read_double_array(seq.value, offset, length);
    }
}
