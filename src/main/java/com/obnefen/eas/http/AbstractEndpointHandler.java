package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.eas.api.service.DuplicateContextRootException;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.api.tcp.EndpointHandler;
import com.obnefen.eas.security.AuthenticationInfo;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.util.Util;
import com.obnefen.util.URLPrefixMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSession;

import org.apache.log4j.Category;

/**
 * This class contains the HTTP Request handling for an Endpoint.
 * It is virtual host aware. and will dispatch the call to the
 * correct HTTPHandler based on the virtual hostname
 * and the request URI.
 */
abstract class AbstractEndpointHandler implements EndpointHandler
{
   /**
    * Request handling goes to "log"; one line per completed request goes to the separate
    * "AccessLog" category, so each can be configured on its own.
    */
   final static Category log = Category.getInstance(AbstractEndpointHandler.class);
   final static Category accesslog = Category.getInstance("AccessLog");

   /**
    * Minimum socket receive buffer size.
    */
   private static final int MIN_SOCKET_RECEIVE_BUFFER_SIZE = 16384;

   /**
    * Minimum socket send buffer size.
    */
   private static final int MIN_SOCKET_SEND_BUFFER_SIZE = 16384;

   /**
    * Contains a ConnectionContext instance per thread
    */
   static ThreadLocal connectionContextThreadLocal = new ThreadLocal();

   /**
    * Contains an URLPrefixMap per virtual host name.
    */
   private Map vhost2urlMap = new HashMap();

   /**
    * map for context roots with no virtual host name
    */
   private URLPrefixMap defaultMap = new URLPrefixMap();

   /**
    * Holds the version of the server
    */
   static String serverVersion = Util.getVersion();
   /**
    * Holds the date the server was started
    */
   static String startDate = new Date().toString();

   /**
    * Subclasses supply the protocol framing: writing and parsing chunk prologs and epilogs, and
    * writing the response header.
    */
   abstract int writeChunkProlog(byte[] buf, int start, int chunkLen, boolean firstChunk);
   abstract int writeChunkEpilog(byte[] buf, int start, int chunkLen, boolean firstChunk, boolean atEOF);
   abstract int maxChunkProlog();
   abstract int maxChunkEpilog();
   abstract int getChunkPrologLength(byte[] buf, int i, int n);
   abstract int readChunkProlog(byte[] buf, int start, int end, int bytesAvailable, ConnectionContext con);
   abstract int getChunkEpilogLength();
   abstract void writeResponseHeader(ServletOutputStreamImpl out, ConnectionContext con) throws IOException;

   /**
    * Registers a handler for a context root on the given virtual host.
    */
   public void addHTTPHandler(String contextRoot, String vhost,
         HTTPHandler handler) throws DuplicateContextRootException
   {
      // Only the map for this vhost is checked, so the same context root may be registered once
      // per vhost and once in the default map.
      URLPrefixMap urlMap = getOrCreateURLMap(vhost);

      if (urlMap.containsKey(contextRoot))
      {
         // The message names the vhost only when there is one.
         if (vhost == null)
         {
            throw new DuplicateContextRootException("Duplicate context root \""
                  + contextRoot + "\"");
         }

         else
         {
            throw new DuplicateContextRootException("Duplicate context root \""
                  + contextRoot + "\" for vhost \"" + vhost + "\"");
         }
      }

      if (log.isDebugEnabled())
      {
         log.debug("Adding HTTP handler, prefix: " + contextRoot + ", vhost: "
               + vhost + " -> " + handler + ", this: " + this);
      }

      urlMap.put(contextRoot, handler);
   }

   /**
    * Removes the handler registered for a context root on the given virtual host.
    */
   public void removeHTTPHandler(String contextRoot, String vhost)
   {
      if (log.isDebugEnabled())
      {
         log.debug("Removing HTTP handler, prefix: " + contextRoot + ", vhost: "
               + vhost + " -> " + getHTTPHandler(contextRoot, vhost));
      }

      if (getURLMap(vhost).remove(contextRoot) == null)
      {
         log.error("Could not remove prefix \"" + contextRoot + "\", vhost \""
               + vhost + "\" on " + this);
         log.debug("map elements for vhost \"" + vhost + "\": "
               + (getURLMap(vhost)).toString());
      }
   }

