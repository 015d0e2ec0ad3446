/*
 * Runs an EJB-QL finder or select query against a table view and turns the fetched rows into beans
 * or single values. setWhereClause rewrites numbered placeholders such as "?2" to plain "?" and
 * records which method argument each one takes. The first execute call runs init once under a
 * lock: it translates the query, picks the columns to fetch, works out the SQL parameter types and
 * prepares the select. After that, each execute flattens the arguments, with local entity stubs
 * expanded into their primary key values, and runs the prepared call. A ResultConverter turns each
 * row into a remote or local stub, or into a single field value. setWhereClause must run before
 * the first execute, because both init and execute read paramIdx. If translation or preparation
 * fails, every later execute throws SQLException.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.impl.DefaultQuery;
import com.obnefen.eas.cmp.ejbql.EJBQLTranslator;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.mop.AbstractLocalStub;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;

import org.apache.log4j.Category;

public class MOPQuery extends DefaultQuery
{
    private static final Category log = Category.getInstance(MOPQuery.class.getName());
    /**
     * Volatile so that a thread seeing true in execute's unlocked check also sees every field that
     * init wrote before the flag was set.
     */
    volatile boolean initialized = false;
    /**
     * Zero-based method argument index for each placeholder, in the order the placeholders appear;
     * the same index can repeat.
     */
    int []         paramIdx;
    /**
     * Highest index in paramIdx; execute expects maxParamIdx+1 arguments, and -1 means the clause
     * has no numbered placeholders.
     */
    int            maxParamIdx=-1;
    TableView      tableView;
    int            fieldIndex;
    TableKey       resultKey;
    /**
     * Column positions the prepared select returns: every field when preloading, only the primary
     * key columns otherwise, or the single fieldIndex for a field select.
     */
    int []         fieldIndices;
    PreparedCall   preparedCall;
    /**
     * Set when translation fails or preparing the statement throws; execute then refuses to run.
     */
    boolean        disabled = false;
    /**
     * Read once at class load. Preload stays on unless obnefen.cmp.finder_preload is set to
     * something other than "true" (case ignored).
     */
    static boolean PRELOAD  = "true".equalsIgnoreCase(System.getProperty("obnefen.cmp.finder_preload", "true"));
    /**
     * Per-instance copy so that init can turn preload off for this query alone.
     */
    boolean        preload  = PRELOAD;
    
    public void setWhereClause(String whereClause)
    {
        if(whereClause == null) {
            super.setWhereClause(null);
            return;
        }
        int oldIdx=0, i, idx;
        StringBuffer sb = new StringBuffer();
        List pi = new ArrayList();
        
        // Each "?" is copied with the mark itself, and the digits after it are recorded. For
        // example, "a = ?2 AND b = ?1" becomes "a = ? AND b = ?" with paramIdx {1,0} and
        // maxParamIdx 1. A bare "?" is kept but adds no entry.
        while((idx = whereClause.indexOf("?", oldIdx)) != -1) {
            sb.append(whereClause.substring(oldIdx, idx+1));
            
            for(i=idx+1; i<whereClause.length() && Character.isDigit(whereClause.charAt(i)); i++)
                ;
            
            if(i>idx+1) {
                pi.add(new Integer(whereClause.substring(idx+1, i)));
                if(log.isDebugEnabled()) log.debug(" param #"+whereClause.substring(idx+1, i)+" (param count: "+pi.size());
            }
            
            // Moving past the digits keeps them out of the rewritten clause.
            oldIdx = i;
        }
        
        // Copies whatever follows the last "?".
        sb.append(whereClause.substring(oldIdx));
        whereClause = sb.toString();
        
        paramIdx = new int[pi.size()];
        maxParamIdx = -1;
        
        for(i=0; i<pi.size(); i++) {
            // Placeholders are one-based and method arguments are zero-based.
            paramIdx[i] = ((Integer)pi.get(i)).intValue() - 1;
            if(paramIdx[i] > maxParamIdx) maxParamIdx = paramIdx[i];
        }
        
        if(log.isDebugEnabled()) log.debug("Found "+paramIdx.length+" parameters");
        super.setWhereClause(sb.toString());
    }
    
    /**
     * Called exactly once, from execute, under the instance lock. Translation runs before anything
     * reads the selected component, the selected field or the clauses.
     */
    void init()
    {
        // Get layout of the table
            TableLayout layout = ((EjbCmpEntityComponent)getOwner()).getTableLayout();
            Map typeMap = layout.getCMPTypeMap();
            boolean ok = EJBQLTranslator.translate(this, typeMap);
            
            // The query is left unprepared, so execute throws on every call.
            if(!ok) {
                disabled = true;
                return;
            }
            
            tableView = getSelectedComponent().getTableView();
            
            if(!isObjectSelect()) {
                TableField [] fields = getSelectedComponent().getTableLayout().getFields(); 
                
                // Fields are matched by name, ignoring case. If no field matches, only an error is
                // logged and fieldIndex keeps its default of 0.
                if(selectedField != null) {
                    int i=0;
                    
                    for(; i<fields.length; i++)
                        if(fields[i].getName().equalsIgnoreCase(selectedField.getName())) {
                            this.fieldIndex = i;
                            break;
                        }
                    
                    if(i >= fields.length) log.error("Did not find field \""+selectedField+"\" in table "+getSelectedComponent().getTableLayout().getName());
                }
            }
            
            if (isObjectSelect()) {
            	// With an explicit select clause, preload is turned off, so only the key columns
            	// are fetched.
            	if (selectClause != null) {
            		if (log.isDebugEnabled()) log.debug("Disabling preload of query \""+this+"\"");
            		preload = false;
            	}
            	resultKey = getSelectedComponent().getTableLayout().getPrimaryKey();
                // Preload fetches fields 0..n-1 so that the converter can both build the key and
                // cache the whole row.
                if (preload) {
	            	fieldIndices = new int[ getSelectedComponent().getTableLayout().getFields().length ];
	            	for (int i=0; i<fieldIndices.length; i++) fieldIndices[i]=i;
                } else {
	                fieldIndices = resultKey.getFieldIndices();
                }
            } else {
                resultKey = null;
                fieldIndices = new int[]{fieldIndex};
                // A return type that is not a Collection marks a single-valued select, so that
                // class becomes the result type.
                Class cls = getQueryMethod().getReturnType();
                if(!Collection.class.isAssignableFrom(cls)) {
                    if(log.isDebugEnabled()) log.debug("Setting result type to return type from query method: "+cls.getName());
                    resultType = new Class[]{cls};
                }
            }
            
            List parameterTypeList = new ArrayList();
            Class cls[] = queryMethod.getParameterTypes();
            
            // A placeholder bound to a local interface is replaced by the Java types of the
            // matching entity's primary key fields; the entity is found by comparing local
            // interface classes across the jar. A key with two fields therefore adds two types.
            // execute expands the argument values the same way, so the types and the values line
            // up.
            for(int j=0; j<paramIdx.length; j++) {
                // Make a predicate that finds a component with the same local interface

                    if(EJBLocalObject.class.isAssignableFrom(cls[paramIdx[j]])) {
                        final Class c2 = cls[paramIdx[j]];
                        
                        EjbCmpEntityComponent comp = (EjbCmpEntityComponent)
                            ((EjbJar)getOwner().getOwner()).selectModelElement(new Predicate() {
                                public Class baseType() { return EjbCmpEntityComponent.class; }
                                public boolean eval(Object arg) {
                                    EjbCmpEntityComponent comp = (EjbCmpEntityComponent)arg;
                                    return c2.equals(comp.getLocalInterfaceClass());
                                }
                            });
                            
                        TableField [] fields = comp.getTableLayout().getPrimaryKey().getFields();
                        for(int i=0; i<fields.length; i++) parameterTypeList.add(fields[i].getJavaType());
                    } else {
                        parameterTypeList.add(cls[paramIdx[j]]);
                    }
            }
            
            Class parameterTypes[] = (Class[])parameterTypeList.toArray(new Class[parameterTypeList.size()]);
            
            try {
                // Only the select-clause form passes selectClause to prepareSelect; otherwise the
                // shorter overload is used.
                if(selectClause == null) {
                    preparedCall = tableView.prepareSelect(parameterTypes,
                                                           fieldIndices,
                                                           fromClause, whereClause, orderByClause,
                                                           resultType);
                } else {
                    preparedCall = tableView.prepareSelect(parameterTypes,
                                                           fieldIndices,
                                                           selectClause,
                                                           fromClause, whereClause, orderByClause,
                                                           resultType);
                }
            } catch(SQLException ex) { log.error("Error preparing call", ex); disabled = true; }
    }
    
    public Iterator execute(Object [] parameters, final EjbInvocationBlock ib)  throws SQLException 
    {
    	// Takes local or remote stubs from the query's own setting.
    	boolean resultTypeLocal = isResultTypeLocal();
    	return execute(parameters, ib, resultTypeLocal);
    }

    public Iterator execute(Object [] parameters, final EjbInvocationBlock ib, final boolean resultTypeLocal)  throws SQLException 
    {
        // Double-checked locking: the lock is taken only until init has completed once.
        if(!initialized) {
            synchronized(this) { if(!initialized) { init(); initialized=true; } }
        }
        
        if(disabled) throw new SQLException("Query had compilation problems");
        
        // A mismatch is only logged; too few arguments later fail with
        // ArrayIndexOutOfBoundsException when parameters[paramIdx[i]] is read.
        if(parameters.length != maxParamIdx+1) log.warn("Wrong number of arguments, expected "+(maxParamIdx+1)+" but got "+parameters.length);
        
        if(log.isDebugEnabled()) log.debug("Preparing "+paramIdx.length+" parameters");
        
        // The converter is handed to the prepared call and receives an array of fetched values.
        final ResultConverter resultConverter = new ResultConverter() {
            public Object convertResult(final Object [] parameters) {
                try {
                    if(isObjectSelect()) {
                        // A null primary key yields a null result instead of a stub.
                        KeyValue kv = resultKey.createKeyValue(parameters);
                        Object pk = kv.toPrimaryKey();
                        if ( pk == null ) {
                            return null;
                        }
                        
                        EjbID ejbid = ib.getMOP().createEntityInstanceID((MOPEjbCmpEntityComponent)getSelectedComponent(), pk);
                        Object res;
                        
                        // A remote stub is built by default; a local stub is tied to the
                        // invocation's transaction.
                        if(!resultTypeLocal) {
                            res = ib.getMOP().createStub(ejbid, ejbid.getEjbComponent().getRemoteInterfaceClass());
                        } else {
                            res = ib.getMOP().createLocalStub(ejbid, ejbid.getEjbComponent().getLocalInterfaceClass(), ib.getTransaction());
                        }
                        
                        // With preload, the full row is stored in the CMP cache under the
                        // component and key, if the invocation has a cache.
                        if ( preload ) {
                            CMPCache cmpCache = ib.getCMPCache();
                            if (log.isDebugEnabled()) log.debug((cmpCache!=null ? "Found" : "Did not find")+" CMP cache");
                            if ( cmpCache != null ) {
                                cmpCache.insert(getSelectedComponent(), pk, parameters);
                            }
                        }
                        
                        if(log.isDebugEnabled()) log.debug("Returning stub for "+getSelectedComponent()+": "+res);
                        return res;
                    } else {
                        // A field select must deliver exactly one value.
                        if(parameters.length != 1) throw new IllegalArgumentException("Unexpected field count: "+parameters.length);
                        if(log.isDebugEnabled()) log.debug("Returning field from "+getSelectedComponent()+": "+parameters[0]);
                        return parameters[0];
                    }
                } catch ( Exception ex ) {
                	throw new EJBException( ex );
                }
            }
        };
        
        ArrayList al = new ArrayList();
        
        // SQL values follow placeholder order, so a repeated placeholder adds its argument again.
        for(int i=0; i<paramIdx.length; i++) {
            if(log.isDebugEnabled()) log.debug("parameters["+i+"] = "+parameters[paramIdx[i]]);
            // Check if the parameter is an EJB_LOCAL and if so add the primary key instead
                
                int methodParamIdx = paramIdx[i];
                Object parameter = parameters[ methodParamIdx ];
                
                // Without a query method, every argument is passed through unchanged.
                if(queryMethod != null) {
                    Class parameterType = queryMethod.getParameterTypes()[methodParamIdx];
                    if(EJBLocalObject.class.isAssignableFrom(parameterType)) {
                        // The argument is taken to be an AbstractLocalStub; its primary key is
                        // split into key field values, matching the types chosen in init.
                        EjbID ejbid = ((AbstractLocalStub)parameter).ejbid;
                        Object pk = ejbid.getPrimaryKey();
                        KeyValue kv = ((EjbCmpEntityComponent)ejbid.getEjbComponent()).getTableLayout().getPrimaryKey().createKeyValue(pk);
                        Object [] keyValues = kv.getFieldValues();
                        
                        for(int v=0; v<keyValues.length; v++) al.add(keyValues[v]);
                        
                        continue;
                    }
                }
                
                al.add(parameter);
        }
        
        Object [] traversalParameters = new Object[al.size()];
        al.toArray(traversalParameters);
        
        // Callers receive an iterator over the converted results.
        return preparedCall.call(traversalParameters, resultConverter).iterator();
    }
}
