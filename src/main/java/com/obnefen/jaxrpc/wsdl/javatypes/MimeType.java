package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * A MIME type with its type code, content type and encoding.
 *
 */

public interface MimeType extends Type
{
  
  /**
   * These are the codes that getType returns. Each MIME kind has its own value, from 1 to 7.
   */
  public final static int IMAGE = 1;
  public final static int JPEGIMAGE = 2;
  public final static int GIFIMAGE = 3;
  public final static int MULTIPART = 4;
  public final static int SOURCE = 5;
  public final static int TEXT = 6;
  public final static int ANY = 7;
  
  public int getType();
  public String getContentType();
  public String getEncoding();
 

}
