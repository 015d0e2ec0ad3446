/*
 * Primary-key finder for container-managed entities. It first asks the invocation's CMP cache for
 * the row, and otherwise runs a unique select keyed by the primary key. With preload on, it stores
 * the fetched row in the cache. It answers with a stub for the entity's ID, or
 * ObjectNotFoundException when no row exists. The select is prepared on the first invoke. With
 * preload on it reads every table field so the cached row is complete; otherwise it reads only the
 * key fields.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.CallResult;
import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

public class MOPEjbCMPPKFindOperation extends MOPEjbFindOperation {
    private static final Category log = Category.getInstance(MOPEjbCMPPKFindOperation.class);
    
    MOPEjbCmpEntityComponent component;
    PreparedCall preparedCall;
    boolean initialized = false;
    
    // Which fields this finder caches in each row.
    int[] fieldIndices;
    
    /**
     * Defaults to true when the property is unset, and any value other than "true" (ignoring case)
     * turns preloading off.
     */
    static boolean preload = "true".equalsIgnoreCase(System.getProperty("obnefen.cmp.finder_preload", "true"));
    
    public MOPEjbCMPPKFindOperation(MOPEjbCmpEntityComponent component) {
        this.component = component;
    }
    
    public void invoke(final EjbInvocationBlock ib) {
        // The flag is set before init runs, so this block prepares the select at most once. If
        // preparing fails, getPreparedCall tries again on each later call.
        if(!initialized){
            synchronized(this){
                if(!initialized){
                    initialized = true;
                    init();
                }
            }
        }
        
        try {
            Object pk = ib.getArguments()[0];
            
            Object[] fields = null;
            
            CMPCache cmpCache = ib.getCMPCache();
            if (cmpCache != null) {
                // A cache hit skips the database entirely, and any non-null field array counts as
                // found.
                fields = cmpCache.lookup(component, pk);
            }
            
            if(null == fields){
                final KeyValue key = component.getTableLayout()
                                              .getPrimaryKey()
                                              .createKeyValue(pk);
                
                PreparedCall pc = getPreparedCall();
                if (pc == null) throw new NullPointerException("preparedCall is null");
                
                CallResult resultColl = pc.call(key);
                if (resultColl == null) throw new NullPointerException("CallResult is null");
                
                Iterator result = resultColl.iterator();
                // When the select returns no row, fields stays null and the call ends in
                // ObjectNotFoundException.
                if (result.hasNext()) {
                    fields = (Object[]) result.next();
                    
                    // The row is cached only when preloading is on and a cache exists. Without
                    // preload the select reads only key fields, so the row would be incomplete.
                    if (preload && cmpCache != null) {
                        if (log.isDebugEnabled())
                            log.debug("cache store in pkfinder");
                        
                        cmpCache.insert(component, pk, fields);
                    } else if (!preload) {
                        if (log.isDebugEnabled())
                            log.debug("preload disabled in pkfinder");
                    } else if(cmpCache == null){
                        if (log.isDebugEnabled())
                            log.debug("no cache in pkfinder");
                    }
                }
            }
            
            if (fields != null) {
                MOP mop = ib.getMOP();
                // The result is a stub for the entity ID, not the row itself.
                final EjbID ejbid = mop.createEntityInstanceID(component,pk );
                
                Object stub = createStub(ib, ejbid);
                ib.setResult(stub);
            } else {
                ib.setUserException(new ObjectNotFoundException(pk + "" /* just to secure not null */));
            }
        } catch (SQLException ex) {
            // Database errors become EJBException, and every other exception, including the two
            // NullPointerExceptions above, is reported as a RemoteException.
            ib.setSystemException(new EJBException(ex.toString(), ex));
        } catch (Exception ex) {
            ib.setSystemException(new RemoteException("Unable to create network stub for finder result ", ex));
        }
    }
    
    /**
     * Because init0 returns null after an SQLException, each call retries preparation until it
     * succeeds. A call that still gets null ends in the NullPointerException in invoke.
     */
    private PreparedCall getPreparedCall() {
        PreparedCall pc = preparedCall;
        if (pc == null) {
            pc = init();
        }
        return pc;
    }

    /**
     * Logs runtime exceptions and errors from preparation, then rethrows them unchanged.
     */
    private PreparedCall init() {
        try {
            return init0();
            
        } catch (RuntimeException ex) {
            log.error("init() failed", ex);
            throw ex;
        }
        
    	  catch (Error ex) {
            log.error("init() failed", ex);
            throw ex;
        }
    }

    private PreparedCall init0() {
        int[] indices;
        if (preload) {
            // With preload, the indices list every field in order; for example, a table with 4
            // fields gives {0, 1, 2, 3}.
            indices = new int[component.getTableLayout().getFields().length];
            for (int i = 0; i < indices.length; i++)
                indices[i] = i;
        } else
            indices = component.getTableLayout().getPrimaryKey().getFieldIndices();
        
        fieldIndices = indices;
        
        try {
            // preparedCall is stored only when preparation succeeds, which is what lets
            // getPreparedCall try again later.
            PreparedCall pc = component.getTableView().prepareSelectUnique(indices, component.getTableLayout().getPrimaryKey(), component.getUseSelectForUpdate()); 
            preparedCall = pc;
            return pc;
        } catch (SQLException ex) {
            log.error("Preparing finder select call", ex);
            return null;
        }
    }
}
