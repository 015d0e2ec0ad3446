/*
 * Parses GIOP message headers and the fixed header at the start of request, reply and
 * locate-request bodies. extractHeader records the version, byte order, fragment flag, type and
 * size in fields that the later methods read. consumeBuffer wraps the body in a stream with that
 * byte order. Each read method advances that shared stream, so input() then returns it positioned
 * after the header. The minor version chooses the field order: 1.0 and 1.1 put service contexts
 * first and use a plain object key, while 1.2 puts them after the operation and pads the body to
 * eight bytes.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.StringHolder;
import org.omg.GIOP.MsgType_1_1;
import org.omg.GIOP.ReplyStatusType_1_2;
import org.omg.GIOP.ReplyStatusType_1_2Holder;
import org.omg.GIOP.TargetAddress;
import org.omg.GIOP.TargetAddressHelper;
import org.omg.GIOP.TargetAddressHolder;
import org.omg.IOP.ServiceContextListHelper;
import org.omg.IOP.ServiceContextListHolder;

/**
 * Reads one GIOP 1.0, 1.1 or 1.2 message at a time: extractHeader takes the 12-byte header,
 * consumeBuffer the body that follows it, and the read*Header methods the header of that body.
 * The body is then left to input(). Fragmented messages are not supported.
 */
class GIOPMessageReader
{
    ORB orb;
    /**
     * Set by extractHeader and used by the read methods to choose between the 1.0/1.1 layout and
     * the 1.2 layout.
     */
    int giop_major;
    int giop_minor;
    /**
     * Message type from the last header; only Fragment is refused here, and the other types are
     * left to the caller.
     */
    MsgType_1_1 type;
    /**
     * Body stream made by consumeBuffer; the read methods and input() share it and its position.
     */
    InputStream in;
    private int size;
    /**
     * True when flag bit 0 marks little-endian data; it sets the byte order of the size field and
     * is passed to the body stream.
     */
    private boolean swap;
    /**
     * Only GIOP 1.1 and later have this flag; in 1.0 byte 6 is a byte-order boolean, so bit 1 is
     * ignored there.
     */
    private boolean moreFragments;

