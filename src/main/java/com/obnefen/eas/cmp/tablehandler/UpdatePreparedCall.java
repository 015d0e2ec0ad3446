package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableManager;

import java.sql.SQLException;

/**
 * INSERT, UPDATE or DELETE built by DefaultTableView. The result is the number of rows changed.
 */
public class UpdatePreparedCall extends AbstractPreparedCall {

	UpdatePreparedCall(TableManager tableManager, String cmd,
			int[] parameterFields) {
		super(tableManager, cmd, parameterFields, null);
	}

	public CallResult call(Object[] parameters, ResultConverter converter)
			throws SQLException {
		int result = tableManager.executeUpdate(cmd, parameterFields, parameters);
		// No iterator is given, so callers read the result through count() only.
		return new DefaultCallResult(result, null);
	}

}
