package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;

import javax.xml.namespace.QName;

/**
 * Describes an attachment type by an int code. Every getter switches on the same code, so a new
 * code must be added to each switch, or those getters return null for it.
 */
public class MimeTypeImpl extends Base implements MimeType {

  int type;
  static Class imageClass;
  static Class multipartClass;
  static Class sourceClass;
  static Class stringClass;
  static Class dataHandlerClass;

  /**
   * The name is derived from the type code, so an unknown code leaves the name null.
   */
  public MimeTypeImpl(int type) {
    super(null);
    this.type = type;
    setName(asFullyQualifiedName());
  }

  public String asFullyQualifiedName() {
    switch (type) {
    case 1:
    case 2:
    case 3:
      return "java.awt.Image";
    case 4:
      return "javax.mail.internet.MimeMultipart";
    case 5:
      return "javax.xml.transform.Source";
    case 6:
      return "java.lang.String";
    case 7:
      return "javax.activation.DataHandler";
    }
    return null;
  }

  public int getType() {
    return type;
  }

  
  /**
   * Default value and XML type are not stored; the type code alone determines them, so these
   * setters have no effect.
   */
  public void setDefaultValue(String value) {}
  public String getDefaultValue() {return null;}
  public void setXmlType(QName value) {}

  /**
   * Each QName has only a local part, and that part is the Java class name.
   */
  public QName getXmlType() {
    switch (type) {
    case 1:
    case 2:
    case 3:
      return new QName("java.awt.Image");
    case 4:
      return new QName("javax.mail.internet.MimeMultipart");
    case 5:
      return new QName("javax.xml.transform.Source");
    case 6:
      return new QName("java.lang.String");
    case 7:
      return new QName("javax.activation.DataHandler");
    }
    return null;
  }

  /**
   * Each class is loaded on first request and cached in a static field shared by all instances. A
   * missing class becomes NoClassDefFoundError, an unchecked error.
   */
  public Class getClassType() {
    switch (type) {
    case 1:
    case 2:
    case 3:
      if (imageClass == null) {
        try {
          imageClass = Class.forName("java.awt.Image");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return imageClass;
    case 4:
      if (multipartClass == null) {
        try {
          multipartClass = Class.forName("javax.mail.internet.MimeMultipart");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return multipartClass;
    case 5:
      if (sourceClass == null) {
        try {
          sourceClass = Class.forName("javax.xml.transform.Source");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return sourceClass;
    case 6:
      if (stringClass == null) {
        try {
          stringClass = Class.forName("java.lang.String");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      return stringClass;
    case 7:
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

  /**
   * Codes 1 and 2 give image/jpeg and code 3 gives image/gif, though all three map to
   * java.awt.Image. Code 7 gives an empty string; only unknown codes give null.
   */
  public String getContentType() {
    switch (type) {
    case 1:
    case 2:
      return "image/jpeg";
    case 3:
      return "image/gif";
    case 4:
      return "multipart/*";
    case 5:
      return "text/xml";
    case 6:
      return "text/plain";
    case 7:
      return "";
    }
    return null;
  }

  /**
   * Codes 4 and 7 give an empty string, not null.
   */
  public String getEncoding() {
    switch (type) {
    case 1:
    case 2:
    case 3:
      return "base64";
    case 5:
    case 6:
      return "8bit";
    case 4:
    case 7:
      return "";
    }
    return null;
  }
}
