/*
 * Static functions called from generated page code for three jobs: coercing a value to a target
 * type, evaluating EL operators on mixed operand types, and building query strings for jsp:param.
 * Each primitive coerceTo method unwraps its wrapper counterpart, and the number wrappers all go
 * through coerceToNumber. The operators pick an arithmetic domain (BigDecimal, double, BigInteger
 * or long) from the operand types and coerce both operands into it. Failures surface as
 * ELException, and coercionError builds the message for unsupported pairs.
 */
package com.obnefen.eas.servlet;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.el.ELException;

/**
 * Runtime support for the code the JSP compiler generates: the EL type coercions (one
 * coerceTo&lt;Type&gt; method per type, looked up by name by the translator), the EL operators,
 * and the query strings of jsp:param.
 */
public class JspHelper {

    // ---- Coercions (JSP 2.0, EL section 1.18) ----

    public static Object coerceToObject(Object value) {
        return value;
    }

    /**
     * null gives "", anything else its toString.
     */
    public static String coerceToString(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    public static Boolean coerceToBoolean(Object value) throws ELException {
        // null and "" give FALSE; other strings go through Boolean.valueOf, so "TRUE" gives TRUE
        // while "yes" and "1" give FALSE.
        if (value == null || "".equals(value)) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        // Numbers and other objects are not coerced: Integer 1 throws here.
        throw coercionError(value, Boolean.class);
    }

    public static boolean coerceToboolean(Object value) throws ELException {
        return coerceToBoolean(value).booleanValue();
    }

    /**
     * A number gives the character with that code; a string its first character.
     */
    public static Character coerceToCharacter(Object value) throws ELException {
        if (value == null || "".equals(value)) {
            // Empty input gives the character with code 0.
            return new Character((char) 0);
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        if (value instanceof Number) {
            // Goes through shortValue, so 65 gives 'A' and 65601 (65536 + 65) wraps round to 'A'
            // as well.
            return new Character((char) ((Number) value).shortValue());
        }
        if (value instanceof String) {
            // Only the first character is kept, so "xyz" gives 'x'; the empty string was handled
            // above, so charAt(0) cannot fail.
            return new Character(((String) value).charAt(0));
        }
        throw coercionError(value, Character.class);
    }

    public static char coerceTochar(Object value) throws ELException {
        return coerceToCharacter(value).charValue();
    }

    public static BigDecimal coerceToBigDecimal(Object value) throws ELException {
        return (BigDecimal) coerceToNumber(value, BigDecimal.class);
    }

    public static BigInteger coerceToBigInteger(Object value) throws ELException {
        return (BigInteger) coerceToNumber(value, BigInteger.class);
    }

    public static Byte coerceToByte(Object value) throws ELException {
        return (Byte) coerceToNumber(value, Byte.class);
    }

    public static byte coerceTobyte(Object value) throws ELException {
        return coerceToByte(value).byteValue();
    }

    public static Short coerceToShort(Object value) throws ELException {
        return (Short) coerceToNumber(value, Short.class);
    }

    public static short coerceToshort(Object value) throws ELException {
        return coerceToShort(value).shortValue();
    }

    public static Integer coerceToInteger(Object value) throws ELException {
        return (Integer) coerceToNumber(value, Integer.class);
    }

    public static int coerceToint(Object value) throws ELException {
        return coerceToInteger(value).intValue();
    }

    public static Long coerceToLong(Object value) throws ELException {
        return (Long) coerceToNumber(value, Long.class);
    }

    public static long coerceTolong(Object value) throws ELException {
        return coerceToLong(value).longValue();
    }

    public static Float coerceToFloat(Object value) throws ELException {
        return (Float) coerceToNumber(value, Float.class);
    }

    public static float coerceTofloat(Object value) throws ELException {
        return coerceToFloat(value).floatValue();
    }

    public static Double coerceToDouble(Object value) throws ELException {
        return (Double) coerceToNumber(value, Double.class);
    }

    public static double coerceTodouble(Object value) throws ELException {
        return coerceToDouble(value).doubleValue();
    }

    /**
     * Coerces to any type: the string, boolean, character and number types as above, other types
     * by assignment, and strings through the type's PropertyEditor ("" gives null). Primitive
     * types give their wrapper.
     */
    public static Object coerceToOther(Object value, Class type) throws ELException {
        if (type == String.class) {
            return coerceToString(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return coerceToBoolean(value);
        }
        if (type == Character.class || type == char.class) {
            return coerceToCharacter(value);
        }
        if (type.isPrimitive()) {
            // Finds the wrapper by reading the default element of a one-element array: for
            // int.class that element is Integer 0, so type becomes Integer.class. boolean and char
            // were handled above and never get here.
            type = Array.get(Array.newInstance(type, 1), 0).getClass();
        }
        // Number itself is left out; a Number target reaches the assignment check below, so an
        // Integer is returned unchanged.
        if (Number.class.isAssignableFrom(type) && type != Number.class) {
            return coerceToNumber(value, type);
        }
        // For the remaining types null passes through, and any instance of the type is returned as
        // it is.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof String) {
            // An empty string gives null here, unlike the number types, where "" gives 0.
            if (((String) value).length() == 0) {
                return null;
            }
            // PropertyEditorManager looks for a registered editor or one found by naming
            // convention; without one the string falls through to coercionError.
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor != null) {
                try {
                    editor.setAsText((String) value);
                    return editor.getValue();
                } catch (IllegalArgumentException ex) {
                    throw new ELException("Cannot convert \"" + value + "\" to " + type.getName(), ex);
                }
            }
        }
        throw coercionError(value, type);
    }

    /**
     * type is a Number wrapper class, BigInteger or BigDecimal.
     */
    protected static Number coerceToNumber(Object value, Class type) throws ELException {
        // null and "" count as 0 for every number type; Long 0 is then converted into the
        // requested type below.
        if (value == null || "".equals(value)) {
            value = new Long(0);
        }
        if (value instanceof Character) {
            // A character becomes its code, so 'A' is treated as Short 65.
            value = new Short((short) ((Character) value).charValue());
        }
        // A value already of the exact requested class is returned as the same object.
        if (type.isInstance(value)) {
            return (Number) value;
        }
        try {
            if (value instanceof String) {
                // Whitespace is trimmed first, so " 42 " parses as Integer 42; "4.2" for Integer
                // raises NumberFormatException, reported as ELException.
                String s = ((String) value).trim();
                if (type == BigDecimal.class) return new BigDecimal(s);
                if (type == BigInteger.class) return new BigInteger(s);
                if (type == Byte.class) return Byte.valueOf(s);
                if (type == Short.class) return Short.valueOf(s);
                if (type == Integer.class) return Integer.valueOf(s);
                if (type == Long.class) return Long.valueOf(s);
                if (type == Float.class) return Float.valueOf(s);
                if (type == Double.class) return Double.valueOf(s);
            } else if (value instanceof Number) {
                Number n = (Number) value;
                if (type == BigDecimal.class) {
                    // BigInteger converts exactly; other numbers go through toString, so Double
                    // 0.1 gives BigDecimal 0.1 rather than its full binary expansion.
                    return n instanceof BigInteger ? new BigDecimal((BigInteger) n) : new BigDecimal(n.toString());
                }
                if (type == BigInteger.class) {
                    // A BigDecimal drops its fraction (2.7 gives 2); other numbers go through
                    // longValue, so Double 2.7 also gives 2.
                    return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : BigInteger.valueOf(n.longValue());
                }
                // Narrowing follows Java casts: Integer 300 to Byte gives 44 (300 - 256).
                if (type == Byte.class) return new Byte(n.byteValue());
                if (type == Short.class) return new Short(n.shortValue());
                if (type == Integer.class) return new Integer(n.intValue());
                if (type == Long.class) return new Long(n.longValue());
                if (type == Float.class) return new Float(n.floatValue());
                if (type == Double.class) return new Double(n.doubleValue());
            }
        } catch (NumberFormatException ex) {
            throw new ELException("Cannot convert \"" + value + "\" to " + type.getName(), ex);
        }
        // Reached by values that are neither strings nor numbers, such as a Boolean asked for as
        // Integer.
        throw coercionError(value, type);
    }

    static ELException coercionError(Object value, Class type) {
        // Called only with non-null values: every caller handles null before it gets here.
        return new ELException("Cannot coerce " + value.getClass().getName() + " \"" + value + "\" to " + type.getName());
    }

    // ---- Operators (EL sections 1.7 to 1.10) ----

    /**
     * a.b and a[b]: map entry, list or array element, or bean property. A null base or property,
     * a missing entry or an index out of range give null.
     */
    public static Object getValue(Object base, Object property) throws ELException {
        if (base == null || property == null) {
            return null;
        }
        if (base instanceof Map) {
            return ((Map) base).get(property);
        }
        if (base instanceof List || base.getClass().isArray()) {
            // Lists and arrays take an int index coerced from the property, so "2" and Long 2 both
            // select element 2, while "x" raises ELException.
            int index = coerceToint(property);
            if (base instanceof List) {
                List list = (List) base;
                return index < 0 || index >= list.size() ? null : list.get(index);
            }
            return index < 0 || index >= Array.getLength(base) ? null : Array.get(base, index);
        }
        // For beans the property is turned into a name with toString and matched against the
        // introspected property names.
        String name = coerceToString(property);
        try {
            BeanInfo info = Introspector.getBeanInfo(base.getClass());
            PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                // The first descriptor with that name and a getter is used; a write-only property
                // counts as missing and ends in the exception below.
                if (descriptors[i].getName().equals(name) && descriptors[i].getReadMethod() != null) {
                    Method read = descriptors[i].getReadMethod();
                    // A public method of a class that is not itself public is reached through
                    // the accessible method.
                    read.setAccessible(true);
                    return read.invoke(base, new Object[0]);
                }
            }
        } catch (InvocationTargetException ex) {
            // The getter's own exception becomes the cause, not the reflection wrapper.
            throw new ELException("Reading property \"" + name + "\"", ex.getTargetException());
        } catch (Exception ex) {
            throw new ELException("Reading property \"" + name + "\"", ex);
        }
        // A missing bean property is an error, unlike a missing map entry, which gives null.
        throw new ELException("No readable property \"" + name + "\" in " + base.getClass().getName());
    }

