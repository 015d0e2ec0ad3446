package com.obnefen.jaxrpc.transports;

import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.xml.rpc.Stub;

import org.apache.log4j.Category;

/**
 * Class that handles the invocation of a remote SOAP service over HTTP using
 * SOAP 1.1. This class is on the client's side.
 */
public class HTTPSOAPInvocationTransport extends AbstractSOAPTransport implements Sink {

    private HttpURLConnection conn;

    private static final Category log = Category.getInstance(HTTPSOAPInvocationTransport.class);

    /**
     * Construct and send HTTP POST request
     * 
     * @return the message, holding the response stream from the remote web service
     */
    public Message handleMessage(Message message) throws RemoteException {

        String url = null;
        // The message must carry a "call" entry. Without it the first getProperty call fails with
        // a NullPointerException.
        WSCall call = (WSCall) message.get("call");
        byte[] soapRequest = (byte[]) message.get("soapRequest");

        // Get the endpoint from the call object
        URL httpUrl = null;
        try {
            url = (String) call.getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
            if(log.isDebugEnabled()){
                log.debug("ENDPOINT_ADDRESS: "+url);
            }
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            log.error("MalformedURLException url = ["+url+"]");
            throw new RemoteException("MalformedURLException url = ["+url+"]");
        }

        // Check whether or not authentication is needed
        String authorization = null;
        // Credentials are sent only when a username is set. For example, "u" and "p" give "Basic "
        // plus the Base64 of "u:p", using the platform default charset.
        if (call.getProperty(Stub.USERNAME_PROPERTY) != null) {
            String username = (String) call.getProperty(Stub.USERNAME_PROPERTY);
            String password = (String) call.getProperty(Stub.PASSWORD_PROPERTY);
            String up = username + ":" + password;
            String upEncoded = Base64.byteArrayToBase64(up.getBytes());
            authorization = "Basic " + upEncoded;
        }

        //create the wide message, with MIME attachements
        MessageConstructor requestMessage = new MessageConstructor();

        // An absent or empty action becomes a quoted empty value. ensureQuote then leaves it
        // unchanged, because it starts and ends with a quote.
        String soapAction = (String) call.getProperty("javax.xml.rpc.soap.http.soapaction.uri");
        if (soapAction == null || soapAction.length() == 0)
            soapAction = "\"\"";

        requestMessage.setMainPart(soapRequest);
        Iterator mimeParts = (Iterator) message.get("mimeparts");
        // setAddtionalMimeParts walks the iterator directly, so a missing "mimeparts" entry fails
        // there.
        requestMessage.setAddtionalMimeParts(mimeParts);

        //open HTTP connection
        try {
            // The connection is kept in a field so close() can disconnect it later. close() before
            // handleMessage has run would find it null.
            this.conn = (HttpURLConnection) httpUrl.openConnection();
        } catch (java.io.IOException ex) {
            throw new RemoteException("IOException during message passing");
        }

        //set authentication header (if username&password is set)
        if (authorization != null)
            this.conn.setRequestProperty("Authorization", authorization);

        //set request method to POST
        try {
            this.conn.setRequestMethod("POST");
        } catch (java.net.ProtocolException e) {
            throw new RemoteException("ProtocolException during message passing");
        }

        //setup for output
        this.conn.setDoOutput(true);

        // Set the soap action
        this.conn.setRequestProperty("SOAPAction", ensureQuote(soapAction));

        //send the message...
        try {
            int result = 0;
            // The message is built before its content type is read. Every request property must be
            // set before getOutputStream, because HttpURLConnection rejects header changes once
            // connected. The later connect() then has no further effect.
            requestMessage.constructMessage();

            //set the content-type header
            this.conn.setRequestProperty("Content-Type", requestMessage.getContentType());
            requestMessage.writeTo(this.conn.getOutputStream());
            this.conn.connect();
            result = this.conn.getResponseCode();
            if (log.isDebugEnabled()) {
                log.debug("Response code: " + result);
            }
            //store content type from response
            String responseContentType = this.conn.getContentType();
            
            if(responseContentType != null){
                message.put("Content-Type", responseContentType);
            }

            //parse response according to the response code.
            switch (result) {
            // Both 200 and 202 pass the response content on with exceptionOccurred false. A
            // plain-text content object is rejected instead.
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_OK:
                Object o = null;
                try {
                    o = this.conn.getContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RemoteException("Error during reception of response from server");
                }
                if (o != null && responseContentType != null && responseContentType.startsWith("text/plain")) {
                    throw new RemoteException("Unknown response from server [" + o.getClass().getName());
                }
                message.put("responseInputStream", o);
                message.put("exceptionOccurred", new Boolean(false));
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new RemoteException("HTTP 401 Error: Unauthorized Access - for: " + url);
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new RemoteException("HTTP 403 Error: Forbidden - for: " + url);
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new RemoteException("HTTP 404 Error: Service not found - for: " + url);
            // A 500 response does not throw here. Its error stream is handed on as the response
            // stream with exceptionOccurred true, so the caller reads the body.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                o = this.conn.getErrorStream();
                message.put("responseInputStream", o);
                message.put("exceptionOccurred", new Boolean(true));            
                
                break;
            // Any other status, such as 3xx or other 4xx codes, fails with the code in the
            // message.
            default:
                  log.error("Unknown response from server [" + result + "]");
                  throw new RemoteException("Response code unknown [" + result + "]"); 
                
            }
        } catch (IOException ioe) {
            if (log.isDebugEnabled()) {
                log.debug("IOException, httpUrl.getHost(): " + httpUrl.getHost());
                log.debug("IOException, httpUrl.getPort(): " + httpUrl.getPort());
                log.debug("IOException, httpUrl.getProtocol(): " + httpUrl.getProtocol());
                log.debug("IOException, httpUrl.getUserInfo(): " + httpUrl.getUserInfo());
                log.debug("IOException: " + ioe.getMessage(), ioe);
            }
            // The original IOException is kept as the cause.
            throw new RemoteException(ioe.getMessage(), ioe);
        } catch (MessagingException e) {
            throw new RemoteException("MessagingException during message passing");
        }

        return message;
    }

    /**
     * Ensure that the provided SOAPAction value is enclosed in double quotes. 
     * 
     * If the value is <code>null</code>, empty or already quoted it is returned unchanged.
     * 
     * @param soapAction the SOAPAction value
     * @return a SOAPAction value enclosed in double quotes
     */
    private String ensureQuote(String soapAction) {

        // Each recursive call adds one missing quote. For example, abc becomes "abc and then
        // "abc". A lone quote character both starts and ends with a quote, so it is returned
        // unchanged.
        String s = soapAction;
        
        if (s != null && s.length() >0) {
            if (s.charAt(0) != '"') {
                s = ensureQuote('"' + s);
            } else if (s.charAt(s.length() - 1) != '"') {
                s = ensureQuote(soapAction + '"');
            }
        }

        return s;
    }

    /**
     * Disconnects the connection handleMessage opened, if it got that far.
     */
    public void close() {

        if (this.conn != null)
            this.conn.disconnect();
    }
}
