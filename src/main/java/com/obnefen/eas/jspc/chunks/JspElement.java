/*
 * Generates Java source that writes a markup element at request time. It emits an opening tag
 * whose name and attribute values are run through parseAttributeValue, then each child chunk's own
 * generated code in the order added, then a closing tag. When no children were added it emits a
 * self-closing tag instead. addContent must be called for all children before generate, which
 * reads the content list once.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class JspElement extends ChunkBase {

  String name;
  Map attributes;
  Map taglibs;
  /**
   * Child chunks in insertion order; its size alone decides between a self-closing tag and an
   * open/close pair.
   */
  ArrayList content = new ArrayList();



  public JspElement(FormattingPrintWriter out, String name,
                    Map attributes, Map taglibs) {
    super(out);
    this.name = name;
    this.attributes = attributes;
    this.taglibs = taglibs;
  }


  public void generate(boolean ignoreEL) {

    println("out.print(\"<\");");

    // The name expression is reused for the closing tag, so the generated code evaluates it twice.
    String nameValue = parseAttributeValue(name, ignoreEL, true, true, String.class, taglibs, null);

    print("out.print(");
    print(nameValue);
    println(");");


    // The literal opened here is closed by each attribute's println or by the final '>' or '/>'
    // line, so every emitted out.print string stays balanced.
    print("out.print(\"");

    Iterator attr = attributes.entrySet().iterator();

    while (attr.hasNext()) {
      Map.Entry entry = (Map.Entry)attr.next();

      String attrName = (String)entry.getKey();
      String value = (String)entry.getValue();

      String attrValue = parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);
      print(" ");
      print(attrName);
      // For attribute id this emits `out.print(" id=\"");`, then the evaluated value, then reopens
      // a literal starting with the closing quote.
      println("=\\\"\");");
      print("out.print(");
      print(attrValue);
      println(");");

      print("out.print(\"\\\"");
    }

    if (content.size() != 0) {
      println(">\");");

      for (Iterator itr = content.iterator(); itr.hasNext(); ) {
        Chunk ch = (Chunk)itr.next();
        ch.generate(ignoreEL);
      }

      println("out.print(\"</\");");

      print("out.print(");
      print(nameValue);
      println(");");

      println("out.print(\">\");");
    }
    else {
      println("/>\");");
    }
  }


  public void addContent(Chunk c) {
    content.add(c);
  }
}
