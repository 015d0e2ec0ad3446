/*
 * Single-object finder that runs the query and expects exactly one row. No row gives
 * ObjectNotFoundException carrying the query text. More than one row gives a FinderException, and
 * an SQLException gives a FinderException with its text.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.sql.SQLException;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

public class MOPEjbCMPFindOperation extends MOPEjbSingleResultFindOperation {
    
    private static final Category log = Category.getInstance(MOPEjbCMPFindOperation.class.getName());
    
    MOPEjbCmpEntityComponent component;
    MOPQuery query;
    
    public MOPEjbCMPFindOperation(MOPEjbCmpEntityComponent component, MOPQuery query) {
        this.component = component;
        this.query = query;
    }
    
    public void invoke(final EjbInvocationBlock ib) {
        Object[] args = ib.getArguments();
        
        try {
            Iterator result = query.execute(args, ib, !ib.isRemoteInvocation());
            // The first row is set as the result before the check for a second one, so with
            // several rows the block carries both that result and the FinderException.
            if (!result.hasNext()) {
                ib.setUserException(new ObjectNotFoundException(query.toString()));
            } else {
                ib.setResult(result.next());
                
                if (result.hasNext()) {
                    ib.setUserException(new FinderException("Multiple results for single object finder"));
                } 
            }
        } catch (SQLException ex) {
            ib.setUserException(new FinderException(ex.toString()));
        }
    }
}
