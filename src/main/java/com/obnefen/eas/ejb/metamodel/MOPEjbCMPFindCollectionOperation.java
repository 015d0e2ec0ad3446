/*
 * Multi-object finder that runs the query with the invocation's arguments and wraps the returned
 * iterator into a serializable collection through convertResult. Subclasses change only that
 * wrapping, and an SQLException becomes a FinderException user exception.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.cmp.util.SerializableCollection;

import java.sql.SQLException;
import java.util.Iterator;

import javax.ejb.FinderException;

public class MOPEjbCMPFindCollectionOperation extends MOPEjbCMPFindOperation {
    public MOPEjbCMPFindCollectionOperation(MOPEjbCmpEntityComponent component, MOPQuery query) {
        super(component, query);
    }
    
    protected Object convertResult(final Iterator result) {
        return new SerializableCollection(result);
    }
    
    public void invoke(final EjbInvocationBlock ib) {
        Object[] args = ib.getArguments();
        
        try {
            // The last argument is true for local invocations and false for remote ones.
            Iterator result = query.execute(args, ib, !ib.isRemoteInvocation());
            ib.setResult(convertResult(result));
        } catch (SQLException ex) {
            ib.setUserException(new FinderException(ex.toString()));
        }
    }
}
