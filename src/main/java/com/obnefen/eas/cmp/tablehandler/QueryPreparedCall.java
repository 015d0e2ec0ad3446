/*
 * Runs a SELECT through TableManager.executeQuery and returns its rows as an iterator inside a
 * DefaultCallResult whose count is -1.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableManager;

import java.sql.SQLException;
import java.util.Iterator;

public class QueryPreparedCall extends AbstractPreparedCall {

	Class resultTypes[];
	Class parameterTypes[];

	QueryPreparedCall(TableManager tableManager, String cmd,
			Class[] parameterTypes, int[] resultFields, Class resultTypes[]) {
		// Parameters are described by their Java classes in parameterTypes rather than by field
		// indices, so parameterFields is left null.
		super(tableManager, cmd, null, resultFields);
		this.resultTypes = resultTypes;
		this.parameterTypes = parameterTypes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnefen.eas.api.cmp.PreparedCall#call(java.lang.Object[],
	 *      com.obnefen.eas.api.cmp.ResultConverter)
	 */
	public CallResult call(Object[] parameters, ResultConverter converter)
			throws SQLException {
		Iterator result = tableManager.executeQuery(cmd, parameterTypes,
				resultFields, parameters, converter, resultTypes);
		return new DefaultCallResult(-1, result);
	}

}
