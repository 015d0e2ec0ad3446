/*
 * Wraps a connected TCP socket as the IIOP transport, moving bytes between the socket and the
 * project's ByteBuffer until the buffer is full, the peer stops, or a timeout fires. Blocking and
 * non-blocking modes are both switched through the socket read timeout, and the cached timeout
 * value is shared by every receive and send. When the socket has a channel, non-blocking receives
 * read through the channel instead of the input stream. Closing nulls the socket and records a
 * stack trace, which later reads report through checkOpen.
 */
package dk.allavan.corba.iiop;

import com.obnefen.eas.bootstrap.Logging;

import dk.allavan.corba.core.ByteBuffer;
import dk.allavan.corba.core.HexUtil;
import dk.allavan.corba.core.Transport;
import dk.allavan.corba.core.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Category;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.TRANSIENT;

public class IIOPTransport extends Transport {

   private final static Category log = Category.getInstance(IIOPTransport.class.getName());


   public String protocol () {
      return "IIOP";
   }

   // ===========================================================================

   int timeout;
   private Socket socket;
   private final Object timeoutLock = new Object();
   InputStream in;
   OutputStream out;
   /**
    * The socket name is computed once in the constructor, so it is still available for logging
    * after close has nulled the socket.
    */
   String toString;
   /**
    * Stack trace captured by close, so that checkOpen can show where the socket was closed.
    */
   Throwable closeTrace;
   /**
    * Null when the socket was not created through a channel, and then receive always uses the
    * stream path.
    */
   SelectableChannel channel;
   String name;

   protected IIOPTransport(Socket socket)
   {
      if (Logging.isDebugEnabled(log))
         log.debug ("establish " + protocol () + " Socket: " + Util.socketName (socket));
      this.socket = socket;
      try {
         in = socket.getInputStream();
         out = socket.getOutputStream();
         channel = socket.getChannel();
      } catch (IOException ex) {
         log.error("<init>", ex);
         // Stream setup failures surface as a CORBA COMM_FAILURE instead of a checked IOException.
         throw Util.systemException (new COMM_FAILURE ());
      }
      toString = Util.socketName(socket);
   }

   public void setSoTimeout(int timeout) {
      synchronized (timeoutLock) {
         // Skips the system call when the timeout is unchanged, which matters because setBlock
         // runs before every receive and send.
         if (this.timeout != timeout) {
            this.timeout = timeout;
            try {
               socket.setSoTimeout(timeout);
            } catch (SocketException e) {
               throw Util.systemException (new COMM_FAILURE());
            } catch (NullPointerException ex) {
               throw Util.systemException (new COMM_FAILURE());
            }
         }
      }
   }


   protected void setBlock(boolean block) {
      // A timeout of 0 makes socket reads wait without limit.
      if (block)
         setSoTimeout(0);
      else
         setSoTimeout(1); // a 1 ms timeout makes reads return almost at once
   }

   public void close() {
      // Recorded before the null check, so a repeated close overwrites the trace with the latest
      // caller.
      closeTrace = new Exception("CLOSE TRACE");
      if (Logging.isDebugEnabled(log))
         log.debug("closing " + "Socket: " + toString);
      if (socket == null)
         return;
      try {
         socket.close();
         in = null;
      } catch (IOException ex) {
      } finally {
         // Nulling the socket even when close failed makes isClosed, toString and send treat the
         // transport as closed.
         socket = null;
         in = null;
      }
   }
   
   public void shutdownInput() {
     if (Logging.isDebugEnabled(log)) {
       log.debug("closing input of " + this.toString());
     }
     try {
       // Half-closes only the read side, and does nothing if the transport is already closed.
       if (socket != null) socket.shutdownInput();
     } catch (IOException ex) {
       log.warn("error in half-close", ex);
       throw new org.omg.CORBA.COMM_FAILURE("cannot shut down input");
     }
   }


   public SelectableChannel getChannel() {
      return channel;
   }

