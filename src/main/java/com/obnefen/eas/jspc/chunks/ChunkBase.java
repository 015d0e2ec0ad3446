/*
 * Base for chunks that emit servlet source: it holds the output writer along with a JSP file name
 * and line number, and forwards print and indent calls to a FormattingPrintWriter. It also turns
 * JSP attribute values into Java source expressions. parseAttributeValue picks one of three
 * routes: scriptlet text, EL compiled by ELTranslator, or a static value that convertStringValue
 * turns into a typed literal. escapeText makes raw text fit inside a Java string literal. By
 * default a chunk refuses nested content.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.ELTranslator;
import com.obnefen.eas.jspc.FormattingPrintWriter;
import com.obnefen.eas.jspc.TypedExpression;

import java.util.Map;

import org.apache.log4j.Category;

/**
 * Abstract base class for all classes implementing the Chunk interface.
 * Provides several helper methods
 */
public abstract class ChunkBase implements Chunk {

	static Category log = Category.getInstance(ChunkBase.class);
	private FormattingPrintWriter out;
	protected String jspFilename;
	protected int jspLineNo;

	ChunkBase(FormattingPrintWriter out) {
		this(out, "", 1);
	}

	ChunkBase(FormattingPrintWriter out, String jspFilename, int jspLineNo) {
		this.jspFilename = jspFilename;
		this.jspLineNo = jspLineNo;
		this.out = out;
	}

	public abstract void generate(boolean ignoreEL);

	public void addContent(Chunk chunk) {
		// Chunks that cannot hold children inherit this refusal.
		throw new UnsupportedOperationException("Not supported");
	}

	void incr() {
		out.incr();
	}

	void decr() {
		out.decr();
	}

	void print(String msg) {
		out.print(msg);
	}

	void println(String msg) {
		out.println(msg);
	}

