/*
 * Converts chars and strings between Java values and GIOP 1.x message bytes, choosing the
 * wide-character encoding from the minor version fixed at construction. Narrow characters are
 * single bytes, and narrow strings carry a ulong length that counts their trailing null. Wide
 * characters are a ushort in 1.0/1.1, and in 1.2 a length octet of 2 followed by two bytes. Wide
 * strings carry a character count including a terminator in 1.0/1.1, and in 1.2 a byte count with
 * no terminator. Converters with the same minor version compare equal and share a hash code.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

class LocalCharConverter extends CharConverter {
    int giop_minor;

    public boolean equals(Object other) {
        if (other instanceof LocalCharConverter) {
            if (((LocalCharConverter) other).giop_minor == giop_minor) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return giop_minor;
    }

    /**
     * Only GIOP major version 1 is accepted; the minor version is not checked here, so an
     * unsupported minor only fails later, on the first wide-character call.
     */
    LocalCharConverter(int major, int minor) {
        if (major != 1) {
            throw new NO_IMPLEMENT("GIOP " + major + "." + minor);
        }
        giop_minor = minor;
    }

    void write_char(OutputStream out, char c) {
        // Keeps only the low 8 bits of the char, so any character above 0xFF loses its high byte.
        out.write_octet((byte) c);
    }

    void write_string(OutputStream out, String value) {
        char[] arr = value.toCharArray();
        // The length counts the null terminator written last, e.g. "ab" is sent as ulong 3, 'a',
        // 'b', 0.
        int len = arr.length + 1;
        out.write_ulong(len);
        out.write_char_array(arr, 0, arr.length);
        out.write_char('\000');
    }

    void write_wchar(OutputStream out, char c) {
        if (giop_minor == 2) {
            out.write_octet((byte) 2);
            // Position of the length octet just written, used only in the debug message.
            int pos = out.buf.pos - 1;
            // Writes the high byte first regardless of stream byte order, e.g. 0x1234 becomes 02
            // 12 34.
            out.write_octet((byte) (c >> 8));
            out.write_octet((byte) (c & 0xff));
            if (log.isDebugEnabled())
                log.debug("write_wchar[1.2]@" + pos + " (" + Integer.toHexString(c & 0xFFFF) + ")");
        } else if ((giop_minor == 0) || (giop_minor == 1)) {
            out.write_ushort((short) c);
            // The ushort occupies the two bytes before the current position.
            int pos = out.buf.pos - 2;
            if (log.isDebugEnabled())
                log.debug("write_wchar[1.0]@" + pos + " (" + Integer.toHexString(c & 0xFFFF) + ")");
        } else {
            throw new MARSHAL("GIOP 1." + giop_minor);
        }
    }

    void write_wstring(OutputStream out, String value) {

        if (giop_minor == 0 || (giop_minor == 1)) {
            char[] arr = value.toCharArray();
            int len = arr.length + 1;
            out.write_ulong(len);
            // Start points back at the 4-byte length prefix so the logged byte count covers the
            // whole encoded string.
            int start = out.buf.pos-4;
            out.write_wchar_array(arr, 0, arr.length);
            out.write_wchar('\000');
            if (log.isDebugEnabled())
                log.debug("write_wstring[1.0]" +
                        " @ " + start +
                        "-" + out.buf.pos + " "
                        + (out.buf.pos - start) + "bytes" +
                        " value=" + value);

        } else if (giop_minor == 2) {
            int len = value.length();
            // GIOP 1.2 sends a byte count and no terminator, e.g. "ab" becomes ulong 4 followed by
            // two shorts.
            out.write_ulong(len*2);
            int start = out.buf.pos-4;
            for (int i = 0; i < len; i++){
                out.write_short((short)value.charAt(i));
            }
            if (log.isDebugEnabled())
                log.debug("write_wstring[1.2]" +
                        " @ " + start +
                        "-" + out.buf.pos + " "
                        + (out.buf.pos - start) + "bytes" +
                        " value=" + value);
        } else
            throw new MARSHAL("GIOP 1." + giop_minor);
    }


    char read_char(InputStream in) {
        // Reads the byte straight from the buffer and advances pos, masking so that bytes 0x80 and
        // above map to chars 0x80 to 0xFF instead of negative values.
        char value = (char) (in.buf.data[in.buf.pos++] & 0xff);

        if (value == '\000')
            throw new MARSHAL("null character in string");

        return value;
    }

    String read_string(InputStream in) {

        // The length includes the terminator, so a valid value is at least 1; "ab" arrives as 3
        // and yields 2 data chars.
        int length = in.read_ulong();
        int before = in.buf.pos-4;
        if (length == 0)
            throw new MARSHAL("zero-length string data");

        if (length == -1)
            throw new MARSHAL("negative string length");

        // Rejects lengths that would run past the end of the received data before anything is
        // allocated.
        checkLength(in, length);

        char[] data = new char[length - 1];
        in.read_char_array(data, 0, data.length);
        // The terminator is consumed and must be zero, so the stream ends up positioned just after
        // the string.
        if (in.read_octet() != 0)
            throw new MARSHAL("missing null-terminator");

        String value = new String(data, 0, data.length);
        if (log.isDebugEnabled())
            log.debug("read_string" +
                    " @ " + before +
                    "-" + in.buf.pos + " "
                    + (in.buf.pos - before) + "bytes" +
                    " value=" + value);
        return value;
    }

    String read_wstring(InputStream in) {

        if (giop_minor == 0 || (giop_minor == 1)) {


            // In 1.0/1.1 the count includes a terminator; 0 is taken as an empty string, and
            // otherwise length chars are read and the last one is dropped.
            int length = in.read_long();
            int before = in.buf.pos-4;
            if (length == 0)
                return "";

            checkLength(in, length);

            char[] data = new char[length];
            in.read_wchar_array(data, 0, length);

            String value = new String(data, 0, length-1);

            if (log.isDebugEnabled())
                log.debug("read_wstring[1.0]" +
                        " @ " + before +
                        "-" + in.buf.pos + " "
                        + (in.buf.pos - before) + "bytes" +
                        " value=" + value);
            return value;


        } else if (giop_minor == 2) {

            // The 1.2 prefix is a byte count, halved to get characters, e.g. 6 bytes gives 3
            // chars; nothing follows the characters.
            int length = in.read_long()/2;
            int before = in.buf.pos-4;

            if (length == 0)
                return "";

            checkLength(in, length);

            char[] data = new char[length];
            for (int i = 0; i < length; i++) {
                data[i] = (char) in.read_ushort();
            }

            String value = new String(data, 0, length);


            if (log.isDebugEnabled())
                log.debug("read_wstring[1.2]" +
                        " @ " + before +
                        "-" + in.buf.pos + " "
                        + (in.buf.pos - before) + "bytes" +
                        " value=" + value);
            return value;
        } else
            throw new MARSHAL("GIOP 1." + giop_minor);
    }

    /**
     * Bounds a declared length by the bytes left in the buffer, so a negative or oversized prefix
     * fails with MARSHAL instead of an allocation or index error.
     */
    private static void checkLength(InputStream in, int length) {
        if (length < 0 || length > in.buf.data.length - in.buf.pos)
            throw new MARSHAL("string length " + length + " exceeds message data");
    }

    char read_wchar(InputStream in) {
        if (giop_minor == 2) {
            // GIOP 1.2 prefixes each wide char with its byte length, and only 2 is accepted.
            int len = in.read_octet();
            if (len != 2)
                throw new MARSHAL("wchar len != 2");

            int high = in.read_octet() & 0xff;
            int low = in.read_octet() & 0xff;

            char value;
            // With swapping enabled the byte pair is read low-first, so bytes 12 34 give 0x3412
            // instead of 0x1234.
            if (in.__swap())
                value = (char) ((low << 8) | high);
            else
                value = (char) ((high << 8) | low);
            return value;
        }
        else if ((giop_minor == 1) || (giop_minor == 0)) {
            int value = in.read_ushort();
            return (char) value;
        } else
            throw new MARSHAL("GIOP 1." + giop_minor);
    }
}
