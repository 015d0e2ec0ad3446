package com.obnefen.eas.http;

import com.obnefen.util.ArrayPool;
import com.obnefen.util.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.servlet.ServletInputStream;

import org.apache.log4j.Category;

/**
 * Servlet input stream that reads the request body up to its content
 * length or until it reaches the end of the message. The stream knows about
 * chunked vs non-chunked encoding.
 *
 */
class ServletInputStreamImpl extends ServletInputStream {

    static final Category log = Category.getInstance(ServletInputStreamImpl.class);
    static int BUFFER_SIZE; // default 8 Kb
    static final int DIRECT_READ_THRESHOLD = 500;

    static {
        try {
            BUFFER_SIZE = Integer.parseInt(System.getProperty("obnefen.http.httpReceiveBufferSize", "8192"));
        } catch (Exception e) {
            BUFFER_SIZE = 8192;
        }
    }

    private ConnectionContext connectionContext;

    private InputStream inputStream;

    // buffering state
    private byte[] buffer;
    private int readPos; // position of next byte to return

    // Data beyond readLimit is not readable yet. If chunkEnd is -1,
    // data up to dataEnd is always readable.
    private int readLimit;

    private int dataEnd; // position of first byte after data in buffer
    private int chunkEnd;
    private boolean reachedEOF;
    private int bytesRead;
    private int bytesServed;

    // Message state
    private int contentLength;
    private int endOfHeader;
    private boolean chunkedMessage;

