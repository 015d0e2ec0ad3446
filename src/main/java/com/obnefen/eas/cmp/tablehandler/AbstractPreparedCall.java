/*
 * Base for prepared SQL calls: each instance holds a command text, the field indices of its
 * parameters and results, and the TableManager that runs it. Every call overload funnels into the
 * abstract call(Object[], ResultConverter). KeyValue overloads pass key.getFieldValues(), and the
 * shorter overloads pass a null converter, so a subclass implements only that one method.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.BatchResultHandler;
import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableManager;

import java.sql.SQLException;

public abstract class AbstractPreparedCall implements PreparedCall {
	TableManager tableManager;

	String cmd;
	int[] parameterFields;
	int[] resultFields;

	int callType;

	AbstractPreparedCall(TableManager tableManager, String cmd,
			int[] parameterFields, int[] resultFields) {
		this.tableManager = tableManager;
		this.cmd = cmd;
		this.parameterFields = parameterFields;
		this.resultFields = resultFields;
	}

	abstract public CallResult call(Object[] parameters, ResultConverter converter)
			throws SQLException;

	public CallResult call(KeyValue key, ResultConverter converter) throws SQLException {
		return this.call(key.getFieldValues(), converter);
	}

	public CallResult call(Object[] parameters) throws SQLException {
		return this.call(parameters, null);
	}

	public CallResult call(KeyValue key) throws SQLException {
		return this.call(key.getFieldValues(), null);
	}

	public String toString() {
		return cmd;
	}

	/**
	 * Builds a log string with parameter markers numbered from 0, so cmd "X" with values {5, null}
	 * gives: PREPARED STATEMENT "X".  ?0 = 5, ?1 = null.
	 */
	public String explain(Object[] values) {
		StringBuffer sb = new StringBuffer("PREPARED STATEMENT \"" + cmd
				+ "\".  ");
		for (int i = 0; i < values.length; i++) {
			if (i != 0)
				sb.append(", ");
			sb.append("?" + i + " = " + values[i]);
		}
		return sb.toString();
	}

	/**
	 * Executes the statement behind this PreparedCall as part of a batch
	 * managed by the given BatchUpdateManager.
	 */
	public void batchUpdate(BatchUpdateManager manager, Object[] parameters,
			BatchResultHandler handler) throws SQLException {
		// Delegates entirely to the TableManager with cmd and parameterFields; the subclass's
		// call() is not used on this path.
		tableManager.executeBatchedUpdate(manager, cmd, parameterFields,
				parameters, handler);
	}
}
