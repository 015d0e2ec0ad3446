/*
 * Holds the persistent column values of one container-managed entity bean in an array indexed by
 * table field. Alongside it are a snapshot of the last loaded or written values and a dirty flag
 * per column. The CMP field accessors map each bean-level field, including aggregates spread over
 * several columns, onto that array and mark columns dirty. load fills the array from the CMP cache
 * or a select call. store either inserts, for a deferred creation, or updates only the dirty
 * columns, and remove issues a delete. The snapshot in origState supplies the validation
 * parameters for update, validate and delete, so clearIsDirty refreshes it after every load or
 * write.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.BatchResultHandler;
import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPCMPField;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPTableField;
import com.obnefen.util.stub.Stub;
import com.obnefen.util.stub.StubClass;

import java.math.BigDecimal;
import java.util.Iterator;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;

import org.apache.log4j.Category;

/**
 * Acts as the stub handler of an entity bean instance, which is how getCMPState recovers it from
 * the bean.
 */
public class CMPState {
    private static final Category log =
        Category.getInstance(CMPState.class);


    MOPEjbCmpEntityComponent component;
    TableKey primaryKey;
    Object primaryKeyObject;
    MOPCMPField cmpFields[];
    MOPTableField tableFields[];
    /**
     * Current column values, one slot per table field; setDBFields can replace the whole array,
     * for example with a row returned by the cache or the select call.
     */
    Object state[];
    /**
     * Baseline copy of state from the last load or write; cloneState creates it once and
     * afterwards overwrites it in place.
     */
    protected Object origState[];

    /**
     * Ascending indices of dirty columns, rebuilt lazily; null means isDirty changed since the
     * last computation.
     */
    private int dirtyFields[];
    private boolean isDirty[];
    /**
     * Set only by a deferred create, so that the next store inserts the row instead of updating
     * it.
     */
    private boolean isCreated;



    static final byte FIELD_IMMUTABLE = 0x00;

    static final Object[] NO_ARGS = new Object[0];
    
    /**
     * Read once when the class loads; only the value true, in any letter case, defers inserts, and
     * an absent property means immediate inserts.
     */
    static final boolean DEFER_INSERT = "true".equalsIgnoreCase(
    	System.getProperty("obnefen.cmp.defer_insert", "false"));

    /**
     * Copied from the component at construction, so it does not change for the lifetime of this
     * state.
     */
    private boolean hasOptimisticLockField;


    /**
     * Starts without a key object; one is later set explicitly or derived from the key columns in
     * state.
     */
    public CMPState (MOPEjbCmpEntityComponent component) {
        this(component, null);
    }


    public CMPState (MOPEjbCmpEntityComponent component,
		     Object primaryKeyObject) {
        this.component = component;
        this.primaryKeyObject = primaryKeyObject;
	this.primaryKey = component.getTableLayout().getPrimaryKey();
	this.cmpFields = component.getMOPCMPFields();
	this.tableFields = component.getMOPTableFields();
	// Both arrays get one slot per table field, so column indices from the metamodel address them
	// directly.
	this.state = new Object[ tableFields.length ];
	this.isDirty = new boolean[ tableFields.length ];

	hasOptimisticLockField = component.hasOptimisticLock();
    }



    /**
     * Invokes the given method handler with this state.
     */
    public Object invoke(Object self, MethodHandler method, Object[] args)
	throws Exception
    {
	// Both branches pass this state as the handler's second argument; the debug branch only logs
	// an exception before rethrowing it unchanged.
	if (log.isDebugEnabled()) {
	    try {
		return method.invoke(self, this, args);
	    } catch (Exception ex) {
		if (log.isDebugEnabled()) {
		    log.debug("CMPObject.invoke rethrowing exception ", ex);
		}
		throw ex;
	    }
	} else {
	    return method.invoke(self, this, args);
	}
    }


