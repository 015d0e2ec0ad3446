/*
 * Writes an Integer as decimal text through a single static instance.
 * PrimitiveSimpleTypeDelegateBase writes the element and throws on null.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class PrimitiveIntTypeDelegate extends PrimitiveSimpleTypeDelegateBase {

    protected static PrimitiveIntTypeDelegate instance;

    private PrimitiveIntTypeDelegate(){
    }

    public String getValueOf(Object val){
        return((Integer)val).toString();
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new PrimitiveIntTypeDelegate();
    }
}
