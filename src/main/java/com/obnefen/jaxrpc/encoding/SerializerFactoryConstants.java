/*
 * Use flags as booleans and as byte indices; MAXSERIALIZERTYPES counts the two indices.
 */
package com.obnefen.jaxrpc.encoding;

public interface SerializerFactoryConstants {
    public static final boolean ENCODED = false;
    public static final boolean LITERAL = true;

    public static final byte ENCODEDNUM = 0;
    public static final byte LITERALNUM = 1;

    public static final byte MAXSERIALIZERTYPES = 2;
}