    /**
     * Returns the CMPState object for this EJB.
     *
     * @param stub The EnterpriseBean for which the state is requested.
     * @return The CMPState object for the entity bean.
     */
    public static CMPState getCMPState(EnterpriseBean stub) {

	// The cast assumes the stub's handler is a CMPState; any other handler type fails with
	// ClassCastException.
	CMPState state = (CMPState) StubClass.getStubHandler((Stub) stub);

	return state;
    }



    /**
     * Sets the DB fields of this entity.
     */
    protected void setDBFields(Object[] pk) {
	// Keeps the given array itself rather than a copy, so later field writes change that same
	// array object.
	this.state = pk;
    }



    /**
     * Returns all DB fields in this entity.
     */
    protected Object[] getDBFields() {
	return this.state;
    }



    /**
     * Sets the value of a single CMP field.
     *
     * @param idx The index of the CMP field to be set (number in MOP).
     * @param obj The new value for the given field.
     */
    public void setCMPField(int idx, Object obj) {

	// The table columns backing this CMP field; a non-aggregate field uses only the first entry.
	MOPTableField dbfields[] = cmpFields[idx].getMOPTableFields();

	if (log.isDebugEnabled()) {
	    log.debug("setCMPField(idx;"+idx+" = "+obj);
	}

	// A null aggregate nulls every backing column; otherwise each subfield value is read
	// reflectively into its column, and that column is marked dirty.
	if (cmpFields[idx].isAggregate()) {

	    for (int i = 0; i < dbfields.length; i++) {

		if (obj == null) {
		    state[dbfields[i].getIndex()] = null;
		} else {
		    try {
			state[dbfields[i].getIndex()] =
			    dbfields[i].getCMPSubField().get(obj);
			setDirty(dbfields[i].getIndex(), true);

		    } catch (Exception ex) {
			log.error("Not allowed to fetch value inside "
				  +"aggregate cmp-field of type "
				  +dbfields[i].getCMPSubField().getType().getName(),
				  ex);
			throw new IllegalArgumentException("Not allowed to fetch "
						   +"value inside aggregate"
						   +" cmp-field of type "
						   +dbfields[i].getCMPSubField().getName()
						   +": "+ex);
		    }
		}
	    }

	    return;
	}

	// The column is marked dirty even when the new value equals the old one, so it still goes into
	// the next UPDATE.
	state[dbfields[0].getIndex()] = obj;
	setDirty(dbfields[0].getIndex(), true);
    }



    /**
     * Retrieves the value of a single CMP field.
     *
     * @param idx The index of the CMP field to be set (number in MOP).
     * @return The value of the given CMP field.
     */
    public Object getCMPField(int idx) {

	Object obj;
	MOPTableField dbfields[] = cmpFields[idx].getMOPTableFields();


	if (cmpFields[idx].isAggregate()) {

	    try {
		// Each read builds a fresh aggregate through its no-argument constructor, so changes to
		// the returned object reach state only once it is passed back to setCMPField.
		obj = cmpFields[idx].getType().newInstance();
	    } catch (Exception ex) {
		log.error("Not allowed to instantiate aggregate"
			  +" cmp-field of type "
			  +cmpFields[idx].getType().getName(),
			  ex);
		throw new IllegalArgumentException("Not allowed to instantiate "
						   +"aggregate cmp-field of type "
						   +cmpFields[idx].getType().getName()+": "+ex);
	    }

	    for (int i = 0; i < dbfields.length; i++) {

		// Primitive sub fields cannot take a null value
		if (dbfields[i].getCMPSubField().getType().isPrimitive() &&
		    (state[dbfields[i].getIndex()] == null)) {
		    // The skipped subfield keeps whatever value its constructor gave it.
		    continue;
		}

		try {
		    dbfields[i].getCMPSubField().set(obj, state[dbfields[i].getIndex()]);

		} catch (Exception ex) {
		    String msg = "Not allowed to set field "
                    + dbfields[i].getCMPSubField().getName()
                    + " inside aggregate"
                    + " cmp-field of type "
                    + cmpFields[idx].getType().getName();
		    
		    log.error(msg, ex);
		    
		    throw new IllegalArgumentException(msg + ex);
		}
	    }
	} else {
	    obj = state[dbfields[0].getIndex()];
	}

	if (log.isDebugEnabled()) {
	    log.debug("getCMPField(idx;"+idx+") -> "+obj);
	}

	return obj;
    }



