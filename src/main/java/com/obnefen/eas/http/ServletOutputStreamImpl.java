/*
 * Buffers a servlet response body in a pooled byte array and writes it, together with the response
 * header, to the connection's output stream. The maxChunkProlog bytes before the data and the
 * maxChunkEpilog bytes after it are kept free, so chunk framing can be written around the data in
 * place. init must run before any write. The first flush goes through prepareFlush, which picks
 * chunked or fixed-length framing and writes the header through a second instance of this class.
 * close settles the content length, flushes with the final-chunk flag set and then ignores later
 * writes.
 */
package com.obnefen.eas.http;

import com.obnefen.util.ArrayPool;
import com.obnefen.util.HexUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.ServletOutputStream;

import org.apache.log4j.Category;

class ServletOutputStreamImpl extends ServletOutputStream
{
	static final Category	log								= Category.getInstance(ServletOutputStreamImpl.class);

	/**
	 * Default allocation in bytes, including the prolog and epilog reservations.
	 */
	static final int								BUFFER_SIZE
																									= 8192;

	/**
	 * Bodies with fewer buffered bytes than this are copied behind the header, so header and body
	 * leave in one write.
	 */
	static final int								PIGGY_BACK_HEADER_AND_CONTENT_THRESHOLD
																									= 50;

	private ConnectionContext connectionContext;
	private byte[] buffer;

	private int bytesWritten; // Number of bytes written to this stream
								// including currently buffered bytes

							// Buffer positions:
	private int messageStart; // Start of HTTP message
	private int bufEnd; // End of data in buffer
	/**
	 * Index at which data stops; the last maxChunkEpilog bytes of the buffer stay free for
	 * writeChunkEpilog.
	 */
	private int bufferMax;

	/**
	 * -1 means no length is known yet; once set, writes past it are cut off and reaching it closes
	 * the stream.
	 */
	private int contentLength;

	private boolean closed;
	private boolean isCommitted;
	/**
	 * Set by close before its final flush, so flush still runs with an empty buffer and the
	 * handler can emit the terminating chunk.
	 */
	private boolean closing;
	/**
	 * Marks that close has started: prepareFlush then fixes the length to bytesWritten instead of
	 * choosing chunked encoding, and a repeated close returns at once.
	 */
	private boolean closeCalled;
	private boolean contentWritten;
	/**
	 * True until the header is written; prepareFlush clears it so the header goes out once per
	 * message.
	 */
	private boolean writeHeaders;
	private OutputStream outputStream;
	private boolean chunkedMessage;
	private boolean headRequest;

	// For producing the Response header, we use another
	// ServletOutputStreamImpl so we can easily write past the buffer end.
	private ServletOutputStreamImpl headerOutputStream;

	ServletOutputStreamImpl(ConnectionContext connectionContext)
	{
		this.connectionContext = connectionContext;
	}

	/**
	 * Resets per-message state but keeps headRequest and outputStream. A buffer enlarged by
	 * setBufferSize goes back to the pool and is replaced by one of BUFFER_SIZE. Both bufEnd and
	 * messageStart start at maxChunkProlog, leaving room for a prolog.
	 */
	void init()
	{
		bytesWritten = 0;
		contentLength = -1;
		bufEnd = connectionContext.getEndpointHandler().maxChunkProlog();
		closed = false;
		isCommitted = false;
		closing = false;
		closeCalled = false;
		contentWritten = false;
		writeHeaders = true;
		chunkedMessage = false;
		if (buffer != null && buffer.length != BUFFER_SIZE)
		{
			releaseBuffer();
		}
		if (buffer == null)
		{
			allocBuffer(BUFFER_SIZE);
		}

		messageStart = bufEnd;
	}

	void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	OutputStream getOutputStream()
	{
		return outputStream;
	}

	void setWriteHeaders(boolean writeHeaders)
	{
		this.writeHeaders = writeHeaders;
	}

	void setHeadRequest(boolean headRequest)
	{
		this.headRequest = headRequest;
	}

	boolean isHeadRequest()
	{
		return headRequest;
	}

	boolean isCommitted()
	{
		return isCommitted;
	}

	int getContentLength()
	{
		return contentLength;
	}

	public void write(int b) throws IOException
	{
		if (closed) // TODO: or throw IOException ?
		{
			return;
		}
		// The declared length is already reached, so this byte is dropped and the stream closed.
		if (bytesWritten == contentLength)
		{
			close();
			return;
		}
		contentWritten = true;

		buffer[bufEnd++] = (byte) b;
		bytesWritten++;

		// The buffer is full up to the epilog reservation, so it is sent now.
		if (bufEnd == bufferMax)
		{
			flush();
		}
		if (bytesWritten == contentLength)
		{
			close();
		}
	}

