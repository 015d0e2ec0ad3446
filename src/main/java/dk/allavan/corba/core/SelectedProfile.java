/*
 * Plain data record of a chosen profile: index, tagged components, object key, version numbers and
 * security mechanism.
 */
package dk.allavan.corba.core;

import org.omg.CSIIOP.CompoundSecMech;
import org.omg.IOP.TaggedComponent;

/**
 * Data of a selected profile
 */
public class SelectedProfile
{
    public int index;
    public TaggedComponent[] components;
    public byte[] key;
    public int major;
    public int minor;
    public CompoundSecMech mechanism;
}
