package dk.allavan.corba.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.StreamableValue;

/**
 * CDR rules of the ORB's streams: natural alignment, byte order, encapsulations and typecodes.
 */
class CDRTest
{
    /**
     * Each value starts at a multiple of its size, counted from the start of the stream.
     */
    @Test
    void valuesAreAlignedToTheirSize()
    {
        OutputStream out = new OutputStream();
        out.write_octet((byte) 1);
        out.write_long(0x01020304);
        out.write_octet((byte) 2);
        out.write_short((short) 0x0506);
        out.write_double(1.0);
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 1, 2, 3, 4, 2, 0, 5, 6, 0, 0, 0, 0,
                0x3f, (byte) 0xf0, 0, 0, 0, 0, 0, 0 }, out.__getByteArray());
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(0x01020304, in.read_long());
        assertEquals(2, in.read_octet());
        assertEquals(0x0506, in.read_short());
        assertEquals(1.0, in.read_double());
    }

    /**
     * An encapsulation whose flag says little-endian is read in that byte order; its padding
     * counts from the flag.
     */
    @Test
    void littleEndianEncapsulation()
    {
        byte[] data = { 1, 0, 0, 0, 4, 3, 2, 1, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xf0, 0x3f };
        InputStream in = new InputStream(data, null);
        in.__readEndian();
        assertEquals(0x01020304, in.read_long());
        assertEquals(0x0506, in.read_short());
        assertEquals(1.0, in.read_double());
    }

    @Test
    void readingPastTheEndIsMarshal()
    {
        OutputStream out = new OutputStream();
        out.write_ulong(100);
        out.write_octet((byte) 'a');
        InputStream in = (InputStream) out.create_input_stream();
        assertThrows(MARSHAL.class, () -> in.read_string());
    }

    /**
     * A typecode written at an odd position keeps the padding inside its encapsulations right,
     * and a recursive struct comes back through an indirection to itself; it may then be a member
     * of a new struct.
     */
    @Test
    void recursiveTypeCodeRoundTrip()
    {
        TypeCode node = TypeCodeUtil.create_struct_tc("IDL:test/Node:1.0", "Node", new StructMember[] {
                new StructMember("value", TypeCodeUtil.get_primitive_tc(TCKind.tk_double), null),
                new StructMember("children", TypeCodeUtil.create_sequence_tc(0,
                        TypeCodeUtil.create_recursive_tc("IDL:test/Node:1.0")), null) });
        OutputStream out = new OutputStream();
        out.write_octet((byte) 7);
        out.write_TypeCode(node);
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(7, in.read_octet());
        TypeCode read = in.read_TypeCode();
        assertTrue(read.equal(node));
        TypeCode tree = TypeCodeUtil.create_struct_tc("IDL:test/Tree:1.0", "Tree", new StructMember[] {
                new StructMember("root", read, null) });
        try {
            assertSame(read, read.member_type(1).content_type());
            assertEquals(TCKind.tk_double, read.member_type(0).kind());
            assertSame(read, tree.member_type(0));
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * A truncatable value is written in chunks and closed by its end tag; the data after it and
     * after a nested value stay in place, also when the reader knows only the base type.
     */
    @Test
    void chunkedValuesRoundTrip()
    {
        OutputStream out = new OutputStream();
        out.write_value(new Derived(1, new Derived(2, null, 3), 4));
        out.write_long(5);
        out.write_value(new Derived(6, new Derived(7, null, 8), 9));
        out.write_long(10);
        InputStream in = (InputStream) out.create_input_stream();
        Derived d = (Derived) in.read_value(Derived.class);
        assertEquals(1, d.a);
        assertEquals(2, d.nested.a);
        assertEquals(3, d.nested.b);
        assertEquals(4, d.b);
        assertEquals(5, in.read_long());
        assertEquals(6, ((Base) in.read_value(Base.class)).a);
        assertEquals(10, in.read_long());
    }

    public static class Base implements StreamableValue
    {
        int a;

        public String[] _truncatable_ids()
        {
            return new String[] { "IDL:test/Base:1.0" };
        }

        public TypeCode _type()
        {
            return null;
        }

        public void _read(org.omg.CORBA.portable.InputStream in)
        {
            a = in.read_long();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out)
        {
            out.write_long(a);
        }
    }

    public static class Derived extends Base
    {
        Derived nested;
        int b;

        public Derived()
        {
        }

        Derived(int a, Derived nested, int b)
        {
            this.a = a;
            this.nested = nested;
            this.b = b;
        }

        public String[] _truncatable_ids()
        {
            return new String[] { "IDL:test/Derived:1.0", "IDL:test/Base:1.0" };
        }

        public void _read(org.omg.CORBA.portable.InputStream in)
        {
            super._read(in);
            nested = (Derived) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(Derived.class);
            b = in.read_long();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out)
        {
            super._write(out);
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(nested, Derived.class);
            out.write_long(b);
        }
    }

    /**
     * A struct in an any is kept as its value and written out again in the new stream's
     * alignment.
     */
    @Test
    void anyWithStructRoundTrip()
    {
        TypeCode tc = TypeCodeUtil.create_struct_tc("IDL:test/S:1.0", "S", new StructMember[] {
                new StructMember("c", TypeCodeUtil.get_primitive_tc(TCKind.tk_char), null),
                new StructMember("l", TypeCodeUtil.get_primitive_tc(TCKind.tk_longlong), null) });
        OutputStream value = new OutputStream();
        value.write_char('x');
        value.write_longlong(-3);
        Any any = new AnyImpl(null);
        any.read_value(value.create_input_stream(), tc);
        OutputStream out = new OutputStream();
        out.write_octet((byte) 1);
        out.write_any(any);
        InputStream in = (InputStream) out.create_input_stream();
        in.read_octet();
        Any read = in.read_any();
        assertTrue(read.equal(any));
        org.omg.CORBA.portable.InputStream fields = read.create_input_stream();
        assertEquals('x', fields.read_char());
        assertEquals(-3, fields.read_longlong());
    }

    /**
     * A value read into an any under an alias of a primitive typecode is extracted with the
     * primitive's method.
     */
    @Test
    void aliasedValueInAnyIsExtracted()
    {
        TypeCode count = TypeCodeUtil.create_alias_tc("IDL:test/Count:1.0", "Count",
                TypeCodeUtil.get_primitive_tc(TCKind.tk_long));
        OutputStream value = new OutputStream();
        value.write_long(42);
        Any any = new AnyImpl(null);
        any.read_value(value.create_input_stream(), count);
        assertEquals(42, any.extract_long());
    }

    /**
     * Chars above 127 and wide chars with a byte of 0x80 or above come back as written.
     */
    @Test
    void charsAbove127RoundTrip()
    {
        OutputStream out = new OutputStream();
        out.write_string("caf\u00e9");
        out.write_wchar('\u00e9');
        out.write_wchar('\u20ac');
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals("caf\u00e9", in.read_string());
        assertEquals('\u00e9', in.read_wchar());
        assertEquals('\u20ac', in.read_wchar());
    }

    static class Point implements java.io.Serializable
    {
        int x = 5;
    }

    /**
     * An RMI value read without its class is loaded by its repository id, where the '$' of a
     * nested class's name is written as \\U0024.
     */
    @Test
    void nestedClassValueIsLoadedByItsRepositoryId()
    {
        OutputStream out = new OutputStream();
        out.write_value(new Point());
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(5, ((Point) in.read_value()).x);
    }
}
