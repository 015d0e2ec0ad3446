/*
 * Writes a Byte as signed decimal text, from -128 to 127, through one static instance. Its
 * primitive base rejects null instead of writing nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveByteTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveByteTypeDelegate instance;

    private PrimitiveByteTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Byte)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveByteTypeDelegate();
    }
}
