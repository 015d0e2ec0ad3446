/*
 * Writes a java.net.URI in its toString form, through one instance created when the class loads.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import java.net.URI;

public class URITypeDelegate extends SimpleTypeDelegateBase {

  protected static URITypeDelegate instance = new URITypeDelegate();

  public String getValueOf(Object val) {
      URI uri = (URI) val;
      return uri.toString();
  } 
  
  public static SimpleTypeDelegate getInstance(){
            return instance;
  }
}
