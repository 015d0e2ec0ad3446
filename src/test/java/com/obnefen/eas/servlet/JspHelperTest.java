/*
 * Exercises JspHelper's static EL support: arithmetic, comparison and equality with operand
 * coercion, the type coercions, property and index access, and merging of query strings, each
 * checked against the EL type rules.
 */
package com.obnefen.eas.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.el.ELException;

import org.junit.jupiter.api.Test;

class JspHelperTest {

    @Test
    void arithmeticFollowsTheElTypeRules() throws Exception {
        // A string without a dot or an e is coerced to Long, so 1 + "2" gives 3L.
        assertEquals(Long.valueOf(3), JspHelper.add(Long.valueOf(1), "2"));
        // "1.5" contains a dot, so both operands become Double and 1.5 + 1 gives 2.5.
        assertEquals(Double.valueOf(2.5), JspHelper.add("1.5", Long.valueOf(1)));
        assertEquals(new BigDecimal("3.5"), JspHelper.multiply(new BigDecimal("3.5"), Integer.valueOf(1)));
        // Division gives a Double even for two Longs: 1 / 2 is 0.5, not 0.
        assertEquals(Double.valueOf(0.5), JspHelper.divide(Long.valueOf(1), Long.valueOf(2)));
        assertEquals(Long.valueOf(1), JspHelper.modulo(Long.valueOf(7), Long.valueOf(3)));
        assertEquals(Long.valueOf(0), JspHelper.add(null, null));
        assertEquals(Long.valueOf(-4), JspHelper.negate("4"));
        assertThrows(ELException.class, () -> JspHelper.add(Boolean.TRUE, Long.valueOf(1)));
    }

    @Test
    void comparisonsCoerceTheirOperands() throws Exception {
        assertTrue(JspHelper.compare(Long.valueOf(1), Double.valueOf(2.5), "<"));
        assertTrue(JspHelper.compare("b", "a", ">="));
        // A relational comparison with exactly one null operand is false, while two nulls count as
        // equal and so satisfy <=.
        assertFalse(JspHelper.compare(null, Long.valueOf(1), "<"));
        assertTrue(JspHelper.compare(null, null, "<="));
        // The string is coerced to the type of the other operand: "1" to Long, "true" to Boolean.
        assertTrue(JspHelper.equals(Long.valueOf(1), "1"));
        assertTrue(JspHelper.equals("true", Boolean.TRUE));
        assertFalse(JspHelper.equals("a", null));
        assertTrue(JspHelper.isEmpty(""));
        assertTrue(JspHelper.isEmpty(new Object[0]));
        assertFalse(JspHelper.isEmpty(Collections.singletonList("x")));
    }

    @Test
    void textWithADotOrAnEIsComparedAsText() throws Exception {
        // Both operands are strings, so they are compared as text even though they contain dots.
        assertTrue(JspHelper.compare("a.txt", "b.txt", "<"));
    }

    @Test
    void coercionsFollowTheElRules() throws Exception {
        assertEquals("", JspHelper.coerceToString(null));
        assertEquals(0, JspHelper.coerceToint(""));
        // The char of 65 is 'A'.
        assertEquals('A', JspHelper.coerceTochar(Long.valueOf(65)));
        assertFalse(JspHelper.coerceToboolean(null));
        // The blank before 12 is accepted.
        assertEquals(Integer.valueOf(12), JspHelper.coerceToOther(" 12", Integer.class));
        // An empty string coerces to null for Date.
        assertNull(JspHelper.coerceToOther("", Date.class));
        assertThrows(ELException.class, () -> JspHelper.coerceToInteger("x"));
        assertThrows(ELException.class, () -> JspHelper.coerceToBoolean(Long.valueOf(1)));
    }

    @Test
    void valuesAreReadFromMapsListsArraysAndBeans() throws Exception {
        Map map = new HashMap();
        map.put("k", "v");
        assertEquals("v", JspHelper.getValue(map, "k"));
        assertEquals("b", JspHelper.getValue(Arrays.asList(new String[] { "a", "b" }), "1"));
        // An index past the end of an array gives null rather than an exception.
        assertNull(JspHelper.getValue(new int[] { 1 }, Long.valueOf(5)));
        // Date(7).getTime() is read as the bean property time, while an unknown property throws
        // ELException.
        assertEquals(Long.valueOf(7), JspHelper.getValue(new Date(7), "time"));
        assertThrows(ELException.class, () -> JspHelper.getValue(new Date(7), "nothing"));
    }

    @Test
    void jspParamValuesComeBeforeTheRequestValues() {
        Map request = new HashMap();
        request.put("a", new String[] { "old" });
        // The JSP's values come first, then the request's values for the same name. Names keep
        // their order, and values are form-encoded, so x y becomes x+y.
        assertEquals("a=new&a=old&b=x+y", JspHelper.mergeQueryString(request, new String[][] { { "a", "new" }, { "b", "x y" } }));
    }
}
