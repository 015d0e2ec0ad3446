/*
 * Turns a byte array into Base64 text with the Base64 utility and logs each step at debug level.
 * The single instance comes from the static block. SimpleTypeDelegateBase writes the element and
 * handles nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.Base64;

import org.apache.log4j.Category;

public class SoapBase64TypeDelegate extends SimpleTypeDelegateBase {

    private static final Category log = Category.getInstance(SoapBase64TypeDelegate.class);
    protected static SoapBase64TypeDelegate instance;

    private SoapBase64TypeDelegate(){
	if(log.isDebugEnabled()) log.debug("constructor");
    }

    public String getValueOf(Object val){
	if(log.isDebugEnabled()) log.debug("getValueOf");
        byte[] data = (byte[]) val;
	// Concatenating the array logs only its identity, not its contents. The encoded text is logged
	// on the next step.
	if(log.isDebugEnabled()) log.debug("getValueOf: " + data);
        String returnData = Base64.byteArrayToBase64(data);
	if(log.isDebugEnabled()) log.debug("getValueOf: " + returnData);
        return returnData;
    } 
    
    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new SoapBase64TypeDelegate();
    }
}
