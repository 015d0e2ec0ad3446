/*
 * Checks the mapper's class, method, parameter and package identifiers: words are joined with
 * capitals, method names start lower-case, reserved words and leading digits get an underscore
 * prefix, and each package segment is mapped on its own, with empty input giving empty output.
 */
package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XML2JavaNameMapperTest {

    XML2JavaNameMapper mapper = new XML2JavaNameMapper();

    @Test
    void identifiersForEachKind() {
        assertEquals("PurchaseOrder", mapper.getJavaClassIdentifier(null, "purchase-order"));
        assertEquals("QName", mapper.getJavaClassIdentifier(null, "QName"));
        assertEquals("getLastTrade", mapper.getJavaMethodIdentifier(null, "GetLastTrade"));
        assertEquals("_return", mapper.getJavaParameter(null, "return"));
        assertEquals("_2004", mapper.getJavaParameter(null, "2004"));
        assertEquals("com.acme.myService._int", mapper.getJavaPackageIdentifier(null, "com.acme.my-service.int"));
        assertEquals("", mapper.getJavaPackageIdentifier(null, ""));
    }
}
