/*
 * Writes a Boolean as true or false through a single static instance. Because it extends
 * PrimitiveSimpleTypeDelegateBase, a null value is rejected rather than written as nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveBooleanTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveBooleanTypeDelegate instance;

    private PrimitiveBooleanTypeDelegate(){
    }

    public String getValueOf(Object val){
        return ((Boolean)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveBooleanTypeDelegate();
    }
}
