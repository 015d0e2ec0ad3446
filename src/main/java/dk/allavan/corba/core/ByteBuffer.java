package dk.allavan.corba.core;

import java.nio.ByteOrder;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;

/**
 * Slightly modified version of java.nio.ByteBuffer
 * which can work on top of a java byte array (in an attempt
 * to speed up read/write operations)
 */

public class ByteBuffer
{
	static Category log = Category.getInstance(ByteBuffer.class);
    
	/**
	 * A view over a shared array: off is where the view starts, limit its length from off, and pos
	 * an absolute index into data.
	 */
	protected byte[] data;
	protected int off;
	protected int limit;
	protected int pos;

    public String toString() {
        return new StringBuffer("Buffer[off=").append(off)
                                 .append("; len=").append(limit)
                                 .append("; pos=").append(pos)
                                 .append("]").toString();
    }
	/**
	 * New buffers write big-endian until order() is called.
	 */
	protected ByteOrder order = ByteOrder.BIG_ENDIAN;

	final boolean debug = false;
    protected void checkInvariant()
    {
        // Checks only these bounds; pos is limited by the array length, not by off+limit.
        if (off < 0 || limit < 0 || pos > data.length || off+limit > data.length || pos < off)
            throw new INTERNAL("invariant broken");
    }

	public ByteBuffer(byte[] data, int off, int limit)
	{
		this.data = data;
        this.off = off;
        pos = off;
		this.limit = limit;
		checkInvariant();
	}

	/**
	 * Moves the start forward and shrinks limit by the same amount, so the end stays put; with
	 * off=0, limit=100, offset(12) gives off=12, limit=88. pos is not moved.
	 */
	public void offset(int value)
	{
		off += value;
		limit -= value;
		checkInvariant();
	}

	public int absolutePosition()
	{
		return pos;
	}

	/**
	 * Absolute index, not relative to off, and not checked against the invariant.
	 */
	public void absolutePosition(int newPos)
	{
		pos = newPos;
	}

	public byte[] array()
	{
		return data;
	}

	public int limit()
	{
		return limit;
	}

	public void limit(int limit)
	{
		this.limit = limit;
	}

	public int remaining()
	{
		return limit-position();
	}

	public int position()
	{
		return pos-off;
	}

	public void position(int position)
	{
		pos = off+position;
	}

	/**
	 * Limit becomes the bytes written so far; with off=4 and pos=14, flip gives limit=10 and
	 * pos=4.
	 */
	public ByteBuffer flip()
	{
		limit = position();
		position(0);
		return this;
	}

	public ByteBuffer reset()
	{
		pos = off;
		return this;
	}

	public int arrayOffset()
	{
		return off;
	}
        
        public void arrayOffset(int offset)
        {
            this.off = offset;
        }

        /* Advance the buffer by the given number of bytes */
        public void advance(int bytes)
        {
            pos += bytes;
        }
        
        /**
         * Return a slice of the buffer, starting at the current position
         * of the current buffer and covering its remaining bytes. The
         * returned buffer is positioned at the first byte of the slice.
         */
        public ByteBuffer slice()
        {
            // The slice shares this array; its offset is the current absolute position.
            return new ByteBuffer(data, pos, remaining());
        }


