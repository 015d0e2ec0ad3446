/*
 * Describes a MIME-typed part by an int code and maps that code to a Java class name, an XML type
 * name, a Class object, a content type and a transfer encoding. Each mapping is a switch over the
 * same codes, so IMAGE, JPEGIMAGE and GIFIMAGE share one Java class but differ in content type,
 * and any code outside the switches yields null. The constructor computes the qualified name once
 * and stores it as the entity name, so a later assignment to type leaves that name unchanged.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;

import javax.xml.namespace.QName;

public class MimeTypeImpl extends Base implements MimeType {

  /**
   * Kind code compared against the MimeType constants; it selects the result of every mapping
   * method below.
   */
  int type;
  /**
   * Class objects shared by all instances, each loaded on first use by getClassType and reused
   * afterwards.
   */
  static Class imageClass;
  static Class multipartClass;
  static Class sourceClass;
  static Class stringClass;
  static Class dataHandlerClass;

  public MimeTypeImpl(int type) {
    // The name is null here because it depends on type, which is set on the next line before
    // setName fills the name in.
    super(null);
    this.type = type;
    setName(asFullyQualifiedName());
  }

  public String asFullyQualifiedName() {
    switch (type) {
    case IMAGE:
    case JPEGIMAGE:
    case GIFIMAGE:
      return "java.awt.Image";
    case MULTIPART:
      return "javax.mail.internet.MimeMultipart";
    case SOURCE:
      return "javax.xml.transform.Source";
    case TEXT:
      return "java.lang.String";
    case ANY:
      return "javax.activation.DataHandler";
    }
    return null;
  }

  public int getType() {
    return type;
  }

  
  public void setDefaultValue(String value) {}
  public String getDefaultValue() {return null;}
  /**
   * The XML type is derived from type, so this setter and the default-value accessors keep no
   * state.
   */
  public void setXmlType(QName value) {}

  public QName getXmlType() {
    switch (type) {
    case IMAGE:
    case JPEGIMAGE:
    case GIFIMAGE:
      // The QName holds the Java class name as its local part, with no namespace.
      return new QName("java.awt.Image");
    case MULTIPART:
      return new QName("javax.mail.internet.MimeMultipart");
    case SOURCE:
      return new QName("javax.xml.transform.Source");
    case TEXT:
      return new QName("java.lang.String");
    case ANY:
      return new QName("javax.activation.DataHandler");
    }
    return null;
  }

  public Class getClassType() {
    switch (type) {
    case IMAGE:
    case JPEGIMAGE:
    case GIFIMAGE:
      // A class that cannot be loaded surfaces as NoClassDefFoundError, which is unchecked, so
      // callers need no checked-exception handling.
      if (imageClass == null) {
        try {
          imageClass = Class.forName("java.awt.Image");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return imageClass;
    case MULTIPART:
      if (multipartClass == null) {
        try {
          multipartClass = Class.forName("javax.mail.internet.MimeMultipart");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return multipartClass;
    case SOURCE:
      if (sourceClass == null) {
        try {
          sourceClass = Class.forName("javax.xml.transform.Source");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return sourceClass;
    case TEXT:
      if (stringClass == null) {
        try {
          stringClass = Class.forName("java.lang.String");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return stringClass;
    case ANY:
      if (dataHandlerClass == null) {
        try {
          dataHandlerClass = Class.forName("javax.activation.DataHandler");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return dataHandlerClass;
    }
    return null;
  }

  public String getContentType() {
    switch (type) {
    case IMAGE:
    // Plain IMAGE is reported as JPEG, the same as JPEGIMAGE.
    case JPEGIMAGE:
      return "image/jpeg";
    case GIFIMAGE:
      return "image/gif";
    case MULTIPART:
      return "multipart/*";
    case SOURCE:
      return "text/xml";
    case TEXT:
      return "text/plain";
    case ANY:
      // An empty string, not null, marks a known code with no fixed content type; null is left for
      // unknown codes.
      return "";
    }
    return null;
  }

  public String getEncoding() {
    switch (type) {
    case IMAGE:
    case JPEGIMAGE:
    case GIFIMAGE:
      // Images are sent as base64, XML and text as 8bit, and multipart and ANY get an empty
      // string.
      return "base64";
    case SOURCE:
    case TEXT:
      return "8bit";
    case MULTIPART:
    case ANY:
      return "";
    }
    return null;
  }
}
