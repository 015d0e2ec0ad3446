package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.util.activation.MultipartRelatedDataSource;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Wraps an incoming stream: multipart/related content is split into MIME parts, and anything else
 * is kept as the raw stream.
 */
public class MessageAnalyser {

  private InputStream inputStream;
  private MimeMultipart message;
  private int numberOfMimeParts;
  
  public MessageAnalyser (InputStream myInputStream, String contentType) throws MessagingException {
    // This is a case-insensitive substring test, so parameters such as boundary do not affect it.
    // A null contentType throws NullPointerException.
    if (contentType.toLowerCase().indexOf("multipart/related") != -1) {
      
      /**
       * The inputStream is multipart/related, so use the
       * MultipartRelatedDataSource to package the InputStream as
       * a MimeMultipart object
       */
      MultipartRelatedDataSource dataSource = new MultipartRelatedDataSource(myInputStream, contentType);
      message = (MimeMultipart) dataSource.getData();
      // The part count is fixed at construction. A multipart with zero parts reports no MIME
      // parts, just like a non-multipart stream.
      numberOfMimeParts = message.getCount();
    } else {
      // The raw stream is stored only on this path. It is handed back unchanged by
      // getMainPartInput.
      this.inputStream = myInputStream;
      message = null;
      numberOfMimeParts = 0;
    }
  }

  /**
   * Returns true if the message has MimeMultipart
   */
  public boolean hasMimeParts() {
    if (numberOfMimeParts > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the first MimeBodyPart object with the given Content-ID
   * if it exists in the object, otherwise returns null
   *
   * @param id String Mime Content-ID to look for
   * @return Object MimeBodyPart if exists otherwise null.
   */
  public MimeBodyPart getMimePart(String id) throws MessagingException {
    MimeBodyPart mimeBodyPart = null;
    if (hasMimeParts()) {
      // This is a linear scan where the first matching part wins if Content-IDs repeat. Parts
      // without a Content-ID never match. A null id throws once any part exists.
      for (int count = 0; count < message.getCount(); count++) {
        MimeBodyPart indexPart = (MimeBodyPart) message.getBodyPart(count);
        String mimeID = indexPart.getContentID();
        if (id.equals(mimeID)) {
          mimeBodyPart = indexPart;
          break;
        }
      }
    }
    return mimeBodyPart;
  }

  /**
   * Returns the content of the MimeBodyPart object with the given Content-ID
   * if it exists in the object, otherwise returns null
   *
   * @param id String Mime Content-ID to look for
   * @return Object Content of the MimeBodyPart if exists otherwise null.
   */
  public Object getMimePartValue(String id) throws MessagingException {
    Object mimeBodyPartValue;
    MimeBodyPart mimeBodyPart = getMimePart(id);
    if (mimeBodyPart != null) {
      try {
        // Read failures are turned into null, so callers cannot tell an unreadable part from a
        // missing one.
        mimeBodyPartValue = mimeBodyPart.getContent();
      } catch (IOException ex) {
        mimeBodyPartValue = null;
      } catch (MessagingException ex) {
        mimeBodyPartValue = null;
      }
    } else {
      mimeBodyPartValue = null;
    }
    return mimeBodyPartValue;
  }

  /**
   * Returns the content of the main (SOAP body) MimeBodyPart of an
   * object
   *
   * @return InputStream Content of the SOAP body
   */
  public InputStream getMainPartInput() throws MessagingException {
    InputStream mainPartInputStream;
    if (hasMimeParts()) {
      /**
       * Then extract the soap body part as an
       * InputStream
       */
      MimeBodyPart mainBodyPart = (MimeBodyPart) message.getBodyPart(0);
      if (mainBodyPart != null) {

        try {
          mainPartInputStream = mainBodyPart.getInputStream();
        } catch (IOException ex) {
          throw new MessagingException("Unable to read the main MIME part", ex);
        } catch (MessagingException ex) {
          throw ex;
        }
      } else {
        mainPartInputStream = null;
      }
    } else {
      mainPartInputStream = this.inputStream;
    }
    return mainPartInputStream;
  }
}
