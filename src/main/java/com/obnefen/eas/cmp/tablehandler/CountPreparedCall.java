/*
 * Runs a count command through executeRawQuery and wraps the number in a DefaultCallResult that
 * has no row iterator.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableManager;

import java.sql.SQLException;

import org.apache.log4j.Category;

public class CountPreparedCall extends AbstractPreparedCall {

	private static final Category log = Category.getInstance(CountPreparedCall.class);

	CountPreparedCall(TableManager tableManager, String cmd,
			int[] parameterFields) {
		super(tableManager, cmd, parameterFields, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnefen.eas.api.cmp.PreparedCall#call(java.lang.Object[],
	 *      com.obnefen.eas.api.cmp.ResultConverter)
	 */
	public CallResult call(Object[] parameters, ResultConverter converter)
			throws SQLException {
		Object resultObj = tableManager.executeRawQuery(cmd, parameterFields,
				parameters);
		// -1 stays as the count whenever the raw result is not an Integer: an Integer 3 gives a
		// count of 3, while a null or a Long result is logged and yields -1.
		int result = -1;
		if (resultObj != null && resultObj instanceof Integer) {
			result = ((Integer) resultObj).intValue();
		} else {
			if (resultObj == null)
				log.error("Got null result for count query \"" + cmd + "\"");
			else
				log.error("Could not extract count from result of type "
						+ resultObj.getClass().getName());
		}
		return new DefaultCallResult(result, null);
	}

}
