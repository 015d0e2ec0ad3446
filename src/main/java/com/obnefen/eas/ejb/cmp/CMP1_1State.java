/*
 * Keeps CMP 1.x entity state in step with the fields of a bean instance, reading and writing them
 * through reflection. Values are copied into the bean after init and load, and copied out of it
 * before create, before store, and before a primary key lookup when no key is held. Before
 * storing, each table-level value is compared with its original by a per-column type category, so
 * that only changed columns are marked dirty. The component's isModified method, when present, can
 * skip the store entirely. setBeanInstance has to be called before any of these copies, because
 * each one reads or writes beanInstance.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;

import org.apache.log4j.Category;

public class CMP1_1State extends CMPState
{
    /**
     * The logger is named after CMPState, so messages from this class appear under the CMPState
     * category.
     */
    private static final Category log = Category.getInstance(CMPState.class.getName());

    /**
     * In store, an IMMUTABLE column is compared by reference and a COMPARABLE one with equals,
     * while an OTHER column is marked dirty whenever its new value is non-null.
     */
    static final byte TYPE_CATEGORY_IMMUTABLE = 0;
    static final byte TYPE_CATEGORY_COMPARABLE = 1;
    static final byte TYPE_CATEGORY_OTHER = 2;

    /**
     * Holds one bean field per CMP field, in the same order as cmpFields, and each is read or
     * written on beanInstance.
     */
    protected Field[] javaFields;
    protected EnterpriseBean beanInstance;
    protected Method isModifiedMethod;
    /**
     * Holds one category per table field, filled in order: each CMP field in turn, then that
     * field's own table fields.
     */
    protected byte[] fieldTypeCategory; // Table field indexed!

    // NB. currently not used
    protected boolean equalsIsReliable = false;


    /**
     * Starts with no primary key, so getPrimaryKeyObject first pulls the bean fields into the
     * state.
     */
    public CMP1_1State(MOPEjbCmpEntityComponent ejb)
    {
        this(ejb, null);
    }

    public CMP1_1State(MOPEjbCmpEntityComponent ejb, Object primaryKeyObject)
    {
        super(ejb, primaryKeyObject);

        javaFields = ejb.getCMP1_1Fields();

        isModifiedMethod = ejb.getIsModifiedMethod();



        // Flattens the table fields of every CMP field onto one running index; for example, CMP
        // fields with one and two columns fill slots 0, 1 and 2. The total column count must not
        // exceed tableFields.length.
        int dbFieldsIdx = 0;

        fieldTypeCategory = new byte[tableFields.length];

        for (int i = 0; i < cmpFields.length; i++)
        {
            TableField[] dbFields = cmpFields[i].getTableFields();
            for (int j = 0; j < dbFields.length; j++)
            {
                fieldTypeCategory[dbFieldsIdx++] = categorizeType(dbFields[j].getJavaType());
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("isModifiedMethod for component " + ejb + ": "
                      + isModifiedMethod);
        }
    }

    /**
     * The Class objects below are resolved on the first categorizeType call that reaches each
     * check, then cached in these fields.
     */
    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
	static Class shortClass;
	static Class integerClass;
	static Class longClass;
	static Class floatClass;
	static Class doubleClass;
	static Class stringClass;
	static Class utilDateClass;
	static Class sqlDateClass;
	static Class sqlTimestampClass;

    /**
     * Matches by exact class identity: primitives, the wrapper types, String, java.util.Date,
     * java.sql.Date and Timestamp are COMPARABLE. For example, int.class returns at the first
     * check, while BigDecimal misses every check and ends up as OTHER.
     */
    static byte categorizeType(Class fieldType)
    {
    	if (fieldType.isPrimitive())
    	{
    		return (TYPE_CATEGORY_COMPARABLE);
    	}

    	if (booleanClass == null)
    	{
	    	try
	    	{
		        booleanClass = Class.forName("java.lang.Boolean");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		// A missing core class becomes a NoClassDefFoundError, which handlers that catch
	    		// Exception do not catch.
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == booleanClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (characterClass == null)
    	{
	    	try
	    	{
		        characterClass = Class.forName("java.lang.Character");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == characterClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (byteClass == null)
    	{
	    	try
	    	{
		        byteClass = Class.forName("java.lang.Byte");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == byteClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (shortClass == null)
    	{
	    	try
	    	{
		        shortClass = Class.forName("java.lang.Short");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == shortClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (integerClass == null)
    	{
	    	try
	    	{
		        integerClass = Class.forName("java.lang.Integer");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == integerClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (longClass == null)
    	{
	    	try
	    	{
		        longClass = Class.forName("java.lang.Long");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == longClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (floatClass == null)
    	{
	    	try
	    	{
		        floatClass = Class.forName("java.lang.Float");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == floatClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (doubleClass == null)
    	{
	    	try
	    	{
		        doubleClass = Class.forName("java.lang.Double");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == doubleClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (stringClass == null)
    	{
	    	try
	    	{
		        stringClass = Class.forName("java.lang.String");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == stringClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (utilDateClass == null)
    	{
	    	try
	    	{
		        utilDateClass = Class.forName("java.util.Date");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == utilDateClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (sqlDateClass == null)
    	{
	    	try
	    	{
		        sqlDateClass = Class.forName("java.sql.Date");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == sqlDateClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

       	if (sqlTimestampClass == null)
    	{
	    	try
	    	{
		        sqlTimestampClass = Class.forName("java.sql.Timestamp");
	    	}
	    	catch (ClassNotFoundException e)
	    	{
	    		throw (new NoClassDefFoundError(e.getMessage()));
	    	}
    	}
        if (fieldType == sqlTimestampClass)
        {
            return TYPE_CATEGORY_COMPARABLE;
        }

        // Only types that fall through to OTHER reach this log line.
        if (log.isDebugEnabled())
        {
        	log.debug("Assuming field type \"" +
        			  fieldType.getName() + "\" is NOT immutable");
        }
    	return (TYPE_CATEGORY_OTHER);
    }

    /**
     * Must be set before any sync, before store, and before getPrimaryKeyObject is called with no
     * key held.
     */
    public void setBeanInstance(EnterpriseBean beanInstance)
    {
        this.beanInstance = beanInstance;
    }

    public EnterpriseBean getBeanInstance()
    {
        return beanInstance;
    }

    /**
     * Copies state into the bean fields by CMP field index, so javaFields must be in the same
     * order as cmpFields. The first failure is logged and rethrown as an EJBException, ending the
     * copy.
     */
    protected void syncFieldsToInstance()
    {

        // index and fieldValue are declared outside the try so that the catch can name the failing
        // field and the value type.
        int index = 0;
        Object fieldValue = null;

        try
        {
            for (index = 0; index < cmpFields.length; index++)
            {
                fieldValue = getCMPField(index);
                javaFields[index].set(beanInstance, fieldValue);
            }
        }
        catch (Exception ex)
        {
            log.error("Unable to set CMP 1.x field \""
                      + javaFields[index].getName()
                      + "\", field type: "
                      + javaFields[index].getType().getName()
                      + ", value type: "
                      + (fieldValue == null
                         ? "(null)"
                         : fieldValue.getClass().getName()), ex);
            throw new EJBException(ex);
        }
    }

    /**
     * Loops over javaFields.length. An IllegalAccessException is only logged, so the copy stops at
     * that field and later CMP fields keep their previous values; other exceptions propagate to
     * the caller.
     */
    protected void syncFieldsFromInstance()
    {

        int index = 0;

        try
        {
            for (index = 0; index < javaFields.length; index++)
            {
                setCMPField(index, javaFields[index].get(beanInstance));
            }
        }
        catch (IllegalAccessException ex)
        {
            log.error("Unable to access CMP 1.x field \""
                      + javaFields[index].getName() + "\": " + ex);
        }
    }

    public Object getPrimaryKeyObject()
    {

        // With no key held, the bean's current fields are copied into the state before CMPState
        // supplies the key.
        if (primaryKeyObject == null)
        {
            syncFieldsFromInstance();
        }

        return super.getPrimaryKeyObject();
    }


    /* ********** state transitions ********** */
    public void init()
    {
        // The superclass initialises the state first, and then those values are pushed into the
        // bean fields.
        super.init();
        syncFieldsToInstance();
    }
    public void create(EjbInvocationBlock invocation) throws DuplicateKeyException
    {
        // The bean's field values reach CMPState before super.create, which may throw
        // DuplicateKeyException.
        syncFieldsFromInstance();
        super.create(invocation);
    }

    public void load(EjbInvocationBlock invocation)
    {
        // Loads into the state first, then copies the loaded values into the bean.
        super.load(invocation);
        syncFieldsToInstance();
    }

    public void store(EjbInvocationBlock invocation)
    {
        // Pulls the current bean fields in first, so that both the isModified path and the
        // comparison below see the latest values.
        syncFieldsFromInstance();

        if (isModifiedMethod != null)
        {
            try
            {
                // Called with NO_ARGS, and the result is cast to Boolean. A false result validates
                // the state and returns without calling super.store.
                boolean doStore = ((Boolean) isModifiedMethod.invoke(beanInstance,
                                                                     NO_ARGS)).booleanValue();
                if (log.isDebugEnabled())
                {
                    log.debug("beanInstance." + isModifiedMethod.getName()
                              + " returns " + doStore);
                }

                if (!doStore)
                {
                    validate(invocation);
                    return;
                }
            }
            catch (Exception ex)
            {
            	log.error("Calling isModified method", ex);
            }
        }

        // With no origState, no setDirty call is made here, and super.store runs with the dirty
        // flags unchanged.
        if (origState != null)
        {
            // state, origState and fieldTypeCategory are all indexed by table field.
            for (int i = 0; i < state.length; i++)
            {
                Object newI = state[i];
                if (newI == null)
                {
                    if (log.isDebugEnabled() && origState[i] == null)
                    {
                        log.debug("Not storing field " + i
                                  + " (value still null)");
                    }

                    // A null value is dirty only if the original was non-null: null to null stays
                    // clean, while "x" to null is dirty.
                    setDirty(i, origState[i] != null);
                }
                else if (fieldTypeCategory[i] == TYPE_CATEGORY_IMMUTABLE &&
                         newI == origState[i])
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Not storing immutable field " + i + ", " +
                                  "old value: " + origState[i] +
                                  ", new value: " + newI);
                    }
                    setDirty(i, false);
                }
                else if (fieldTypeCategory[i] == TYPE_CATEGORY_COMPARABLE &&
                         newI.equals(origState[i]))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Not storing comparable field " + i + ", " +
                                  "old value: " + origState[i] +
                                  ", new value: " + newI);
                    }
                    setDirty(i, false);
                }
                else
                {
                    // Values that differ, or OTHER columns, are dirty. For example, an Integer 5
                    // against an original Integer 5 is equal and stays clean, whereas a byte[]
                    // column is OTHER and is marked dirty even if unchanged.
                    setDirty(i, true);
                }
            }
        }

        // Reached on every path except an isModified call that returned false.
        super.store(invocation);
    }



}
