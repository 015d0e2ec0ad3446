package com.obnefen.eas.api.cmp;

import com.obnefen.util.AggregateException;

import java.sql.SQLException;
import java.util.Iterator;

/**
 *  An interface for manipulating the contents of a table and its indices.
 */
public interface TableManager
{
	/**
    	Creates the table and it indices in the underlying sql database. 
    	If the table already exists, a SQLException will be thrown. 
	*/
	public void createTable() 
		throws SQLException, AggregateException;
	
	/**
	    Drops the table and its indices in the underlying sql database. 
	    If the table does not exist in the database, a SQLException will be thrown. 
	*/
	public void dropTable()
		throws SQLException, AggregateException;
	
	/**
	    Enables or disables verify. Verify is a test performed before updates are issued.
	    It issues SELECT statements to find out if the tuples to be inserted or key already
	    are present in the database. If verify is enabled, a violation of a unique key will result in 
	    the update not being issued, and the whole call statement will return false, instead 
	    of a SQLException being thrown.
	*/
	public void setVerifyEnabled(boolean enabled);
	
	/**
	   @return True if verify is enabled. Otherwise false.
	*/
	public boolean isVerifyEnabled();
	
	/**
	 *  Executes an SQL query against the table.
	 *
	 *  @param sql The SQL select query. The ? tokens in the query string will be
	 *             parsed and replaced with the input parameters. The ? parameter tokens will be parsed 
	 *             from left to right.
	 *
	 *  @param inputFieldTypes An array of the java.lang.Class objects of the parameters.
	 *               
	 *  @param inputFieldSQLTypes An array of the SQL types of the parameter
	 *
	 *  @param inputParams An array of the Objects used to replace the tokens
	 *                of the sql query in left-to-right order
	 *                
	 *  @param converter A converter used to convert each tuple of results to an Object.
	 *  
	 *  @param resultTypes An array of the the java.lang.Class objects of the the parameters. 
	 *                     May be null if the converter is not null.
	 *
	 *  @return             An Iterator of various Object types, possibly converted by a supplied converter. 
	 */
	public Iterator executeQuery(String sql,Class[] inputFieldTypes,int[] inputFieldSQLTypes,Object[] inputParams,
					ResultConverter converter,Class[] resultTypes) 
		throws SQLException;
	
	
	/**
	*
	*  Finds one specific tuple in the database. 
	*
	*  @param  sql    The SQL select query. The ? tokens in the query string will be
	*                parsed and replaced with the input parameters.
    *
    *  @param inputSQLFieldTypes An array of the the SQL types of the parameters
    *                   
    *  @param outputSQLFieldTypes An array of the the SQL types of the results 
    *                   
    *  @param inputParams An array of the Objects used to replace the tokens
    *                of the sql query in left-to-right order
    *
	* @return	The tuple found in the database or null if none was found.
	*/
	public Object[] executeUniqueQuery(String sql,int[] inputSQLFieldTypes,int []outputSQLFieldTypes,Object[] inputParams) 
		throws SQLException;
	
	
	/**
	*
	*  Updates the target table.
	*
	*  @param  sql              Insert-SQL statement.
    *
    *  @param inputSQLFieldTypes An array of the the SQL types of the parameters. 
	*              
	*  @param  inputParams      The fields that should be inserted, corresponding to the order
	*                           of the fields of the table. Null objects maps to sql NULL.
	*
	*  @return  The number of updated tuples.
	*/
	public int executeUpdate(String sql,int[] inputSQLFieldTypes,Object[] inputParams) 
		throws SQLException;
	
	/**
	*
	*  Updates the target table. Typically used for executing SQL INSERT statements,
	*  to get at the auto generated key.
    *
    *  @param  sql              SQL statement.
    *
    *  @param inputSQLFieldTypes An array of the the SQL types of the parameters. 
	*              
	*  @param  inputParams      The fields that should be inserted, corresponding to the order
	*                           of the fields of the table. Null objects maps to sql NULL.
	*
	*  @return  The auto generated keys.
	*/
	public Object executeRawQuery(String sql,int[] inputSQLFieldTypes,Object[] inputParams) 
		throws SQLException;
	
	/**
	     * Updates the target table, possibly as batched executions.
	     * 
	     * @param updateManager The BatchUpdateManager used to determine what updates to perform.
	     * 
	     * @param sql SQL statement (INSERT or UPDATE) with '?' for every field.
	     * 
	     * @param inputSQLFieldTypes The SQL types of the values associated with the '?'-placeholders.
	     * 
	     * @param inputParams An array of Objects associated with the '?'-placeholders.
         * 
     	 * @param resultHandler Handler informed of the results of the update.
         */
	public void executeBatchedUpdate(BatchUpdateManager updateManager,String sql,int []inputSQLFieldTypes,
				Object[] inputParams,BatchResultHandler resultHandler) throws SQLException;
	
	
}
