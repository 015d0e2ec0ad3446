/*
 * Converts stored values to a requested primitive, String or byte[] type, and writes or reads
 * single values in a tagged binary format. Each to-method accepts the exact wrapper, a narrower
 * integral wrapper where widening loses nothing, or a String that it parses; any other type raises
 * MessageFormatException. writeObject emits one tag byte, taken from the constants below, followed
 * by the DataOutputStream encoding of the value. readObject reverses this, so the two must agree
 * on both the tags and the encoding order.
 */
package com.obnefen.eas.jms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

public class Convert
{
  /**
   * Tag bytes written ahead of each value by writeObject and matched by readObject; changing one
   * makes data written earlier unreadable.
   */
  public static final byte NULL = '0';
  public static final byte BOOLEAN = 'Z';
  public static final byte BYTE = 'B';
  public static final byte SHORT = 'S';
  public static final byte CHAR = 'C';
  public static final byte INT = 'I';
  public static final byte LONG = 'L';
  public static final byte FLOAT = 'F';
  public static final byte DOUBLE = 'D';
  public static final byte STRING = '#';
  public static final byte BARRAY = '[';

  public static boolean toBoolean(Object val)
    throws MessageFormatException, NumberFormatException
  {
    // A missing value reads as false, and a String is true only if it equals "true" ignoring case,
    // so "yes" or "1" give false.
    if (val == null) return false;

    if (val instanceof Boolean)
      return ((Boolean) val).booleanValue();

    if (val instanceof String)
      return Boolean.valueOf(((String) val)).booleanValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "boolean");
  }

  public static byte toByte(Object val)
    throws MessageFormatException, NumberFormatException
  {
    // Null raises NumberFormatException; a String is parsed by Byte.valueOf, so "300" fails with
    // NumberFormatException instead of wrapping around.
    if (val == null) throw new NumberFormatException("null value");

    if (val instanceof Byte)
      return ((Byte) val).byteValue();

    if (val instanceof String)
      return Byte.valueOf(((String) val)).byteValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "byte");
  }

  public static char toChar(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NullPointerException("null value");

    if (val instanceof Character)
      return ((Character) val).charValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "char");
  }

  public static short toShort(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NumberFormatException("null value");

    if (val instanceof Short)
      return ((Short) val).shortValue();
    // Only narrower wrappers are accepted, so an Integer falls through to MessageFormatException
    // even when its value would fit in a short.
    if (val instanceof Byte)
      return ((Byte) val).byteValue();

    if (val instanceof String)
      return Short.valueOf(((String) val)).shortValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "short");
  }

  public static int toInt(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NumberFormatException("null value");

    if (val instanceof Integer)
      return ((Integer) val).intValue();
    if (val instanceof Short)
      return ((Short) val).shortValue();
    if (val instanceof Byte)
      return ((Byte) val).byteValue();

    if (val instanceof String)
      return Integer.valueOf(((String) val)).intValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "int");
  }

  public static long toLong(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NumberFormatException("null value");

    if (val instanceof Long)
      return ((Long) val).longValue();

    // Integer, Short and Byte widen to long without loss; Float and Double are rejected.
    if (val instanceof Integer)
      return ((Integer) val).intValue();
    if (val instanceof Short)
      return ((Short) val).shortValue();
    if (val instanceof Byte)
      return ((Byte) val).byteValue();

    if (val instanceof String)
      return Long.valueOf(((String) val)).longValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "long");
  }

  public static float toFloat(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NullPointerException("null value");

    if (val instanceof String)
      return Float.valueOf(((String) val)).floatValue();

    if (val instanceof Float)
      return ((Float) val).floatValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "float");
  }

  public static double toDouble(Object val)
    throws MessageFormatException, NumberFormatException
  {
    if (val == null) throw new NullPointerException("null value");

    if (val instanceof String)
      return Double.valueOf(((String) val)).doubleValue();

    // Float widens to double, so 0.1f yields 0.10000000149011612 rather than 0.1.
    if (val instanceof Float)
      return ((Float) val).floatValue();

    if (val instanceof Double)
      return ((Double) val).doubleValue();

    throw new MessageFormatException("conversion from " + val.getClass() + " to " + "double");
  }

  public static String toString(Object val)
    throws MessageFormatException
  {   
    if (val == null) return null;

    if (val instanceof String)
      return (String) val;

    // Byte arrays are rejected rather than passed to Object.toString, which would give
    // type-and-hash text instead of the content.
    if (val instanceof byte[])
      throw new MessageFormatException("conversion from byte[] to String");

    return val.toString();
  }

  public static byte[] toByteArray(Object val)
    throws MessageFormatException
  {
    try
    {
      // A null val casts without error and returns null; only a non-array object reaches the
      // catch.
      return (byte[]) val;
    }
    catch (ClassCastException ccex)
    {
      throw new MessageFormatException("conversion from " +
                                       val.getClass() + " to " +
                                       "byte[]");
    }
  }

  public static void writeObject(DataOutputStream out, Object val)
    throws IOException, JMSException
  {
    // Null is written as the tag alone, with no payload.
    if (val == null)
    {
      out.writeByte(NULL);
    }
    else if (val instanceof Boolean)
    {
      out.writeByte(BOOLEAN);
      out.writeBoolean(((Boolean) val).booleanValue());
    }
    else if (val instanceof Byte)
    {
      out.writeByte(BYTE);
      out.writeByte(((Byte) val).byteValue());
    }
    else if (val instanceof Short)
    {
      out.writeByte(SHORT);
      out.writeShort(((Short) val).shortValue());
    }
    else if (val instanceof Character)
    {
      out.writeByte(CHAR);
      out.writeChar(((Character) val).charValue());
    }
    else if (val instanceof Integer)
    {
      out.writeByte(INT);
      out.writeInt(((Integer) val).intValue());
    }
    else if (val instanceof Long)
    {
      out.writeByte(LONG);
      out.writeLong(((Long) val).longValue());
    }
    else if (val instanceof Float)
    {
      out.writeByte(FLOAT);
      out.writeFloat(((Float) val).floatValue());
    }
    else if (val instanceof Double)
    {
      out.writeByte(DOUBLE);
      out.writeDouble(((Double) val).doubleValue());
    }
    else if (val instanceof String)
    {
      out.writeByte(STRING);
      // writeUTF stores a two-byte length followed by modified UTF-8, so a string whose encoding
      // exceeds 65535 bytes raises UTFDataFormatException.
      out.writeUTF(((String) val));
    }
    else if (val instanceof byte[])
    {
      out.writeByte(BARRAY);
      byte[] data = (byte[]) val;
      // Arrays are written as a four-byte length followed by the raw bytes, which readObject reads
      // back through readBytes.
      out.writeInt(data.length);
      out.write(data, 0, data.length);
    }
    else
    {
      // Any other type, such as a List, has no tag and is refused.
      throw new JMSException("internal error");
    }
  }

  public static Object readObject(DataInputStream in)
    throws IOException, JMSException
  {
    // An unknown tag byte falls through the switch to the exception at the end; if the stream ends
    // before the tag, readByte raises EOFException.
    byte ID = in.readByte();

    switch (ID)
    {
      case NULL:
        return null;
      case BOOLEAN:
        return new Boolean(in.readBoolean());
      case BYTE:
        return new Byte(in.readByte());
      case SHORT:
        return new Short(in.readShort());
      case CHAR:
        return new Character(in.readChar());
      case INT:
        return new Integer(in.readInt());
      case LONG:
        return new Long(in.readLong());
      case FLOAT:
        return new Float(in.readFloat());
      case DOUBLE:
        return new Double(in.readDouble());
      case STRING:
        return in.readUTF();
      case BARRAY:
        int len = in.readInt();
        // writeObject never writes a negative length, so one here means the data is corrupt, and
        // it is rejected before anything is allocated.
        if (len < 0)
          throw new JMSException("invalid byte array length " + len);
        return readBytes(in, len);
    }

    throw new JMSException("internal error");
  }

  private static byte[] readBytes(DataInputStream in, int len)
    throws IOException
  {
    // Reads in chunks of at most 8192 bytes into a growing buffer, so memory grows with the bytes
    // actually present, not with the declared length. For example, len 20000 takes reads of up to
    // 8192, 8192 and 3616 bytes, and len 0 returns an empty array without reading.
    int chunkSize = Math.min(len, 8192);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = len;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      // read returns -1 at end of stream; a short read is not an error, and the loop simply asks
      // for the rest.
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }
}
