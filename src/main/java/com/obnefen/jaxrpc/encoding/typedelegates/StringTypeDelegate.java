/*
 * Writes a String unchanged as element text through a single instance built when the class loads.
 * The element, type attribute and nil come from SimpleTypeDelegateBase.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.xml.XMLWriter;

public class StringTypeDelegate extends SimpleTypeDelegateBase {

  protected static StringTypeDelegate instance = new StringTypeDelegate();

  private StringTypeDelegate() {
  }

  /**
   * Behaves the same as the inherited startElement.
   */
  protected void startElement(XMLWriter xmlWriter, String uri, String localName) {
    xmlWriter.startElement(uri, localName);
  }

  public String getValueOf(Object val) {
    return (String)val;
  }

  public static SimpleTypeDelegate getInstance() {
    return instance;
  }
}
