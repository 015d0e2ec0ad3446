package com.obnefen.jaxrpc.transports;

import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;

import java.io.IOException;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that handled the reply from the web service. Used on the server side.
 */
public class HTTPSOAPResponseTransport extends AbstractSOAPTransport implements Sink {

    public Message handleMessage(Message message) {
        //extract the message content from the message
        Object res = message.get("soapResponse");
        byte[] soapResponse = (byte[]) res;
        // A missing response is treated as an empty body. Further down, only a content type is
        // then set and nothing is written.
        if (soapResponse == null)
            soapResponse = new byte[0];

        //create the wide message, with attachements
        MessageConstructor responseMessage = new MessageConstructor();

        responseMessage.setMainPart(soapResponse);

        Iterator mimeParts = (Iterator) message.get("mimeparts");
        responseMessage.setAddtionalMimeParts(mimeParts);

        //extract Http response object from message
        HttpServletResponse resp = (HttpServletResponse) message.get("HTTPServletResponse");
        // Only an Exception instance sets status 500. Otherwise the servlet's current status is
        // left as it is.
        Object exception = message.get("operationException");

        //set http status depending on the response content
        if (exception instanceof Exception) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        // Set the SOAPAction header.
        String soapAction = (String) message.get("soapAction");

        // The message must carry a "soapAction" entry, or trim fails. quote wraps the value
        // unconditionally, so an already quoted value gains a second pair of quotes.
        soapAction = soapAction.trim();
        soapAction = quote(soapAction);

        resp.addHeader("SOAPAction", soapAction);

        boolean written = false;
        try {
        	// With an empty body, only the text/xml content type is sent and no MIME message is
        	// built.
        	if (soapResponse.length > 0) {
	            //encode the message as a MIME message if there are attachements
	            responseMessage.constructMessage();
	            String contentType = responseMessage.getContentType();
	
	            //set the correct mime content-type in the HTTP response
	            resp.setContentType(contentType);
	            responseMessage.writeTo(resp.getOutputStream());
        	} else {
        		String contentType = "text/xml;charset=utf-8";
        		resp.setContentType(contentType);	        		
        	}
        	written = true;
        }
        catch (IOException e) {
            throw new RuntimeException("Could not write the SOAP response", e);
        }
        catch (MessagingException e) {
            throw new RuntimeException("Could not build the SOAP response", e);
        } finally {
            // The flush always runs, even after a write error. Write errors are passed on to the
            // caller, and a failing flush is passed on when no earlier error is already pending.
            try {
                resp.flushBuffer();
            } catch (IOException e) {
                if (written) {
                    throw new RuntimeException("Could not flush the SOAP response", e);
                }
            }
        }
        return message;
    }
    

}