	public void write(byte[] bytes, int index, int len) throws IOException
	{
		if (closed) // TODO: or throw IOException ?
		{
			return;
		}

		if (len <= 0)
		{
			return;
		}

		contentWritten = true;

		// Writes are cut to the remaining length, e.g. contentLength 100, bytesWritten 90 and len
		// 20 give len 10.
		if (contentLength != -1 && len > (contentLength - bytesWritten))
		{
			if (log.isDebugEnabled())
			{
				log.debug("Attempt to write past content-length, length: " + len + ", contentLength: " + contentLength
						+ ", bytesWritten: " + bytesWritten);
			}
			len = contentLength - bytesWritten;
		}

		bytesWritten += len;
		// Copies as much as fits and flushes when full (flush moves bufEnd back to the prolog
		// offset), repeating until every byte is buffered or sent.
		do
		{
			final int count = len > freeCapacity() ? freeCapacity() : len;
			System.arraycopy(bytes, index, buffer, bufEnd, count);
			len -= count;
			index += count;
			bufEnd += count;
			if (freeCapacity() == 0)
			{
				flush();
			}
		} while (len != 0);
		if (bytesWritten == contentLength)
		{
			close();
		}
	}

	void setChunkedMessage(boolean chunkedMessage)
	{
		this.chunkedMessage = chunkedMessage;
	}

	boolean isChunkedMessage()
	{
		if (log.isDebugEnabled())
		{
			log.debug("isChunkedMessage: " + chunkedMessage);
		}
		return chunkedMessage;
	}

	/**
	 * Usable bytes: the buffer length minus both framing reservations.
	 */
	int getBufferSize()
	{
		return buffer.length - connectionContext.getEndpointHandler().maxChunkProlog() - connectionContext.getEndpointHandler().maxChunkEpilog();
	}

	/**
	 * Only grows the buffer, and only before content is written; the new allocation adds both
	 * reservations to the requested size. AJPv13 endpoints keep their buffer.
	 */
	void setBufferSize(int bufferSize)
	{
		if (contentWritten)
		{
			throw new IllegalStateException("Buffer already in use");
		}
		
		if (connectionContext.getEndpointHandler() instanceof AJPv13EndpointHandler)
		{
			if (log.isDebugEnabled())
			{
				log.debug("setBufferSize() ignored for AJPv13 request");
			}
		}
		else if (bufferSize > buffer.length - connectionContext.getEndpointHandler().maxChunkProlog() - connectionContext.getEndpointHandler().maxChunkEpilog())
		{
			releaseBuffer();
			allocBuffer(bufferSize + connectionContext.getEndpointHandler().maxChunkProlog() + connectionContext.getEndpointHandler().maxChunkEpilog());
		}
	}

	void reset()
	{
		if (isCommitted)
		{
			throw new IllegalStateException("Buffer already committed");
		}
		init();
	}

