/*
 * Abstract transport contract over a selectable channel: subclasses supply blocking mode,
 * timeouts, fragmented receive and send of ByteBuffer data, half-close of input, and separate
 * closed checks for input, output and the whole connection.
 */
package dk.allavan.corba.core;

import java.nio.channels.SelectableChannel;

  /** Abstract Class for Transports.  */
  public abstract class Transport
  {   
    public abstract void setSoTimeout(int timeout);
    protected abstract void setBlock(boolean block);
    public abstract void close();
    public abstract void shutdownInput();
    public abstract void receive(ByteBuffer buffer, boolean fragmented);
    public abstract void receive_timeout(ByteBuffer buffer, int timeout);
    public abstract void send(ByteBuffer buffer, boolean next_fragmented);
    public abstract SelectableChannel getChannel();
    public abstract boolean isInputClosed();
    public abstract boolean isOutputClosed();
    public abstract boolean isClosed(); 
  }