    public static Object add(Object a, Object b) throws ELException {
        return arithmetic('+', a, b);
    }

    public static Object subtract(Object a, Object b) throws ELException {
        return arithmetic('-', a, b);
    }

    public static Object multiply(Object a, Object b) throws ELException {
        return arithmetic('*', a, b);
    }

    /**
     * Division is done in BigDecimal when either operand is a BigDecimal or BigInteger,
     * otherwise in double.
     */
    public static Object divide(Object a, Object b) throws ELException {
        if (a == null && b == null) {
            // Only null / null gives Long 0; a single null is coerced to 0, so 1 / null gives
            // Infinity and 0 / null gives NaN in double.
            return new Long(0);
        }
        if (isBig(a) || isBig(b)) {
            // The quotient keeps the dividend's scale with half-up rounding: BigDecimal 1 / 3
            // gives 0 and 1.00 / 3 gives 0.33; a zero divisor throws ArithmeticException.
            return coerceToBigDecimal(a).divide(coerceToBigDecimal(b), BigDecimal.ROUND_HALF_UP);
        }
        return new Double(coerceTodouble(a) / coerceTodouble(b));
    }

    public static Object modulo(Object a, Object b) throws ELException {
        if (a == null && b == null) {
            return new Long(0);
        }
        // Any floating or BigDecimal operand computes the remainder in double, so 7.5 % 2 gives
        // 1.5.
        if (isFloating(a) || isFloating(b) || a instanceof BigDecimal || b instanceof BigDecimal) {
            return new Double(coerceTodouble(a) % coerceTodouble(b));
        }
        if (a instanceof BigInteger || b instanceof BigInteger) {
            return coerceToBigInteger(a).remainder(coerceToBigInteger(b));
        }
        // The long remainder keeps the sign of the dividend: -7 % 3 gives -1; a zero divisor
        // throws ArithmeticException.
        return new Long(coerceTolong(a) % coerceTolong(b));
    }

