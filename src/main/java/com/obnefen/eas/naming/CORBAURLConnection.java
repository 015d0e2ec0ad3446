package com.obnefen.eas.naming;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.omg.CORBA.ORB;

/*
 * Stringified-IOR based URL connection. Uses JNDI java:comp/ORB
 * lookup to find the ORB object, resolving the URL with
 * string_to_object() and serving the result of object_to_string().
 */

public class CORBAURLConnection extends URLConnection {
  InputStream in = null;

  protected ORB getORB() throws IOException {
    try {
      return (ORB) new InitialContext().lookup("java:comp/ORB");
    } catch (NamingException ex) {
      // Only the message is kept and the NamingException cause is not attached.
      throw new IOException(ex.getMessage());
    }
  }

  public CORBAURLConnection(URL url) throws IOException {
    super(url);
    
    // Connects at construction, so ORB lookup or resolve failures are thrown from the constructor.
    connect();
  }

  public void connect() throws IOException {
    ORB orb = getORB();
    
    // Round-tripping through the ORB turns any URL form it resolves into a stringified IOR.
    String iorString = orb.object_to_string(orb.string_to_object(getURL().toExternalForm()));
    
    in = new ByteArrayInputStream(iorString.getBytes("8859_1"));
  }

  /**
   * Every call returns the same stream, so the IOR text can be read through only once.
   */
  public InputStream getInputStream() throws IOException {
    if (in == null)
      throw new IOException("URL is not connected");

    return in;
  }
}
