/*
 * Mutable record with public fields and no checks or behavior.
 */
package dk.allavan.corba.core;

import org.omg.IOP.TaggedComponent;

public class ProfileInfo {
	public int index;
	public int major;
	public int minor;
	public byte[] key;
	public TaggedComponent[] components;
}
