package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.util.HexUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * AJPv13 Endpoint handler implementation.
 */
class AJPv13EndpointHandler extends AbstractEndpointHandler {
    private static final Category log = Category.getInstance(AJPv13EndpointHandler.class);
    
    // Attribute block codes
    public static final byte SC_A_CONTEXT = 1;
    public static final byte SC_A_SERVLET_PATH = 2;
    public static final byte SC_A_REMOTE_USER = 3;
    public static final byte SC_A_AUTH_TYPE = 4;
    public static final byte SC_A_QUERY_STRING = 5;
    public static final byte SC_A_JVM_ROUTE = 6;
    public static final byte SC_A_SSL_CERT=7;
    public static final byte SC_A_SSL_CIPHER=8;
    public static final byte SC_A_SSL_SESSION=9;
    public static final byte SC_A_REQ_ATTRIBUTE=10;
    public static final byte SC_A_SSL_KEY_SIZE=11;

    // Terminates attribute block
    public static final byte SC_A_ARE_DONE=(byte) 0xff;

    public static final byte JK_AJP13_FORWARD_REQUEST=2;
    public static final byte JK_AJP13_SHUTDOWN=7;
    public static final byte JK_AJP13_PING=8;
    public static final byte JK_AJP13_CPING=10;

    // server-to-client message codes
    public static final byte JK_AJP13_SEND_BODY_CHUNK=3;
    public static final byte JK_AJP13_SEND_HEADERS=4;
    public static final byte JK_AJP13_END_RESPONSE=5;
    public static final byte JK_AJP13_GET_BODY_CHUNK=6;
    public static final byte JK_AJP13_SEND_CPONG_REPLY=9;

    // HTTP Headers
    public static final String[] encodedHeaders={ 
	null, "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",
	"Authorization", "Connection", "Content-Type", "Content-Length",
	"Cookie", "Cookie2", "Host", "Pragma", "Referer", "User-Agent"
    };

    // Boolean indicating that a given header only accepts a single value
    public static final boolean[] uniqueHeaders={
	false, false, false, false, false,
	false, true,  true,  true, 
	false, false, false, false, false, false
    };

    // HTTP Request methods
    public static final String[] encodedMethods={null,
        "OPTIONS", "GET", "HEAD", "POST", "PUT", 
        "DELETE", "TRACE", "PROPFIND", "PROPPATCH", 
        "", "COPY", "MOVE", "LOCK", "UNLOCK", ""
    };
    
    // Response header codes
    public static final int SC_RESP_CONTENT_TYPE = 0XA001;
    public static final int SC_RESP_CONTENT_LANGUAGE = 0XA002;
    public static final int SC_RESP_CONTENT_LENGTH = 0XA003;
    public static final int SC_RESP_DATE = 0XA004;
    public static final int SC_RESP_LAST_MODIFIED = 0XA005;
    public static final int SC_RESP_LOCATION = 0XA006;
    public static final int SC_RESP_SET_COOKIE = 0XA007;
    public static final int SC_RESP_SET_COOKIE2 = 0XA008;
    public static final int SC_RESP_SERVLET_ENGINE = 0XA009;
    public static final int SC_RESP_STATUS = 0XA00A;
    public static final int SC_RESP_WWW_AUTHENTICATE = 0XA00B;
    
    protected static final HashMap header2SC;
    static {
    	header2SC=new HashMap();
    	header2SC.put("Content-Type",new Integer(SC_RESP_CONTENT_TYPE)); 
    	header2SC.put("Content-Language",new Integer(SC_RESP_CONTENT_LANGUAGE));
    	header2SC.put("Content-Length",new Integer(SC_RESP_CONTENT_LENGTH));
    	header2SC.put("Date",new Integer(SC_RESP_DATE));
    	header2SC.put("Last-Modified",new Integer(SC_RESP_LAST_MODIFIED));
    	header2SC.put("Location",new Integer(SC_RESP_LOCATION));
    	header2SC.put("Set-Cookie",new Integer(SC_RESP_SET_COOKIE));
    	header2SC.put("Set-Cookie2",new Integer(SC_RESP_SET_COOKIE2));
    	header2SC.put("WWW-Authenticate",new Integer(SC_RESP_WWW_AUTHENTICATE));
    }

    final static int SET_COOKIE_SC = ((Integer)header2SC.get("Set-Cookie")).intValue();

