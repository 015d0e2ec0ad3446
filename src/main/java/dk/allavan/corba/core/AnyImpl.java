/*
 * Holds one CORBA any value, either as CDR bytes in a private growable stream or as the Java
 * object itself; object references, values, abstract interfaces and inserted Streamables take the
 * object form. Every insert replaces the typecode and both stores, so at most one of data and
 * object is set at a time. Extraction checks the unaliased kind and reads a fresh input stream
 * over data, so extracting twice gives the same value. read_value and write_value move values
 * between streams with copy, which walks the typecode and re-marshals element by element. equal
 * compares two anys by marshalling both and comparing the bytes.
 */
package dk.allavan.corba.core;

import java.io.Serializable;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.StreamableValue;

/**
 * Any of this ORB. The value is kept in CDR in a private stream, except object references,
 * values and inserted Streamables, which are kept as the objects themselves.
 */
public class AnyImpl extends Any
{
    /**
     * Passed to each stream this any creates; a stream gets it as this package's ORB only when it
     * is one, and null otherwise.
     */
    private final org.omg.CORBA.ORB orb;
    /**
     * Starts as tk_null, the empty any, which write_value accepts with nothing to write.
     */
    private TypeCode type;
    /**
     * Non-null only while the value is held as CDR bytes; it is null after type(), after an object
     * insert, or after read_value of an object kind.
     */
    private dk.allavan.corba.core.OutputStream data;
    /**
     * Holds an object reference, value, abstract interface or Streamable; a Streamable here takes
     * priority over the typecode in write_value.
     */
    private Object object;

    AnyImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
        this.type = TypeCodeUtil.get_primitive_tc(TCKind.tk_null);
    }

    private dk.allavan.corba.core.OutputStream newStream()
    {
        // Each call gives an independent stream with a 64-byte starting buffer, so two values
        // never share storage.
        return new dk.allavan.corba.core.OutputStream(new ByteBuffer(64), orb instanceof ORB ? (ORB) orb : null, null);
    }

    /**
     * Starts a new value of the given primitive kind and returns the stream to write it to.
     */
    private dk.allavan.corba.core.OutputStream start(TCKind kind)
    {
        // Sets a primitive typecode, so any alias or bounded typecode set earlier is replaced;
        // object is cleared so a stale Streamable cannot shadow the new value in write_value.
        type = TypeCodeUtil.get_primitive_tc(kind);
        object = null;
        data = newStream();
        return data;
    }

    /**
     * The value's stream, after checking that it is of the given kind.
     */
    private InputStream value(TCKind kind)
    {
        // Both checks matter, since after type(t) the kind can match while data is null; for
        // example, type(a tk_long typecode) followed by extract_long throws BAD_OPERATION even
        // though the kinds agree.
        if (realKind() != kind || data == null)
            throw new BAD_OPERATION("any holds no " + kind.value() + " but " + realKind().value());
        return data.create_input_stream();
    }

    /**
     * The kind of the type, with aliases resolved.
     */
    private TCKind realKind()
    {
        try {
            // BadKind from resolving an alias is turned into the unchecked BAD_OPERATION, so
            // callers need not declare it.
            return TypeCodeUtil.unalias(type).kind();
        } catch (BadKind ex) {
            throw new BAD_OPERATION(ex.getMessage());
        }
    }

    /**
     * Kinds listed here are held in object, never as bytes; read_value and write_value branch on
     * this set, and copy handles the same four kinds through readObject and writeObject.
     */
    private static boolean heldAsObject(TypeCode tc)
    {
        switch (tc.kind().value()) {
        case TCKind._tk_objref:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
        case TCKind._tk_abstract_interface:
            return true;
        }
        return false;
    }

    public boolean equal(Any a)
    {
        // The typecodes must be equal first; both values are then marshalled into fresh streams,
        // so object references and values are compared by their encodings, not by Java equality.
        if (!type.equal(a.type()))
            return false;
        dk.allavan.corba.core.OutputStream mine = newStream();
        dk.allavan.corba.core.OutputStream other = newStream();
        write_value(mine);
        a.write_value(other);
        return Arrays.equals(mine.__getByteArray(), other.__getByteArray());
    }

    public TypeCode type()
    {
        return type;
    }

    /**
     * Sets the type and drops the value.
     */
    public void type(TypeCode t)
    {
        // Dropping the value means a later write_value throws BAD_OPERATION unless the new type is
        // tk_null or tk_void.
        type = t;
        data = null;
        object = null;
    }

    public void read_value(InputStream is, TypeCode t) throws MARSHAL
    {
        type = t;
        data = null;
        object = null;
        try {
            // The typecode is stored as given, but the choice between bytes and object uses the
            // resolved kind; an alias of an interface type, for example, still reads an object
            // reference.
            TypeCode real = TypeCodeUtil.unalias(t);
            if (heldAsObject(real)) {
                object = readObject(is, real);
            } else {
                data = newStream();
                // copy re-marshals the value into a stream owned by this any, so nothing of the
                // source stream's position or alignment is kept.
                copy(t, is, data);
            }
        } catch (BadKind ex) {
            // Checked typecode errors become MARSHAL, the exception this method declares.
            throw new MARSHAL(ex.getMessage());
        } catch (Bounds ex) {
            throw new MARSHAL(ex.getMessage());
        }
    }

    public void write_value(OutputStream os)
    {
        try {
            // A Streamable is tested first because insert_Streamable stores it under its own
            // typecode, whose kind may be one that the later branches would look up in data, where
            // nothing is stored.
            if (object instanceof Streamable) {
                ((Streamable) object)._write(os);
            } else if (heldAsObject(TypeCodeUtil.unalias(type))) {
                writeObject(os, TypeCodeUtil.unalias(type), object);
            } else if (data != null) {
                copy(type, data.create_input_stream(), os);
            } else if (type.kind() != TCKind.tk_null && type.kind() != TCKind.tk_void) {
                throw new BAD_OPERATION("any has no value");
            }
        } catch (BadKind ex) {
            throw new MARSHAL(ex.getMessage());
        } catch (Bounds ex) {
            throw new MARSHAL(ex.getMessage());
        }
    }

    public OutputStream create_output_stream()
    {
        // Returns an empty stream that is not tied to this any; writing to it does not change the
        // value.
        return newStream();
    }

    public InputStream create_input_stream()
    {
        // Byte-held values are read directly; object-held values and Streamables are marshalled
        // now into a temporary stream, so the returned stream reflects the value as it is at this
        // call.
        if (data != null)
            return data.create_input_stream();
        dk.allavan.corba.core.OutputStream out = newStream();
        write_value(out);
        return out.create_input_stream();
    }

    private static Object readObject(InputStream is, TypeCode tc) throws BadKind
    {
        // tk_value falls to the default branch, and a value box is read against the typecode's
        // repository id; every branch but objref needs a CORBA_2_3 stream, or the cast fails.
        switch (tc.kind().value()) {
        case TCKind._tk_objref:
            return is.read_Object();
        case TCKind._tk_abstract_interface:
            return ((org.omg.CORBA_2_3.portable.InputStream) is).read_abstract_interface();
        case TCKind._tk_value_box:
            return ((org.omg.CORBA_2_3.portable.InputStream) is).read_value(tc.id());
        default:
            return ((org.omg.CORBA_2_3.portable.InputStream) is).read_value();
        }
    }

    private static void writeObject(OutputStream os, TypeCode tc, Object value) throws BadKind
    {
        // Mirrors readObject case by case, so a value written here reads back through the same
        // branch; value is cast to the Java type that each kind expects.
        switch (tc.kind().value()) {
        case TCKind._tk_objref:
            os.write_Object((org.omg.CORBA.Object) value);
            break;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_abstract_interface(value);
            break;
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value((Serializable) value, tc.id());
            break;
        default:
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value((Serializable) value);
        }
    }

    /**
     * Moves one value of type tc from in to out, element by element, so that each side keeps
     * its own alignment and byte order.
     */
    static void copy(TypeCode tc, InputStream in, OutputStream out) throws BadKind, Bounds
    {
        // Aliases are resolved at every level because member and content typecodes can be aliases
        // too. For example, struct {short a; long b;} read from offset 0 takes a from bytes 0–1,
        // skips two padding bytes and takes b from bytes 4–7, while the output pads b to its own
        // 4-byte boundary wherever it lands.
        TypeCode real = TypeCodeUtil.unalias(tc);
        switch (real.kind().value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            out.write_long(in.read_long());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(in.read_longlong());
            break;
        case TCKind._tk_float:
            out.write_float(in.read_float());
            break;
        case TCKind._tk_double:
            out.write_double(in.read_double());
            break;
        case TCKind._tk_boolean:
            out.write_boolean(in.read_boolean());
            break;
        case TCKind._tk_char:
        // Both kinds are a single octet, so they share one byte-for-byte copy.
        case TCKind._tk_octet:
            // a char is one octet on the wire; copied as such it may also be NUL
            out.write_octet(in.read_octet());
            break;
        case TCKind._tk_wchar:
            out.write_wchar(in.read_wchar());
            break;
        case TCKind._tk_string:
            out.write_string(in.read_string());
            break;
        case TCKind._tk_wstring:
            out.write_wstring(in.read_wstring());
            break;
        case TCKind._tk_any:
            out.write_any(in.read_any());
            break;
        case TCKind._tk_TypeCode:
            out.write_TypeCode(in.read_TypeCode());
            break;
        case TCKind._tk_objref:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
        case TCKind._tk_abstract_interface:
            writeObject(out, real, readObject(in, real));
            break;
        case TCKind._tk_except:
            // An exception's encoding starts with its repository id string; the fall-through then
            // copies its members as for a struct.
            out.write_string(in.read_string());
            // members follow as in a struct
        case TCKind._tk_struct:
            for (int i = 0; i < real.member_count(); i++)
                copy(real.member_type(i), in, out);
            break;
        case TCKind._tk_union: {
            // The discriminator is copied first and kept as a long to pick the member; for
            // example, discriminator 2 with label 1 at index 0 and label 2 at index 1 selects
            // index 1.
            long disc = copyDiscriminator(TypeCodeUtil.unalias(real.discriminator_type()), in, out);
            int selected = real.default_index();
            for (int i = 0; i < real.member_count(); i++) {
                // The default member is skipped in the label search, because its label is only a
                // placeholder; when nothing matches, the selection stays at default_index.
                if (i != real.default_index() && discriminatorValue(real.member_label(i)) == disc) {
                    selected = i;
                    break;
                }
            }
            // default_index is -1 when the union has no default, so an unmatched discriminator
            // copies no member.
            if (selected != -1)
                copy(real.member_type(selected), in, out);
            break;
        }
        case TCKind._tk_sequence: {
            // The element count is copied ahead of the elements, and each element is then copied
            // through the content type.
            int length = in.read_ulong();
            out.write_ulong(length);
            for (int i = 0; i < length; i++)
                copy(real.content_type(), in, out);
            break;
        }
        case TCKind._tk_array:
            // Arrays carry no count on the wire; the length comes from the typecode.
            for (int i = 0; i < real.length(); i++)
                copy(real.content_type(), in, out);
            break;
        default:
            // Kinds not listed above, such as tk_fixed and tk_longdouble, cannot be copied.
            throw new NO_IMPLEMENT("typecode kind " + real.kind().value());
        }
    }

    /**
     * Copies the discriminator at its own wire size and returns it widened to long; long, unsigned
     * long and enum all use the four-byte default branch, a boolean maps to 1 or 0, and a char
     * maps to its signed octet, as in discriminatorValue.
     */
    private static long copyDiscriminator(TypeCode disc, InputStream in, OutputStream out)
    {
        switch (disc.kind().value()) {
        case TCKind._tk_short:
        case TCKind._tk_ushort: {
            short v = in.read_short();
            out.write_short(v);
            return v;
        }
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong: {
            long v = in.read_longlong();
            out.write_longlong(v);
            return v;
        }
        case TCKind._tk_boolean: {
            boolean v = in.read_boolean();
            out.write_boolean(v);
            return v ? 1 : 0;
        }
        case TCKind._tk_char: {
            byte v = in.read_octet();
            out.write_octet(v);
            return v;
        }
        case TCKind._tk_wchar: {
            char v = in.read_wchar();
            out.write_wchar(v);
            return v;
        }
        default: {
            int v = in.read_long();
            out.write_long(v);
            return v;
        }
        }
    }

    /**
     * Decodes a label any with the same kind rules as copyDiscriminator, so both sides of the
     * comparison in copy agree; an enum label of ordinal 2 and a wire value of 2 both give 2.
     */
    private static long discriminatorValue(Any label) throws BadKind
    {
        InputStream in = label.create_input_stream();
        switch (TypeCodeUtil.unalias(label.type()).kind().value()) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            return in.read_short();
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return in.read_longlong();
        case TCKind._tk_boolean:
            return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char:
            return in.read_octet();
        case TCKind._tk_wchar:
            return in.read_wchar();
        default:
            return in.read_long();
        }
    }

    //
    // Insertion and extraction.
    //

    public short extract_short() { return value(TCKind.tk_short).read_short(); }
    /**
     * Each insert starts a fresh stream under a primitive typecode, and each extract requires
     * exactly that kind after alias resolution; a value put in with insert_long cannot be taken
     * out with extract_ulong.
     */
    public void insert_short(short s) { start(TCKind.tk_short).write_short(s); }
    public int extract_long() { return value(TCKind.tk_long).read_long(); }
    public void insert_long(int l) { start(TCKind.tk_long).write_long(l); }
    public long extract_longlong() { return value(TCKind.tk_longlong).read_longlong(); }
    public void insert_longlong(long l) { start(TCKind.tk_longlong).write_longlong(l); }
    public short extract_ushort() { return value(TCKind.tk_ushort).read_ushort(); }
    public void insert_ushort(short s) { start(TCKind.tk_ushort).write_ushort(s); }
    public int extract_ulong() { return value(TCKind.tk_ulong).read_ulong(); }
    public void insert_ulong(int l) { start(TCKind.tk_ulong).write_ulong(l); }
    public long extract_ulonglong() { return value(TCKind.tk_ulonglong).read_ulonglong(); }
    public void insert_ulonglong(long l) { start(TCKind.tk_ulonglong).write_ulonglong(l); }
    public float extract_float() { return value(TCKind.tk_float).read_float(); }
    public void insert_float(float f) { start(TCKind.tk_float).write_float(f); }
    public double extract_double() { return value(TCKind.tk_double).read_double(); }
    public void insert_double(double d) { start(TCKind.tk_double).write_double(d); }
    public boolean extract_boolean() { return value(TCKind.tk_boolean).read_boolean(); }
    public void insert_boolean(boolean b) { start(TCKind.tk_boolean).write_boolean(b); }
    public char extract_char() { return value(TCKind.tk_char).read_char(); }
    public void insert_char(char c) { start(TCKind.tk_char).write_char(c); }
    public char extract_wchar() { return value(TCKind.tk_wchar).read_wchar(); }
    public void insert_wchar(char c) { start(TCKind.tk_wchar).write_wchar(c); }
    public byte extract_octet() { return value(TCKind.tk_octet).read_octet(); }
    public void insert_octet(byte b) { start(TCKind.tk_octet).write_octet(b); }
    public Any extract_any() { return value(TCKind.tk_any).read_any(); }
    public void insert_any(Any a) { start(TCKind.tk_any).write_any(a); }
    public TypeCode extract_TypeCode() { return value(TCKind.tk_TypeCode).read_TypeCode(); }
    public void insert_TypeCode(TypeCode t) { start(TCKind.tk_TypeCode).write_TypeCode(t); }

    /**
     * Unbounded strings only; a bounded string typecode is kept when set through type().
     */
    public String extract_string() { return value(TCKind.tk_string).read_string(); }
    /**
     * start() replaces the typecode with the unbounded string one, so a bounded typecode set
     * earlier does not survive this insert.
     */
    public void insert_string(String s) { start(TCKind.tk_string).write_string(s); }
    public String extract_wstring() { return value(TCKind.tk_wstring).read_wstring(); }
    public void insert_wstring(String s) { start(TCKind.tk_wstring).write_wstring(s); }

    public org.omg.CORBA.Object extract_Object()
    {
        // Only the kind is checked; after type() with an objref typecode this returns null, since
        // no reference was inserted.
        if (realKind() != TCKind.tk_objref)
            throw new BAD_OPERATION("any holds no object reference");
        return (org.omg.CORBA.Object) object;
    }

    public void insert_Object(org.omg.CORBA.Object o)
    {
        // Uses the primitive typecode of kind tk_objref; the two-argument form keeps a more
        // specific one.
        insert_Object(o, TypeCodeUtil.get_primitive_tc(TCKind.tk_objref));
    }

    public void insert_Object(org.omg.CORBA.Object o, TypeCode t)
    {
        // The reference is kept as given, not marshalled, so it is encoded only when write_value
        // or create_input_stream runs.
        type = t;
        data = null;
        object = o;
    }

    public Serializable extract_Value()
    {
        int kind = realKind().value();
        // Abstract interfaces count as values here because they are held in object just as values
        // are.
        if (kind != TCKind._tk_value && kind != TCKind._tk_value_box && kind != TCKind._tk_abstract_interface)
            throw new BAD_OPERATION("any holds no value");
        return (Serializable) object;
    }

    /**
     * The typecode comes from an IDL value itself, or else names the class's RMI repository id.
     */
    public void insert_Value(Serializable v)
    {
        // Without an IDL typecode, a value typecode is built from the class's RMI repository id,
        // with an empty name, no modifier, no concrete base and no members.
        TypeCode t;
        if (v instanceof StreamableValue)
            t = ((StreamableValue) v)._type();
        else
            t = TypeCodeUtil.create_value_tc(javax.rmi.CORBA.Util.createValueHandler().getRMIRepositoryID(v.getClass()),
                    "", VM_NONE.value, null, new ValueMember[0]);
        insert_Value(v, t);
    }

    public void insert_Value(Serializable v, TypeCode t)
    {
        type = t;
        data = null;
        object = v;
    }

    public Streamable extract_Streamable()
    {
        // A Streamable is present only after insert_Streamable; values and references held through
        // other inserts or read_value give BAD_INV_ORDER.
        if (!(object instanceof Streamable))
            throw new org.omg.CORBA.BAD_INV_ORDER("any holds no Streamable");
        return (Streamable) object;
    }

    public void insert_Streamable(Streamable s)
    {
        // The typecode comes from the Streamable and the Streamable object itself is stored, so
        // later changes to it show in write_value.
        type = s._type();
        data = null;
        object = s;
    }
}
