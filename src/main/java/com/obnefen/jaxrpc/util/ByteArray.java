/*
 * Collects bytes one at a time into a growable array and hands back a copy of exactly the filled
 * part; top counts the filled slots.
 */
package com.obnefen.jaxrpc.util;

public class ByteArray
{
	private byte[] array;
	private int top;

	public ByteArray ()
	{
		array = new byte[100];
		top = 0;
	}
	
	public void append (byte b)
	{
		// When the array is full, its capacity doubles (100, 200, 400, and so on), and the byte is
		// stored by a second call into the larger array.
		if (top >= array.length)
		{
			byte[] temp = new byte[array.length*2];
			
			for (int count = 0; count < top; count++)
			{
				temp[count] = array[count];
			}
			
			array = temp;
			
			append(b);
		}
		else
		{
			array[top++] = b;
		}
	}
	
	public byte[] getBytes ()
	{
		byte[] temp = new byte[top];
		
		for (int count = 0; count < top; count++)
		{
			temp[count] = array[count];
		}
		return temp;
	}
	
	public String toString ()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("[");
		
		for (int count = 0; count < top; count++)
		{
			sb.append(array[count]);
			
			if (count < top - 1)
				sb.append(",");
		}
		
		sb.append("]");
		
		return sb.toString();
	}
	
}
