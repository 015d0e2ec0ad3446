package dk.allavan.corba.core;

import org.omg.GIOP.LocateStatusType_1_2;
import org.omg.GIOP.MsgType_1_1;
import org.omg.GIOP.ReplyStatusType_1_2;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.ServiceContextListHelper;

/**
 * Writes GIOP 1.0, 1.1 and 1.2 message and request/reply headers, in the version of the selected
 * profile, big-endian. In 1.2 the body after a request or reply header starts on an 8-byte
 * boundary, which the stream applies to the body's first value.
 */
class GIOPMessageWriter
{
    ORB orb;
    OutputStream out;
    SelectedProfile profile;

    GIOPMessageWriter(ORB orb, OutputStream out, SelectedProfile profile)
    {
        this.orb = orb;
        this.out = out;
        this.profile = profile;
    }

    /**
     * The 12-byte header: "GIOP", version, flags (bit 0 byte order, bit 1 more fragments follow;
     * only the byte order in 1.0), message type and the size of what follows. A connection that
     * has not yet learnt its peer's version (minor -1) speaks 1.0.
     */
    void writeMessageHeader(MsgType_1_1 type, boolean fragment, int size)
    {
        int minor = profile.minor < 0 ? 0 : profile.minor;
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet((byte) profile.major);
        out.write_octet((byte) minor);
        out.write_octet((byte) (fragment && minor > 0 ? 2 : 0));
        out.write_octet((byte) type.value());
        out.write_ulong(size);
    }

    void writeRequestHeader(int request_id, String operation, boolean response_expected, ServiceContext[] scl)
    {
        byte[] key = profile.key;
        if (profile.minor < 2) {
            ServiceContextListHelper.write(out, scl);
            out.write_ulong(request_id);
            out.write_boolean(response_expected);
            if (profile.minor == 1)
                writeReserved();
            out.write_ulong(key.length);
            out.write_octet_array(key, 0, key.length);
            out.write_string(operation);
            // requesting principal, always empty
            out.write_ulong(0);
        } else {
            out.write_ulong(request_id);
            // SYNC_WITH_TARGET for two-way calls, SYNC_NONE for oneways
            out.write_octet((byte) (response_expected ? 3 : 0));
            writeReserved();
            // target address: KeyAddr
            out.write_short((short) 0);
            out.write_ulong(key.length);
            out.write_octet_array(key, 0, key.length);
            out.write_string(operation);
            ServiceContextListHelper.write(out, scl);
            out.__alignNext(8);
        }
    }

    /**
     * Before 1.2 there is no permanent forward, so it goes out as a plain one.
     */
    void writeReplyHeader(int request_id, ReplyStatusType_1_2 status, ServiceContext[] scl)
    {
        if (profile.minor < 2) {
            if (status == ReplyStatusType_1_2.LOCATION_FORWARD_PERM)
                status = ReplyStatusType_1_2.LOCATION_FORWARD;
            ServiceContextListHelper.write(out, scl);
            out.write_ulong(request_id);
            out.write_ulong(status.value());
        } else {
            out.write_ulong(request_id);
            out.write_ulong(status.value());
            ServiceContextListHelper.write(out, scl);
            out.__alignNext(8);
        }
    }

    void writeLocateReply(int request_id, LocateStatusType_1_2 status)
    {
        out.write_ulong(request_id);
        out.write_ulong(status.value());
    }

    private void writeReserved()
    {
        out.write_octet((byte) 0);
        out.write_octet((byte) 0);
        out.write_octet((byte) 0);
    }
}
