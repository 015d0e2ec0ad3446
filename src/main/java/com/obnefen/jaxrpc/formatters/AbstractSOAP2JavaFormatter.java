package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Superclass of the 2 formatters doing the SOAP2Java job.
 */
public abstract class AbstractSOAP2JavaFormatter extends AbstractFormatter 
		implements Sink {
	
	private final static org.apache.log4j.Category log = 
			org.apache.log4j.Category.getInstance(AbstractSOAP2JavaFormatter.class);

	/**
	 * A filtering <code>BufferedInputStream</code> subclass suppressing the 
	 * close operation.
	 */
	protected static class BufferedInputStreamWrapper 
			extends BufferedInputStream {
		
		final AbstractSOAP2JavaFormatter formatter;
		
		public BufferedInputStreamWrapper(AbstractSOAP2JavaFormatter formatter, 
																			 InputStream inputStream) {
			super(inputStream);
			this.formatter = formatter;
		}
		
		public BufferedInputStreamWrapper(AbstractSOAP2JavaFormatter formatter, 
																			 InputStream inputStream, int size) {
			super(inputStream, size);
			this.formatter = formatter;
		}
		
		/**
		 * A call to <code>close()</code> will not close the stream. 
		 * The method <code>myClose()</code> will take care of the closing of the 
		 * decorated input stream.
		 */
		public void close() throws IOException { 
			// Invoking this operation will do nothing. Invocation 
			// of myClose() will work better.
		}
		
		/**
		 * This is the only way to close the decorated stream, since close() is a no-op. The owner
		 * calls it once readers that call close() are done.
		 */
		public void myClose() throws IOException { 
			super.close();
		}
	}

	/**
	 * Reads the stream to the end and logs it. The returned copy replaces the consumed stream, and
	 * is null on IOException. The whole stream is read even if debug logging is off.
	 */
	protected ByteArrayInputStream logInput(InputStream requestInputStream) {
		// Starts at 131072 bytes and doubles when full, for example to 262144.
		int length = 1048576/8;
		byte[] request = new byte[length];
		int next;
		int count = 0;
		try {
	    next = requestInputStream.read();
			while(next != -1) {
			    if (count == request.length) {
			        // grow the buffer for larger requests
			        byte[] bigger = new byte[request.length * 2];
			        System.arraycopy(request, 0, bigger, 0, count);
			        request = bigger;
			    }
			    request[count++] = (byte) next;
			    next = requestInputStream.read();
			}
			byte[] temp = new byte[count];
			for (int i = 0; i < count; i++) {
			    temp[i] = request[i];
			}
			log.debug("------------------------------------ Incomming request -----------------------------");
			log.debug(new String(temp));
			log.debug("------------------------------------ Incomming end -----------------------------");
			return new ByteArrayInputStream(temp);
		} catch (IOException e) {
		    return null;
		}
	}
	
	
	public abstract Message handleMessage(Message message)
			throws Exception;
}
