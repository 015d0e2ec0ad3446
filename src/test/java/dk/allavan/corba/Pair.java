/*
 * Models the Pair struct and marshals it field by field. read and write keep one order: id, then
 * name, then values as a ulong count followed by that many doubles. type builds the matching
 * struct typecode, so a Pair written to a stream can be read into an any.
 */
package dk.allavan.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * struct Pair { long id; string name; sequence&lt;double&gt; values; }, with its helper methods.
 */
public class Pair
{
    static final String ID = "IDL:dk/allavan/corba/Pair:1.0";

    public int id;
    public String name;
    public double[] values;

    public Pair(int id, String name, double[] values)
    {
        this.id = id;
        this.name = name;
        this.values = values;
    }

    static TypeCode type(ORB orb)
    {
        // A bound of 0 makes the name string and the values sequence unbounded.
        return orb.create_struct_tc(ID, "Pair", new StructMember[] {
                new StructMember("id", orb.get_primitive_tc(TCKind.tk_long), null),
                new StructMember("name", orb.create_string_tc(0), null),
                new StructMember("values", orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_double)), null) });
    }

    static Pair read(InputStream in)
    {
        int id = in.read_long();
        String name = in.read_string();
        // The count is read first, so an empty sequence arrives as a count of 0 followed by no
        // doubles.
        double[] values = new double[in.read_ulong()];
        in.read_double_array(values, 0, values.length);
        return new Pair(id, name, values);
    }

    static void write(OutputStream out, Pair p)
    {
        out.write_long(p.id);
        out.write_string(p.name);
        out.write_ulong(p.values.length);
        out.write_double_array(p.values, 0, p.values.length);
    }
}
