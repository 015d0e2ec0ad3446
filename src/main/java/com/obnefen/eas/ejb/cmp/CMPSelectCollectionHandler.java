/*
 * Runs a select query in the current invocation block and wraps all of its rows in a
 * SerializableCollection; unlike the parent handler, an empty or multi-row result is returned as
 * it is.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPQuery;
import com.obnefen.eas.cmp.util.SerializableCollection;
import com.obnefen.util.stub.MethodRef;

import java.util.Iterator;

public class CMPSelectCollectionHandler extends CMPSelectHandler
{
	public CMPSelectCollectionHandler(MOPEjbCmpEntityComponent component, MethodRef method, MOPQuery query)
	{
		super(component, method, query);
	}

	
	/**
	 * Subclasses override this hook to choose the collection type; the query's iterator is passed
	 * straight through.
	 */
	protected Object convertResult(Iterator result)
	{
		return new SerializableCollection(result);
	}
	
	
	public Object invoke(Object obj, CMPState cmpState, Object[] args) throws Exception
	{
		// Get the current invocation block.
		EjbInvocationBlock ib = (EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock.get();

		// Execute the query.
		Iterator result = query.execute(args, ib);
		
		return convertResult(result);
	}
}