    /**
     * Creates a servlet input stream for the request on the provided
     * connection context.
     *
     * @param connectionContext the connection to read the request from
     */
    ServletInputStreamImpl(ConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    void init() {
        readPos = 0;
        readLimit = 0;
        dataEnd = 0;
        chunkEnd = -1;

        reachedEOF = false;
        bytesRead = 0;
        bytesServed = 0;

        // Message state
        contentLength = -1; // send 0 after reading zero chunk instead
        endOfHeader = 0;
        chunkedMessage = false;

        if (buffer == null) buffer = ArrayPool.allocByteArray(BUFFER_SIZE, this);
    }

    void reopen() {
        reachedEOF = false;
        bytesRead = 0;
        bytesServed = 0;

        contentLength = -1; // send 0 after reading zero chunk instead
        endOfHeader = 0;
        chunkedMessage = false;
        readLimit = dataEnd;
        chunkEnd = -1;
    }

    void setInputStream(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
    }

    void setChunkedMessage(boolean chunked) throws IOException {
        chunkedMessage = chunked;
        if (chunked) {
            // The stream is only readable after the current buffered data.
            readLimit = chunkEnd = readPos;
            readChunkProlog();
        }
    }

    boolean isChunkedMessage() {
        return chunkedMessage;
    }


    void setContentLength(int length) {
        contentLength = length;
    }

    int getContentLength() {
        return contentLength;
    }

    void endOfHeader() throws IOException {
        endOfHeader = bytesServed;
    }


    private int contentAvailable() {
        if (contentLength == -1) {
            return Integer.MAX_VALUE;
        } else {
            int totalSize = (endOfHeader + contentLength);
            int leftBytes = totalSize - bytesServed;
            return leftBytes > 0 ? leftBytes : 0;
        }
    }

    // Reads a chunk prolog and sets readLimit correctly.
    private void readChunkProlog() throws IOException {
        int prologLength = connectionContext.getEndpointHandler()
                .getChunkPrologLength(buffer, readPos, dataEnd - readPos);

        if (prologLength == -1) {
            if (dataEnd == BUFFER_SIZE) {
                // We have a partial prolog, and no space to read more data.
                int length = dataEnd - readPos;

                if (log.isDebugEnabled()) {
                    log.debug("Moving partial chunk prolog");
                }
                System.arraycopy(buffer, readPos, buffer, 0, length);

                readPos = 0;
                dataEnd = length;
            }

            // Continue reading..
            fill();
            if (!reachedEOF) {
                readChunkProlog();
            }
        } else {
            int chunkLength = connectionContext.getEndpointHandler()
                    .readChunkProlog(
                            buffer, readPos, prologLength,
                            contentAvailable(), connectionContext);

            readPos += prologLength;
            bytesRead -= prologLength; // not real data
            if (chunkLength == 0) {
                // at end of chunked message
                finishChunk();

                contentLength = 0;
                reachedEOF = true;
            }

            if (readPos < dataEnd) {
                // Room to read at least a portion of the chunk.
                chunkEnd = readPos + chunkLength;
                readLimit = Math.min(dataEnd, chunkEnd);
            } else {
                // The chunk has not been read at all. dataEnd is set to
                // 0, so WHEN chunkEnd=readPos the finishChunk() method will
                // refill the buffer instead of rewinding the partial chunk
                readPos = 0;
                readLimit = 0;
                dataEnd = 0;

                chunkEnd = chunkLength;
            }
        }
    }

    // Reads as much data from the input stream as fits in the buffer
    // and updates readLimit.
    void fill() throws IOException {
        //todo: correct behavior when ex.bytesTransferred > 0 && chunked
        try {
            // Make buffer as large as possible
            if (readPos == dataEnd) {
                if (chunkEnd != -1) {
                    // rewind chunk
                    chunkEnd -= dataEnd;
                }
                readPos = 0;
                dataEnd = 0;
            }

            if (log.isDebugEnabled()) {
                log.debug("read(buffer, " + dataEnd + ", "
                        + (BUFFER_SIZE - dataEnd) + ")");
            }

            int bytes = inputStream.read(buffer, dataEnd, BUFFER_SIZE - dataEnd);

            if (bytes != -1) {
                if (log.isDebugEnabled()) {
                    log.debug("Read: \"" + new String(buffer, dataEnd, bytes)
                            + "\", (asked for " + (BUFFER_SIZE - dataEnd)
                            + " got " + bytes
                            + ")");
                    log.debug("Read: \n"
                            + HexUtil.printArray(buffer, dataEnd, bytes));
                    log.debug("data begins at offset " + dataEnd);
                }
                dataEnd += bytes;
                bytesRead += bytes;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("reachedEOF=true");
                }
                reachedEOF = true;
            }
        }
        // An interrupted read keeps the bytes it transferred; a read
        // that transferred nothing is a timeout.
        catch (InterruptedIOException ex) {
            dataEnd += ex.bytesTransferred;
            bytesRead += ex.bytesTransferred;
            if (ex.bytesTransferred == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Read timeout on socket");
                }
                throw ex;
            }
        } finally {
            if (chunkEnd == -1) {
                // Not chunked: all data up to dataEnd can be read.
                readLimit = dataEnd;
            } else {
                // Data up to chunk end can be read.
                readLimit = Math.min(dataEnd, chunkEnd);
            }
        }
    }

    public int available() throws IOException {
        if (contentLength != -1) {
            // Non-chunked mode, we know exactly how many bytes we have left.
            return contentAvailable();
        } else {
            if (readPos < readLimit)
                // Can return (at least some) stored data,
                // return buffer bytes + stream available bytes.
                return readLimit - readPos + (reachedEOF ? 0 : inputStream.available());
            else if (reachedEOF)
                // Buffer is empty and we have reached the end of chunk or stream.
                return 0;
            else
                // Buffer is empty, and we haven't reached the end of
                // chunk or stream yet. We may have more data available.
                return 1;
        }
    }


    private void finishChunk() throws IOException {
        int epilogLength = connectionContext
                .getEndpointHandler().getChunkEpilogLength();

        // Skip chunk epilog
        while (epilogLength > 0) {
            int available = Math.min(epilogLength, dataEnd - readPos);
            readPos += available;
            epilogLength -= available;
            if (epilogLength > 0) {
                fill();
                if (reachedEOF) break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Done with chunk, chunkEnd = " + chunkEnd);
        }
    }

    // Ensures that the input stream is in a position that data can be read from
    // it while keeping previous data and remaining chunks.
    private void prepareRead() throws IOException {
        if (readPos == chunkEnd) { // Finish chunk and read new chunk
            finishChunk();
            readChunkProlog();
        } else {
            // this means we are in the middle of a chunk
            if (chunkEnd != -1) {
                if (log.isDebugEnabled()) {
                    log.debug("Rewinding buffer, readLimit: " + readLimit
                            + ", chunkEnd: " + chunkEnd
                            + ", dataEnd: " + dataEnd
                            + ", readPos: " + readPos);
                }
                // discard as much as possible, then read more data.
                chunkEnd -= dataEnd;
                readPos = 0;
                dataEnd = 0;

                // nothing to read now
                readLimit = 0;
            }
            fill();
        }
    }

    public int read() throws IOException {
        if (contentAvailable() == 0) return -1;

        while (true) {
            if (readPos < readLimit) {
                bytesServed++;
                return 0xff & buffer[readPos++];
            }
            if (reachedEOF) return -1;
            prepareRead();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {

        if (len >= contentAvailable()) {
            len = contentAvailable();
        }
        if (len == 0) return contentAvailable() == 0 ? -1 : 0;

        while (true) {
            if (readPos < readLimit) {
                // Don't read beyond the end of the buffer.
                int length = len > readLimit - readPos ? readLimit - readPos : len;
                System.arraycopy(buffer, readPos, b, off, length);
                readPos += length;
                bytesServed += length;
                return length;
            } else if (reachedEOF) {
                return -1;
            }
            prepareRead();
        }
    }

    // Reads up to (and including) the first 0x0A or when len bytes
    // have been copied.
    public int readLine(byte[] b, int off, int len) throws IOException {

        int maxLength = Math.min(len, contentAvailable());
        if (maxLength == 0) return -1;

        int returnLength = 0;
        boolean foundEOL = false;

        while (true) {
            if (readPos < readLimit) {
                // maximum allowed length
                int length = Math.min(maxLength, readLimit - readPos);

                // scan for EOL
                for (int i = 0; i < length; i++) {
                    if (buffer[i + readPos] == 10) {
                        length = i + 1; // include EOL
                        foundEOL = true;
                        break; // for
                    }
                }

                System.arraycopy(buffer, readPos, b, off, length);
                readPos += length;
                returnLength += length;

                // stop at EOL or when the allowed length is used up
                if (foundEOL || length == maxLength) {
                    bytesServed += returnLength;
                    return returnLength;
                }

                off += length;
                maxLength -= length;
                continue;

            } else if (reachedEOF) {
                if (returnLength == 0) return -1;
                bytesServed += returnLength;
                return returnLength;
            }
            prepareRead();
        }
    }

    // Reads up to (and including) the first 0x0A or when len bytes
    // have been copied.
    public int readLine(char[] b, int off, int len) throws IOException {

        int maxLength = Math.min(len, contentAvailable());
        if (maxLength == 0) return -1;

        int returnLength = 0;
        boolean foundEOL = false;

        while (true) {
            if (log.isDebugEnabled()) {
                log.debug("readLine, readPos: " + readPos + ", readLimit: " + readLimit
                        + ", reachedEOF: " + reachedEOF);
            }

            if (readPos < readLimit) {
                // maximum allowed length
                int length = Math.min(maxLength, readLimit - readPos);

                // scan for EOL
                for (int i = 0; i < length; i++) {
                    b[i + off] = (char) (0xff & buffer[i + readPos]);

                    if (buffer[i + readPos] == 10) {
                        length = i + 1; // include EOL
                        foundEOL = true;
                        break; // for
                    }
                }

                readPos += length;
                returnLength += length;

                // stop at EOL or when the allowed length is used up
                if (foundEOL || length == maxLength) {
                    bytesServed += returnLength;
                    return returnLength;
                }

                off += length;
                maxLength -= length;
                continue;

            } else if (reachedEOF) {
                if (returnLength == 0) return -1;
                bytesServed += returnLength;
                return returnLength;
            }
            prepareRead();
        }
    }

    // Skips bytes without copying them out of the buffer.
    public long skip(long n) throws IOException {
        if (n > contentAvailable()) {
            n = contentAvailable();
        }
        if (n == 0) return 0;


        long toSkip = n;

        while (toSkip > 0) {
            if (readPos < readLimit) {
                long skipped = (toSkip > readLimit - readPos)
                        ? readLimit - readPos : toSkip;
                readPos += skipped;
                toSkip -= skipped;
            } else if (reachedEOF) {
                break; // while
            } else {
                prepareRead();
            }
        }
        bytesServed += (n - toSkip);
        return n - toSkip;
    }

    // When we close the input stream, ensure that all bytes belonging to
    // the current chunk have been read.
    public void close() throws IOException {
        if (contentLength > 0) {
            skip(contentAvailable());
        } else if (chunkedMessage) {
            while (true) {
                if (reachedEOF) break;

                int leftInChunk = chunkEnd - readPos;
                if (leftInChunk > 0) {
                    skip(leftInChunk);
                } else {
                    // chunkEnd has been reset, we have a set of bytes
                    // which read >1 will read past the end of chunk.
                    skip(1);
                }
            }
        }
    }
}
