/*
 * Views a slice of a byte array by its data, offset and length without copying, and compares,
 * hashes, writes or hex-prints only that slice.
 */
package com.obnefen.util;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A byte[] section.
 */
public class ArrayReference {

    byte[] data;
    
    int off, len;
    public int hashCode() {
        int h = 0;
        int pos = off;
        for (int i = 0; i < len; i++) {
            // Bytes are signed, so 0xFF adds -1. For example, bytes {1, 2} give 31*1+2 = 33.
            h = 31 * h + data[pos++];
        }
        return h;
    }
	public ArrayReference() {
        }
	public ArrayReference(byte[] data) {
            set(data);
        }
	public ArrayReference(byte[] data, int off, int len) {
            this.data = data;
            this.off = off;
            this.len = len;
        }
	
	public void set(byte[] data) {
            set(data, 0, data.length);
        }
	public void set(byte[] data, int off, int len) {
		this.data = data;
		this.off = off;
		this.len = len;
	}
	public boolean equals(byte[] odata) {
		return equals(odata, 0, odata.length);
	}
	public boolean equals(byte[] odata, int ooff, int olen) {
		if (len != olen) 
			return false;
		// Bytes are compared only after the lengths match, so slices of different lengths are
		// unequal without any data being read.
		for (int i = off, j = ooff; i < off + len; i++, j++) 
			if (data[i] != odata[j])
				return false;
		return true;
	}
	public int getLength() {
		return len;
	}
	public void writeTo(DataOutput out) throws IOException {
		out.write(data, off, len);
	}
	public String toString() {
        return HexUtil.byteArrayToHex(data, off, len); 
	}
	
}