        public boolean hasRemaining()
        {
            if (pos < off+limit)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /** Extracts data from the buffer starting from arrayOffset() and
         *  of length position()
         */
        public byte[] getByteArray()
        {
            // Copies position() bytes starting at off, so only bytes before the current position
            // are returned.
            int size = position();
            byte[] result = new byte[size];
            System.arraycopy(data, arrayOffset(), result, 0, size);
            return result;
        }
        
        /** Creates a new buffer that shares this buffer's content. The
         * new buffer will have the same offset, position and limit
         * as the original buffer.
         */
        public ByteBuffer duplicate()
        {
            // Shares the array, so writes through either buffer are seen by both.
            ByteBuffer result = new ByteBuffer(data,
                                               arrayOffset(),
                                               limit);
           result.position(this.position());
           return result;
        }

        public ByteBuffer getReadBuffer()
        {
            // Shares the array; the new view starts at off, is limited to the bytes written so far
            // and is positioned at its start.
            return new ByteBuffer(data, off, position());
        }

        // Allocate a new, empty buffer of the given size
	public ByteBuffer(int size)
	{
		// Capacity is size but limit is 0, so writers must call grow() or realloc() before putting
		// data.
		this(new byte[size], 0, 0);
	}

    public void grow(int delta)
    {
        if (delta < 0)
            throw new INTERNAL("delta is negative=" + delta);
        // A delta of 0 still runs realloc with the current limit.
        realloc(limit+delta);
	}    

    public void realloc(int newLen)
    {
        if (newLen < limit)
            throw new INTERNAL("cannot shrink buffer");
        // Strict comparison: a length that exactly fills the array also reallocates.
        if (off + newLen < data.length) 
        {
            limit = newLen;
            checkInvariant();
            return;
        }

        int newMax,max=data.length;
        // Doubles small growth; otherwise adds 10% capped at 65536. With length 100 and off 0,
        // newLen 150 gives 200 and newLen 500 gives 550; off is then added on top.
        if (newLen < max*2)
            newMax=max*2;
        else
            newMax=newLen+Math.min(newLen/10, 65536);
        newMax+=off;

        byte[] newData = new byte[newMax];
        // Only bytes up to off+limit are carried over; anything written past the old limit is
        // lost.
        System.arraycopy(data,0,newData,0,limit+off);
        data = newData;
        limit = newLen;
        checkInvariant();
    }

    // Explicitly set the byte order for this buffer; also effects reads and writes!
	public void order(ByteOrder order)
	{
		this.order = order;
	}

	public ByteOrder order()
	{
		return order;
	}

	/**
	 * No check against limit here; the caller must grow first, otherwise writing past the array
	 * end throws ArrayIndexOutOfBoundsException.
	 */
	ByteBuffer putByte(byte b)
	{
		data[pos++] = b;
		return this;
	}

	ByteBuffer putShort(short value)
	{
		if (order == ByteOrder.BIG_ENDIAN)
		{
			data[pos++] = (byte)(value >>> 8);
			data[pos++] = (byte)(value);
		}
		else
		{
			data[pos++] = (byte)(value);
			data[pos++] = (byte)(value >>> 8);
		}
		return this;
	}

	ByteBuffer putInt(int value)
	{
		if (order == ByteOrder.BIG_ENDIAN)
		{
			data[pos++] = (byte)(value >>> 24);
			data[pos++] = (byte)(value >>> 16);
			data[pos++] = (byte)(value >>> 8);
			data[pos++] = (byte)(value);
		}
		else
		{
			data[pos++] = (byte)(value);
			data[pos++] = (byte)(value >>> 8);
			data[pos++] = (byte)(value >>> 16);
			data[pos++] = (byte)(value >>> 24);
		}
		return this;
	}

	ByteBuffer putLong(long value)
	{
		if (order == ByteOrder.BIG_ENDIAN)
		{
			data[pos++] = (byte)(value >>> 56);
			data[pos++] = (byte)(value >>> 48);
			data[pos++] = (byte)(value >>> 40);
			data[pos++] = (byte)(value >>> 32);
			data[pos++] = (byte)(value >>> 24);
			data[pos++] = (byte)(value >>> 16);
			data[pos++] = (byte)(value >>> 8);
			data[pos++] = (byte)(value);
		}
		else
		{
			data[pos++] = (byte)(value);
			data[pos++] = (byte)(value >>> 8);
			data[pos++] = (byte)(value >>> 16);
			data[pos++] = (byte)(value >>> 24);
			data[pos++] = (byte)(value >>> 32);
			data[pos++] = (byte)(value >>> 40);
			data[pos++] = (byte)(value >>> 48);
			data[pos++] = (byte)(value >>> 56);
		}

		return this;
	}

	ByteBuffer putFloat(float value)
	{
		// Raw bits keep NaN payloads unchanged on the wire.
		return putInt(Float.floatToRawIntBits(value));
	}

	ByteBuffer putDouble(double value)
	{
		return putLong(Double.doubleToRawLongBits(value));
	}
    	ByteBuffer put(byte[] value, int offset, int length)
	{
		// Copies length bytes from value[offset] on, advancing pos by length.
		for(int i=offset;i<offset+length;i++)
			data[pos++] = value[i];
        return this;
	}
}
