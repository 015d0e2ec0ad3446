/*
 * Checks that XMLName2JavaName splits names at punctuation and after digits, joins the parts with
 * capitals, and yields an empty identifier when only punctuation remains.
 */
package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLName2JavaNameTest {

    @Test
    void wordsAreJoinedAndPunctuationDropped() {
        assertEquals("fooBar", new XMLName2JavaName("foo--bar").getJavaIdentifier(1));
        assertEquals("foo22Bar", new XMLName2JavaName("foo22bar").getJavaIdentifier(1));
        assertEquals("FooBar", new XMLName2JavaName("foo.bar").getJavaIdentifier(2));
        assertEquals("", new XMLName2JavaName("--...").getJavaIdentifier(1));
    }
}
