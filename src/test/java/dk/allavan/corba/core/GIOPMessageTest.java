/*
 * Round-trips GIOP messages through GIOPMessageWriter and GIOPMessageReader. request builds a
 * Request in a buffer whose first 12 bytes are left free, writes the request header and body, then
 * steps back to fill in the message header with the size. read parses that header and hands the
 * rest to the reader. The tests check header bytes, decoded request and reply fields, body
 * alignment, byte order and a bad magic.
 */
package dk.allavan.corba.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;
import org.omg.GIOP.MsgType_1_1;
import org.omg.GIOP.ReplyStatusType_1_2;
import org.omg.GIOP.ReplyStatusType_1_2Holder;
import org.omg.GIOP.TargetAddressHolder;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.ServiceContextListHolder;

/**
 * GIOP message headers as the connections write and read them.
 */
class GIOPMessageTest
{
    /**
     * Object key put in the selected profile and expected back as the target address's object key.
     */
    static final byte[] KEY = { 1, 2, 3 };

    /**
     * A message as the client builds one: header space, request header, a body of one double,
     * then the 12-byte message header in front.
     */
    static byte[] request(int minor)
    {
        SelectedProfile pi = new SelectedProfile();
        pi.major = 1;
        pi.minor = minor;
        pi.key = KEY;
        // Starting 12 bytes in leaves room for the message header, which is written last, once the
        // size is known.
        ByteBuffer buf = new ByteBuffer(new byte[128], 12, 0);
        OutputStream out = new OutputStream(buf, null, CharConverter.getConverter(null, 1, minor));
        GIOPMessageWriter writer = new GIOPMessageWriter(null, out, pi);
        writer.writeRequestHeader(5, "op", true, new ServiceContext[] { new ServiceContext(9, new byte[] { 7 }) });
        out.write_double(2.5);
        // Counted from the 12-byte offset, this is the request header plus body, the size the
        // message header carries.
        int size = buf.position();
        // Moving offset and position back to 0 points the writer at the reserved header bytes.
        buf.arrayOffset(0);
        buf.absolutePosition(0);
        writer.writeMessageHeader(MsgType_1_1.Request, false, size);
        byte[] message = new byte[size + 12];
        System.arraycopy(buf.array(), 0, message, 0, message.length);
        return message;
    }

    static GIOPMessageReader read(byte[] message)
    {
        GIOPMessageReader reader = new GIOPMessageReader(null);
        ByteBuffer buf = new ByteBuffer(message, 0, message.length);
        reader.extractHeader(buf);
        // The size in the header leaves out the 12 header bytes themselves.
        assertEquals(message.length - 12, reader.size());
        // The body starts after the header; the test expects consumeBuffer to return true for a
        // buffer that holds the whole body.
        buf.arrayOffset(12);
        assertTrue(reader.consumeBuffer(buf));
        return reader;
    }

    static void assertRequest(byte[] message, int minor)
    {
        // Magic, version 1.minor, flags 0 (big-endian, last fragment) and type 0, which GIOP uses
        // for Request.
        assertArrayEquals(new byte[] { 'G', 'I', 'O', 'P', 1, (byte) minor, 0, 0 }, java.util.Arrays.copyOf(message, 8));
        GIOPMessageReader reader = read(message);
        assertEquals(MsgType_1_1.Request, reader.type);
        BooleanHolder response = new BooleanHolder();
        TargetAddressHolder target = new TargetAddressHolder();
        StringHolder op = new StringHolder();
        ServiceContextListHolder scl = new ServiceContextListHolder();
        assertEquals(5, reader.readRequestHeader(response, target, op, scl));
        assertTrue(response.value);
        assertArrayEquals(KEY, target.value.object_key());
        assertEquals("op", op.value);
        assertEquals(9, scl.value[0].context_id);
        assertEquals(2.5, reader.input().read_double());
    }

    /**
     * In 1.2 the body starts on an 8-byte boundary of the message, right after the contexts.
     */
    @Test
    void request_1_2()
    {
        byte[] message = request(2);
        assertRequest(message, 2);
        // 2.5 as an IEEE 754 double is 0x4004000000000000, so in a big-endian body that ends with
        // it, 0x40 sits eight bytes from the end, and that start must be a multiple of 8.
        assertEquals(0x40, message[message.length - 8]);
        assertEquals(0, (message.length - 8) % 8);
    }

    @Test
    void request_1_0()
    {
        assertRequest(request(0), 0);
    }

    @Test
    void reply_1_1_statusAfterContexts()
    {
        SelectedProfile pi = new SelectedProfile();
        pi.major = 1;
        pi.minor = 1;
        ByteBuffer buf = new ByteBuffer(new byte[64], 12, 0);
        OutputStream out = new OutputStream(buf, null, null);
        GIOPMessageWriter writer = new GIOPMessageWriter(null, out, pi);
        // LOCATION_FORWARD_PERM exists only from GIOP 1.2; in this 1.1 message it reads back as
        // LOCATION_FORWARD.
        writer.writeReplyHeader(3, ReplyStatusType_1_2.LOCATION_FORWARD_PERM, new ServiceContext[0]);
        int size = buf.position();
        // Steps back over the 12 reserved bytes, the same target as in request, reached another
        // way.
        buf.offset(-12);
        buf.pos = buf.off;
        writer.writeMessageHeader(MsgType_1_1.Reply, false, size);
        byte[] message = new byte[size + 12];
        System.arraycopy(buf.array(), 0, message, 0, message.length);
        GIOPMessageReader reader = read(message);
        ReplyStatusType_1_2Holder status = new ReplyStatusType_1_2Holder();
        assertEquals(3, reader.readReplyHeader(status, new ServiceContextListHolder()));
        assertEquals(ReplyStatusType_1_2.LOCATION_FORWARD, status.value);
    }

    @Test
    void littleEndianHeaderAndBadMagic()
    {
        // Flag byte 1 marks little-endian, type 5 is CloseConnection, and size bytes 0,1,0,0 read
        // little-endian give 0x100 = 256.
        byte[] header = { 'G', 'I', 'O', 'P', 1, 2, 1, 5, 0, 1, 0, 0 };
        GIOPMessageReader reader = new GIOPMessageReader(null);
        reader.extractHeader(new ByteBuffer(header, 0, 12));
        assertEquals(256, reader.size());
        assertEquals(MsgType_1_1.CloseConnection, reader.type);
        // Only the first magic byte changes, and extractHeader must then throw MARSHAL.
        header[0] = 'X';
        assertThrows(MARSHAL.class, () -> reader.extractHeader(new ByteBuffer(header, 0, 12)));
    }
}
