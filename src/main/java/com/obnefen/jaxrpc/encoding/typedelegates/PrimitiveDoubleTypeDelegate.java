/*
 * Writes a Double with Double.toString, so values can appear as 1.0E10, NaN or Infinity. Its
 * primitive base rejects null values.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveDoubleTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveDoubleTypeDelegate instance;

    private PrimitiveDoubleTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Double)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveDoubleTypeDelegate();
    }
}
