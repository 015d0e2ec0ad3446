/*
 * Serves a CMP getter by returning the value stored at a fixed field index in the bean's CMPState;
 * the target object and the call arguments are ignored.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

public class CMPGetHandler extends MethodHandler
{
	private static final Category log = Category.getInstance(CMPGetHandler.class.getName());

	int fieldIndex;
	
	public CMPGetHandler(MethodRef method, int fieldIndex)
	{
		super(method);
		this.fieldIndex = fieldIndex;
	}
		
	public Object invoke(Object obj, CMPState cmpState, Object[] args) throws Exception
	{
		return cmpState.getCMPField(fieldIndex);
	}		
}
