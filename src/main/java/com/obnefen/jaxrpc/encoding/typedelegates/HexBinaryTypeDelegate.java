/*
 * Turns a byte array into hexadecimal text with the Hex utility and logs each step at debug level.
 * The single instance is created in the static block and returned by getInstance. The element
 * itself is written by SimpleTypeDelegateBase.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.Hex;

import org.apache.log4j.Category;

public class HexBinaryTypeDelegate extends SimpleTypeDelegateBase {

    private static final Category log = Category.getInstance(HexBinaryTypeDelegate.class);
    protected static HexBinaryTypeDelegate instance;

    private HexBinaryTypeDelegate(){
	if(log.isDebugEnabled()) log.debug("constructor");
    }

    public String getValueOf(Object val){
	if(log.isDebugEnabled()) log.debug("getValueOf");
        byte[] data = (byte[]) val;
	// Concatenating the array logs only its identity, not its bytes. The encoded text is logged
	// after encoding.
	if(log.isDebugEnabled()) log.debug("getValueOf: " + data);
        String returnData = Hex.encode(data);
	if(log.isDebugEnabled()) log.debug("getValueOf: " + returnData);
        return returnData;
    } 
    
    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
      instance = new HexBinaryTypeDelegate();
    }
}