   /**
    * Gets URLMap containing all URL in a specific vhost
    *
    * @param vhost the vhost to look up in
    * @return the found URL mapping
    */
   private URLPrefixMap getURLMap(String vhost)
   {
      if (vhost == null)
      {
         return defaultMap;
      }

      // Returns null for a vhost that has never had a handler added.
      URLPrefixMap result = (URLPrefixMap) vhost2urlMap.get(vhost);
      return result;
   }

   /**
    * Gets URLMap containing all URL in a specific vhost. If no
    * map is found a new one is created (an empty)
    *
    * @param vhost the vhost to look up in
    * @return the found URL mapping or a new empty one
    */
   private URLPrefixMap getOrCreateURLMap(String vhost)
   {
      // A null vhost always means the default map and never creates an entry in vhost2urlMap.
      if (vhost == null)
      {
         return defaultMap;
      }

      URLPrefixMap urlMap = getURLMap(vhost);

      if (urlMap == null)
      {
         urlMap = new URLPrefixMap();
         vhost2urlMap.put(vhost, urlMap);
      }

      return urlMap;
   }

   /**
    * @return the HTTPHandler for the specified
    * virtual host and context root. null is returned if there is
    * no handler installed for the specified vhost/contextroot.
    */
   HTTPHandler getHTTPHandler(String contextRoot, String vhost)
   {
      URLPrefixMap urlMap = getURLMap(vhost);

      // An unknown vhost falls back to the default map, so default handlers answer any host name
      // without its own map. A known vhost does not fall back, even when its map has no match.
      if (urlMap == null)
      {
         urlMap = defaultMap;
      }

      if (log.isDebugEnabled())
      {
         log.debug("urlmap for vhost:" + vhost + " =\n" + urlMap.toString());
      }

      return (HTTPHandler) urlMap.get(contextRoot);
   }

   /**
    * @return the total number of registered context roots
    */
   int count()
   {
      // Adds the context roots of every vhost map and of the default map.
      int total = 0;

      for (Iterator itor = vhost2urlMap.values().iterator(); itor.hasNext();)
      {
         URLPrefixMap urlMap = (URLPrefixMap) itor.next();
         total += urlMap.size();
      }

      total += defaultMap.size();
      return total;
   }

   /**
    * Gets a given thread's ConnectionContext instance.
    * In case there's no ConnectionContext in the thread local data
    * a new ConnectionContext instance is created and stored
    * in the thread local data.
    *
    * @return an initialized ConnectionContext instance
    */
   ConnectionContext getConnectionContext()
   {
      ConnectionContext con = (ConnectionContext) connectionContextThreadLocal
            .get();

      if (con == null)
      {
         con = new ConnectionContext();
         connectionContextThreadLocal.set(con);
      }

      // Reset on every call, because the same thread may serve connections for different handlers.
      con.setEndpointHandler(this);
      return con;
   }

   /**
    * Process a single HTTP request.
    *
    * @param con the connection context
    * @return <code>true</code> if the connection should be kept open
    * for further requests.
    */
   abstract boolean processRequest(ConnectionContext con) throws IOException;

