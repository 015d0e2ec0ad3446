package com.obnefen.jaxrpc.util.mimeutils;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A customervice implementation of the <code>MimeMultipart</code>
 * handling of the <code>multipart/related</code> mime parts.
 * <p>The <code>MimeMultipart</code> class handles everything,
 * except for generation of the right MIME header for multipart related mails.
 * Using this class, we can create the header correctly when we need to, but
 * otherwise forward to the <code>MimeMultipart</code> superclass</p>
 *
 */
public class MimeMultipartRelated extends MimeMultipart {

  private String boundary;
  private String start;

  public MimeMultipartRelated() {
    // The boundary and start ID share one suffix: current time in milliseconds plus a random 0 to
    // 999. For example, 1000000 + 437 gives "MimePart1000437" and "root1000437".
    java.util.Date d = new java.util.Date();
    long refs = d.getTime();
    refs += (long) (1000 * Math.random());

    boundary = new StringBuffer("MimePart").append(refs).toString();
    start = new StringBuffer("root").append(refs).toString();



  }

  /**
   * Writes its own Content-Type line first, then each part after a "--boundary" line, and ends
   * with "--boundary--" so the boundary matches the header.
   */
  public void _writeTo(java.io.OutputStream os)
      throws javax.mail.MessagingException, java.io.IOException {

    os.write(new StringBuffer("Content-Type: ").append(getMultipartContentType()).append("\r\n").toString().getBytes());

    for (int i = 0; i < this.getCount(); i++) {
      MimeBodyPart m = (MimeBodyPart) getBodyPart(i);
      String newLine = (i == 0) ? "--":"--";
      os.write(new StringBuffer(newLine).append(boundary).append("\r\n").toString().getBytes());
      m.writeTo(os);
      os.write("\r\n".getBytes());
    }

    os.write(new StringBuffer("--").append(boundary).append("--").toString().getBytes());
  }

  public void writeTo(java.io.OutputStream os)
      throws java.io.IOException, javax.mail.MessagingException {
    // With exactly one part, only that part is written, with no multipart framing. With no parts,
    // nothing is written.
    if (this.getCount() > 1) {
      this._writeTo(os);
    } else if (this.getCount() == 1) {
      MimeBodyPart m = (MimeBodyPart) getBodyPart(0);
      m.writeTo(os);
    }
  }

  private String getMultipartContentType() {
    return new StringBuffer("multipart/related; start=").append(start).append("; boundary=").append(boundary).append("; charset=utf-8").toString();

  }

  public String getContentType() {

    // a single part is sent as plain XML, several parts as multipart/related
    try {
      // Keep this test in step with writeTo, so the declared type matches what is written.
      return (this.getCount() > 1) ? this.getMultipartContentType():"text/xml;charset=utf-8";
    } catch (javax.mail.MessagingException e) {
      return "";
    }

  }

  public String getStartID() {
    return start;
  }

} // --- end of MimeMultipartRelated class