    /**
     * The dirty fields attribute is a cache that is computed from the
     * isDirty array. It is cleared when ever the isDirty field is
     * updated.
     *
     * So, generelly: If it's null, it will be computed here, and if it
     * is not null, we just return the cached value.
     */
    protected int[] getDirtyFields() {
	if (dirtyFields == null) {

	    // Two passes, counting and then filling; for example, flags {false, true, false, true}
	    // give [1, 3].
	    int count = 0;

	    for (int i = 0; i < isDirty.length; i++) {
		if (isDirty[i]) count++;
	    }

	    dirtyFields = new int[count];

	    count = 0;
	    for (int i = 0; i < isDirty.length; i++) {
		if (isDirty[i]) dirtyFields[count++] = i;
	    }
	}

	return dirtyFields;
    }



    /**
     * Makes the current state the persisted baseline: it clears every flag, drops the cached index
     * list, and snapshots state into origState.
     */
    protected void clearIsDirty() {
	for (int i = 0; i < isDirty.length; i++) {
	    isDirty[i] = false;
	}

	this.dirtyFields = null;

	cloneState();
    }



    /**
     * Copies state into origState, in place once origState exists; the in-place loop runs over
     * origState's length, so state must be at least that long.
     */
    protected void cloneState() {
	Object[] state = getDBFields();

	if (origState != null) {
	    for (int i = 0; i < origState.length; i++) {
		origState[i] = state[i];
	    }

	    return;
	}

	origState = state.clone();
    }



    /**
     * Every flag change invalidates the cached index list so that getDirtyFields rebuilds it.
     */
    protected void setDirty(int idx, boolean value) {
	isDirty[idx] = value;
	this.dirtyFields = null;
    }



    /**
     * Prefers the explicit key object; otherwise it builds the key from the key columns of state,
     * and throws IllegalStateException when state is null.
     */
    public KeyValue getPrimaryKeyValue() {


	if (primaryKeyObject != null) {
	    return primaryKey.createKeyValue(primaryKeyObject);
	}

	Object[] fields;

	if ((fields = getDBFields()) != null) {
	    return primaryKey.createKeyValue(primaryKey.extractPKFields(fields));
	}

	throw new IllegalStateException("Cannot create primary "+
					"key object");
    }



    /**
     * Sets the primary key object for this entity. This method also
     * clears any existing state.
     */
    public void setPrimaryKeyObject(Object pkValue) {
        this.primaryKeyObject = pkValue;

	// Only the column values are nulled; the dirty flags and origState are left as they were.
	clearState();
    }


    private void clearState() {
	for (int i = 0; i < this.state.length; i++) {
	    this.state[i] = null;
	}
    }



    /**
     * Gets the primary key object for this entity.
     *
     * @return The primary key object for this entity.
     */
    public Object getPrimaryKeyObject() {

	// The key object is derived from the key columns on first need and then cached in the field.
	if (primaryKeyObject == null) {

	    Object[] fields = getDBFields();

	    if (log.isDebugEnabled()) {
		for (int i = 0; i < fields.length; i++) {
		    log.debug("fields["+i+"]: "+fields[i]);
		}
	    }

	    if (fields != null) {
		KeyValue kv = primaryKey.createKeyValue(primaryKey.extractPKFields(fields));
		primaryKeyObject = kv.toPrimaryKey();
	    }
	}

	if (primaryKeyObject != null) {
	    if (log.isDebugEnabled()) {
		log.debug("getPrimaryKeyObject: "+primaryKeyObject+": "+
			  primaryKeyObject.getClass().getName());
	    }

	    return primaryKeyObject;
	}

	throw new IllegalStateException("Cannot create primary "+
					"key object");
    }



