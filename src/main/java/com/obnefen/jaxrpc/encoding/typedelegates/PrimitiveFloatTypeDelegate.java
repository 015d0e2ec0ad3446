/*
 * Writes a Float with Float.toString, so values can appear as 1.0E10 or NaN. Through its primitive
 * base, null is rejected and not written as nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveFloatTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveFloatTypeDelegate instance;

    private PrimitiveFloatTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Float)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveFloatTypeDelegate();
    }
}
