/*
 * Marshals CORBA values into a growable ByteBuffer using CDR-style alignment and big-endian byte
 * order marking. Each boolean, octet and numeric write first calls __ensureCapacity, which applies
 * any pending __alignNext request, pads to the element's natural alignment and grows the buffer.
 * Characters and strings are delegated to the CharConverter, and valuetypes to a ValueWriter
 * created on first use; once that writer exists, it is also consulted whenever the buffer is full.
 * Encapsulations nest through __beginEncapsulation and __finishEncapsulation, which must be called
 * in matched pairs because the returned state restores the outer base.
 */
package dk.allavan.corba.core;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Output stream.
 *
 */
public class OutputStream extends org.omg.CORBA_2_3.portable.OutputStream
        implements DataOutputStream {

    static Category log = Category.getInstance(OutputStream.class);

    /**
     * Position marks the write point; the buffer is grown on demand by the __ensureCapacity
     * methods.
     */
    ByteBuffer buf;
    /**
     * Stays null until the first valuetype or abstract-interface value is written; after that,
     * __ensureCapacity calls its checkBeginChunk whenever the buffer has no space left.
     */
    ValueWriter writer;
    ORB orb;
    CharConverter converter;
    /**
     * One-shot alignment request set by __alignNext; it is cleared by the next __ensureCapacity
     * call, so it affects only one write.
     */
    int alignNext;
    private Object context;

    /**
     * Create a new outputstream.
     * @param buf initial buffer
     * @param r orb
     * @param conv an optional char converter
     */
    public OutputStream(ByteBuffer buf, ORB r, CharConverter conv) {
        super();
        // A null buffer is replaced by an empty one, and a null converter by the default
        // converter, so later writes never need to test either field.
        if (buf == null) {
            buf = new ByteBuffer(0);
        }
        if (conv == null) {
            conv = CharConverter.getDefaultConverter();
        }
        this.buf = buf;
        this.orb = r;
        this.converter = conv;
    }

    /**
     * Create a new outputstream without an ORB.
     * @param buf initial buffer
     * @param conv an optional character converter
     */
    public OutputStream(ByteBuffer buf, CharConverter conv) {
        this(buf, null, conv);
    }

    /**
     * Create a new output stream with a default start buffer and
     * default character conversion.
     */
    public OutputStream() {
        // Starts with a 128-byte array and zero position and limit; the buffer grows when more
        // room is needed.
        this(new ByteBuffer(new byte[128], 0, 0), null, null);
    }

    /**
     * Position at which the current encapsulation's byte-order flag sits, or 0 outside any
     * encapsulation; offsets for alignment are measured from here when Util.align0 is set.
     */
    private int base = 0;

    //
    // Encapsulation management.
    //
    static final boolean BIG_ENDIAN_VALUE = false;
    static final boolean LITTLE_ENDIAN_VALUE = true;

    /**
     * Begin an encapsulation.
     * @return a long holding the size/position of the encapsulation,
     * as well as the size/position of the previous encapsulation, if any.
     */
    long __beginEncapsulation() {
        // Packs the outer base into the high 32 bits; the low 32 bits will hold the position of
        // the length placeholder, so nested encapsulations can restore their parent.
        long old_base = ((long) base) << 32;
        // Writes the outer base as a placeholder where the length will later go;
        // __finishEncapsulation reads it back to confirm the calls were paired correctly.
        write_long(base);
        base = buf.pos;
        __writeEndian();
        // write_long has aligned the placeholder, so it begins 4 bytes before base. For example,
        // beginning at position 8 with base 0 writes bytes 8 to 11, sets base to 12, and returns
        // 8.
        return old_base | (base - 4);
    }

    /**
     * Close an encapsulation
     * @param state the value returned by __beginEncapsulation
     */
    void __finishEncapsulation(long state) {
        int start = (int) (state & (long) 0xffffffff);
        base = (int) (state >> 32 & (long) 0xffffffff);
        // Length counts everything after the 4-byte placeholder. Continuing the example, if the
        // position is 20 at the finish, the size is 20 - 8 - 4 = 8, covering the endian byte and
        // the content.
        int size = buf.pos - start - 4;
        buf.array();
        // Reads the placeholder back as a big-endian int; it must equal the restored outer base,
        // or the begin and finish calls were not properly nested.
        int check_base = (buf.data[start + 0] << 24 |
                buf.data[start + 1] << 16 & 0xff0000 |
                buf.data[start + 2] << 8 & 0xff00 |
                buf.data[start + 3] & 0xff);
        if (base != check_base) {
            throw new INTERNAL("encapsulation mismatch @ " + start);
        }
        // Overwrites the placeholder with the size in big-endian order.
        buf.data[start++] = (byte) (size >>> 24);
        buf.data[start++] = (byte) (size >>> 16);
        buf.data[start++] = (byte) (size >>>  8);
        buf.data[start  ] = (byte) (size);
    }

    /**
     * Check that there is enough space for the specified number of bytes.
     * @param amount the minimum number of bytes.
     */
    void __ensureCapacity(int amount) {
        // A pending __alignNext takes over even for one-byte writes, and is cleared before
        // delegating so the aligned overload does not apply it a second time.
        if (this.alignNext > 0) {
            int align = alignNext;
            alignNext = 0;
            __ensureCapacity(amount, align);
        }
        else {
            // When the buffer is full and values are being written, the value writer is given a
            // chance to act before the buffer grows.
            if (buf.hasRemaining() == false && writer != null) {
                checkBeginChunk();
            }
            if (buf.remaining() < amount) {
                buf.grow(amount);
            }
        }
    }

    /**
     * Check that there is enough space for the specified number of bytes.
     * @param amount the minimum number of bytes.
     * @param align the natural alignment for the element
     */
    void __ensureCapacity(int amount, int align) {
        // Alignment is used as a modulus below, so zero or a negative value is refused.
        if (align <= 0) {
            throw new IllegalStateException("bad alignment " + align);
        }
        if (buf.hasRemaining() == false && writer != null) {
            checkBeginChunk();
        }
        if (alignNext > 0) {
            // The larger of the pending and natural alignments wins. For example, __alignNext(8)
            // followed by write_long pads to 8, not 4.
            align = (alignNext > align) ? alignNext : align;
            alignNext = 0;
        }
        if (Util.align0) {
            // Alignment is measured relative to the current encapsulation. For example, with base
            // 12, position 17 and align 4, the relative offset is 5, so the gap is 3 and writing
            // starts at 20, which is relative offset 8.
            int pos = buf.pos - base;
            int gap = 0;
            if ((pos % align) != 0) {
                gap = align - (pos % align);
            }
            // Room is reserved for both the padding and the element before the padding is skipped.
            int needed = gap + amount - buf.remaining();
            if (needed > 0) {
                buf.grow(needed);
            }
            buf.advance(gap);
        }
        else {
            // Without Util.align0, alignment is measured against the absolute buffer position
            // instead of the encapsulation base.
            int loc = buf.position();
            if ((loc % align) == 0) {
                int space_needed = amount - buf.remaining();
                if (space_needed > 0) {
                    buf.grow(space_needed);
                }
            }
            else {
                int gap = align - (loc % align);
                int space_needed = amount + gap - buf.remaining();
                if (space_needed > 0) {
                    buf.grow(space_needed);
                }
                buf.advance(gap);
            }
            // Sanity checks after padding; a failure raises INTERNAL.
            if (buf.position() % align != 0) {
                throw new INTERNAL("bad alignment");
            }
            if (buf.remaining() < amount) {
                throw new INTERNAL("bad alignment");
            }
        }
    }

    private void checkBeginChunk() {
        if (writer == null) {
            throw new IllegalStateException("no writer");
        }
        writer.checkBeginChunk();
    }

    /**
     * Creates the value writer on first use. From then on, writer is non-null, which turns on the
     * checkBeginChunk calls in __ensureCapacity.
     */
    private ValueWriter getWriter() {
        if (writer == null) {
            writer = new ValueWriter(this);
        }
        return writer;
    }

    public void write(byte v) {
        write_octet(v);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // The input stream reads from a flipped duplicate of the buffer, so it sees the bytes
        // written so far.
        return new InputStream(
                buf.duplicate().flip(),
                orb,
                false,
                converter
        );
    }

    public void write_boolean(boolean v) {
        __ensureCapacity(1);
        buf.putByte((v ? (byte) 1 : (byte) 0));
    }

    public void write_char(char v) {
        converter.write_char(this, v);
    }

    public void write_wchar(char v) {
        converter.write_wchar(this, v);
    }

    public void write_octet(byte v) {
        __ensureCapacity(1);
        buf.putByte(v);
    }

    public void write_short(short v) {
        __ensureCapacity(2, 2);
        buf.putShort(v);
    }

    public void write_ushort(short v) {
        write_short(v);
    }

    public void write_long(int v) {
        __ensureCapacity(4, 4);
        buf.putInt(v);
    }

    public void write_ulong(int v) {
        write_long(v);
    }

    public void write_longlong(long v) {
        __ensureCapacity(8, 8);
        buf.putLong(v);
    }

    public void write_ulonglong(long v) {
        write_longlong(v);
    }

    public void write_float(float v) {
        __ensureCapacity(4, 4);
        buf.putFloat(v);
    }

    public void write_double(double v) {
        __ensureCapacity(8, 8);
        buf.putDouble(v);
    }

    public void write_string(String s) {
        converter.write_string(this, s);
    }

    @Override
    public void write_wstring(String wstring_value) {
        converter.write_wstring(this, wstring_value);
    }

    @Override
    public void write_boolean_array(boolean[] array, int off, int off_len) {
        if (off_len > 0) {
            // Reserves room for the whole run at once; each element then takes one byte, with no
            // alignment.
            __ensureCapacity(off_len);
            for (int k = off; k < off + off_len; k++) {
                buf.putByte(array[k] ? (byte) 1 : (byte) 0);
            }
        }
    }

    public void write_char_array(char[] array, int off, int off_len) {
        if (off_len > 0) {
            // Reserves one byte per char up front, but the actual encoding, and therefore the real
            // size, is decided by the converter for each character.
            __ensureCapacity(off_len);
            for (int k = off; k < off + off_len; k++) {
                write_char(array[k]);
            }
        }
    }

    public void write_wchar_array(char[] array, int off, int off_len) {
        if (off_len > 0) {
            // Reserves two bytes per wide char up front; as with narrow chars, each character is
            // then written by the converter.
            __ensureCapacity(off_len * 2);
            for (int k = off; k < off + off_len; k++) {
                write_wchar(array[k]);
            }
        }
    }

    public void write_octet_array(byte[] array, int off, int off_len) {
        if (off_len > 0) {
            __ensureCapacity(off_len);
            buf.put(array, off, off_len);
        }
    }

    public void write_short_array(short[] array, int off, int off_len) {
        if (off_len > 0) {
            // Aligns and reserves the whole run once; the per-element writes then find the
            // position already aligned, so they add no padding between elements.
            __ensureCapacity(off_len * 2, 2);
            for (int k = off; k < off + off_len; k++) {
                write_short(array[k]);
            }
        }
    }

    public void write_ushort_array(short[] array, int off, int off_len) {
        write_short_array(array, off, off_len);
    }

    public void write_long_array(int[] array, int off, int off_len) {
        if (off_len > 0) {
            __ensureCapacity(off_len * 4, 4);
            for (int k = off; k < off + off_len; k++) {
                write_long(array[k]);
            }
        }
    }

    public void write_ulong_array(int[] array, int off, int off_len) {
        write_long_array(array, off, off_len);
    }

    public void write_longlong_array(long[] array, int off, int off_len) {
        if (off_len > 0) {
            __ensureCapacity(off_len * 8, 8);
            for (int k = off; k < off + off_len; k++) {
                write_longlong(array[k]);
            }
        }
    }

    public void write_ulonglong_array(long[] array, int off, int off_len) {
        write_longlong_array(array, off, off_len);
    }

    public void write_float_array(float[] array, int off, int off_len) {
        if (off_len > 0) {
            __ensureCapacity(off_len * 4, 4);
            for (int k = off; k < off + off_len; k++) {
                write_float(array[k]);
            }
        }
    }

    public void write_double_array(double[] array, int off, int off_len) {
        if (off_len > 0) {
            __ensureCapacity(off_len * 8, 8);
            for (int k = off; k < off + off_len; k++) {
                write_double(array[k]);
            }
        }
    }

    public void write_Object(org.omg.CORBA.Object o) {
        if (o == null) {
            // A nil reference is written as an empty type id followed by a zero profile count.
            write_string("");
            write_ulong(0);
        }
        else if (o instanceof LocalObject) {
            throw new MARSHAL("cannot marshal local object");
        }
        else {
            // Non-local references have their IOR marshalled by their ObjectDelegate.
            ObjectDelegate d = (ObjectDelegate) ((ObjectImpl) o)._get_delegate();
            d.__marshalIOR(this);
        }
    }

    public void write_TypeCode(TypeCode v_tc) {
        if (v_tc == null) {
            throw new BAD_TYPECODE("null typecode");
        }
        try {
            // A new map is passed for each top-level typecode; the BadKind and Bounds checked
            // exceptions are reported as BAD_TYPECODE.
            TypeCodeUtil.write(this, v_tc, new HashMap());
        }
        catch (BadKind ex) {
            throw new BAD_TYPECODE(ex.getMessage());
        }
        catch (Bounds ex) {
            throw new BAD_TYPECODE(ex.getMessage());
        }
    }

    public void write_any(Any v_a) {
        // The typecode is written first, then the value, which is encoded according to that
        // typecode.
        write_TypeCode(v_a.type());
        v_a.write_value(this);
    }

    public void write_Context(Context v_ctx, ContextList v_cts) {
        throw new NO_IMPLEMENT();
    }

    public void write_Principal(Principal v_p) {
        throw new NO_IMPLEMENT();
    }

    public void write_fixed(BigDecimal v_b) {
        throw new NO_IMPLEMENT();
    }

    public void write_value(Serializable v_s) {
        getWriter().writeValue(v_s, (String) null);
    }

    public void write_value(Serializable v_s, String v_id) {
        getWriter().writeValue(v_s, v_id);
    }

    public void write_value(Serializable v_s, Class v_class) {
        getWriter().writeValue(v_s, v_class);
    }

    public void write_value(Serializable v_s, BoxedValueHelper v_helper) {
        getWriter().writeValue(v_s, v_helper);
    }

    public void write_abstract_interface(Object o) {
        if (o == null) {
            // A null is written as the false discriminator followed by a zero long in place of a
            // value.
            write_boolean(false);
            write_long(0);
        }
        else if (o instanceof org.omg.CORBA.Object) {
            // The discriminator is true for an object reference and false for a value; anything
            // that is neither is rejected with MARSHAL.
            write_boolean(true);
            write_Object((org.omg.CORBA.Object) o);
        }
        else if (o instanceof Serializable) {
            write_boolean(false);
            getWriter().writeValue((Serializable) o, (String) null);
        }
        else {
            throw new MARSHAL("not a valid abstract object: "
                    + o.getClass().getName());
        }
    }

    //
    // Infrastructure.
    //

    public void __writeEndian() {
        write_boolean(BIG_ENDIAN_VALUE);
    }

    public void __align(int alignment) {
        // Requesting zero bytes pads the position to the given alignment without reserving any
        // data space.
        __ensureCapacity(0, alignment);
    }

    public byte[] __getByteArray() {
        return buf.getByteArray();
    }

    public void __alignNext(int alignment) {
        alignNext = alignment;
    }

    void __setContext(Object ctx) {
        this.context = ctx;
    }

    Object __getContext() {
        return context;
    }

    public String[] _truncatable_ids() {
        throw new NO_IMPLEMENT();
    }

    //
    // DataOutputStream.
    //

    public void write_Abstract(Object o) {
        write_abstract_interface(o);
    }

    public void write_Value(Serializable v_s) {
        write_value(v_s);
    }

    public void write_any_array(Any[] array, int off, int off_len) {
        // Unlike the primitive array writers, this has no length guard; a zero or negative length
        // simply writes nothing.
        for (int k = 0; k < off_len; k++) {
            write_any(array[k + off]);
        }
    }

}