   /**
    * @see com.obnefen.eas.api.tcp.EndpointHandler#connectionEstablished
    */
   public void connectionEstablished(Socket socket, Endpoint endpoint)
   {
      try
      {
         int count = 0;
         ConnectionContext con = getConnectionContext();
         // Clears stream state, socket and HTTP handler left by the previous connection on this
         // thread, before the new socket is bound.
         con.init();
         con.setSocket(socket);
         con.setEndpoint(endpoint);

         if (log.isDebugEnabled())
         {
            log.debug("SO_RCVBUF: " + socket.getReceiveBufferSize()
               + ", SO_SNDBUF; " + socket.getSendBufferSize()
               + ", TCP_NODELAY: " + socket.getTcpNoDelay());
         }

         // Raises small OS defaults to 16384 bytes; larger existing buffers are left as they are.
         if (socket.getReceiveBufferSize() < MIN_SOCKET_RECEIVE_BUFFER_SIZE)
         {
            if (log.isDebugEnabled())
            {
               log.debug("Increasing socket receive buffer size to "
                  + MIN_SOCKET_RECEIVE_BUFFER_SIZE);
            }

            socket.setReceiveBufferSize(MIN_SOCKET_RECEIVE_BUFFER_SIZE);
         }

         if (socket.getSendBufferSize() < MIN_SOCKET_SEND_BUFFER_SIZE)
         {
            if (log.isDebugEnabled())
            {
               log.debug("Increasing socket send buffer size to "
                  + MIN_SOCKET_SEND_BUFFER_SIZE);
            }

            socket.setSendBufferSize(MIN_SOCKET_SEND_BUFFER_SIZE);
         }

         // Disables Nagle's algorithm so small responses and headers are sent at once instead of
         // waiting to coalesce.
         socket.setTcpNoDelay(true);

         // Keep-alive loop: requests are served on this socket until processRequest returns false
         // or throws.
         while (processRequest(con))
         {
            if (log.isDebugEnabled())
            {
               // The counter only advances when debug is on, so it only feeds the debug log.
               count++;
               log.debug("Request " + count + " processed succesfully");
            }
         }

         if (log.isDebugEnabled())
         {
            // Adds one for the final request, whose processRequest returned false and so never
            // reached the loop body.
            log.debug("Done processing connection - processed " + (count + 1)
               + " request(s)");
         }
      }
      catch (SocketException ex)
      {
         // SocketException is caught before its parent IOException, so it only reaches the debug
         // log.
         if (log.isDebugEnabled())
         {
            log.debug(
               "SocketException on endpoint " + endpoint + ": "
               + ex.getMessage(), ex);
         }
      }
      catch (IOException io)
      {
         log.error("IOException:" + io.getMessage());
      }
      catch (Exception ex)
      {
         log.error("Exception occurred", ex);
      }
      finally
      {
         // The socket is closed on every exit path, including after exceptions.
         if (socket != null)
         {
            try
            {
               if (log.isDebugEnabled())
               {
                  log.debug("Closing socket on endpoint "
                     + endpoint);
               }

               socket.close();
            }
            catch (IOException ex)
            {
               log.error("Error closing socket", ex);
            }
         }
      }
   }

   /**
    * Generates the HTTP result for show a page when accessing
    * the root context of the Webapplication.
    *
    * @param response The response object
    */
   void sendWelcomePage(HTTPResponse response)
   {
      try
      {
         response.setContentType("text/html");
         // Lets clients cache the page for one second at most, so the current time stays fresh.
         response.addHeader("Cache-Control", "max-age=1");

         PrintWriter pw = response.getWriter();

         pw.println("<HTML><BODY bgcolor=\"white\">");
         pw.println("<pre><h1>Northwind T4 " + serverVersion
            + "</h1>\n");
         pw.println("If you are reading this, the server is up and running.<br><br><hr>");
         pw.println("This page will not appear if a web application has been deployed with context root \"/\"");
         pw.println("started     : " + startDate);
         pw.println("current time: " + new Date() + "\n");
         pw.println("Copyright &copy; " + Util.getCopyrightFrom() + "-"
            + Util.getCopyrightTo() + " by Northwind Software, "
            + "<a href=\"http://www.northwind.example\">www.northwind.example"
            + "</a>");
         pw.println("</pre></BODY></HTML>");

         // Closing the writer ends the response body; any failure is logged, not thrown.
         pw.close();
      }
      catch (Exception e)
      {
         log.error("generateRootResourceErrorPage", e);
      }
   }