    //chunking - sending and receiving chunks is the same as writing and reading body chunks; therefore
    //flags are set in the ServletOutputStream, indicating, that it handles chunking - see writeResponseHeader(...)
    // protocol for chunks: (2 bytes containing chunk_length)(0..max_chunk_length bytes containing data)
    // 'A','B', packet length (2 bytes), message type; a body chunk adds its chunk length (2 bytes)
    final static byte[] HEADER_CHUNK_PROLOG={'A','B',0,0,JK_AJP13_SEND_HEADERS};
    final static byte[] BODY_CHUNK_PROLOG={'A','B',0,0,JK_AJP13_SEND_BODY_CHUNK,0,0};
    final static byte[] LAST_CHUNK_EPILOG={'A','B',0,2,JK_AJP13_END_RESPONSE,1};
    
    final static byte[] GET_BODY_CHUNK_MSG={'A','B',0,3,JK_AJP13_GET_BODY_CHUNK,0,0};
    
    /** Called when a socket connection has been established with a client trying to connect to 
	this endpoint. We override it from the superclass to disable the SoTimeout.
    */
    public void connectionEstablished(Socket socket,Endpoint endpoint) {
    	//we need the socket to be blocking, so the read call will block until there's input from the client
    	//if we don't block, 100% usage will be reported
    	try{
    		socket.setSoTimeout(0);
    	}catch(SocketException ex){
    		if(log.isDebugEnabled()){
    			log.debug("SocketException on endpoint "+endpoint+": "+ex.getMessage(),ex);
    		}
    	}
    	super.connectionEstablished(socket,endpoint);
    }

