/*
 * Groups the request, response and servlet stream objects that serve one socket connection, so
 * they are built once and reused for later connections. AbstractEndpointHandler keeps one per
 * thread, sets itself as endpoint handler, then calls init, setSocket and setEndpoint before
 * processing requests. Each stream, the request and the response receive this context, so they can
 * reach one another and the socket through its getters.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.tcp.Endpoint;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Holds all instances used for servicing an entire connection,
 * to avoid object allocation.
 * One instance is kept per thread in thread local data,
 * so instances are not shared between threads.
 */
class ConnectionContext
{
   final static Category log = Category.getInstance(ConnectionContext.class);

   private Socket socket;
   private HTTPRequestImpl request;
   private HTTPResponseImpl response;
   private ServletInputStreamImpl servletInputStream;
   private ServletOutputStreamImpl servletOutputStream;
   private AbstractEndpointHandler endpointHandler;
   private Endpoint endpoint;
   private HTTPHandler httpHandler;

   /**
    * All four objects receive this same context and stay for its whole lifetime. Only their
    * per-connection state is reset later.
    */
   ConnectionContext()
   {
      servletInputStream = new ServletInputStreamImpl(this);
      servletOutputStream = new ServletOutputStreamImpl(this);
      request = new HTTPRequestImpl(this);
      response = new HTTPResponseImpl(this);
   }

   /**
    * Resets stream state and clears the socket and HTTP handler left by the previous connection.
    * The endpoint and endpoint handler are not cleared, because their setters overwrite them on
    * every connection.
    */
   void init()
   {
      servletInputStream.init();
      servletOutputStream.init();
      socket = null;
      httpHandler = null;
   }

   ServletInputStreamImpl getServletInputStream()
   {
      return servletInputStream;
   }

   ServletOutputStreamImpl getServletOutputStream()
   {
      return servletOutputStream;
   }

   HTTPRequestImpl getRequest()
   {
      return request;
   }

   HTTPResponseImpl getResponse()
   {
      return response;
   }

   /**
    * The socket field is assigned first. If getInputStream or getOutputStream throws, the
    * exception reaches the caller, where connectionEstablished logs it and closes the socket.
    */
   void setSocket(Socket socket)throws IOException
   {
      this.socket = socket;
      servletInputStream.setInputStream(socket.getInputStream());
      servletOutputStream.setOutputStream(socket.getOutputStream());
   }

   Socket getSocket(){
      return socket;
   }

   void setEndpoint(Endpoint endpoint)
   {
      this.endpoint = endpoint;
   }

   Endpoint getEndpoint()
   {
      return endpoint;
   }

   void setEndpointHandler(AbstractEndpointHandler endpointHandler)
   {
      this.endpointHandler = endpointHandler;
   }

   AbstractEndpointHandler getEndpointHandler()
   {
      return endpointHandler;
   }

   void setHTTPHandler(HTTPHandler httpHandler)
   {
      this.httpHandler = httpHandler;
   }

   HTTPHandler getHTTPHandler()
   {
      return httpHandler;
   }
}
