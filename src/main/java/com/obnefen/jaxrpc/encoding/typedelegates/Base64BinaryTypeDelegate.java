/*
 * Turns a byte array into Base64 text with the Base64 utility. The one instance is built in the
 * static block and returned by getInstance. SimpleTypeDelegateBase writes the element and handles
 * nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.Base64;

import org.apache.log4j.Category;

public class Base64BinaryTypeDelegate extends SimpleTypeDelegateBase {

    private static final Category log = Category.getInstance(Base64BinaryTypeDelegate.class);
    protected static Base64BinaryTypeDelegate instance;

    private Base64BinaryTypeDelegate(){
    }

    public String getValueOf(Object val){
        // Any value that is not a byte array fails here with ClassCastException.
        byte[] data = (byte[]) val;
        return Base64.byteArrayToBase64(data);
    } 
    
    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new Base64BinaryTypeDelegate();
    }
}
