/*
 * Answers a single-result select method by running its query in the current invocation block and
 * returning exactly one row. Subclasses reuse the stored component and query, and change only how
 * the rows are returned.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPQuery;
import com.obnefen.util.stub.MethodRef;

import java.util.Iterator;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

public class CMPSelectHandler extends MethodHandler
{
	private static final Category log = Category.getInstance(CMPSelectHandler.class);

	MOPEjbCmpEntityComponent component;
	MOPQuery query;
	
	public CMPSelectHandler(MOPEjbCmpEntityComponent component, MethodRef method, MOPQuery query)
	{
		super(method);
		this.component = component;
		this.method = method;
		this.query = query;
	}
		
	public Object invoke(Object obj, CMPState cmpState, Object[] args) throws Exception
	{
		// Get the current invocation block.
		EjbInvocationBlock ib = (EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock.get();

		// Execute the query.
		Iterator result = query.execute(args, ib);
		
		// An empty result raises ObjectNotFoundException, with the query in its message.
		if (!result.hasNext())
		{
			throw new ObjectNotFoundException(query.toString());
		}

		Object retval = result.next();
		
		// A second row means the query did not yield a single value, so the call fails with
		// FinderException instead of picking one row.
		if (result.hasNext())
		{
			throw new FinderException("Multiple results for single-result select method: " + query.toString());
		}
		
		if (log.isDebugEnabled()) log.debug("Returning: " + retval);
		return retval;
	}
}
