/*
 * Runs a unique-row query through the table manager and returns its one result row as a
 * single-element iteration with a call count of 1.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableManager;

public class UniqueQueryPreparedCall extends AbstractPreparedCall
{
	UniqueQueryPreparedCall(TableManager tTableManager, String cmd, int[] parameters, int[] results){
		super(tTableManager, cmd, parameters, results);
	}

	public CallResult call(Object[] params, ResultConverter resconv) throws java.sql.SQLException {
		Object[] res = tableManager.executeUniqueQuery(this.cmd, this.parameterFields, this.resultFields, params);
		// The whole row array from executeUniqueQuery becomes the sole element, and the count
		// passed is always 1.
		return new DefaultCallResult( 1, new SingleValuedIterator(res));

	}

	/**
	 * Hands out its value at most once; a second next throws NoSuchElementException, and hasNext
	 * reports false when the value is null.
	 */
	class SingleValuedIterator implements java.util.Iterator {
		Object value;
		boolean read = false;
		SingleValuedIterator(Object tValue){
			value = tValue;
		}
		public boolean hasNext(){
			if(value!=null && !read)
				return true;
			else
				return false;
		}
		public Object next(){
			if(read) throw new java.util.NoSuchElementException();
			read=true;
			return value;
		}
		public void remove(){
			throw new java.lang.UnsupportedOperationException();
		}
	}
}