    public void receive(ByteBuffer buffer, boolean block) {
        if (!block && getChannel() != null) {
            // non-blocking read through the channel; returns as soon as no data is available
            java.nio.ByteBuffer buf;
            while (buffer.hasRemaining()) {
                SocketChannel chan = (SocketChannel)getChannel();
                int start;
                // The wrapper views the buffer's own backing array starting at its absolute
                // position, so the channel writes straight into the caller's buffer. Each pass is
                // capped at 1024 bytes; for example, 3000 remaining bytes take passes of 1024,
                // 1024 and 952.
                buf = java.nio.ByteBuffer.wrap(buffer.array(), start = buffer.absolutePosition(), Math.min(buffer.remaining(), 1024));
                try {
                    chan.configureBlocking(false);
                    int bytes = chan.read(buf);
                    // A negative count from the channel means the peer closed its end of the
                    // stream.
                    if (bytes < 0) {
                        log.debug("error in receive " + this +
                                  " (received end of file)");
                        throw new COMM_FAILURE ("end-of-file", 1162826497, CompletionStatus.COMPLETED_MAYBE);
                    }
                    if (Logging.isDebugEnabled(log)) {
                        log.debug(protocol () + " RECEIVE/ALL " + bytes + "/" + buffer.remaining() + ": " + toString () + " \n" + HexUtil.printArray(buffer.array(), start, bytes));
                    }
                    
                    // Zero bytes means no data is ready now, so the method returns with the buffer
                    // only partly filled; callers see this through the buffer's remaining count.
                    if (bytes == 0) return;
                    buffer.advance(bytes);
                } catch (InterruptedIOException ex) {
                    if (Logging.isDebugEnabled(log))
                        log.debug("read timeout/interrupt", ex);
                    if (Logging.isDebugEnabled(log))
                        log.debug(protocol () + " RECEIVE/TO " + toString () + " \n" + HexUtil.printArray(buffer.array(), start, ex.bytesTransferred));
                    buffer.advance(ex.bytesTransferred);
                } catch (IOException ex) {
                    if (Logging.isDebugEnabled(log)) log.debug("read error on " + Util.socketName(socket) + "[block=" + block + "; pos=" + buffer.absolutePosition() + "; bytes_after_pos=" + buffer.remaining() + "]", ex);
                    throw new COMM_FAILURE (1162826497, CompletionStatus.COMPLETED_MAYBE);
                } finally {
                    try {
                        // Blocking mode is restored after each pass, because the socket's streams
                        // throw IllegalBlockingModeException while the channel is non-blocking.
                        chan.configureBlocking(true);
                    } catch (IOException ex) {
                        log.error("failed to configure to blocking-mode");
                    }
                }
            }
        } else {
            // In non-blocking mode the 1 ms timeout makes each read give up almost at once with a
            // SocketTimeoutException, which the InterruptedIOException catch below handles.
            setBlock(block);
            while (buffer.hasRemaining()) {
                try {
                    int len = Math.min(1024, buffer.remaining());
                    int start;
                    int bytes = in.read(buffer.array(), start = buffer.absolutePosition(), len );
                    // The stream returns -1 at end of stream; any count of zero or less is treated
                    // as a lost connection.
                    if (bytes <= 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("error in receive " + this +
                                      " (bytes returned=" + bytes + ")");
                            log.debug("block " + block +
                                        " pos=" + buffer.absolutePosition() +
                                        " bytes_after_pos=" + buffer.remaining());
                        }

                        throw Util.systemException(new COMM_FAILURE (1162826497, CompletionStatus.COMPLETED_MAYBE));
                    }
                    if (Logging.isDebugEnabled(log))
                        log.debug(protocol () + " RECEIVE " + toString () + " \n" + HexUtil.printArray(buffer.array(), start, bytes));
                    buffer.advance(bytes);
                } catch (java.io.InterruptedIOException ex) {
                    if (Logging.isDebugEnabled(log))
                        log.debug("read timeout/interrupt", ex);
                    buffer.advance(ex.bytesTransferred);
                    // A blocking receive keeps reading until the buffer is full, while a
                    // non-blocking one returns with whatever has arrived so far.
                    if (block) continue;
                    else break;
                } catch (IOException ex) {
                    if (Logging.isDebugEnabled(log))
                        log.debug("read error on " + Util.socketName(socket) + "[block=" + block + "; pos=" + buffer.absolutePosition() + "; bytes_after_pos=" + buffer.remaining() + "]", ex);
                    COMM_FAILURE cex = new COMM_FAILURE (1162826497, CompletionStatus.COMPLETED_MAYBE);
                    cex.initCause(ex);
                    throw cex;
                } finally {
                    // This only logs when the socket was closed during the read, and it does not
                    // throw.
                    checkOpen();
                }
            }
        }
    }

   public void receive_timeout(ByteBuffer buffer, int timeout) {
      // A timeout of 0 means wait forever and is handed to the blocking receive; only positive
      // values are used as a time limit here.
      if (timeout < 0)
         throw new INTERNAL();
      if (timeout == 0) {
         receive(buffer, true);
         return;
      }
      // The timeout stays set on the socket after this method returns; the next setBlock call
      // replaces it.
      setSoTimeout(timeout);
      while (buffer.hasRemaining()) {
         try {
            int start;
            // Unlike receive, a single read may ask for all remaining bytes at once.
            int bytes = in.read(buffer.array(), start = buffer.absolutePosition(), buffer.remaining());
            if (bytes <= 0) {
               if (Logging.isDebugEnabled(log))
                  log.debug("read error on " + Util.socketName(socket) + " premature end ", new Exception("trace"));
               throw Util.systemException (new COMM_FAILURE ());
            }
            if (Logging.isDebugEnabled(log))
               log.debug(protocol () + " RECEIVE " + toString () + " \n" + HexUtil.printArray(buffer.array(), start, bytes));
            buffer.advance(bytes);
         } catch (java.io.InterruptedIOException ex) {
            if (Logging.isDebugEnabled(log))
               log.debug("read timeout/interrupt", ex);
            buffer.advance(ex.bytesTransferred);
            // When the time runs out, the method stops and returns with a partly filled buffer
            // instead of failing.
            break;
         } catch (IOException ex) {
            if (Logging.isDebugEnabled(log))
               log.debug("read error on " + Util.socketName(socket) + "[block=" + false +"; pos=" +
                                               buffer.absolutePosition() + "; bytes_after_pos=" +
                                               buffer.remaining() + "]", ex);
            throw Util.systemException (new COMM_FAILURE ());
         } finally {
            checkOpen();
         }
      }
   }

   /**
    * Synchronized so that two concurrent sends cannot interleave their bytes on the connection.
    */
   public synchronized void send(ByteBuffer buf, boolean block) {
      if (socket == null)
         throw new COMM_FAILURE ("connection closed: " + toString(), 0, CompletionStatus.COMPLETED_NO);
      setBlock(block);
      while (buf.remaining() > 0) {
         byte[] data = buf.array();
         int pos = buf.absolutePosition();
         // Data goes out in chunks of at most 4096 bytes; for example, 10000 bytes are written as
         // 4096, 4096 and 1808.
         int len = Math.min(4096, buf.remaining());
         if (Logging.isDebugEnabled(log))
            log.debug(protocol () + " SEND " + toString () + "\n" + HexUtil.printArray(data, pos, len));
         try {
            out.write(data, pos, len);
            buf.advance(len);
         } catch (java.io.InterruptedIOException ex) {
            // A timed-out write advances only by the bytes it reported as sent, and the loop
            // retries the rest.
            buf.advance(ex.bytesTransferred);
         } catch (IOException e) {
            log.debug("failure in send -- peer closed connection?");
            // The failure is reported with COMPLETED_NO, meaning the request is treated as not
            // having been processed.
            throw new TRANSIENT ("cannot send - peer closed connection", 0, CompletionStatus.COMPLETED_NO);
         } catch (java.lang.NullPointerException ex) {
            log.error("receive", ex);
            throw Util.systemException (new COMM_FAILURE ());
         } finally {
            if (out != null) {
               try {
                  // Each chunk is flushed, and a flush failure is ignored so that it does not hide
                  // the result of the write.
                  out.flush();
               } catch (IOException e) {
               }
            }
         }
      }
   }

   public String toString() {
      // Appends the open or closed state to the cached socket name.
      return toString + (socket == null ? "(closed)" : "(open)");
   }

   void checkOpen() {
      // Logs the current call stack and, if available, the trace from close, so a use-after-close
      // can be traced; callers continue afterwards.
      if (socket == null) {
         log.error("\n**********************\n* SEND THIS TO maintainer@mail.example \n**********************\n* SOCKET IS CLOSED", new Throwable ("USE TRACE"));
         if (closeTrace != null)
            log.error("CLOSED AT", closeTrace);
         else
            log.error ("dont know where it was closed");
      }
   }

   public boolean isClosed() {
      // True when the transport has closed the socket itself or the socket reports that it is
      // closed.
      return (socket == null || socket.isClosed());
   }

   public boolean isInputClosed() {
      return (socket == null || socket.isInputShutdown());
   }

   public boolean isOutputClosed() {
      return (socket == null || socket.isOutputShutdown());
   }

}