   /**
    * Writes an entry to the Access Log simliar to the log format in
    * Apache.
    * The log entry looks like this:
    * <br>127.0.0.1 - - [29/Nov/2000:16:57:57 +0100] "GET /eas/HTTPTest HTTP/1.1" 200 6795
    */
   protected void writeAccessLog(HTTPRequestImpl req,
         HTTPResponseImpl resp, Socket socket, ServletOutputStreamImpl out)
   {
      /*
       log entry format
       <hostname><space><ident><space><userID><space><date><space><timezone><space><request><space><status code><space><#bytes>
       */
      if (!accesslog.isInfoEnabled())
      {
         // Return before reading auth info or building the line when the access log is off.
         return;
      }

      AuthenticationInfo info = SecurityContext.getAuthenticationInfo();
      String ident = "";

      if ((info != null) && (info.getPrincipalName() != null))
      {
         ident = info.getPrincipalName();
      }

      // An empty or missing principal is written as "-", the placeholder used in Apache's log
      // format.
      if (ident.length() == 0)
      {
         ident = "-";
      }

      String username = "-";

      if (req.getRemoteUser() != null)
      {
         username = req.getRemoteUser();
      }

      String REQ = null;

      if (req.getQueryString() != null)
      {
         REQ = req.getRequestURI() + "?" + req.getQueryString();
      }

      else
      {
         REQ = req.getRequestURI();
      }

      String hostAddress = socket.getInetAddress().getHostAddress();
      // Initial capacity is only an estimate from field widths; the sample date supplies just its
      // 20-character length. StringBuffer grows if a line is longer.
      StringBuffer buf =
            new StringBuffer(
               hostAddress.length()+1 +
               ident.length()+1 +
               username.length()+2 +
               "27/May/2004:20:29:10".length()+5 +
                  "+0200".length()+1 +
               8+2 +
               3+1 +
               6+10);
      buf.append(hostAddress);
      buf.append(" ");
      buf.append(ident);
      buf.append(" ");
      buf.append(username);
      buf.append(" [");
      buf.append(resp.getAccessLogDate());
      buf.append(" ");
      buf.append(resp.getTimezone());
      buf.append("] \"");
      buf.append(req.getMethod());
      buf.append(" ");
      buf.append(REQ);
      buf.append(" ");
      buf.append(req.getProtocol());
      buf.append("\" ");
      buf.append(resp.getStatusCode());
      buf.append(" ");
      buf.append(out.getContentLength());
      accesslog.info(buf);
   }

   /**
    * Logging of SSL session properties.<br>
    * The following SSLSession properties are printed; CipherSuite, creation time,
    * Id, local certificates, peer host, and protocol.
    * In case a CertificateEncodingException is thrown, it is caught and just
    * written to the result.
    *
    * @param session the SSL session to describe
    * @return a string with relevant information about the SSLSession
    */
   private String logSSLSession(SSLSession session)
   {
      StringBuffer buffer = new StringBuffer();

      try
      {
         buffer
            .append("getCipherSuite: " + session.getCipherSuite() + "\n");
         buffer.append("getCreationTime: " + session.getCreationTime()
            + "\n");
         buffer.append(
            "getId: " + session.getId() + "\n");

         // May be null when no local certificate was sent, hence the check below.
         Certificate certificates[] = session.getLocalCertificates();
         buffer.append("certificates:\n");

         if (certificates != null)
         {
            for (int i = 0; i < certificates.length; i++)
            {
               Certificate certificate = certificates[i];
               buffer.append("               " + certificate.getType()
                  + ": " + certificate.getEncoded() + ": "
                  + certificate.getPublicKey().toString() + "\n");
            }
         }

         buffer.append(
            "getPeerHost: " + session.getPeerHost() + "\n");
         buffer.append(
            "getProtocol: " + session.getProtocol() + "\n");
      }
      catch (CertificateEncodingException e)
      {
         // An encoding failure stops the listing, so peer host and protocol are left out of the
         // result.
         buffer.append("CertificateEncodingException: " + e.getMessage());
      }

      return buffer.toString();
   }

   /**
    * Retreive the session id from the request URI, if such was found
    * it is stored in the request object and the URI reassigned
    */
   protected void extractSessionFromUrl(HTTPRequestImpl request)
   {
      // Example: "/app/page;jsessionid=ABC" with query "x=1" becomes URI "/app/page?x=1" and
      // session id "ABC".
      if (request.getRequestURI().indexOf(";jsessionid=") != -1)
      {
         int idx;

         // add the request URI minus the sessionId part to request object itself
         String requestURI = request.getRequestURI();

         if ((idx = request.getRequestURI().indexOf(";jsessionid=")) != -1)
         {
            String uri = requestURI.substring(0, idx);

            if (request.getQueryString() != null)
            {
               request.setRequestURI(uri + "?" + request.getQueryString());
            }

            else
            {
               request.setRequestURI(uri);
            }

            // Skips the ';', leaving "jsessionid=ABC"; the next step drops the 11 characters of
            // "jsessionid=". Everything after the marker is taken as the id.
            String sessionid = requestURI.substring(idx + 1, requestURI.length());
            sessionid =
                  sessionid.substring((";jsessionid=").length() - (1),
                     sessionid.length());
            request.setSessionId(sessionid);

            if (log.isDebugEnabled())
            {
               log.debug("SessionId: " + sessionid + " is extracted from URL");
            }
         }
      }
   }
}
