package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Maps XML names to Java identifiers with the word splitting of XMLName2JavaName: the words are
 * joined with upper-case initials, punctuation is dropped. Class-like names get an upper-case
 * first letter, methods and parameters a lower-case one, and a result that is a Java keyword gets
 * a leading underscore. The IdentifierNameSpace argument names the scope the identifier is made
 * for; the callers pass null (no scope).
 */
public class XML2JavaNameMapper {

    private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "false", "final",
        "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
        "interface", "long", "native", "new", "null", "package", "private", "protected", "public",
        "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
        "throw", "throws", "transient", "true", "try", "void", "volatile", "while" }));

    public String getJavaClassIdentifier(IdentifierNameSpace nameSpace, String xmlName) {
        return new XMLName2JavaName(xmlName).getJavaIdentifier(2);
    }

    public String getJavaConstructorIdentifier(IdentifierNameSpace nameSpace, String xmlName) {
        return getJavaClassIdentifier(nameSpace, xmlName);
    }

    public String getJavaExceptionClass(IdentifierNameSpace nameSpace, String xmlName) {
        return getJavaClassIdentifier(nameSpace, xmlName);
    }

    public String getJavaEnumerationClass(IdentifierNameSpace nameSpace, String xmlName) {
        return getJavaClassIdentifier(nameSpace, xmlName);
    }

    public String getJavaMethodIdentifier(IdentifierNameSpace nameSpace, String xmlName) {
        return escape(new XMLName2JavaName(xmlName).getJavaIdentifier(1));
    }

    public String getJavaParameter(IdentifierNameSpace nameSpace, String xmlName) {
        return escape(new XMLName2JavaName(xmlName).getJavaIdentifier(1));
    }

    /**
     * A package name is mapped segment by segment and keeps its dots; each segment keeps the case
     * of its first letter, e.g. "com.acme.my-service" gives "com.acme.myService".
     */
    public String getJavaPackageIdentifier(IdentifierNameSpace nameSpace, String xmlName) {
        StringBuffer result = new StringBuffer();
        StringTokenizer st = new StringTokenizer(xmlName, ".");
        while (st.hasMoreTokens()) {
            if (result.length() > 0)
                result.append('.');
            result.append(escape(new XMLName2JavaName(st.nextToken()).getJavaIdentifier(3)));
        }
        return result.toString();
    }

    /**
     * Keywords, and names that cannot start a Java identifier (e.g. "2004"), get a leading
     * underscore.
     */
    protected String escape(String identifier) {
        if (KEYWORDS.contains(identifier)
            || (identifier.length() > 0 && !Character.isJavaIdentifierStart(identifier.charAt(0))))
            return "_" + identifier;
        return identifier;
    }
}
