/*
 * Resolves XML entities such as DTDs to local files: the last path segment of the system id is
 * looked up in a directory chosen by its lowercased extension. A file that is found is returned as
 * a reader-backed InputSource that keeps the original public and system ids.
 */
package com.obnefen.eas.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import org.apache.log4j.Category;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EASEntityResolver implements EntityResolver
{
  static private final Category log  = Category.getInstance(EASEntityResolver.class);


  public InputSource resolveEntity(String publicId, String systemId) 
  {
    int folderEndIndex      = systemId.lastIndexOf("/");
 
    String filename         = systemId.substring(folderEndIndex + 1); 
    // For "a/b/ejb-jar.dtd" this gives "dtd", so the directory comes from obnefen.dtd.dir; a name
    // with no dot yields the whole lowercased name.
    String extension        = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();

    
    String dir = System.getProperty("obnefen." + extension + ".dir");

    if(dir == null) 
      {
	dir = Util.getFile("obnefen.install.dir") + File.separator + "lib" + File.separator + extension;
      }

    File file = new File(dir + File.separator + filename);
    
    
    if(file.exists()) 
      {
	try
	  {
	    Reader r = new BufferedReader(new FileReader(file));

	    if(log.isDebugEnabled())
	      log.debug("Resolved \"" + systemId + "\" into \"" + file + "\"");
	    
	    InputSource inputSource = new InputSource(r);
	    
	    inputSource.setPublicId(publicId);
	    inputSource.setSystemId(systemId);
	    return inputSource;
	  }
	catch(Exception ex)
	  {
	    log.error("EASEntityResolver failed", ex);
	  }
      }
    
    if(log.isDebugEnabled())
      log.debug("Could not resolve \"" + systemId + "\"", new Throwable());

    // Null tells the SAX parser to fall back to its default handling of the system id.
    return null;
  }
}
