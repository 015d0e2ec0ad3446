/*
 * Writes a Long as decimal text, for example -9223372036854775808, through one static instance.
 * The primitive base writes the element and throws IllegalArgumentException on null.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import org.apache.log4j.Category;

public class PrimitiveLongTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

	private static final Category log = Category.getInstance(PrimitiveLongTypeDelegate.class);
    protected static PrimitiveLongTypeDelegate instance;

    private PrimitiveLongTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Long)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveLongTypeDelegate();
    }
}