	/**
	 * Replaces newline, carriage return, double quote and backslash with Java escape sequences and
	 * copies other characters, without adding surrounding quotes: a"b followed by a newline
	 * becomes a\"b\n.
	 */
	String escapeText(String text) {
		StringBuffer body = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n')
				body.append("\\n");
			else if (c == '\r')
				body.append("\\r");
			else if (c == '\"')
				body.append("\\\"");
			else if (c == '\\')
				body.append("\\\\");
			else
				body.append(c);
		}
		return body.toString();
	}

	String parseAttributeValue(String value, boolean ignoreEL, boolean allowEL, boolean allowScriptlets, Class expectedType) {
		// Variant with no tag libraries and no default namespace, for use when EL functions need
		// not be resolved.
		return parseAttributeValue(value, ignoreEL, allowEL, allowScriptlets, expectedType, null, null);
	}

	String parseAttributeValue(String value, boolean ignoreEL, boolean allowEL, boolean allowScriptlets, Class expectedType, Map taglibs, String defaultNS) {
		// A value shaped like %=expr% is a scriptlet expression: "%=a+b%" becomes a+b and, with no
		// expected type, (a+b).
		if (value.startsWith("%=") && value.endsWith("%")) { // a scriptlet expression
			if (allowScriptlets) {
				value = value.substring(2, value.length() - 1);
				if (expectedType != null) {
					TypedExpression typedexp = new TypedExpression(value);
					// Coercion to the requested type is left to TypedExpression.
					value = typedexp.coerceTo(expectedType);
				}
				else {
					value = "(" + value + ")"; // preserve precedence
				}
			}
			else {
				// When scriptlets are not allowed, the value is returned unchanged after the log.
				log.error("Scriptlets not allowed here: \"" + value + "\"");
			}

		}
		else if (!ignoreEL) {
			if (allowEL) {
				// If ELTranslator.compile returns null, the text is treated as a static string of
				// the expected type.
				String compiledExpr = ELTranslator.compile(value, taglibs, defaultNS, expectedType, false, false, jspFilename, 0);
				if (compiledExpr != null)
					value = compiledExpr;
				else
					value = convertStringValue(value, expectedType);
			}
			else if (value.indexOf("${") != -1) {
				// The value is then returned as given, not converted to a literal.
				log.error("Expression Language not allowed here: \"" + value + "\"");
			}
			else { // static string
				value = convertStringValue(value, expectedType);
			}
		}
		else
			value = convertStringValue(value, expectedType);

		return value;
	}

	//converts a static attribute string into Java source for a value of the target type;
	//other target types get a quoted string literal.
	String convertStringValue(String expr, Class targetType) {
		// A quoted string literal is the default, kept for any target type not matched below, such
		// as String.
		String result = escapeString(expr);

		if (targetType == Boolean.class || targetType == boolean.class) {
			// Boolean.valueOf gives true only for "true" in any case, so "yes" becomes false.
			result = Boolean.valueOf(expr).toString();
			if (targetType == Boolean.class) {
				result = "Boolean.valueOf(" + result + ")";
			}
		}
		else if (targetType == Byte.class || targetType == byte.class) {
			// Empty text yields 0. Unparsable text is logged and leaves the quoted string literal
			// as the result. For Byte.class, "12" becomes new Byte((byte)12).
			if (expr.length() == 0)
				result = "0";
			else {
				try {
					result = Byte.valueOf(expr).toString();
				}
				catch (NumberFormatException e) {
					log.error("Not a valid byte value \"" + expr + "\"");
				}
			}
			if (targetType == Byte.class) {
				result = "new Byte((byte)" + result + ")";
			}
		}
		else if (targetType == Character.class || targetType == char.class) {
			if (expr.length() == 0) {
				result = "(char)0";
			}
			else if (expr.charAt(0) == '\\') {
				result = "'\\\\'";
			}
			else {
				// A single quote must be escaped inside a char literal; other characters go
				// through escapeText.
				result = "'" + (expr.charAt(0) == '\'' ? "\\'" : escapeText(expr.substring(0, 1))) + "'";
			}
			if (targetType == Character.class) {
				result = "new Character(" + result + ")";
			}
		}
		else if (targetType == Double.class || targetType == double.class) {
			if (expr.length() == 0) {
				result = "0.0";
			}
			else {
				try {
					// The value is normalised through Double, so "1e3" is emitted as 1000.0.
					result = Double.valueOf(expr).toString();
				}
				catch (NumberFormatException e) {
					log.error("Not a valid double precision float \"" + expr + "\"");
				}
			}
			if (targetType == Double.class) {
				result = "new Double(" + result + ")";
			}
		}
		else if (targetType == Integer.class || targetType == int.class) {
			if (expr.length() == 0) {
				result = "0";
			}
			else {
				try {
					result = Integer.valueOf(expr).toString();
				}
				catch (NumberFormatException e) {
					log.error("Not a valid integer \"" + expr + "\"");
				}
			}
			if (targetType == Integer.class) {
				result = "new Integer(" + result + ")";
			}
		}
		else if (targetType == Float.class || targetType == float.class) {
			if (expr.length() == 0) {
				result = "0.0f";
			}
			else {
				try {
					// Float literals get an f suffix ("1.5" becomes 1.5f), and long literals below
					// get L.
					result = Float.valueOf(expr).toString() + "f";
				}
				catch (NumberFormatException e) {
					log.error("Not a valid float \"" + expr + "\"");
				}
			}
			if (targetType == Float.class) {
				result = "new Float(" + result + ")";
			}
		}
		else if (targetType == Long.class || targetType == long.class) {
			if (expr.length() == 0) {
				result = "0";
			}
			else {
				try {
					result = Long.valueOf(expr).toString() + "L";
				}
				catch (NumberFormatException e) {
					log.error("Not a valid long integer \"" + expr + "\"");
				}
			}
			if (targetType == Long.class) {
				result = "new Long(" + result + ")";
			}
		}
		else if (targetType == Short.class || targetType == short.class) {
			if (expr.length() == 0) {
				result = "0";
			}
			else {
				try {
					result = Short.valueOf(expr).toString();
				}
				catch (NumberFormatException e) {
					log.error("Not a valid short integer \"" + expr + "\"");
				}
			}
			if (targetType == Short.class) {
				result = "new Short((short)" + result + ")";
			}
		}
		return result;
	}

	//escape the string so that it is ready to be sent to the compiler
	private String escapeString(String expr) {
		// Wraps the escaped text in double quotes to form a complete Java string literal.
		return "\"" + escapeText(expr) + "\"";
	}
}