    public static Object negate(Object a) throws ELException {
        if (a == null) {
            return new Long(0);
        }
        if (a instanceof BigDecimal) {
            return ((BigDecimal) a).negate();
        }
        if (a instanceof BigInteger) {
            return ((BigInteger) a).negate();
        }
        if (isFloating(a)) {
            return new Double(-coerceTodouble(a));
        }
        // Strings without '.', 'e' or 'E' are parsed as long, so negating "5" gives Long -5, while
        // "abc" raises ELException.
        return new Long(-coerceTolong(a));
    }

    /**
     * +, - and *: BigDecimal if either operand is one, double for floating operands (BigDecimal
     * together with a BigInteger), BigInteger, else long. Strings holding '.', 'e' or 'E' count
     * as floating.
     */
    static Object arithmetic(char op, Object a, Object b) throws ELException {
        if (a == null && b == null) {
            return new Long(0);
        }
        // Double 1.5 + BigInteger 2 lands here and gives BigDecimal 3.5.
        if (a instanceof BigDecimal || b instanceof BigDecimal
            || ((isFloating(a) || isFloating(b)) && (a instanceof BigInteger || b instanceof BigInteger))) {
            BigDecimal x = coerceToBigDecimal(a);
            BigDecimal y = coerceToBigDecimal(b);
            return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : x.multiply(y);
        }
        if (isFloating(a) || isFloating(b)) {
            double x = coerceTodouble(a);
            double y = coerceTodouble(b);
            // Double 1.5 + "2" gives Double 3.5; "2.0" + 1 also takes this path, because the
            // string counts as floating.
            return new Double(op == '+' ? x + y : op == '-' ? x - y : x * y);
        }
        if (a instanceof BigInteger || b instanceof BigInteger) {
            BigInteger x = coerceToBigInteger(a);
            BigInteger y = coerceToBigInteger(b);
            return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : x.multiply(y);
        }
        long x = coerceTolong(a);
        long y = coerceTolong(b);
        // Two integral strings are added as numbers: "3" + "4" gives Long 7.
        return new Long(op == '+' ? x + y : op == '-' ? x - y : x * y);
    }

