/*
 * Emits a statement that finds the attribute given by name in any scope through
 * pageContext.findAttribute, reads the given property with beanIntrospector.handleGetProperty, and
 * prints the result. Both values are read from the attribute map on each generate and placed
 * inside quotes without escaping; keys other than name and property are logged and skipped.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
   * Translates <b>jsp:getProperty</b>
   */
public class GetProperty extends ChunkBase {

	static Category log = Category.getInstance(GetProperty.class.getName());
	HashMap attributes;
	String name = null;
	String property = null;

	public GetProperty(FormattingPrintWriter out, Map attributes) {
		super(out);
		this.attributes = (HashMap) attributes;
	}

	public void generate(boolean ignoreEL) {
		getAttributes();
		println("out.print(beanIntrospector.handleGetProperty(pageContext.findAttribute(\"" + name + "\"), \"" + property + "\"));");
	}

	private void getAttributes() {
		Set s = attributes.keySet();
		String[] keys = new String[s.size()];
		s.toArray(keys);

		for (int i = 0; i < keys.length; i++) {
			String value = (String) attributes.get(keys[i]);

			if (keys[i].equals("name")) {
				name = value;
			}
			else if (keys[i].equals("property")) {
				property = value;
			}
			else
				log.error("Key: " + keys[i] + " is invalid");
		}
	}
}