    /**
     * Initilizes the entity by setting all persistent fields of the
     * entity to their protoype values.
     */
    public void init() {

	// Prototypes are indexed by CMP field number and applied through setCMPField, which marks
	// their columns dirty.
	Object[] protos = component.getPersistentFieldProtos();

	for (int i = 0; i < protos.length; i++) {
	    setCMPField(i, protos[i]);
	}

	// Cleared so that the key object is derived afresh from the newly set columns.
	this.primaryKeyObject = null;
    }



    public void create (EjbInvocationBlock ib)  throws DuplicateKeyException {


	// With deferred inserts, only the flag is set; the row is written by the next store.
	if (DEFER_INSERT) {
	    isCreated = true;
	    return;
	}

        try {
            insert(ib);

	} catch (java.sql.SQLException ex) {

	    if (log.isDebugEnabled())
		log.debug("SQLException", ex);

	    String sqlState = ex.getSQLState();

	    if (log.isDebugEnabled())
		log.debug("SQL State: "+sqlState);

	    // SQL states 23000, 23500 or 23L01, or a message containing lowercase "duplicate", become
	    // a DuplicateKeyException with the SQLException as cause; every other SQL failure becomes
	    // an EJBException.
	    if (sqlState != null &&
		(sqlState.equals("23500") ||
		 sqlState.equals("23000") ||
		 sqlState.equals("23L01")
		) || (ex.getMessage() != null &&
		      ex.getMessage().indexOf("duplicate") != -1)) {

		DuplicateKeyException dex =
		    new DuplicateKeyException("Duplicate key");
		dex.initCause(ex);

		throw dex;
	    }

	    throw new javax.ejb.EJBException(ex.toString(), ex);
	}
    }



    private void insert(EjbInvocationBlock ib) throws java.sql.SQLException {
       Object[] fields = getDBFields();
        // Create the entity in the database

        int count = component.getInsertCall().
	    call(fields).count();
        // A count other than 1 only logs a warning; the state is still marked as stored.
        if (count != 1) {
	    log.warn("insert update count for "+component.getInsertCall()+
		     " was "+count);
        }

        markStored(ib);
    }


    /**
     * After an insert or update: the written values become the baseline in origState, no field
     * counts as dirty, and the CMP cache, if any, gets the stored state, as after load.
     */
    private void markStored(EjbInvocationBlock ib) {
        clearIsDirty();

        CMPCache cmpCache = ib.getCMPCache();
        if (cmpCache != null) {
	    cmpCache.insert(component, primaryKeyObject, getDBFields());
        }
    }


    public void load (EjbInvocationBlock ib) {

        Object[] fields = null;

        CMPCache cmpCache = ib.getCMPCache();

        if (cmpCache != null) {

	    if (log.isDebugEnabled ()) {
		log.debug ("ejbLoad "+cmpCache+" for "+component.getName());
	    }

            // Looked up with the primaryKeyObject field as it stands, without deriving the key
            // from the columns.
            fields = cmpCache.lookup (component, primaryKeyObject);

        } else {
	    if (log.isDebugEnabled ()) {
		log.debug ("no CMP cache for "+component.getName());
	    }
	}

        if (fields == null) {

            KeyValue keyValue = getPrimaryKeyValue();

            Iterator result = null;
            try {
                // On a cache miss, the row is selected by the key; only the first result row is
                // used.
                result = component.getSelectCall().call (keyValue).iterator();
            } catch (java.sql.SQLException ex) {
                throw new javax.ejb.EJBException
                    (ex);
            }

            if (! result.hasNext()) {
                throw new javax.ejb.NoSuchEntityException
                    ("ejbLoad failed, no entity found matching "
                     +"primary key "+primaryKeyObject);
            }

            // The row must be an Object[] laid out by table field index, because it becomes state
            // directly.
            fields = (Object[]) result.next();

            if (cmpCache != null) {
                cmpCache.insert(component, primaryKeyObject, fields);
            }
        }

        // The loaded row becomes both current state and baseline; resetting isCreated means later
        // stores update rather than insert.
        setDBFields(fields);
        clearIsDirty();
        isCreated = false;
    }