    GIOPMessageReader(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Reads the header at the buffer's position and leaves the position after it.
     */
    void extractHeader(ByteBuffer buf)
    {
        // The header is twelve bytes: four magic bytes, two version bytes, one flags byte, one
        // type byte and four size bytes.
        if (buf.remaining() < 12)
            throw new MARSHAL("short GIOP header");
        byte[] d = buf.data;
        int p = buf.pos;
        if (d[p] != 'G' || d[p + 1] != 'I' || d[p + 2] != 'O' || d[p + 3] != 'P')
            throw new MARSHAL("not a GIOP message");
        giop_major = d[p + 4];
        giop_minor = d[p + 5];
        // Only versions 1.0 to 1.2 are accepted; the version bytes are signed, so a minor above
        // 127 reads as negative and is rejected too.
        if (giop_major != 1 || giop_minor < 0 || giop_minor > 2)
            throw new MARSHAL("unsupported GIOP version " + giop_major + "." + giop_minor);
        int flags = d[p + 6];
        swap = (flags & 1) != 0;
        moreFragments = giop_minor > 0 && (flags & 2) != 0;
        // Fragment is the highest type in MsgType_1_1 and does not exist in 1.0, so it is refused
        // there; the range check keeps unknown values away from from_int.
        if (d[p + 7] < 0 || d[p + 7] > MsgType_1_1._Fragment || (d[p + 7] == MsgType_1_1._Fragment && giop_minor == 0))
            throw new MARSHAL("unknown GIOP message type " + d[p + 7]);
        type = MsgType_1_1.from_int(d[p + 7]);
        // The size is a four-byte count in the sender's byte order; for example, bytes 00 00 01 00
        // give 256 big-endian, and with the little-endian flag the same bytes give 65536.
        if (swap)
            size = (d[p + 11] << 24) | (d[p + 10] & 0xff) << 16 | (d[p + 9] & 0xff) << 8 | (d[p + 8] & 0xff);
        else
            size = (d[p + 8] << 24) | (d[p + 9] & 0xff) << 16 | (d[p + 10] & 0xff) << 8 | (d[p + 11] & 0xff);
        // A size of 2^31 or more reads as negative in an int and is refused.
        if (size < 0)
            throw new MARSHAL("negative GIOP message size");
        // Only the header is consumed; the body is left for consumeBuffer.
        buf.pos = p + 12;
    }

    /**
     * Size of the message body announced by the last header.
     */
    int size()
    {
        return size;
    }

    /**
     * Takes the body, which starts at the buffer's offset, right after the header; true when the
     * message is complete.
     */
    boolean consumeBuffer(ByteBuffer buf)
    {
        // Only unfragmented messages are handled: a set fragment flag or a Fragment message fails
        // with NO_IMPLEMENT.
        if (moreFragments || type == MsgType_1_1.Fragment)
            throw new NO_IMPLEMENT("GIOP fragments");
        in = new InputStream(new ByteBuffer(buf.array(), buf.arrayOffset(), size), orb, swap);
        // Always true, since anything fragmented was refused above.
        return true;
    }

    InputStream input()
    {
        return in;
    }

    int readRequestHeader(BooleanHolder response_expected, TargetAddressHolder target, StringHolder operation,
            ServiceContextListHolder scl)
    {
        int request_id;
        // The 1.0 and 1.1 order is service contexts, request id, response flag, object key,
        // operation, then principal.
        if (giop_minor < 2) {
            scl.value = ServiceContextListHelper.read(in);
            request_id = in.read_ulong();
            response_expected.value = in.read_boolean();
            if (giop_minor == 1)
                in.__skip(3);
            target.value = readObjectKey();
            operation.value = in.read_string();
            // requesting principal
            in.__skip(in.read_ulong());
        } else {
            // The 1.2 order is request id, response flags, three reserved octets, target address,
            // operation, then service contexts.
            request_id = in.read_ulong();
            // SYNC_WITH_SERVER (1) and SYNC_WITH_TARGET (3) want a reply
            response_expected.value = (in.read_octet() & 1) != 0;
            in.__skip(3);
            target.value = TargetAddressHelper.read(in);
            operation.value = in.read_string();
            scl.value = ServiceContextListHelper.read(in);
            alignBody();
        }
        return request_id;
    }

    int readReplyHeader(ReplyStatusType_1_2Holder status, ServiceContextListHolder scl)
    {
        int request_id;
        // The reply layout also changes in 1.2: service contexts move after the status, and the
        // body is aligned.
        if (giop_minor < 2) {
            scl.value = ServiceContextListHelper.read(in);
            request_id = in.read_ulong();
            status.value = readReplyStatus();
        } else {
            request_id = in.read_ulong();
            status.value = readReplyStatus();
            scl.value = ServiceContextListHelper.read(in);
            alignBody();
        }
        return request_id;
    }

    int readLocateRequest(TargetAddressHolder target)
    {
        int request_id = in.read_ulong();
        // Before 1.2 the target is a bare object key, which is wrapped here in a TargetAddress so
        // callers handle every version alike.
        if (giop_minor < 2)
            target.value = readObjectKey();
        else
            target.value = TargetAddressHelper.read(in);
        return request_id;
    }

    private ReplyStatusType_1_2 readReplyStatus()
    {
        int status = in.read_ulong();
        // Statuses run from NO_EXCEPTION, which is 0, to NEEDS_ADDRESSING_MODE; anything outside
        // that range is rejected as MARSHAL before from_int sees it.
        if (status < 0 || status > ReplyStatusType_1_2._NEEDS_ADDRESSING_MODE)
            throw new MARSHAL("unknown reply status " + status);
        return ReplyStatusType_1_2.from_int(status);
    }

    private TargetAddress readObjectKey()
    {
        int length = in.read_ulong();
        // The key must fit in what remains of the body; for example, off 12, limit 100 and pos 40
        // leave 72 bytes, so a longer key is refused before the array is allocated.
        if (length < 0 || length > in.buf.off + in.buf.limit - in.buf.pos)
            throw new MARSHAL("object key length " + length + " exceeds message");
        byte[] key = new byte[length];
        in.read_octet_array(key, 0, key.length);
        TargetAddress target = new TargetAddress();
        target.object_key(key);
        return target;
    }

    /**
     * A 1.2 body, if there is one, starts on an 8-byte boundary.
     */
    private void alignBody()
    {
        // With no bytes left the message ends in its header, so no padding follows and none is
        // skipped.
        if (in.buf.pos < in.buf.off + in.buf.limit)
            in.__align(8);
    }
}
