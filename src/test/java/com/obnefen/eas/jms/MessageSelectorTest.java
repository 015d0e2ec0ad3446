/*
 * Checks that selector strings are parsed and then evaluated against one fixed message. Each
 * selector goes through matches, which builds a MessageSelector and evaluates it against a newly
 * built wire message that carries five properties and priority 7. The assertions cover
 * comparisons, arithmetic, numeric literal forms, logical operators in any letter case, BETWEEN,
 * IN, LIKE with an escape character, results that are unknown because a property is absent, and
 * the refusal of malformed selectors when they are constructed.
 */
package com.obnefen.eas.jms;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

/**
 * Selector rules of the JMS specification, parsed by MessageSelectorLexer/MessageSelectorParser
 * and evaluated against a wire message with properties.
 */
class MessageSelectorTest {

    /**
     * A new message is built on every call, so no test can see state left by another; every
     * expected result below is computed from these values, such as price 10, weight 2.5 and a code
     * holding a literal underscore and percent sign.
     */
    private static JMSWireMessage message() throws JMSException {
        TextMessageImpl msg = new TextMessageImpl();
        msg.setStringProperty("color", "red");
        msg.setIntProperty("price", 10);
        msg.setDoubleProperty("weight", 2.5);
        msg.setBooleanProperty("urgent", true);
        msg.setStringProperty("code", "a_b%c");
        msg.setJMSPriority(7);
        return JMSWireMessage.forMessage(msg);
    }

    /**
     * Parsing happens in the constructor and evaluation in matches, which is why the malformed
     * selectors below fail without ever calling matches.
     */
    private static boolean matches(String selector) throws JMSException {
        return new MessageSelector(selector).matches(message());
    }

    @Test
    void comparisonsAndArithmetic() throws Exception {
        assertTrue(matches("color = 'red'"));
        assertFalse(matches("color = 'blue'"));
        assertTrue(matches("color <> 'blue'"));
        assertTrue(matches("price > 9 AND price >= 10 AND price < 11 AND price <= 10"));
        assertFalse(matches("price > 10"));
        // 2.5 * 2.0 is exactly 5.0 in double arithmetic, so equality holds.
        assertTrue(matches("weight * 2.0 = 5.0"));
        // 10 + 5 = 15, 10 - 12 = -2 (compared with a negated literal) and 10 / 2 = 5.
        assertTrue(matches("price + 5 = 15 AND price - 12 = -2 AND price / 2 = 5"));
        // An int property is compared with a double one: 2.5 < 10.
        assertTrue(matches("weight < price"));
        assertTrue(matches("urgent = TRUE"));
        // A boolean property alone is a complete condition.
        assertTrue(matches("urgent"));
        // The JMSPriority header is reachable by name and was set to 7 above.
        assertTrue(matches("JMSPriority = 7"));
        // Hex 0xA and octal 012 both equal 10.
        assertTrue(matches("price = 0xA AND price = 012"));
        assertTrue(matches("weight = 2.5e0"));
    }

    @Test
    void hexLiteralWithUpperCaseX() throws Exception {
        assertTrue(matches("price = 0XA"));
    }

    @Test
    void logicalOperatorsAnyCase() throws Exception {
        assertTrue(matches("color = 'blue' OR price = 10"));
        assertFalse(matches("color = 'blue' or price = 11"));
        assertTrue(matches("NOT color = 'blue'"));
        assertTrue(matches("not (price > 10) and (color = 'red' Or price = 3)"));
    }

    @Test
    void between() throws Exception {
        assertTrue(matches("price BETWEEN 5 AND 15"));
        // Both bounds are inclusive, so a range of 10 to 10 contains 10.
        assertTrue(matches("price BETWEEN 10 AND 10"));
        assertFalse(matches("price BETWEEN 11 AND 15"));
        assertTrue(matches("price NOT BETWEEN 11 AND 15"));
    }

    @Test
    void in() throws Exception {
        assertTrue(matches("color IN ('green', 'red')"));
        assertFalse(matches("color IN ('green', 'blue')"));
        assertTrue(matches("color NOT IN ('green', 'blue')"));
    }

    @Test
    void likeWithEscape() throws Exception {
        assertTrue(matches("color LIKE 'r%'"));
        assertTrue(matches("color LIKE '_e_'"));
        // An underscore matches exactly one character, so 'r_' matches two-character values only,
        // and 'red' has three.
        assertFalse(matches("color LIKE 'r_'"));
        assertTrue(matches("color NOT LIKE 'b%'"));
        // The Java literal '\\' is one backslash, so the pattern reads a, literal _, b, literal %,
        // then any tail, which matches "a_b%c".
        assertTrue(matches("code LIKE 'a\\_b\\%%' ESCAPE '\\'"));
        // The literal a_ matches, but x fails against the third character b.
        assertFalse(matches("code LIKE 'a\\_x%' ESCAPE '\\'"));
        // A doubled quote stands for one quote inside a string literal.
        assertTrue(matches("'it''s' = 'it''s'"));
    }

    @Test
    void nullsAndUnknown() throws Exception {
        assertTrue(matches("missing IS NULL"));
        assertFalse(matches("color IS NULL"));
        assertTrue(matches("color IS NOT NULL"));
        // a comparison with an absent property is unknown: neither it nor its negation selects
        assertFalse(matches("missing > 3"));
        assertFalse(matches("NOT (missing > 3)"));
        // Unknown OR true gives true.
        assertTrue(matches("missing > 3 OR price = 10"));
        // IN and LIKE on an absent property are also unknown, so they do not select.
        assertFalse(matches("missing IN ('a')"));
        assertFalse(matches("missing LIKE 'a%'"));
    }

    @Test
    void malformedSelectorsAreRefused() {
        // The three cases are a missing operand, an unterminated string and an unknown operator
        // character.
        assertThrows(InvalidSelectorException.class, () -> new MessageSelector("color = "));
        assertThrows(InvalidSelectorException.class, () -> new MessageSelector("color = 'red"));
        assertThrows(InvalidSelectorException.class, () -> new MessageSelector("price # 3"));
        // Only JMSException is required here, so any subclass, InvalidSelectorException included,
        // satisfies it; the bounds mix a string and a number.
        assertThrows(JMSException.class, () -> new MessageSelector("price BETWEEN 'a' AND 3"));
    }
}