    /** Processes one request - called from within the read/parse/process loop.
     *	You may override this method if your servlet container uses a different protocol. 
     *  Currently, this method checks for the AJP13 CPING message, then the 
     *  rest of the messages are assumed to be AJP13 request headers.
     * @returns true if successful, false if a serious error occurred and servicing of the 
     * connection should be stopped.
     * @throws IOException
     */
    boolean processRequest(ConnectionContext ctx) throws java.io.IOException{
        HTTPRequestImpl request=ctx.getRequest();
        HTTPResponseImpl response=ctx.getResponse();
        ServletInputStreamImpl in=ctx.getServletInputStream();
        ServletOutputStreamImpl out=ctx.getServletOutputStream();
	    
        // re-initialize object instances for this request
        request.init();
        response.init();

        if(parseRequestHeader(in,request)){
          String uri=request.getRequestURI();
          if(request.getMethod()==null || uri==null){
            response.sendError(HttpServletResponse.SC_NOT_FOUND,"Cannot parse request");
            log.error("Cannot parse request");
            return false;
          }
          
          int contentLength=-1;
          String cl=request.getHeader("Content-Length");
          if(cl!=null){
            contentLength=Integer.parseInt(cl.trim());
          }
          if(log.isDebugEnabled()){
              log.debug("contentLength: "+contentLength);
          }

          in.endOfHeader();
          
          // TODO: This is kind of a hack. The servlet input stream needs to
          // know the content length for chunked message processing, and it
          // does not receive this information through the normal means (since the
          // AJPv13 client uses a chunked-message protocol instead). The fix for now is
          // to hard code the content length to zero if no Content-Length header is available.
          if(contentLength<=0){
              in.setContentLength(0);
          }
          else{
              in.setContentLength(contentLength);
              in.setChunkedMessage(true);
          }

          // dispatch the call 
          HTTPHandler httpHandler= getHTTPHandler(uri,request.getServerName());
          ctx.setHTTPHandler(httpHandler);
          if(httpHandler==null){
            // couldn't find a suitable servlet for this request
            if(log.isDebugEnabled()){
            	log.debug("No HTTP handler for uri \""+uri+"\"");
            }
            if(  "/".equals(uri)
                 ||  "".equals(uri)
            ){
                // write some sort of welcome page
                sendWelcomePage(response);
            }
            else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,"Unable to locate: "+uri);
            }
          }
          else{
            // pass the request and response up to the servlet
            httpHandler.service(request,response);
          }
          writeAccessLog(request,response,ctx.getSocket(),out);
        }
        in.close();
        
        out.close();
        
        // re-initialize per-session objects
        out.init();
        
        return(true);
    }

    /** Reads a String from the input stream. The AJP13 string-encoding is a 
     *  short containing the byte-length of the string, followed by the bytes
     *  in the string. There is a trailing zero byte. If the length is 65535 
     *  the string is NULL.
     */
    String readString(DataInput dIn) throws IOException{
        String result=null;
        // read string length (0xffff is read as -1)
        int len=dIn.readShort();
        if(len==-1){
            result=null;
        }else if(len<-1){
            throw new SocketException("Invalid AJPv13 string length: "+len);
        }else{
            byte b[]=new byte[len+1];
            dIn.readFully(b,0,len+1); // trailing zero
            result=new String(b,0,len);
        }
        return result;
    }

    /** Parses the HTTP method, URI, headers, and attributes of the request. An AJPv13 server
     * message is read from the client's connection and checked for a correct prolog. 
     * If it is an AJPv13 server command, such as a CPing or Shutdown, the appropriate
     * action is taken.
     * @param in The input stream
     * @param request The HTTPRequestImpl to write the request to
     * @returns Returns true if the request was successfully parsed, false otherwise
     * @exception IOException Occurs if there is a problem reading from the input stream
     */
    boolean parseRequestHeader(ServletInputStreamImpl in,HTTPRequestImpl request) throws IOException{
        in.reopen();
        DataInput dIn=new java.io.DataInputStream(in);

        //Magic Number
        int magic = (in.read() << 8) | in.read();
        if (magic != 0x1234) {
            throw new SocketException(
		"Unexpected AJPv13 message start code: " + magic);
        }
	              
	//reading header
	int headerPacketLength = dIn.readShort();
	//more sophisticated AJP servers treat empty packet as a NO-OP, then re recommended to ignore them
	if(headerPacketLength==0){
		//ignore and read the next header - any of the following header bytes (beginning from server command code)
		return parseRequestHeader(in, request);
	}
	int action=in.read();	
	switch(action){
       	case JK_AJP13_FORWARD_REQUEST:
    		break;
    	case JK_AJP13_CPING:
    		sendPongMessage();
    		return false; //returning false normally indicates an error TODO: - what about CPING?
    	case JK_AJP13_SHUTDOWN:
    		log.warn("Shutdown not implemented");
    		break;
    	default:
    		log.error("Unexpected AJPv13 server command code: "+action);
    		throw new SocketException("Unexpected AJPv13 server command code: "+action);
    	}

	// Request method
	int methodCode=in.read();
	if(methodCode<0 || methodCode>=encodedMethods.length){
		throw new SocketException("Unexpected AJPv13 method code: "+methodCode);
	}
	request.setMethod(encodedMethods[methodCode]);
	
    // Request Protocol
    char major;
    char minor;
    
	String protocol = readString(dIn);
    if(protocol==null || protocol.length()<8){
        throw new SocketException("Unexpected AJPv13 protocol: "+protocol);
    }
    major=protocol.charAt(5);
    minor=protocol.charAt(7);
    request.setProtocol(major-'0',minor-'0');

	//Requested URI
	String requestURI = readString(dIn);

  if(log.isDebugEnabled()){
	    log.debug("Method: "+request.getMethod()+", uri: "+requestURI+", protocol: "+request.getProtocol());
    }
	//Remote address
    String remoteAddr = readString(dIn);
    request.setRemoteAddr(remoteAddr);

    // Remote host
    String remoteHost = readString(dIn);
    request.setRemoteHost(remoteHost);

	//Server name
    String serverName = readString(dIn);
    request.setServerName(serverName);

	//Server port
    int serverPort = dIn.readShort();
    request.setServerPort(serverPort);
 
	//isSSL
    boolean isSsl = dIn.readByte()!=0;
    
	//Headers
    Map headers = request.getHeaderMap();
    int headerCount = dIn.readShort();
	for (int i = 0; i < headerCount; ++i) {
	    String header=null;
	    boolean multiValueHeader=false; 
	    int hNameLen = dIn.readShort();
	    if((hNameLen&0xff00)==0xa000){
	    	// Extract Coyote encoded header id
	    	int hId=hNameLen&0xff;
	    	if(hId>=encodedHeaders.length || hId>=uniqueHeaders.length){
	    		throw new SocketException("Unexpected AJPv13 header code: "+hId);
	    	}
	    	header=encodedHeaders[hId];
	    	multiValueHeader = uniqueHeaders[hId];
		       
	    }
	    else{
	        // Read non-Coyote encoded header length+1 (0 at the end).
	        if(hNameLen<0){
	            throw new SocketException("Invalid AJPv13 header name length: "+hNameLen);
	        }
	        byte b[]=new byte[hNameLen+1];
	        dIn.readFully(b,0,hNameLen+1); // trailing zero
	        header=new String(b,0,hNameLen);
	    }
	    String value  = readString(dIn);
	    if(log.isDebugEnabled()){
	    	log.debug("Header: "+header+" = "+value);
	    }
	    if(multiValueHeader){
	    	// Dislodge the last accepted value
	    	int ix=value.lastIndexOf(",");
	    	if(ix!=-1){
	    		do{ ++ix; }while(value.charAt(ix)==' ');
	    		value=value.substring(ix);
	    		if(log.isDebugEnabled()){
    	    		log.debug("Processed header: "+header+" = "+value);
	    		}
	    	}
    	}
		headers.put(header,value);
	  }
      	  
      //Request attributes
      String queryString = null;
	      for(byte attrType=dIn.readByte(); attrType!=SC_A_ARE_DONE; attrType=dIn.readByte()){
            switch(attrType){
              case SC_A_CONTEXT:
                String contextPath=readString(dIn);
                request.setContextPath(contextPath);
		          break;
                
              case SC_A_AUTH_TYPE:
                String authType=readString(dIn);
                request.setAuthType(authType);
	          break;
              case SC_A_QUERY_STRING:
                queryString=readString(dIn);
	            if(log.isDebugEnabled()){
	                log.debug("query string: "+queryString);
	            }
	            request.setQueryString(queryString);
		          break;
              case SC_A_JVM_ROUTE:
                readString(dIn); //jVM route, not in use
		          break;
              case SC_A_REMOTE_USER:
                String remoteUser=readString(dIn);
                request.setRemoteUser(remoteUser);
		          break;
              case SC_A_SERVLET_PATH:
                String servletPath=readString(dIn);
                  if(log.isDebugEnabled()){
                      log.debug("SC_A_SERVLET_PATH not in use "+servletPath);
                  }
                    break;
              case SC_A_REQ_ATTRIBUTE:
                String name1=readString(dIn);
                String val1=readString(dIn);
                if(log.isDebugEnabled()){
            	    log.debug("Request attribute: "+name1+" = "+val1);
		        }
                request.getAttributes().put(name1,val1);
		          break;
                
              // SSL attributes  
              case SC_A_SSL_CERT:
                isSsl=true;
                request.getAttributes().put("javax.servlet.request.X509Certificate",readString(dIn));
                break;
              case SC_A_SSL_CIPHER:
                isSsl=true;
                request.getAttributes().put("javax.servlet.request.cipher_suite",readString(dIn));
			    break;
              case SC_A_SSL_SESSION:
                isSsl=true;
                request.getAttributes().put("javax.servlet.request.ssl_session",readString(dIn));
			    break;
              case SC_A_SSL_KEY_SIZE:
                isSsl=true;
                request.getAttributes().put("javax.servlet.request.key_size",""+dIn.readShort());
                break;

              default:
			    log.warn("Unknown attribute type: "+attrType);
            }
	    }
        
	    if(queryString != null)
	      requestURI = requestURI + '?' + queryString;
	    request.setRequestURI(requestURI);

      extractSessionFromUrl(request);

      if(log.isDebugEnabled()){
          log.debug("Synthesized request URI: "+request.getRequestURI());
      }

      request.setSecure(isSsl);
    
        return(true);
    }

    // Send a pong message to the server to indicate we are still ready to accept requests.
    private void sendPongMessage() throws IOException {
    	ServletOutputStreamImpl out=getConnectionContext().getServletOutputStream();
    	out.setChunkedMessage(false);
    	out.setWriteHeaders(false);
        
    	// Write things directly to out.
    	// Writing strings:	short 2byte_length, byte[length], byte 0
    	// TODO: A 'good man' would encapsulate this as a method on AJPv13EndpointHandler
    	log.debug("Writing Pong reply");
    	out.write('A');
    	out.write('B');
    	out.write(0x00);
    	out.write(0x01);
    	out.write(JK_AJP13_SEND_CPONG_REPLY);

    	out.close();
    }

    /** Write the header required by AJP for a response.
     */
    void writeResponseHeader(ServletOutputStreamImpl out,ConnectionContext connectionContext) throws IOException{
    	out.setChunkedMessage(true);
        ServletOutputStreamImpl servletOutputStream=connectionContext.getServletOutputStream();
    	servletOutputStream.setChunkedMessage(true);
        
        HTTPResponseImpl response=connectionContext.getResponse();

        DataOutputStream dOut=new DataOutputStream(out);
        
        log.debug("StatusCode: "+response.getStatusCode());
        dOut.writeShort(response.getStatusCode());
		writeString(dOut,response.getStatusMessage());
		Map headers=response.getHeaders();
		
		headers.remove("Status");
		String contentType=response.getContentType();
		if(contentType!=null){
			headers.put("Content-Type",response.getContentType());
		}
		int contentLength=servletOutputStream.getContentLength();
		if(contentLength!=-1){
			headers.put("Content-Length",Integer.toString(contentLength));
		}

		List cookies=response.getCookies();
		int numCookies=cookies.size();
		int numHeaders=headers.size()+numCookies;
		for(Iterator i=headers.values().iterator();i.hasNext();){
			Object o=i.next();
			if(o instanceof java.util.ArrayList){
				numHeaders+=((java.util.ArrayList)o).size()-1; // one entry is written for each value
			}
		}
		
        dOut.writeShort(numHeaders);

		for(int n=0;n<numCookies;n++){
            Cookie cookie=(Cookie)cookies.get(n);
			dOut.writeShort(SET_COOKIE_SC);
			writeString(dOut,HeaderUtil.toHeaderCookie(cookie, ""));
		}
		
		
		for(Iterator i=headers.keySet().iterator();i.hasNext();){
	        String key=(String)i.next();
	        Object o=headers.get(key);
	        Integer sc=(Integer)header2SC.get(key);
	        
	        //process
	        java.lang.String value=null;
	        if(o instanceof java.util.ArrayList){
				for(Iterator itr=((java.util.ArrayList)o).iterator();itr.hasNext();){
        			value=(java.lang.String)itr.next();
					if(log.isDebugEnabled()){
						log.debug("Header: "+key+" = "+value);
					}
					if(sc!=null){
						dOut.writeShort(sc.intValue());
					}
					else{
						writeString(dOut,key);
					}
					writeString(dOut,value);
				}
			}else{
				value=(java.lang.String)o;
				if(log.isDebugEnabled()){
					log.debug("Header: "+key+" = "+value);
				}
				if(sc!=null){
					dOut.writeShort(sc.intValue());
				}
				else{
					writeString(dOut,key);
				}
				writeString(dOut,value);
			}
        }
    }

    /**
     * Write a Java String in the AJP13 string format.
     * @see #readString(DataInput)
     */
    protected void writeString(DataOutput dOut,String s) throws IOException{
        if(s==null){
            dOut.writeShort(0xffff);
        }
        else{
            byte[] b=s.getBytes();
            dOut.writeShort(b.length);
            dOut.write(b);
            dOut.writeByte(0); // trailing null
        }
    }
    

    /** Inserts the chunk prolog.
     * @param buffer The buffer with the data
     * @param messageStart Index in buffer of the first byte of the message chunk
     * @param messageEnd  Index in buffer of the last byte of the message chunk
     * @param isHeader True if the chunk is a header (as opposed to a body chunk)
     */
    int writeChunkProlog(byte[] buffer,int messageStart,int messageEnd,boolean isHeader){
    	if(isHeader){
    		System.arraycopy(HEADER_CHUNK_PROLOG,0,buffer,messageStart-HEADER_CHUNK_PROLOG.length,HEADER_CHUNK_PROLOG.length);
    		int length=(messageEnd-messageStart)+1;
	    	buffer[messageStart-3]=(byte)((length&0xff00)>>8);
	    	buffer[messageStart-2]=(byte)(length&0xff);
    		
    		return(HEADER_CHUNK_PROLOG.length);
    	}else{
	    	System.arraycopy(BODY_CHUNK_PROLOG,0,buffer,messageStart-BODY_CHUNK_PROLOG.length,BODY_CHUNK_PROLOG.length);
	    	
	    	int length=messageEnd-messageStart;
	    	buffer[messageStart-5]=(byte)(((length+4)&0xff00)>>8);
	    	buffer[messageStart-4]=(byte)((length+4)&0xff);
	    	buffer[messageStart-2]=(byte)((length&0xff00)>>8);
	    	buffer[messageStart-1]=(byte)(length&0xff);
	    	return BODY_CHUNK_PROLOG.length;
    	}
    }

    /** Terminates the response or chunk 
     * @param buffer Buffer with the data
     * @param messageStart Index in buffer of the first byte of the message chunk
     * @param messageEnd  Index in buffer of the last byte of the message chunk
     * @param lastChunk True if this is the last chunk in the message
     */
    int writeChunkEpilog(byte[] buffer,int messageStart,int messageEnd,boolean lastChunk,boolean isHeader){
    	int epilogLength=0;
    	if(!isHeader){
	    	buffer[messageEnd++]=0x0; //null terminate the body bytes
	    	epilogLength++;    	
    	}    	
    	if(lastChunk){
    		//write the last chunk epilogue
    		System.arraycopy(LAST_CHUNK_EPILOG,0,buffer,messageEnd,LAST_CHUNK_EPILOG.length);
    		epilogLength+=LAST_CHUNK_EPILOG.length;
    	}
        return epilogLength;
    }

    int maxChunkProlog(){
    	return Math.max(HEADER_CHUNK_PROLOG.length,BODY_CHUNK_PROLOG.length);
    }

    int maxChunkEpilog(){
    	return 1+LAST_CHUNK_EPILOG.length;
    }


    /** Reads the chunk prolog if present.
     * @return length of prolog, or -1 if cannot get the full prolog because of
     * insufficient data
     */
    int getChunkPrologLength(byte[] buffer,int readPos,int contentLeft){
        if(contentLeft<6){
    	    // Not enough bytes in the buffer to extract the prolog.
            // Return value of -1 will cause caller to read into an empty buffer.
    	    return -1;
        }
        else{
            return 6; // Prolog is the next six bytes
        }
    }

    /** Reads the first six bytes in the buffer from readPos and sets up to load the next chunk.
     * These six bytes constitute the chunk prolog to be discarded (not written to output).
     * @param buffer The buffer to read the chunk prolog from
     * @param readPos Index in buffer of first byte in prolog
     * @param contentLeft The number of content bytes not yet read
     * @returns Length of the chunk
     */
    int readChunkProlog(byte[] buffer,int readPos,int datalen,int contentLeft,ConnectionContext connectionContext){
        // chunk length is bytes 5-6
    	int lengthOfChunk = (((int) buffer[readPos+4])&0xFF) << 8 | ((int) buffer[readPos+5])&0xFF;
        //alternative chunk length method (don't really know what the difference is, but this seems to work as well)
        int lengthOfRequest = (((int) buffer[readPos+2])&0xFF) << 8 | ((int) buffer[readPos+3])&0xFF;
        if(log.isDebugEnabled()){
    		log.debug(
    			"buffer: "+
    			buffer[0]+", "+
    			buffer[1]+", "+
    			buffer[2]+", "+
    			buffer[3]+", "+
    			buffer[4]+", "+
    			buffer[5]);
        	log.debug("Chunk length: "+lengthOfChunk+"/"+lengthOfRequest+", readPos: "+readPos+" content left: "+contentLeft);
        }
        
        int remainingBytes=contentLeft-lengthOfChunk;
        if(remainingBytes>0){
            int requestBytes=(remainingBytes>Short.MAX_VALUE)?Short.MAX_VALUE:remainingBytes;
		    if(log.isDebugEnabled()){
	            log.debug(remainingBytes+" bytes still left on server, asking for "+requestBytes+" bytes in next chunk");
            }
	        byte[] buf=GET_BODY_CHUNK_MSG.clone();
	        buf[5]=(byte)((requestBytes&0xff00)>>8);
	        buf[6]=(byte)(requestBytes&0xff);
	        try{
	        	OutputStream out=connectionContext.getSocket().getOutputStream();
                out.write(buf,0,buf.length);
                log.debug("Wrote: \n"+HexUtil.printArray(buf,0,buf.length));
            }catch(IOException ex){
            	log.error("Error writing GET_BODY_CHUNK message",ex);
            }
        }
        return(lengthOfChunk);
    }


    /** Returns the length of the epilog in the following chunk (0).
     */
    int getChunkEpilogLength(){
        return(0);
    }
}
