/*
 * Installs PortingImpl as the Porting delegate and writes an IIOP 1.2 profile body into an
 * encapsulation. It then copies those bytes three places into a larger array and reads them back
 * from that offset, checking the host, port, object key and component tag.
 */
package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.util.corba.Porting;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IIOP.Version;
import org.omg.IOP.TaggedComponent;

/**
 * An IIOP profile body written into an encapsulation and read back at an offset, as the object
 * adapter rebuilds cluster profiles.
 */
class PortingImplTest
{
    @Test
    void profileBodyRoundTrip()
    {
        // Set before the first Porting call below.
        System.setProperty(Porting.DELEGATE_CLASS, PortingImpl.class.getName());
        ProfileBody_1_1 body = new ProfileBody_1_1(new Version((byte) 1, (byte) 2), "127.0.0.1", (short) 4711,
            new byte[] { 1, 2, 3 }, new TaggedComponent[] { new TaggedComponent(1414678786, new byte[] { 9 }) });
        OutputStream out = Porting.create_encapsulated_output_stream();
        ProfileBody_1_1Helper.write(out, body);
        byte[] data = Porting.extract_data(out);
        // Three leading bytes force the reader to honour the offset instead of starting at zero,
        // and data.length limits it to the copied bytes.
        byte[] shifted = new byte[data.length + 3];
        System.arraycopy(data, 0, shifted, 3, data.length);

        ProfileBody_1_1 read = ProfileBody_1_1Helper.read(Porting.open_encapsulated_input_stream(shifted, 3, data.length, null));
        assertEquals("127.0.0.1", read.host);
        assertEquals(4711, read.port);
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.object_key);
        assertEquals(1414678786, read.components[0].tag);
    }
}
