/*
 * Holds one typecode as plain fields and answers the standard TypeCode accessors from them. The
 * kind-specific accessors go through check, which first calls real() so that a recursive
 * placeholder forwards to the typecode it was resolved to. check then tests the kind against a
 * bitmask and throws BadKind when the field does not apply to it. equal and equivalent share one
 * comparison that uses repository ids as a shortcut when both sides have them. Fields are
 * package-visible because TypeCodeUtil fills them directly while building or reading.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The ORB's TypeCode. Which fields are set depends on the kind; TypeCodeUtil builds, writes and
 * reads them. A recursive placeholder (create_recursive_tc, create_recursive_sequence_tc) has no
 * kind of its own and stands for the enclosing typecode it gets resolved to.
 */
class TypeCodeImpl extends TypeCode
{
    /**
     * Null only for a recursive placeholder; real() and toString tell the two apart by this.
     */
    TCKind kind;
    /**
     * Empty rather than null when unset; compare treats an empty id as no id and falls back to
     * comparing structure.
     */
    String id = "";
    String name = "";
    String[] member_names;
    TypeCode[] member_types;
    /**
     * Parallel to member_names; the default member's label is an octet any, as TypeCodeUtil builds
     * it.
     */
    Any[] member_labels;
    short[] member_visibility;
    TypeCode discriminator;
    /**
     * Index of the union's default member, or -1 when there is none.
     */
    int default_index = -1;
    /** Bound of a string, wstring or sequence; length of an array. */
    int length;
    /** Element type of a sequence or array, original type of an alias, boxed type of a box. */
    TypeCode content;
    short digits;
    short scale;
    short type_modifier;
    TypeCode concrete_base;

    /** For placeholders: the id, or the nesting offset, of the typecode stood for. */
    String recursive_id;
    /**
     * -1 for placeholders made by id; resolve starts depth at 1, so only the id can match them.
     */
    int recursive_offset = -1;
    /**
     * Set once by TypeCodeUtil.resolve when the enclosing struct, union or value is created; it
     * stays null until then.
     */
    TypeCodeImpl resolved;

    TypeCodeImpl(TCKind kind)
    {
        this.kind = kind;
    }

    /** Kinds having an id and a name; those having members; those with a length; with content. */
    private static final long WITH_ID = bits(new int[] { 14, 15, 16, 17, 21, 22, 29, 30, 31, 32, 33 });
    private static final long WITH_MEMBERS = bits(new int[] { 15, 16, 17, 22, 29 });
    /**
     * Same as WITH_MEMBERS except for the one kind whose members are names without types, as
     * create_enum_tc builds them.
     */
    private static final long WITH_TYPES = bits(new int[] { 15, 16, 22, 29 });
    private static final long WITH_LENGTH = bits(new int[] { 18, 19, 20, 27 });
    private static final long WITH_CONTENT = bits(new int[] { 19, 20, 21, 30 });

    /**
     * Each entry is a TCKind value used as a bit position, so a kind test is one mask operation.
     * For example, bits({15, 16}) is (1<<15)|(1<<16) = 98304.
     */
    private static long bits(int[] kinds)
    {
        long result = 0;
        for (int i = 0; i < kinds.length; i++)
            result |= 1L << kinds[i];
        return result;
    }

    /**
     * A real typecode returns itself. A placeholder returns its target, or throws BAD_TYPECODE if
     * its enclosing type has not been created yet.
     */
    TypeCodeImpl real()
    {
        if (kind != null)
            return this;
        if (resolved == null)
            throw new BAD_TYPECODE("unresolved recursive typecode " + recursive_id);
        return resolved;
    }

    /**
     * Tests the resolved kind's bit and returns the resolved typecode, so callers read fields from
     * it and never from the placeholder.
     */
    private TypeCodeImpl check(long kinds) throws BadKind
    {
        TypeCodeImpl t = real();
        if ((kinds & (1L << t.kind.value())) == 0)
            throw new BadKind();
        return t;
    }

    /**
     * The index is bounded by member_names even for types, labels and visibilities; the builders
     * keep these arrays the same length.
     */
    private TypeCodeImpl check(long kinds, int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = check(kinds);
        if (index < 0 || index >= t.member_names.length)
            throw new Bounds();
        return t;
    }

    /**
     * Same kind and parameters. Typecodes with repository ids are compared by id, name and
     * member names, which also keeps recursive types from looping.
     */
    public boolean equal(TypeCode tc)
    {
        return compare(tc, false);
    }

    /**
     * Like equal, but aliases are looked through and names do not count.
     */
    public boolean equivalent(TypeCode tc)
    {
        return compare(tc, true);
    }

