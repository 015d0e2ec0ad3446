package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableManager;
import com.obnefen.eas.api.cmp.TableView;

import org.apache.log4j.Category;

/**
 * Default TableView implementation.
 */
public class DefaultTableView implements TableView {
	private static final int[] EMPTY_INT_ARRAY = new int[0];

	private static final Category log = Category
			.getInstance(DefaultTableView.class.getName());

	TableManager tableManager;
	TableLayout tableLayout;

	/**
	 * The manager must also implement TableLayout, or this cast throws ClassCastException at
	 * construction.
	 */
	DefaultTableView(final TableManager tableManager) {
		this.tableManager = tableManager;

		this.tableLayout = (TableLayout) tableManager;
	}

	/**
	 * Errors such as a bad field index are logged, and whatever was appended before the error is
	 * returned.
	 */
	protected String createSelectClause(final int[] fieldIndices) {
		StringBuffer selectClause = new StringBuffer();

		try {
			createSelectClause(selectClause, fieldIndices);
		} catch (Exception ex) {
			log.error("createSelectClause", ex);
		}

		return selectClause.toString();
	}

	/**
	 * Columns are qualified with the table name, e.g. indices {0,2} on table T with fields a, b, c
	 * give "T.a, T.c".
	 */
	protected void createSelectClause(final StringBuffer selectClause,
			final int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			selectClause.append(tableLayout.getName());
			selectClause.append('.');
			selectClause.append(tableLayout.getFields()[fieldIndices[i]]
					.getMangledName());

			if (i < fieldIndices.length - 1)
				selectClause.append(", ");
		}
	}

	protected String key2WhereClause(final TableKey key) {
		StringBuffer whereClause = new StringBuffer();

		key2WhereClause(whereClause, key);

		return whereClause.toString();
	}

	/**
	 * Appends "k1 = ? AND k2 = ?" in the key's field order and returns the whole buffer, including
	 * any text present before the call. An empty key appends nothing.
	 */
	protected String key2WhereClause(final StringBuffer whereClause,
			final TableKey key) {
		int[] fieldIndices = key.getFieldIndices();

		for (int i = 0; i < fieldIndices.length; i++) {
			whereClause
					.append(tableLayout.getFields()[fieldIndices[i]]
							.getMangledName());

			if (i < fieldIndices.length - 1)
				whereClause.append(" = ? AND ");
			else
				whereClause.append(" = ?");
		}

		return whereClause.toString();
	}

	/**
	 * Create a {@link PreparedCall} for retrieving a subset of the columns in
	 * this table where the keyfields are set by a {@link TableKey}.
	 * 
	 * @param selectKey
	 *            a {@link TableKey} identifying the rows to select.
	 * @param resultFields
	 *            indices of the columns to select.
	 */
	public PreparedCall prepareSelect(final TableKey selectKey,
			final int[] resultFields) {
		// Types are taken in the key's field order so they line up with the placeholders of
		// key2WhereClause.
		int[] fieldIndices = selectKey.getFieldIndices();
		Class[] parameterTypes = new Class[fieldIndices.length];

		for (int i = 0; i < parameterTypes.length; i++)
			parameterTypes[i] = selectKey.getTableLayout().getFields()[fieldIndices[i]]
					.getJavaType();

		return prepareSelect(parameterTypes, resultFields,
				key2WhereClause(selectKey));
	}

	public PreparedCall prepareSelect(Class[] parameterTypes,
			int[] resultFields, String whereClause) {
		return prepareSelect(parameterTypes, resultFields, tableLayout
				.getName(), whereClause, "", null);
	}

	/**
	 * Create a {@link PreparedCall} for retrieving a subset of the columns in
	 * this table using the given clauses.
	 * 
	 * @param parameterTypes
	 *            types of the parameters to the <code>whereClause</code>.
	 * @param resultFields
	 *            indices of the columns to select.
	 * @param whereClause
	 *            a SQL <code>WHERE</code> clause used to generate the prepared
	 *            call.
	 * @return a {@link PreparedCall} executing the select.
	 */
	public PreparedCall prepareSelect(final Class[] parameterTypes,
			final int[] resultFields, final String fromClause,
			final String whereClause, final String orderByClause,
			Class[] resultTypes) {
		return prepareSelect(parameterTypes, resultFields, createSelectClause(resultFields), fromClause, whereClause, orderByClause, resultTypes);
	}
	
	/**
	 * Create a {@link PreparedCall} for a select built from the given
	 * clauses.
	 * 
	 * @param parameterTypes
	 *            types of the parameters to the <code>whereClause</code>.
	 * @param resultFields
	 *            indices of the columns to select.
	 * @param whereClause
	 *            a SQL <code>WHERE</code> clause used to generate the prepared
	 *            call.
	 * @return a {@link PreparedCall} executing the select.
	 */
	public PreparedCall prepareSelect(final Class[] parameterTypes,
			final int[] resultFields, final String selectClause,
			final String fromClause, final String whereClause,
			final String orderByClause, Class[] resultTypes) {
		StringBuffer cmd = new StringBuffer();

		cmd.append("SELECT ");
		cmd.append(selectClause);
		// Only the WHERE clause is trimmed. A null or blank one drops the WHERE keyword, e.g. "  "
		// gives "SELECT T.a FROM T".
		String whereClauseT = whereClause;
		if (whereClauseT != null)
			whereClauseT = whereClauseT.trim();
		cmd.append(" FROM ");
		cmd.append(fromClause);

		if (whereClauseT != null && whereClauseT.length() > 0) {
			cmd.append(" WHERE ");
			cmd.append(whereClauseT);
		}
		// orderByClause is not trimmed, so a whitespace-only value still emits ORDER BY.
		if (orderByClause != null && orderByClause.length() > 0) {
			cmd.append(" ORDER BY ");
			cmd.append(orderByClause);
		}

		return new QueryPreparedCall(tableManager, cmd.toString(),
				parameterTypes, resultFields, resultTypes);
	}

	public PreparedCall prepareCount(final TableKey selectKey) {
		return prepareCount(selectKey, EMPTY_INT_ARRAY, false, null);
	}

	/**
	 * values is laid out like the parameters, key values first, so values[keyCount + i] belongs to
	 * validateIndices[i]. A null there yields "( col IS NULL OR col = ? )". The placeholder stays,
	 * so the parameter count never depends on nulls. With values null, only "( col = ? )" is
	 * written.
	 */
	public PreparedCall prepareCount(final TableKey selectKey,
			final int[] validateIndices, final boolean selectForUpdate,
			final Object[] values) {
		StringBuffer cmd = new StringBuffer();

		cmd.append("SELECT COUNT(*) FROM ");
		cmd.append(tableLayout.getName());
		cmd.append(" WHERE ");
		key2WhereClause(cmd, selectKey);

		for (int i = 0; i < validateIndices.length; i++) {
			cmd.append(" AND ( ");
			cmd.append(tableLayout.getFields()[validateIndices[i]]
					.getMangledName());
			if (values != null) {
				if (values[selectKey.getFieldCount() + i] == null) {
					cmd.append(" IS NULL OR ");
					cmd.append(tableLayout.getFields()[validateIndices[i]]
							.getMangledName());
				}
			}
			cmd.append(" = ? ");
			cmd.append(" ) ");
		}

		if (selectForUpdate)
			cmd.append(" FOR UPDATE ");

		// Parameter order is key fields, then validate fields, matching the placeholders. E.g. key
		// {0} and validate {3,4} give {0,3,4}.
		int fieldIndices[] = new int[validateIndices.length
				+ selectKey.getFieldIndices().length];

		for (int i = 0; i < selectKey.getFieldIndices().length; i++) {
			fieldIndices[i] = selectKey.getFieldIndices()[i];
		}
		for (int i = 0; i < validateIndices.length; i++) {
			fieldIndices[selectKey.getFieldIndices().length + i] = validateIndices[i];
		}

		return new CountPreparedCall(tableManager, cmd.toString(), fieldIndices);
	}

	/**
	 * Create a {@link PreparedCall} for retrieving the unique row identified by
	 * the given <code>selectKey</code>.
	 * 
	 * @param resultFields
	 *            indices of the columns to select.
	 * @param selectKey
	 *            a {@link TableKey} instance.
	 * @return a {@link PreparedCall} executing the select.
	 */
	public PreparedCall prepareSelectUnique(final int[] resultFields,
			final TableKey selectKey) {
		return prepareSelectUnique(resultFields, selectKey, false);
	}

	/**
	 * Create a {@link PreparedCall} for retrieving the unique row identified by
	 * the given <code>selectKey</code>.
	 * 
	 * @param resultFields
	 *            indices of the columns to select.
	 * @param selectKey
	 *            a {@link TableKey} instance.
	 * @return a {@link PreparedCall} executing the select.
	 */
	public PreparedCall prepareSelectUnique(final int[] resultFields,
			final TableKey selectKey, final boolean selectForUpdate) {
		// An empty list is rejected, since it would produce "SELECT  FROM ...".
		if (resultFields == null || resultFields.length == 0)
			throw new IllegalArgumentException("Must have result fields");

		StringBuffer cmd = new StringBuffer();

		cmd.append("SELECT ");
		createSelectClause(cmd, resultFields);
		cmd.append(" FROM ");
		cmd.append(tableLayout.getName());
		cmd.append(" WHERE ");
		key2WhereClause(cmd, selectKey);

		// FOR UPDATE is appended last, after the complete WHERE clause.
		if (selectForUpdate)
			cmd.append(" FOR UPDATE ");

		return new UniqueQueryPreparedCall(tableManager, cmd.toString(),
				selectKey.getFieldIndices(), resultFields);
	}

	/**
	 * Create a {@link PreparedCall} for inserting a row into this table.
	 * 
	 * @param fieldIndices
	 *            indices of the columns to insert.
	 */
	public PreparedCall prepareInsert(final int[] fieldIndices) {
		StringBuffer cmd = new StringBuffer();

		cmd.append("INSERT INTO ");
		cmd.append(tableLayout.getName());
		cmd.append("(");
		// Columns and placeholders share one order, so fieldIndices is also the parameter order.
		for (int i = 0; i < fieldIndices.length; i++) {
			cmd.append(tableLayout.getFields()[fieldIndices[i]]
					.getMangledName());

			if (i < fieldIndices.length - 1)
				cmd.append(", ");
		}

		cmd.append(") VALUES (");

		for (int i = 0; i < fieldIndices.length; i++) {
			if (i < fieldIndices.length - 1)
				cmd.append("?, ");
			else
				cmd.append("?)");
		}

		return new UpdatePreparedCall(tableManager, cmd.toString(),
				fieldIndices);
	}

	/**
	 * Create a {@link PreparedCall} for updating some of the values in the row
	 * identified by {@link TableKey}.
	 * 
	 * @param updateFields
	 *            indices of the fields that should be updated.
	 * @param updateKey
	 *            a {@link TableKey}
	 */
	public PreparedCall prepareUpdate(final int[] updateFields,
			final TableKey updateKey) {
		return prepareUpdate(updateFields, updateKey, EMPTY_INT_ARRAY);
	}

	/**
	 * Create a {@link PreparedCall} for updating some of the values in the row
	 * identified by {@link TableKey}.
	 * 
	 * @param updateFields
	 *            indices of the fields that should be updated.
	 * @param updateKey
	 *            a {@link TableKey}
	 * @param validateFields
	 *            indices of the additional fields that must match when
	 *            performing the update.
	 */
	public PreparedCall prepareUpdate(final int[] updateFields,
			final TableKey updateKey, final int[] validateFields) {
		StringBuffer cmd = new StringBuffer();

		cmd.append("UPDATE ");
		cmd.append(tableLayout.getName());
		cmd.append(" SET ");
		for (int i = 0; i < updateFields.length; i++) {
			cmd.append(tableLayout.getFields()[updateFields[i]]
					.getMangledName());

			if (i < updateFields.length - 1)
				cmd.append(" = ?, ");
			else
				cmd.append(" = ?");
		}

		cmd.append(" WHERE ");
		key2WhereClause(cmd, updateKey);

		// Validate fields use plain "= ?", so under SQL rules a null expected value never matches,
		// unlike the IS NULL handling in prepareCount.
		for (int i = 0; i < validateFields.length; i++) {
			cmd.append(" AND ");
			cmd.append(tableLayout.getFields()[validateFields[i]]
					.getMangledName());
			cmd.append(" = ? ");
		}

		// Parameters follow placeholder order: SET fields, then key fields, then validate fields.
		// E.g. update {1,2}, key {0} and validate {3} give {1,2,0,3}.
		int[] keyFields = updateKey.getFieldIndices();
		int[] allFields = new int[updateFields.length + keyFields.length
				+ validateFields.length];
		System.arraycopy(updateFields, 0, allFields, 0, updateFields.length);
		System.arraycopy(keyFields, 0, allFields, updateFields.length,
				keyFields.length);
		System.arraycopy(validateFields, 0, allFields, updateFields.length
				+ keyFields.length, validateFields.length);

		return new UpdatePreparedCall(tableManager, cmd.toString(), allFields);
	}

	/**
	 * Create a {@link PreparedCall} for deleting a row identified by
	 * {@link TableKey}.
	 * 
	 * @param deleteKey
	 *            a {@link TableKey} instance.
	 * @param validateFields
	 *            indices of fields that must match when performing the delete.
	 */
	public PreparedCall prepareDelete(final TableKey deleteKey,
			final int[] validateFields) {
		StringBuffer cmd = new StringBuffer();

		cmd.append("DELETE FROM ");
		cmd.append(tableLayout.getName());
		cmd.append(" WHERE ");
		key2WhereClause(cmd, deleteKey);

		for (int i = 0; i < validateFields.length; i++) {
			cmd.append(" AND ");
			cmd.append(tableLayout.getFields()[validateFields[i]]
					.getMangledName());
			cmd.append(" = ? ");
		}

		// Key fields come first, then validate fields, e.g. key {0} and validate {5} give {0,5}.
		int[] keyFields = deleteKey.getFieldIndices();
		int[] allFields = new int[keyFields.length + validateFields.length];
		System.arraycopy(keyFields, 0, allFields, 0, keyFields.length);
		System.arraycopy(validateFields, 0, allFields, keyFields.length,
				validateFields.length);

		return new UpdatePreparedCall(tableManager, cmd.toString(), allFields);
	}

	public String toString() {
		return tableLayout.getName();
	}

}
