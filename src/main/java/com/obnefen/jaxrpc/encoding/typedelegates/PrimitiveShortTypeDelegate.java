/*
 * Writes a Short as decimal text, from -32768 to 32767, through a single static instance. Its
 * primitive base rejects null values.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveShortTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveShortTypeDelegate instance;

    private PrimitiveShortTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Short)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveShortTypeDelegate();
    }
}