	void setContentLength(int contentLength)
	{
		// Before commit nothing has been flushed, so the excess is cut from the buffer's end:
		// bytesWritten 120 and contentLength 100 move bufEnd back by 20. After commit the call is
		// ignored.
		if (contentLength < bytesWritten)
		{
			if (isCommitted)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Ignoring setContentLength - already committed");
				}
				return;
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Truncating buffer according to Content-Length");
				}
				bufEnd -= (bytesWritten - contentLength);
				bytesWritten = contentLength;
			}
		}

		this.contentLength = contentLength;
	}

	int freeCapacity()
	{
		return bufferMax - bufEnd;
	}

	int takenCapacity()
	{
		// Body bytes currently buffered.
		return bufEnd - messageStart;
	}

	/**
	 * Writes the response header once per message through headerOutputStream, whose writeHeaders
	 * is off so its own flush does not write a header again.
	 */
	void prepareFlush() throws IOException
	{
		if (!writeHeaders)
		{
			return;
		}
		writeHeaders = false;

		if (headerOutputStream == null)
		{
			headerOutputStream = new ServletOutputStreamImpl(connectionContext);
		}
		headerOutputStream.init();
		headerOutputStream.setWriteHeaders(false);
		headerOutputStream.setOutputStream(outputStream);

		// We send chunked messages to clients with HTTP/1.1 protocol if
		// no Content-Length was manually specified
		if (contentLength == -1)
		{
			// With no length set: if close already ran, the whole body is buffered and its size is
			// the length; otherwise HTTP/1.1 gets chunked encoding and other protocols go out with
			// no length.
			if (closeCalled) // don't use chunked with HTTP/1.0 or
								// HTTP/1.1
			{
				contentLength = bytesWritten;
			}
			else
			{
				if (connectionContext.getRequest().isProtocol(1, 1))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Will use chunked transfer-encoding");
					}
					chunkedMessage = true;
				}
			}
		}

		if (connectionContext.getHTTPHandler() != null)
		{
			connectionContext.getHTTPHandler().beforeWriteResponseHeader();
		}

		connectionContext.getEndpointHandler().writeResponseHeader(headerOutputStream, connectionContext);

		// HEAD request, don't write any actual bytes (or Content-Length)
		if (isHeadRequest())
		{
			// After the header, the stream is marked closed and any buffered body is discarded.
			headerOutputStream.flush();
			closed = true;
			bufEnd = messageStart;
			return;
		}

		// If the content is small, copy it into the header buffer so
		// header and content are written together
		if (!chunkedMessage && takenCapacity() < PIGGY_BACK_HEADER_AND_CONTENT_THRESHOLD
				&& takenCapacity() <= headerOutputStream.freeCapacity())
		{
			headerOutputStream.write(buffer, messageStart, bufEnd - messageStart);
			bufEnd = messageStart;
		}
		headerOutputStream.flush();
	}

	public void flush() throws IOException
	{
		if (closed)
		{
			return;
		}
		try
		{
			prepareFlush();
			// With nothing buffered, flush returns unless closing, when the chunk epilog must
			// still be sent.
			if (messageStart == bufEnd && !closing)
			{
				return;
			}

			int bufStart = messageStart;

			if (chunkedMessage)
			{
				// The prolog goes into the reserved bytes just before messageStart, so bufStart
				// moves back by its length; the epilog goes after bufEnd into the tail
				// reservation, and closing tells the handler this is the last chunk.
				bufStart -= connectionContext.getEndpointHandler().writeChunkProlog(buffer, messageStart, bufEnd, headerOutputStream == null);
				bufEnd += connectionContext.getEndpointHandler().writeChunkEpilog(buffer, messageStart, bufEnd, closing, headerOutputStream == null);
			}

			while (bufStart < bufEnd)
			{
				int count = bufEnd - bufStart;

				try
				{
					if (log.isDebugEnabled())
					{
						log.debug("flushing " + count + " bytes: [" + new String(buffer, bufStart, count) + "]");
						log.debug("Wrote: \n" + HexUtil.printArray(buffer, bufStart, count));
					}
					outputStream.write(buffer, bufStart, count);
					bufStart += count;
				}
				catch (InterruptedIOException ex)
				{
					// A partial write reports bytesTransferred; the loop resumes after those
					// bytes.
					bufStart += ex.bytesTransferred;
				}
			}

		}
		finally
		{
			// Runs even when writing fails: the buffer is emptied back to the prolog offset and
			// the response counts as committed, so reset and length truncation are refused
			// afterwards.
			contentWritten = true;
			bufEnd = connectionContext.getEndpointHandler().maxChunkProlog();
			isCommitted = true;
		}
	}

	void allocBuffer(int size)
	{
		buffer = ArrayPool.allocByteArray(size, this);
		// bufferMax stops data short of the last maxChunkEpilog bytes.
		bufferMax = buffer.length - connectionContext.getEndpointHandler().maxChunkEpilog();
	}

	void releaseBuffer()
	{
		if (buffer != null)
		{
			ArrayPool.release(buffer);
			buffer = null;
		}
	}

	public void close() throws IOException
	{
		if (closed || closeCalled)
		{
			return;
		}

		closeCalled = true;

		if (log.isDebugEnabled())
		{
			log.debug("close");
		}

		connectionContext.getResponse().prepareClose();

		closing = true;

		// For unchunked bodies not yet sent, the length becomes bytesWritten when unset or too
		// large, so the header matches the body.
		if (!isHeadRequest() && !chunkedMessage && !isCommitted)
		{
			if (contentLength == -1)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Calculated contentLength: " + bytesWritten);
				}
				setContentLength(bytesWritten);
			}
			else if (contentLength > bytesWritten)
			{
				log.warn("Specified Content-Length (" + contentLength + ") higher than actual bytes written ("
						+ bytesWritten + "); adjusting Content-Length");
				setContentLength(bytesWritten);
			}
		}

		try
		{
			// Final flush with closing set; a SocketException here is only logged.
			flush();
		}
		catch (SocketException ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Ignoring exception during close", ex);
			}
		}

		// From now on writes and flushes return at once.
		closed = true;
	}
}
