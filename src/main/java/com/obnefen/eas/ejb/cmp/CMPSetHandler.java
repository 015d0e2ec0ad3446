/*
 * Serves a CMP setter by storing the first call argument at a fixed field index in the bean's
 * CMPState and returning null.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

public class CMPSetHandler extends MethodHandler
{
	private static final Category log = Category.getInstance(CMPSetHandler.class);

	int fieldIndex;
	
	public CMPSetHandler(MethodRef method, int fieldIndex)
	{
		super(method);
		this.fieldIndex = fieldIndex;
	}
		
	public Object invoke(Object obj, CMPState cmpState, Object[] args) throws Exception
	{
		try
		{
			cmpState.setCMPField(fieldIndex, args[0]);
		}
		catch (Exception ex)
		{
			log.error("Setting field", ex);
			throw ex;
		}
		
		return null;
	}		
}
