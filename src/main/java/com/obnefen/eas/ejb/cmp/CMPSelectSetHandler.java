/*
 * Same select flow as CMPSelectCollectionHandler, but the query rows are wrapped in a
 * SerializableSet instead of a SerializableCollection.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPQuery;
import com.obnefen.eas.util.ejb.SerializableSet;
import com.obnefen.util.stub.MethodRef;

import java.util.Iterator;

public class CMPSelectSetHandler extends CMPSelectCollectionHandler
{
	public CMPSelectSetHandler(MOPEjbCmpEntityComponent component, MethodRef method, MOPQuery query)
	{
		super(component, method, query);
	}

	
	protected Object convertResult(Iterator result)
	{
		return new SerializableSet(result);
	}
}
