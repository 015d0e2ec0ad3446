/*
 * ValueHandler with no type-driven dispatch of its own; its three protected constructors place the
 * value as an object property, a top-level part, or an array item.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class UntypedHandler extends ValueHandler {
    private static final Category log = Category.getInstance(UntypedHandler.class);

    protected UntypedHandler(OperationInfo messageInfo, Object enclosingObject, String propertyName) {
        super(messageInfo, enclosingObject, propertyName);
    }

    protected UntypedHandler(QName partName, OperationInfo messageInfo) {
        // The top-level form passes no hrefID, so the value is never reported as a resolved
        // multiref.
        super(partName, messageInfo, null);
    }

    protected UntypedHandler(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler, int index) {
        super(messageInfo, enclosingArrayHandler, index);
    }
    
    
}
