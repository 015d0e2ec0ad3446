package com.obnefen.jaxrpc.transports;

import com.obnefen.jaxrpc.encoding.MimePartInfo;
import com.obnefen.jaxrpc.util.activation.JAXRPCDataContentHandlerFactory;
import com.obnefen.jaxrpc.util.mimeutils.MimeMultipartRelated;
import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * 
 * This is utility class that is used to construct MIME multipart messages.
 * 
 */
public class MessageConstructor {

    /**
     * The object that constructs MIME multipart messages.
     */
    private MimeMultipartRelated message;
    
    /**
     * The byte array representing the XML part of the message.
     */
    private byte[] mainPartContent;
    
    /**
     * List of MIME parts (attachments and files).
     */
    private Iterator additionalMimeParts;
    
    static {
        /* Activate the Data Content Handlers... */
        DataHandler.setDataContentHandlerFactory(new JAXRPCDataContentHandlerFactory());
    }

    /**
     * Public constructor
     */
    public MessageConstructor() {
        message = new MimeMultipartRelated();
    }

    /**
     * @param content the main XML part of the message.
     */
    public void setMainPart(byte[] content) {
        this.mainPartContent = content;
    }

    /**
     * This method filters out the null values, so that they are invisible for class that constructs the message.
     * 
     * 
     * @param iterator of MimePartInfo objects
     */
    public void setAddtionalMimeParts(Iterator iterator) {
        // Parts whose value is null are dropped. The caller's iterator is used up here. The stored
        // iterator is single-use too, and constructMessage consumes it.
        LinkedList nonNullParts = new LinkedList();
        while (iterator.hasNext()) {
            MimePartInfo element = (MimePartInfo) iterator.next();
            Object partValue = element.getValue();
            if (partValue != null) {
                nonNullParts.addLast(element);
            }
        }
        this.additionalMimeParts = nonNullParts.iterator();
    }

    /**
     * Does the constructed message has any additional MIME parts?
     * @return wheather or not the message contains MIME parts?
     */
    public boolean hasAdditionalMimeParts() {
        // This reports true only before constructMessage has run, and it needs
        // setAddtionalMimeParts to have been called first.
        return additionalMimeParts.hasNext();
    }

    /**
     * Constructs the MIME part out of the provided XML portion and mime attachements.
     * 
     * @throws MessagingException
     */
    public void constructMessage() throws MessagingException {
        // The main part must be set first, or a null array fails here. The bytes are decoded as
        // UTF-8.
        MimeBodyPart mainPart = new MimeBodyPart();
        mainPart.setContent(new String(this.mainPartContent, Charset.forName("UTF-8")), "text/plain; charset=utf-8");

        // Only when attachments follow does the main part get a Content-ID. A message without
        // attachments carries it without one.
        if (this.additionalMimeParts.hasNext()) {
            //if there is at least one mime part, we include special headers to 
            //define the main 'body part'
            mainPart.addHeader("Content-Type", "text/plain; charset=utf-8");
            mainPart.setHeader("Content-ID", message.getStartID());
        }

        message.addBodyPart(mainPart);

        while (this.additionalMimeParts.hasNext()) {
            MimePartInfo partInfo = (MimePartInfo) additionalMimeParts.next();
            Object partContent = partInfo.getValue();
            MimeType mimeType = partInfo.getType();

            // The Content-ID is the value's hashCode, so equal values get the same ID. For
            // example, the String "a" gives "97".
            int id = partContent.hashCode();

            String contentType = null;
            DataHandler handler = null;

            //naive switch
            switch (mimeType.getType()) {
            // Codes 1, 2 and 3 all share the image/jpeg type.
            case MimeType.IMAGE:
            case MimeType.JPEGIMAGE:
            case MimeType.GIFIMAGE:
                contentType = "image/jpeg";
                handler = new DataHandler(partContent, contentType);
                break;
            case MimeType.MULTIPART:
                contentType = "multipart/*";
                handler = new DataHandler(partContent, contentType);
                break;
            case MimeType.SOURCE:
    			contentType = "text/xml";
                handler = new DataHandler(partContent, contentType);
                break;
            // For this code the value must already be a DataHandler, or the cast throws
            // ClassCastException.
            case MimeType.ANY:
                // the part content is already a data handler
                handler = (DataHandler) partContent;
                //extract the content type from the data handler
                contentType = handler.getContentType();
                
                contentType = ensureCharacterEncoding(contentType);
                
                break;
            // Unlisted codes leave both the handler and the content type null, yet the part is
            // still added.
            default:
                handler = null;
            }

            MimeBodyPart part = new MimeBodyPart();
            
            part.setDataHandler(handler);
            part.addHeader("Content-ID", "" + id);
            
            //we manually set the whole content type, some 
            //content types include more information than just 'type/subtype'
            part.setHeader("Content-Type", contentType);

            message.addBodyPart(part);

        }

    }

    // Replaces a charset value of "null" in the content type with utf-8.
    private String ensureCharacterEncoding(String contentType) {
        
        // For example, "text/plain; charset=null" splits into "text/plain" and " charset=null" and
        // rejoins as "text/plain; charset=utf-8". Tokens keep their spaces. Empty tokens vanish,
        // so "a;" gives "a". A null input returns null.
        StringBuffer result = new StringBuffer();
        
        if (contentType != null) {

        	StringTokenizer tokenizer = new StringTokenizer(contentType, ";", false);
        	while(tokenizer.hasMoreTokens()){
        		String nextToken  = tokenizer.nextToken();
        		if(nextToken.trim().startsWith("charset")){
        			String newToken = "";
        			// Only the first "null" in the charset token is replaced.
        			int index = nextToken.indexOf("null");
        			if(index!=-1){
        				newToken = nextToken.substring(0, index);
        				newToken = newToken + "utf-8";
        				newToken = newToken + nextToken.substring(index + 4); // 4 is the lenght of "null"
        				result.append(newToken);
        			}else{
        				result.append(nextToken);
        			}
        		}else{
        			result.append(nextToken);
        		}
        		if (tokenizer.hasMoreTokens()) {
        			result.append(";");
        		}
        	}
        	return result.toString();
        }
        return null;
    }
    
    /**
     * @param out the OutputStream.
     * @throws IOException
     * @throws MessagingException
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        message.writeTo(out);
    }

    /**
     * Get the value for the mime Header Content-Type
     * @return e.g. multipart/related
     */
    public String getContentType() {
        return message.getContentType();
    }

}