    /**
     * This method is called when the entity is stored a the end of the
     * transaction.
     */
    public void store (EjbInvocationBlock ib) {

        try {
	    if (isCreated) {
		// The flag is cleared before inserting, so every later store takes the update path whether
		// or not this insert succeeds.
		isCreated = false;
		insert(ib);
	    } else {
		update(ib);
	    }

	} catch (javax.transaction.SystemException ex) {
	    throw new EJBException(ex.toString(), ex);
	} catch (java.sql.SQLException ex) {
	    throw new javax.ejb.EJBException(ex.toString(), ex);
	}
    }


	public void validate(EjbInvocationBlock ib)
        throws java.sql.SQLException,
	       javax.transaction.SystemException,
	       IllegalStateException {

	// Validation runs only when validate-reads is All, or is Cached while the global data cache is
	// in use.
	if ((component.getValidateReads() == "All") ||
	    ((component.getUseGlobalDataCache()) &&
	     (component.getValidateReads() == "Cached"))) {

	    int validateFieldIndices[] =
		component.getUpdateValidateFieldIndices ();

	    // Validate the state if validate-reads is enabled and
	    // the entity's data has been retreived from the cache.

	    if (validateFieldIndices != null &&
		validateFieldIndices.length != 0) {

		// Parameters are the key values followed by the baseline values of the validate columns;
		// for example, key (7) with validate indices {2, 4} gives [7, origState[2], origState[4]].
		Object[] pk = this.getPrimaryKeyValue().getFieldValues();

		Object[] callParameters = new Object[pk.length+validateFieldIndices.length];

		for(int i=0; i<pk.length;i++)
		    {
			callParameters[i] = pk[i];
		    }

		// copy in the original state values
		for (int i = 0; i < validateFieldIndices.length; i++) {
		    callParameters[pk.length+i] = origState[validateFieldIndices[i]];
		}

		PreparedCall call = component.prepareValidateSelect
		    (callParameters);

		int count = call.call (callParameters).count();

		// Exactly one matching row is required; any other count throws IllegalStateException.
		if (count != 1) {
		    log.warn ("DBMS-validated READ failed for "
                    + component.getName()
			      +".  Transaction rolling back.");

		    throw new IllegalStateException
			("DBMS-validated READ failed for "+ib.getEjbID());
		}
	    }
	}
    }