    static boolean isFloating(Object o) {
        if (o instanceof Float || o instanceof Double) {
            return true;
        }
        if (o instanceof String) {
            String s = (String) o;
            // Only the characters are checked, not the syntax: "1e3" counts as floating and
            // becomes 1000.0.
            return s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0;
        }
        return false;
    }

    static boolean isBig(Object o) {
        return o instanceof BigDecimal || o instanceof BigInteger;
    }

    /**
     * The relational operators: op is one of "<", ">", "<=" and ">=". A null operand gives false
     * unless both operands are the same object.
     */
    public static boolean compare(Object a, Object b, String op) throws ELException {
        if (a == b) {
            // The same object, including two nulls, makes only "<=" and ">=" true, the
            // two-character operators.
            return op.length() == 2;
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        if ("<".equals(op)) return c < 0;
        if (">".equals(op)) return c > 0;
        if ("<=".equals(op)) return c <= 0;
        // Any op other than the three above is treated as ">=".
        return c >= 0;
    }

    static int compare(Object a, Object b) throws ELException {
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return coerceToBigDecimal(a).compareTo(coerceToBigDecimal(b));
        }
        // Two strings skip this branch even when they look like decimals, so "10.5" < "9.1"
        // compares text and is true.
        if ((isFloating(a) || isFloating(b)) && !(a instanceof String && b instanceof String)) {
            double x = coerceTodouble(a);
            double y = coerceTodouble(b);
            return x < y ? -1 : x > y ? 1 : 0;
        }
        if (a instanceof BigInteger || b instanceof BigInteger) {
            return coerceToBigInteger(a).compareTo(coerceToBigInteger(b));
        }
        // Integer types, Character included, compare as long, and a string partner is parsed, so
        // 10 > "9" is true.
        if (isInteger(a) || isInteger(b)) {
            long x = coerceTolong(a);
            long y = coerceTolong(b);
            return x < y ? -1 : x > y ? 1 : 0;
        }
        if (a instanceof String || b instanceof String) {
            // A string against a non-number object compares their toString texts.
            return coerceToString(a).compareTo(coerceToString(b));
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (b instanceof Comparable) {
            // When only b is comparable, its result is negated to keep the order of a and b.
            return -((Comparable) b).compareTo(a);
        }
        throw new ELException("Cannot compare " + a + " and " + b);
    }

    static boolean isInteger(Object o) {
        return o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long
            || o instanceof Character;
    }

    /**
     * == and eq, with numbers, booleans and strings compared after coercion.
     */
    public static boolean equals(Object a, Object b) throws ELException {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // The numeric branch: 1 == "1" and Integer 1 == Double 1.0 are both true, since both go
        // through compare.
        if (a instanceof BigDecimal || b instanceof BigDecimal || isFloating(a) && b instanceof Number
            || isFloating(b) && a instanceof Number || a instanceof BigInteger || b instanceof BigInteger
            || isInteger(a) || isInteger(b)) {
            // A Boolean meeting a numeric operand is compared as a boolean, so Integer 1 against
            // TRUE ends in coerceToBoolean(1) and throws.
            if (a instanceof Boolean || b instanceof Boolean) {
                return coerceToBoolean(a).equals(coerceToBoolean(b));
            }
            return compare(a, b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return coerceToBoolean(a).equals(coerceToBoolean(b));
        }
        if (a instanceof String || b instanceof String) {
            return coerceToString(a).equals(coerceToString(b));
        }
        // Neither side is numeric, boolean or string, so a's own equals decides.
        return a.equals(b);
    }

    /**
     * The empty operator: null, "", and empty arrays, maps and collections.
     */
    public static boolean isEmpty(Object value) {
        if (value == null || "".equals(value)) {
            return true;
        }
        if (value.getClass().isArray()) {
            // Arrays count by length, so new int[0] is empty; any other non-null object, such as
            // Integer 0, is not.
            return Array.getLength(value) == 0;
        }
        if (value instanceof Map) {
            return ((Map) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        return false;
    }

    // ---- jsp:param ----

    /**
     * Builds the query string for an include or forward with jsp:param elements. Each row of
     * params is a name followed by its new values; the values the request already has for that
     * name follow the new ones, as the new values take precedence.
     */
    public static String mergeQueryString(Map parameterMap, String[][] params) {
        StringBuffer query = new StringBuffer();
        // Only names listed in params appear; other request parameters are not copied into the
        // query string.
        for (int i = 0; i < params.length; i++) {
            String name = params[i][0];
            Object old = parameterMap.get(name);
            // A name missing from the map gives null and adds no old values.
            String[] oldValues = old instanceof String ? new String[] { (String) old } : (String[]) old;
            int count = params[i].length - 1 + (oldValues == null ? 0 : oldValues.length);
            for (int j = 0; j < count; j++) {
                // j runs over the new values first, then the old ones: row {"a","1"} with old
                // values {"2","3"} gives count 3 and a=1&a=2&a=3.
                String value = j < params[i].length - 1 ? params[i][j + 1] : oldValues[j - params[i].length + 1];
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder.encode without a charset uses the platform default encoding and turns
                // spaces into '+'.
                query.append(URLEncoder.encode(name)).append('=').append(URLEncoder.encode(value));
            }
        }
        // No leading '?' is added, and an empty params array gives an empty string.
        return query.toString();
    }
}
