/*
 * Stands for an element marked nil, whether its target is a bean property, an array slot, or a
 * message part.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class NILHandler extends UntypedHandler
{
	private static final Category log = Category.getInstance(NILHandler.class);


    public NILHandler(OperationInfo info,
								  Object enclosingObject,
								  String propertyName) 
    {
    	super(info,enclosingObject,propertyName);

		// Only the bean-property form sets its value explicitly, to null; the array and part forms
		// leave the value to the superclass.
		setDeserializedValue(null);
    }
	
	
	public NILHandler(OperationInfo info, ArrayHandler enclosingArrayHandler, int index)
    {
    	super(info,enclosingArrayHandler, index);
    }


	public NILHandler(QName partName, OperationInfo messageInfo)
	{
		super(partName,messageInfo);
	}	
}