    private void update (EjbInvocationBlock ib)
        throws IllegalStateException,
	       java.sql.SQLException,
	       javax.transaction.SystemException
    {
        int dirtyFieldIndices[] = getDirtyFields();

        // With nothing dirty, no UPDATE is issued and the row is only checked through validate.
        if ( dirtyFieldIndices.length == 0 ) {
	    validate(ib);
	    return;
        }

	if (log.isDebugEnabled()) {
		log.debug
		    (component.getName()+".store, "+
		     dirtyFieldIndices.length+" dirty field(s)");
	}

	int validateFieldIndices[] = getUpdateValidateFields();

	if (dirtyFieldIndices.length > 0){

            //increment op_lock field  before we issue the update...
	    if(hasOptimisticLockField) {
		// The lock column is bumped before the parameters are built, so its new value is part of
		// this UPDATE.
		incrementOptimisticLockField();

		// since op lock field was modified we need to make sure that
		// it is included in the update...
		int op_idx = component.getOptimisticLockFieldIndex();
		boolean was_dirty = false;
		for(int i=0; i<dirtyFieldIndices.length;i++) {
		    if(dirtyFieldIndices[i] == op_idx) {
			was_dirty = true;
			break;
		    }
		}

		if (!was_dirty) {
		    // incrementOptimisticLockField sets isDirty directly without clearing the cache, so
		    // the list is rebuilt here to include the lock column; for example, [1, 3] with lock
		    // column 5 becomes [1, 3, 5].
		    this.dirtyFields = null;
		    dirtyFieldIndices = getDirtyFields();
		}
	    }

	    Object[] dirtyFieldValues = new Object[ dirtyFieldIndices.length ];
	    for (int i = 0; i < dirtyFieldIndices.length; i++) {
		dirtyFieldValues[i] = state[dirtyFieldIndices[i]];
	    }

	    // The baseline values are read before markStored overwrites origState with the new state.
	    Object[] origFieldValues = new Object[ validateFieldIndices.length ];
	    for (int i = 0; i < origFieldValues.length; i++) {
		origFieldValues[i] = origState[validateFieldIndices[i]];
	    }

	    Object[] pk = this.getPrimaryKeyValue().getFieldValues();

	    // Parameter order is the new dirty values, then the key values, then the baseline values;
	    // for example, dirty [1, 5], key (7) and validate [5] give [state[1], state[5], 7,
	    // origState[5]].
	    Object[] callParameters = arrayJoin (dirtyFieldValues, pk,
						 origFieldValues);


	    // Use the batch executor if one is available
	    BatchUpdateManager mgr = ib.getBatchUpdateManager();
	    PreparedCall call = component.getUpdateCall (dirtyFieldIndices,
							 validateFieldIndices);
	    
	    // The handler throws EJBException whenever the reported count is not 1; markStored runs
	    // right after batchUpdate returns.
	    if (mgr != null) {
		call.batchUpdate (mgr, callParameters, new BatchResultHandler() {
			public void handleResult(int count)
			{
			    if (count != 1) {
				throw new javax.ejb.EJBException
				    ("SQL update rowcount is "+count);
			    }
			}
		    });
		
		markStored(ib);
		return;
	    }

	    // Execute the UPDATE directly, if there is no batch executor.

	    try {
		int rowcount = call.call (callParameters).count();
			
		// Unlike insert, a row count other than 1 here is fatal.
		if (rowcount != 1) {
		    
		    log.warn
			("SQL update rowcount is "+rowcount+", "+
			 "value of 1 was expected ("+ib.getEjbID()+")");
			
		    throw new javax.ejb.EJBException
			("SQL update rowcount is "+rowcount+", "+
			 "value of 1 was expected.");
		}

		// Reset the isDirty flag and give the cache the stored state.
		markStored(ib);
		    
	    } catch (java.sql.SQLException ex) {
		throw new javax.ejb.EJBException
		    (ex);
	    }
        }
    }



    private void dumpPreparedStatement (EjbInvocationBlock ib,
					String message,
					PreparedCall call,
					Object params[]) {

	StringBuffer sb = new StringBuffer();

	sb.append(message).append(" pk=")
	    .append(ib.getEjbID().getPrimaryKey())
	    .append(" [");

	for (int i = 0; i < params.length; i++) {
	    if (i != 0) sb.append(", ");
	    sb.append(params[i]);
	}

	sb.append("] using ");
	sb.append(call);

	log.warn (sb.toString());


    }



    private void dumpState (EjbInvocationBlock ib,
			    String message,
			    Object fields[]) {

	StringBuffer sb = new StringBuffer();

	sb.append(message).append(" pk=");

	sb.append(ib.getEjbID()
		  .getPrimaryKey())
	    .append(" [");

	for (int i = 0; i < fields.length; i++) {
	    if (i != 0) sb.append(", ");
	    sb.append(tableFields[i].getMangledName())
		.append(" = ");
	    sb.append(fields[i]);
	}

	sb.append("]");

	log.warn(sb.toString());
    }



    /**
     * A null lock value starts at 0; otherwise Long, Integer and BigDecimal values go up by one,
     * for example Integer 41 becomes 42, and Integer 2147483647 wraps to -2147483648. Any other
     * type only logs a warning and stays unchanged. The flag is set directly rather than through
     * setDirty, so dirtyFields may be stale afterwards.
     */
    private void incrementOptimisticLockField() {

	if(!hasOptimisticLockField) return;

	int index = component.getOptimisticLockFieldIndex();

	Object value = state[index];

	Class type = tableFields[index].getJavaType();

	if (type == Long.class) {
	    if (value == null) {
		state[index] = new Long(0);
		isDirty[index] = true;
	    } else {
		Long n = (Long) value;
		state[index] = new Long( n.longValue() + 1);
		isDirty[index] = true;
	    }
	} else if (type == Integer.class) {
	    if (value == null) {
		state[index] = new Integer(0);
		isDirty[index] = true;
	    } else {
		Integer n = (Integer) value;
		state[index] = new Integer( n.intValue() + 1);
		isDirty[index] = true;
	    }
	} else if (type == BigDecimal.class) {
	    if (value == null) {
		state[index] = BigDecimal.valueOf(0);
		isDirty[index] = true;
	    } else {
		BigDecimal n = (BigDecimal) value;
		state[index] = n.add (BigDecimal.valueOf(1));
		isDirty[index] = true;
	    }
	} else {
	    log.warn("Unhandled type for optimistic lock field: "+type);
	}
    }



