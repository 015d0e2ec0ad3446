/*
 * Keeps an ordered, index-addressed list of named values for dynamic requests; entries added
 * without a value get a fresh Any from the ORB, and out-of-range indexes throw Bounds.
 */
package dk.allavan.corba.core;

import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

class NVListImpl extends NVList
{
	ArrayList entries;
	ORB orb;
	
	NVListImpl(ORB orb, int length) {
		this.orb = orb;
		// length is only a capacity hint; the list starts empty, so count is 0 until entries are
		// added.
		entries = new ArrayList(length);
	}

	public int count() {
		return entries.size();
	}

	public NamedValue add(int flags) {
		// Entries added this way have an empty-string name.
		return add_value("", orb.create_any(), flags);
	}

	public NamedValue add_item(String name, int flags) {
		return add_value(name, orb.create_any(), flags);
	}

	public NamedValue add_value(String name, Any value, int flags) {
		if (value == null) {
			throw new BAD_PARAM();
		}
		NamedValueImpl nv = new NamedValueImpl(name, value, flags);
		entries.add(nv);
		return nv;
	}

	public NamedValue item(int idx)
		throws Bounds
	{
		if (idx < 0 || idx >= count())
			throw new Bounds();
		return (NamedValueImpl) entries.get(idx);
	}
	
	public void remove(int idx) 
		throws Bounds
	{
		if (idx < 0 || idx >= count())
			throw new Bounds();
		// Later entries shift down, so indexes above idx decrease by one.
		entries.remove(idx);
	}
}
