/*
 * Emits Java code for an include action. getAttributes resolves page and validates flush, and
 * generate then writes a pageContext.include call. The call takes the page expression, an optional
 * merged query string built from params, and the flush flag as a boolean literal. Unlike the
 * forward chunk, nothing is thrown after the call, so the including page continues.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class JspInclude extends ChunkBase {

  static Category log = Category.getInstance(JspInclude.class.getName());

  Map attributes;
  Map params;
  String page = null;
  /**
   * Printed verbatim into the generated call, so it has to be "true" or "false" for that code to
   * compile; getAttributes accepts only those two.
   */
  String flush = "false";

  Map taglibs;


  public JspInclude(FormattingPrintWriter out, Map attributes, Map params,
                    Map taglibs) {
    super(out);

    this.attributes = attributes;
    this.params = params;
    this.taglibs = taglibs;
  }


  public void generate(boolean ignoreEL) {

    // Must run first so page and flush are set before any call is printed.
    getAttributes(ignoreEL);

    if (params != null && params.size() > 0) {

      print("pageContext.include(");
      print(page);
      // With params {"a" -> "x"} and flush false, this produces pageContext.include(P+ '?' +
      // JspHelper.mergeQueryString(request.getParameterMap(), new String[][] {{"a", X}, }),
      // false); where P and X are the parsed expressions.
      println("+ '?' + JspHelper.mergeQueryString(request.getParameterMap(), new String[][] {");
      incr();

      for (Iterator entries = params.entrySet().iterator(); entries.hasNext(); ) {
        print("{");
        Map.Entry entry = (Map.Entry)entries.next();

        print("\"");
        print ((String)entry.getKey());
        print("\", ");

        Object obj = entry.getValue();
        String[] values;

        // A single String and a String[] are both turned into an array, so each name yields one
        // row however many values it has.
        if (obj instanceof String) {
          values = new String[] {(String)obj};
        } else {
          values = (String[])obj;
        }

        for (int i=0; i<values.length; i++) {
          String s = values[i];
          String value = parseAttributeValue(s, ignoreEL, true, true, String.class, taglibs, null);
          print(value);
          if (i < values.length - 1) {
            print(", ");
          }
        }

        println("}, ");
      }

      decr();
      // The flush flag goes after the closing of mergeQueryString and becomes the second argument
      // of include.
      print("}), " + flush);
      println(");");
    }
    else {
      print("pageContext.include(");
      print(page);
      print(", " + flush);
      println(");");
    }
  }

  private void getAttributes(boolean ignoreEL) {

    Set s = attributes.keySet();

    String[] keys = new String[s.size()];
    s.toArray(keys);

    for (int i=0; i<keys.length; i++) {
      String value = (String)attributes.get(keys[i]);

      if (keys[i].equals("page")) {
        page = parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);
      } else if (keys[i].equals("flush")) {
        // Any other value, such as "TRUE" or an expression, is logged, and flush keeps its
        // previous value.
        if ("true".equals(value) || "false".equals(value)) {
          flush = value;
        } else {
          log.error("Invalid value for attribute \"flush\" of jsp:include: " + value);
        }
      } else {
        // Keys other than page and flush are reported but otherwise ignored.
        log.error("Key: " + keys[i] + " is invalid");
      }
    }
  }

  /**
   * Same construction as in forward but takes ignoreEL as a parameter; for single-valued keys a
   * and b it returns "?a="+X+"&b="+Y.
   */
  private String getQueryString(boolean ignoreEL) {
    boolean first = true;
    StringBuffer queryString = new StringBuffer();
    for (Iterator itor = params.keySet().iterator(); itor.hasNext(); ) {
      String key = (String)itor.next();

      String value[] = (String [])null;

      Object obj = params.get(key);
      if (obj instanceof String) {
        value = new String [] {(String)obj};
      } else {
        value = (String [])params.get(key);
      }

      String separator;
      if (first) {
        separator = "?";
        first = false;
      } else {
        separator = "&";
      }

      for (int i=0; i<value.length; i++) {
        queryString.append("\"");
        queryString.append(separator);
        queryString.append(key);
        queryString.append("=\"+");
        String s = value[i];
        queryString.append(parseAttributeValue(s, ignoreEL, true, true, String.class, taglibs, null));
        // A '+' is added only when another piece follows, keeping the expression complete.
        if (itor.hasNext() || i < value.length - 1) {
          queryString.append("+");
        }
      }
    }

    return queryString.toString();
  }
}