    private int[] getUpdateValidateFields() {
	return component.getUpdateValidateFieldIndices();
    }



    public void remove(EjbInvocationBlock ib) {
	try {
	    CMPCache cache = ib.getCMPCache();

	    // The cache entry is dropped before the delete runs, whatever the delete's outcome.
	    if (cache != null)
		cache.clear (component, primaryKeyObject);

	    int validateFieldIndices[] =
		component.getUpdateValidateFieldIndices();

	    Object values[] = computeDeleteParameters(validateFieldIndices);

	    PreparedCall call =
		component.getDeleteCall (validateFieldIndices);

	    BatchUpdateManager mgr = ib.getBatchUpdateManager();

	    // As in update, the handler rejects any count other than 1.
	    if (mgr != null) {
		call.batchUpdate(mgr, values, new BatchResultHandler() {
			public void handleResult (int count) {

			    if (count != 1) {
                                  throw new javax.ejb.EJBException
                                      ("SQL delete rowcount is "+count);
                              }
			}
		    });

		return;
	    }

	    // Execute the command directly, if there is no batch executor.

	    int count = component.getDeleteCall(validateFieldIndices)
		.call(values).count();

	    // On the direct path, a wrong count only logs a warning, whereas update throws in that
	    // case.
	    if (count != 1) {
		log.warn ("remove failed for "+ib.getEjbID());
	    }

	} catch (Exception ex) {
	    // Any failure here, including an EJBException, is logged and rethrown wrapped in a new
	    // EJBException.
	    log.error("Removing entity", ex);
	    throw new EJBException(ex);
	}
    }



    /**
     * With null or empty validate indices, the key values alone are returned; otherwise the
     * baseline values follow them, so key (7) with validate [2] gives [7, origState[2]].
     */
    private Object[] computeDeleteParameters(int validateFieldIndices[]) {

	Object values[] = getPrimaryKeyValue().getFieldValues();

	if (validateFieldIndices == null ||
	    validateFieldIndices.length == 0) {

	    return values;
	}

	Object new_values[] = new Object[values.length +
						  validateFieldIndices.length];

	System.arraycopy (values, 0, new_values, 0, values.length);

	for (int i = 0; i < validateFieldIndices.length; i++) {
	    new_values[i+values.length] = origState[validateFieldIndices[i]];
	}

	return new_values;
    }



    /**
     * Concatenates a1 then a2 into a new array; for example, lengths 2 and 1 give a length-3
     * result, and a null argument throws NullPointerException.
     */
    static Object[] arrayJoin (Object[] a1, Object[] a2) {

	Object joined[] = new Object[ a1.length + a2.length ];

	System.arraycopy (a1, 0, joined, 0, a1.length);
	System.arraycopy (a2, 0, joined, a1.length, a2.length);

	return joined;
    }



    /**
     * Same as the two-array form with a third segment; update uses it to build its parameter list.
     */
    static Object[] arrayJoin (Object[] a1,
			       Object[] a2,
			       Object[] a3) {

	Object joined[] = new Object[ a1.length + a2.length + a3.length ];

	System.arraycopy (a1, 0, joined, 0, a1.length);
	System.arraycopy (a2, 0, joined, a1.length, a2.length);
	System.arraycopy (a3, 0, joined, a1.length + a2.length, a3.length);

	return joined;
    }
}