    /**
     * Works only through public accessors, so tc may be any TypeCode implementation, and
     * placeholders on either side are resolved by them.
     */
    private boolean compare(TypeCode tc, boolean equivalent)
    {
        try {
            TypeCode self = this;
            // Only equivalent strips aliases, and it does so on both sides before anything else is
            // compared.
            if (equivalent) {
                self = TypeCodeUtil.unalias(self);
                tc = TypeCodeUtil.unalias(tc);
            }
            if (self.kind() != tc.kind())
                return false;
            int k = tc.kind().value();
            // When both ids are non-empty, the ids decide. equivalent looks at nothing else. equal
            // also checks the names and, for kinds with members, the member names, but never the
            // member types. As a result, a struct holding a sequence of itself stops here instead
            // of recursing.
            if ((WITH_ID & (1L << k)) != 0 && self.id().length() > 0 && tc.id().length() > 0) {
                if (equivalent)
                    return self.id().equals(tc.id());
                if (!self.id().equals(tc.id()) || !self.name().equals(tc.name()))
                    return false;
                if ((WITH_MEMBERS & (1L << k)) == 0)
                    return true;
                if (self.member_count() != tc.member_count())
                    return false;
                for (int i = 0; i < tc.member_count(); i++)
                    if (!self.member_name(i).equals(tc.member_name(i)))
                        return false;
                return true;
            }
            // Structural path, reached when either id is empty: it compares bound or length, then
            // the content type in the same mode, fixed digits and scale, and finally the members
            // in order.
            if ((WITH_LENGTH & (1L << k)) != 0 && self.length() != tc.length())
                return false;
            if ((WITH_CONTENT & (1L << k)) != 0 && !(equivalent ? self.content_type().equivalent(tc.content_type())
                    : self.content_type().equal(tc.content_type())))
                return false;
            if (k == TCKind._tk_fixed)
                return self.fixed_digits() == tc.fixed_digits() && self.fixed_scale() == tc.fixed_scale();
            if ((WITH_TYPES & (1L << k)) != 0) {
                if (self.member_count() != tc.member_count())
                    return false;
                for (int i = 0; i < tc.member_count(); i++) {
                    // Member names count only for equal; member types are compared in both modes.
                    if (!equivalent && !self.member_name(i).equals(tc.member_name(i)))
                        return false;
                    if (!(equivalent ? self.member_type(i).equivalent(tc.member_type(i))
                            : self.member_type(i).equal(tc.member_type(i))))
                        return false;
                }
            }
            return true;
        }
        catch (BadKind ex) {
            // An accessor refusing the kind or index is read as the two typecodes differing, not
            // as an error.
            return false;
        }
        catch (Bounds ex) {
            return false;
        }
    }

    /**
     * Returns the resolved typecode as it is, with its names kept.
     */
    public TypeCode get_compact_typecode()
    {
        return real();
    }

    public TCKind kind()
    {
        // Goes through real(), so a resolved placeholder reports the kind of the type it stands
        // for.
        return real().kind;
    }

    public String id() throws BadKind
    {
        return check(WITH_ID).id;
    }

    public String name() throws BadKind
    {
        return check(WITH_ID).name;
    }

    public int member_count() throws BadKind
    {
        return check(WITH_MEMBERS).member_names.length;
    }

    public String member_name(int index) throws BadKind, Bounds
    {
        return check(WITH_MEMBERS, index).member_names[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds
    {
        return check(WITH_TYPES, index).member_types[index];
    }

    public Any member_label(int index) throws BadKind, Bounds
    {
        // Union only; the default member's label is the octet any that TypeCodeUtil puts there.
        return check(1L << TCKind._tk_union, index).member_labels[index];
    }

    public TypeCode discriminator_type() throws BadKind
    {
        return check(1L << TCKind._tk_union).discriminator;
    }

    public int default_index() throws BadKind
    {
        return check(1L << TCKind._tk_union).default_index;
    }

    public int length() throws BadKind
    {
        return check(WITH_LENGTH).length;
    }

    public TypeCode content_type() throws BadKind
    {
        return check(WITH_CONTENT).content;
    }

    public short fixed_digits() throws BadKind
    {
        return check(1L << TCKind._tk_fixed).digits;
    }

    public short fixed_scale() throws BadKind
    {
        return check(1L << TCKind._tk_fixed).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds
    {
        return check(1L << TCKind._tk_value, index).member_visibility[index];
    }

    public short type_modifier() throws BadKind
    {
        return check(1L << TCKind._tk_value).type_modifier;
    }

    public TypeCode concrete_base_type() throws BadKind
    {
        // Null when the value type has no concrete base; TypeCodeUtil.read maps a tk_null base on
        // the wire to null.
        return check(1L << TCKind._tk_value).concrete_base;
    }

    public String toString()
    {
        // Does not call real(), so printing a typecode still being built never throws; a
        // placeholder shows its id, or its offset if it was made by offset.
        if (kind == null)
            return "TypeCode[recursive " + (recursive_id != null ? recursive_id : "" + recursive_offset) + "]";
        return "TypeCode[" + kind.value() + (id.length() > 0 ? " " + id : "") + "]";
    }
}
