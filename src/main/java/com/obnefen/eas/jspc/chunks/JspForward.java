/*
 * Emits Java code for a forward action. It resolves the page attribute, then writes a
 * pageContext.forward call, adding a merged query string when params exist. A SkipPageException
 * throw follows, so the rest of the generated page body does not run. generate stores ignoreEL in
 * a field before calling getAttributes, which reads it; getQueryString also reads that field.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class JspForward extends ChunkBase {

  static Category log = Category.getInstance(JspForward.class.getName());

  Map attributes;
  Map params;
  String page = null;

  Map taglibs;

  /**
   * Set by generate so that the private helpers parse values with the same EL setting without
   * taking it as a parameter.
   */
  boolean ignoreEL;

  public JspForward(FormattingPrintWriter out, Map attributes, Map params,
                    Map taglibs) {
    super(out);

    this.attributes = attributes;
    this.params = params;
    this.taglibs = taglibs;
  }

  public void generate(boolean ignoreEL) {

    // Must come before getAttributes, which reads this field when parsing page.
    this.ignoreEL = ignoreEL;
    getAttributes();

    if (params != null && params.size() > 0) {

      print("pageContext.forward(");
      print(page);
      // Each param becomes one row {"name", value1, value2, ...} of the emitted String[][]
      // literal, and the call result is appended after page and a '?' char.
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

        // A param value may be one String or a String[]; either way it becomes an array, so
        // several values for one name share a row.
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

        // The comma after the last row is accepted in a Java array initializer, so rows need no
        // special case.
        println("}, ");
      }

      decr();
      println("}));");

    } else {
      println("pageContext.forward(" + page + ");");
    }

    // Wrapping the throw in if (true) keeps the Java compiler from rejecting any statements
    // generated after it as unreachable.
    println("if (true) {");
    incr();
    println("throw new SkipPageException();");
    decr();
    println("}");
  }

  /**
   * Only "page" is recognized; any other key is logged as an error and ignored. Keys are copied
   * into an array before the loop.
   */
  private void getAttributes() {

    Set s = attributes.keySet();

    String[] keys = new String[s.size()];
    s.toArray(keys);

    for (int i=0; i<keys.length; i++) {
      String value = (String)attributes.get(keys[i]);
      if (keys[i].equals("page")) {
        page = parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);
      } else {
        log.error("Key: " + keys[i] + " is invalid");
      }
    }
  }

  /**
   * Builds a string-concatenation expression; for single-valued keys a and b with parsed values X
   * and Y it returns "?a="+X+"&b="+Y, where the first key gets '?' and later keys '&'.
   */
  private String getQueryString() {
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

        // A '+' is appended only when more text follows, so the expression never ends with a
        // dangling operator.
        if (itor.hasNext() || i < value.length - 1) {
          queryString.append("+");
        }
      }
    }
    return queryString.toString();
  }
}
