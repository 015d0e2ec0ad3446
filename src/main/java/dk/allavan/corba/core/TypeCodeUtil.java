/*
 * Creates TypeCodeImpl instances field by field and converts typecodes to and from CDR streams.
 * The struct, exception, union and value builders end by binding recursive placeholders among
 * their members to the typecode just made, so a placeholder must exist before the type that
 * contains it is created. write and read each carry one map per top-level typecode: write keys it
 * by the resolved typecode and stores the kind's position, while read keys it by position. Both
 * enter a typecode before handling its body, so a type met again inside itself becomes, or is
 * rebuilt from, an indirection. Parameterless kinds share one instance each from a table.
 */
package dk.allavan.corba.core;

import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;

/**
 * Builds typecodes for the ORB's create_*_tc operations and marshals them in CDR: the kind, then
 * nothing, a few plain parameters, or an encapsulation holding the rest. A typecode met again
 * inside itself, or repeated, is written as an indirection (kind -1) back to its first copy.
 */
class TypeCodeUtil
{
    /**
     * Indexed by kind value; slots for kinds without a shared instance stay null.
     */
    private static final TypeCode[] primitives = new TypeCode[28];

    static {
        // The list includes the string kinds, but read still builds those afresh, because a string
        // typecode on the wire carries its own bound.
        int[] kinds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 18, 23, 24, 25, 26, 27 };
        for (int i = 0; i < kinds.length; i++)
            primitives[kinds[i]] = new TypeCodeImpl(TCKind.from_int(kinds[i]));
    }

    /**
     * Built once, so get_primitive_tc hands out the same instance for tk_objref and tk_value every
     * time.
     */
    private static final TypeCode OBJECT_TC = create_interface_tc("IDL:omg.org/CORBA/Object:1.0", "Object");
    private static final TypeCode VALUEBASE_TC = create_value_tc("IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase",
            VM_NONE.value, null, new ValueMember[0]);

    /**
     * Besides the primitive kinds, tk_objref gives the typecode of Object and tk_value that of
     * ValueBase, which the RMI value handler asks for.
     */
    static TypeCode get_primitive_tc(TCKind kind)
    {
        int k = kind.value();
        if (k == TCKind._tk_objref)
            return OBJECT_TC;
        if (k == TCKind._tk_value)
            return VALUEBASE_TC;
        // A kind past the table, or with an empty slot, needs parameters and has no shared
        // instance.
        if (k >= primitives.length || primitives[k] == null)
            throw new BAD_PARAM("not a primitive typecode kind: " + k);
        return primitives[k];
    }

    /**
     * A null id or name becomes an empty string, so compare and write see empty rather than null.
     */
    private static TypeCodeImpl named(int kind, String id, String name)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.from_int(kind));
        tc.id = id == null ? "" : id;
        tc.name = name == null ? "" : name;
        return tc;
    }

    static TypeCode create_struct_tc(String id, String name, StructMember[] members)
    {
        return struct(TCKind._tk_struct, id, name, members);
    }

    static TypeCode create_exception_tc(String id, String name, StructMember[] members)
    {
        return struct(TCKind._tk_except, id, name, members);
    }

    /**
     * Copies the members into parallel name and type arrays, then binds placeholders among the
     * member types to this typecode.
     */
    private static TypeCode struct(int kind, String id, String name, StructMember[] members)
    {
        TypeCodeImpl tc = named(kind, id, name);
        tc.member_names = new String[members.length];
        tc.member_types = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.member_names[i] = members[i].name;
            tc.member_types[i] = members[i].type;
        }
        resolveRecursion(tc);
        return tc;
    }

    /**
     * The default member is the one labelled with the octet 0.
     */
    static TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members)
    {
        TypeCodeImpl tc = named(TCKind._tk_union, id, name);
        tc.discriminator = discriminator_type;
        tc.member_names = new String[members.length];
        tc.member_types = new TypeCode[members.length];
        tc.member_labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.member_names[i] = members[i].name;
            tc.member_types[i] = members[i].type;
            tc.member_labels[i] = members[i].label;
            // The last member whose label is an octet becomes the default, whatever the octet's
            // value; if no label is an octet, default_index stays -1.
            if (members[i].label.type().kind() == TCKind.tk_octet)
                tc.default_index = i;
        }
        resolveRecursion(tc);
        return tc;
    }

    static TypeCode create_enum_tc(String id, String name, String[] members)
    {
        TypeCodeImpl tc = named(TCKind._tk_enum, id, name);
        // Cloned, so later changes to the caller's array do not alter the typecode.
        tc.member_names = members.clone();
        return tc;
    }

    static TypeCode create_alias_tc(String id, String name, TypeCode original_type)
    {
        TypeCodeImpl tc = named(TCKind._tk_alias, id, name);
        tc.content = original_type;
        return tc;
    }

    static TypeCode create_interface_tc(String id, String name)
    {
        return named(TCKind._tk_objref, id, name);
    }

    static TypeCode create_native_tc(String id, String name)
    {
        return named(TCKind._tk_native, id, name);
    }

    static TypeCode create_abstract_interface_tc(String id, String name)
    {
        return named(TCKind._tk_abstract_interface, id, name);
    }

    static TypeCode create_string_tc(int bound)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.tk_string);
        tc.length = bound;
        return tc;
    }

    static TypeCode create_wstring_tc(int bound)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.tk_wstring);
        tc.length = bound;
        return tc;
    }

    static TypeCode create_fixed_tc(short digits, short scale)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.tk_fixed);
        tc.digits = digits;
        tc.scale = scale;
        return tc;
    }

    static TypeCode create_sequence_tc(int bound, TypeCode element_type)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.tk_sequence);
        tc.length = bound;
        tc.content = element_type;
        return tc;
    }

    /**
     * A sequence of the struct or union offset levels up, which gets filled in when that one is
     * created.
     */
    static TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        // A null kind marks a placeholder. Offset 1 means the struct or union that directly holds
        // this sequence.
        TypeCodeImpl placeholder = new TypeCodeImpl(null);
        placeholder.recursive_offset = offset;
        return create_sequence_tc(bound, placeholder);
    }

    static TypeCode create_array_tc(int length, TypeCode element_type)
    {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.tk_array);
        tc.length = length;
        tc.content = element_type;
        return tc;
    }

    static TypeCode create_value_tc(String id, String name, short type_modifier, TypeCode concrete_base,
            ValueMember[] members)
    {
        TypeCodeImpl tc = named(TCKind._tk_value, id, name);
        tc.type_modifier = type_modifier;
        tc.concrete_base = concrete_base;
        tc.member_names = new String[members.length];
        tc.member_types = new TypeCode[members.length];
        tc.member_visibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.member_names[i] = members[i].name;
            tc.member_types[i] = members[i].type;
            tc.member_visibility[i] = members[i].access;
        }
        resolveRecursion(tc);
        return tc;
    }

    static TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type)
    {
        TypeCodeImpl tc = named(TCKind._tk_value_box, id, name);
        tc.content = boxed_type;
        return tc;
    }

    /**
     * Stands for the struct, union or value of that id that the placeholder ends up inside.
     */
    static TypeCode create_recursive_tc(String id)
    {
        // Matched by id alone; the innermost enclosing type with that id claims it.
        TypeCodeImpl placeholder = new TypeCodeImpl(null);
        placeholder.recursive_id = id;
        return placeholder;
    }

    /**
     * Points the placeholders among outer's members at outer: those naming its id, and those
     * whose offset equals the number of struct or union levels they sit below it.
     */
    private static void resolveRecursion(TypeCodeImpl outer)
    {
        // Each member starts at depth 1, the level of outer itself. For example, struct S {
        // sequence<S> next; } built with create_recursive_sequence_tc(0, 1) calls resolve(S, seq,
        // 1). That goes into the sequence's content at the same depth, meets the placeholder whose
        // offset 1 equals depth 1, and sets resolved to S. A placeholder two struct levels down
        // would need offset 2.
        for (int i = 0; i < outer.member_types.length; i++)
            resolve(outer, outer.member_types[i], 1);
    }

    private static void resolve(TypeCodeImpl outer, TypeCode tc, int depth)
    {
        // Each member gets a fresh path map, so only the current descent is tracked.
        resolve(outer, tc, depth, new IdentityHashMap());
    }

    private static void resolve(TypeCodeImpl outer, TypeCode tc, int depth, IdentityHashMap path)
    {
        // Foreign TypeCode implementations are not looked into. path holds the typecodes on the
        // current descent and stops cycles, such as those in typecodes read back from a stream.
        if (!(tc instanceof TypeCodeImpl) || path.containsKey(tc))
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == null) {
            // A placeholder already bound by an inner type keeps that binding, so the innermost
            // match wins.
            if (t.resolved == null && (outer.id.equals(t.recursive_id) || t.recursive_offset == depth))
                t.resolved = outer;
            return;
        }
        // Members go one level deeper, while content (sequence element, alias, box) stays at the
        // same level. Offsets therefore count only struct, union, exception and value levels.
        path.put(t, t);
        if (t.member_types != null)
            for (int i = 0; i < t.member_types.length; i++)
                resolve(outer, t.member_types[i], depth + 1, path);
        if (t.content != null)
            resolve(outer, t.content, depth, path);
        // Removed on the way out, so the same typecode reached through a sibling branch is still
        // searched.
        path.remove(t);
    }

    static TypeCode unalias(TypeCode tc) throws BadKind
    {
        // Follows an alias chain to the first non-alias; an unresolved placeholder on the way
        // throws BAD_TYPECODE from kind().
        while (tc.kind() == TCKind.tk_alias)
            tc = tc.content_type();
        return tc;
    }

    //
    // CDR
    //

    /**
     * @param map the typecodes written so far in this top-level typecode, with the position of
     *            their kind
     */
    static void write(OutputStream out, TypeCode tc, HashMap map) throws BadKind, Bounds
    {
        // Keyed by the resolved typecode, so a placeholder met inside its struct's encapsulation
        // finds the struct's entry and is written as an indirection.
        Object key = tc instanceof TypeCodeImpl ? ((TypeCodeImpl) tc).real() : tc;
        Integer known = (Integer) map.get(key);
        if (known != null) {
            out.write_long(-1);
            // The offset counts from the offset field itself, where out.buf.pos stands after the
            // -1. For example, a typecode whose kind sits at 8, met again with the offset field at
            // 40, gets -32.
            out.write_long(known.intValue() - out.buf.pos);
            return;
        }
        int kind = tc.kind().value();
        out.write_long(kind);
        // The kind's own position, after any padding write_long added; read records the same
        // value.
        Integer pos = new Integer(out.buf.pos - 4);
        switch (kind) {
        // String kinds carry only their bound, outside any encapsulation.
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            out.write_ulong(tc.length());
            return;
        case TCKind._tk_fixed:
            out.write_ushort(tc.fixed_digits());
            out.write_short(tc.fixed_scale());
            return;
        case TCKind._tk_objref:
        case TCKind._tk_struct:
        case TCKind._tk_union:
        case TCKind._tk_enum:
        case TCKind._tk_sequence:
        case TCKind._tk_array:
        case TCKind._tk_alias:
        case TCKind._tk_except:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
        case TCKind._tk_native:
        case TCKind._tk_abstract_interface:
        case 33: // tk_local_interface
            break;
        default:
            // Every other kind is written as the kind alone and gets no map entry.
            return;
        }
        // Only typecodes with an encapsulation are worth an indirection.
        map.put(key, pos);
        // The map entry made just above precedes the body, so a member that refers back to this
        // typecode becomes an indirection instead of recursing without end.
        long state = out.__beginEncapsulation();
        switch (kind) {
        // Sequences and arrays carry content then bound in place of an id and name.
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            write(out, tc.content_type(), map);
            out.write_ulong(tc.length());
            break;
        default:
            out.write_string(tc.id());
            out.write_string(tc.name());
        }
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except:
            out.write_ulong(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                out.write_string(tc.member_name(i));
                write(out, tc.member_type(i), map);
            }
            break;
        case TCKind._tk_union:
            write(out, tc.discriminator_type(), map);
            // Written as it is, which is -1 when the union has no default member.
            out.write_long(tc.default_index());
            out.write_ulong(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                // In memory the default member's label is an octet any, not a value of the
                // discriminator type, so a zero of that type goes on the wire instead.
                if (i == tc.default_index())
                    writeZero(out, unalias(tc.discriminator_type()));
                else
                    tc.member_label(i).write_value(out);
                out.write_string(tc.member_name(i));
                write(out, tc.member_type(i), map);
            }
            break;
        case TCKind._tk_enum:
            out.write_ulong(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++)
                out.write_string(tc.member_name(i));
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            write(out, tc.content_type(), map);
            break;
        case TCKind._tk_value:
            out.write_short(tc.type_modifier());
            // A missing concrete base is written as the tk_null typecode; read turns that back
            // into null.
            write(out, tc.concrete_base_type() == null ? primitives[TCKind._tk_null] : tc.concrete_base_type(), map);
            out.write_ulong(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                out.write_string(tc.member_name(i));
                write(out, tc.member_type(i), map);
                out.write_short(tc.member_visibility(i));
            }
            break;
        }
        // Closes the encapsulation opened above, after all the typecodes nested in it.
        out.__finishEncapsulation(state);
    }

    /**
     * The label the default member of a union carries on the wire: zero of the discriminator
     * type.
     */
    private static void writeZero(OutputStream out, TypeCode disc)
    {
        // The caller unaliases the discriminator, so an aliased one gets the zero of its
        // underlying type. Every kind not listed, including long, unsigned long and enum, gets a
        // four-byte 0.
        switch (disc.kind().value()) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short((short) 0);
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(0);
            break;
        case TCKind._tk_boolean:
            out.write_boolean(false);
            break;
        case TCKind._tk_char:
            // A char is a single octet in CDR, so a zero octet stands for it.
            out.write_octet((byte) 0);
            break;
        case TCKind._tk_wchar:
            out.write_wchar('\000');
            break;
        default:
            out.write_long(0);
        }
    }

    /**
     * @param map the typecodes read so far in this top-level typecode, by the position of their
     *            kind
     */
    static TypeCode read(InputStream in, HashMap map) throws BadKind, Bounds
    {
        int kind = in.read_long();
        // The same position write stored for this kind, so indirections computed by write land on
        // it.
        Integer pos = new Integer(in.buf.pos - 4);
        if (kind == -1) {
            // Offsets count from the offset field's own position, which is taken before reading
            // it.
            int target = in.buf.pos;
            target += in.read_long();
            TypeCode tc = (TypeCode) map.get(new Integer(target));
            // Only typecodes already read in this top-level typecode can be targets; anything else
            // is MARSHAL.
            if (tc == null)
                throw new MARSHAL("typecode indirection to " + target + " points to no typecode");
            return tc;
        }
        // Any negative kind other than -1, and any kind above 33, is rejected before a lookup.
        if (kind < 0 || kind > 33)
            throw new BAD_TYPECODE("unknown typecode kind " + kind);
        // Shared instances are also entered at their position, so an indirection to one still
        // resolves. The string kinds are built afresh for their bound.
        if (kind < primitives.length && primitives[kind] != null && kind != TCKind._tk_string && kind != TCKind._tk_wstring) {
            map.put(pos, primitives[kind]);
            return primitives[kind];
        }
        TypeCodeImpl tc = new TypeCodeImpl(TCKind.from_int(kind));
        // Entered before its body is read. An indirection inside the body back to this position
        // therefore returns this same object, so a recursive type is rebuilt as a cycle of real
        // typecodes rather than placeholders.
        map.put(pos, tc);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            tc.length = in.read_ulong();
            return tc;
        }
        if (kind == TCKind._tk_fixed) {
            tc.digits = in.read_ushort();
            tc.scale = in.read_short();
            return tc;
        }
        int[] state = in.__beginEncapsulation();
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            tc.content = read(in, map);
            tc.length = in.read_ulong();
        } else {
            tc.id = in.read_string();
            tc.name = in.read_string();
        }
        int count;
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except:
            count = in.read_ulong();
            tc.member_names = new String[count];
            tc.member_types = new TypeCode[count];
            for (int i = 0; i < count; i++) {
                tc.member_names[i] = in.read_string();
                tc.member_types[i] = read(in, map);
            }
            break;
        case TCKind._tk_union:
            // Read before the labels, which are decoded with its type.
            tc.discriminator = read(in, map);
            tc.default_index = in.read_long();
            count = in.read_ulong();
            tc.member_names = new String[count];
            tc.member_types = new TypeCode[count];
            tc.member_labels = new Any[count];
            for (int i = 0; i < count; i++) {
                // Every label is read with the discriminator's type to consume its bytes. The
                // default member's label is then replaced by the octet any that create_union_tc
                // treats as the default, so read and built unions look alike.
                AnyImpl label = new AnyImpl(in.orb);
                label.read_value(in, tc.discriminator);
                if (i == tc.default_index) {
                    label = new AnyImpl(in.orb);
                    label.insert_octet((byte) 0);
                }
                tc.member_labels[i] = label;
                tc.member_names[i] = in.read_string();
                tc.member_types[i] = read(in, map);
            }
            break;
        case TCKind._tk_enum:
            count = in.read_ulong();
            tc.member_names = new String[count];
            for (int i = 0; i < count; i++)
                tc.member_names[i] = in.read_string();
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            tc.content = read(in, map);
            break;
        case TCKind._tk_value:
            tc.type_modifier = in.read_short();
            tc.concrete_base = read(in, map);
            // Undoes write's convention of sending a missing base as tk_null.
            if (tc.concrete_base.kind() == TCKind.tk_null)
                tc.concrete_base = null;
            count = in.read_ulong();
            tc.member_names = new String[count];
            tc.member_types = new TypeCode[count];
            tc.member_visibility = new short[count];
            for (int i = 0; i < count; i++) {
                tc.member_names[i] = in.read_string();
                tc.member_types[i] = read(in, map);
                tc.member_visibility[i] = in.read_short();
            }
            break;
        }
        // Closes the encapsulation begun above, once all the kind's fields have been read.
        in.__finishEncapsulation(state);
        return tc;
    }
}
