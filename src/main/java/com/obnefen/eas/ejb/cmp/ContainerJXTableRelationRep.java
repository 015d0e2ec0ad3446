/*
 * Keeps a container-managed relationship in a junction table, one row per connected pair, holding
 * the key fields of the entity on each side. The view lookups run init lazily; it loads the table
 * view and the two table keys, builds a CombinedKey over both, and builds one role rep per role so
 * that roleReps[i] and tableKeys[i] describe the same side. The data methods take the caller's
 * role rep as the source side. They find its key with keyForRole and the opposite key through
 * other, then run a prepared insert, delete, select or count against the junction table.
 * SQLExceptions are rethrown wrapped in EJBException.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.cmp.impl.DefaultJXTableRelationRep;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import org.apache.log4j.Category;

public class ContainerJXTableRelationRep extends DefaultJXTableRelationRep implements ContainerRelationRep
{
    private static final Category log = Category.getInstance(ContainerJXTableRelationRep.class);

    /**
     * Indexed like tableKeys once init has run: slot 0 is the side whose key is tableKeys[0]. Both
     * slots stay null until then, so the methods taking a role rep expect one obtained through
     * getMultiView or getMonoView.
     */
    RelationshipRoleRep[] roleReps = new RelationshipRoleRep[2];
    boolean initialized = false;

    /**
     * Junction table view that every prepared insert, delete, select and count here runs against;
     * set by init.
     */
    TableView jxTable;
    TableKey[] tableKeys;
    /**
     * Both role keys joined, key 0's fields first; connect and disconnect use it to address one
     * whole junction row.
     */
    CombinedKey combinedKey;

    /**
     * Shared empty index array handed to each prepareDelete call.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    public synchronized void init()
    {
        // The public view lookups call this lazily. The flag is set only after all the work, under
        // the lock, so another caller waits and never sees the role reps half built, and a failed
        // init runs again on the next call. Nothing called here calls init() again.
        if (initialized) return;

        jxTable = getJunctionTable().getTableView();
        tableKeys = getTableKeys();
        // The combined key's field order follows tableKeys, not role order, which is why the roles
        // are lined up with the keys below.
        this.combinedKey = new CombinedKey(tableKeys[0], tableKeys[1]);
        EjbRelationshipRole[] roles = getRelation().getEjbRelationshipRoles();

        // Make sure roles are in correct order
        if (roles[0].getRoleSource().getTableLayout() == tableKeys[1].getTargetTable() &&
            roles[1].getRoleSource().getTableLayout() == tableKeys[0].getTargetTable())
        {
            // Roles arrive in the relation's own order. When each role's source table is the
            // target table of the opposite key, they are swapped so that roles[i] goes with
            // tableKeys[i]. If neither orientation matches, they are kept as given.
            EjbRelationshipRole tmp = roles[0];
            roles[0] = roles[1];
            roles[1] = tmp;
        }

        for (int i=0; i<roles.length;i++)
        {
            int other = (i==0) ? 1 : 0;
            // A role's rep kind is set by the opposite role's multiplicity, since that is what the
            // role sees. In a one-to-many between one order and many items, the order's rep is a
            // MultiRelationshipRoleRep and the item's rep is a MonoRelationshipRoleRep.
            if (EjbRelationshipRole.MULTIPLICITY_MANY.equals(roles[other].getMultiplicity()))
            {
                roleReps[i] = new MultiRelationshipRoleRep(this,roles[i]);
            }
            else
            {
                roleReps[i] = new MonoRelationshipRoleRep(this,roles[i]);
            }
        }
        initialized = true;
    }

    /**
     * Anything that is not roleReps[0] maps to roleReps[0]; a rep not held here is only caught
     * later, by keyForRole.
     */
    private final RelationshipRoleRep other(RelationshipRoleRep roleRep)
    {
        return (roleRep == roleReps[0]) ? roleReps[1] : roleReps[0];
    }

    /**
     * Runs init first, then matches the role by identity against each rep's role; an unknown role
     * is logged and gives null.
     */
    private final RelationshipRoleRep getRoleRepFor(EjbRelationshipRole role)
    {
        init();
        if (roleReps[0].role == role)
        {
            return roleReps[0];
        }
        else if (roleReps[1].role == role)
        {
            return roleReps[1];
        }
        else
        {
            log.error("Unknown role: " + role);
            return null;
        }
    }

    /**
     * The cast throws ClassCastException when the role's rep is a mono rep; a null from an unknown
     * role passes through as null.
     */
    public MultiRelationView getMultiView(EjbRelationshipRole role)
    {
        return (MultiRelationView)getRoleRepFor(role);
    }

    public MonoRelationView getMonoView(EjbRelationshipRole role)
    {
        return (MonoRelationView)getRoleRepFor(role);
    }

    /**
     * roleRep must implement MultiRelationView or the cast throws; the collection is bound to this
     * one source key.
     */
    public Collection getCollectionView(RelationshipRoleRep roleRep, KeyValue source)
    {
        return new PersistentCollection((MultiRelationView)roleRep,source);
    }

    public Set getSetView(RelationshipRoleRep roleRep, KeyValue source)
    {
        return new PersistentSet((MultiRelationView)roleRep,source);
    }

    /**
     * Maps a rep to its table key by position, the pairing init fixed; a rep not held in roleReps
     * throws IllegalArgumentException.
     */
    protected TableKey keyForRole(RelationshipRoleRep roleRep)
    {
        if (roleRep == roleReps[0])
        {
            return tableKeys[0];
        }
        else if (roleRep == roleReps[1])
        {
            return tableKeys[1];
        }
        else
        {
            throw new IllegalArgumentException("Unexpected RelationshipRoleRep: "+roleRep);
        }
    }

    /**
     * Gives newSource the connections of oldSource. First every row of newSource is deleted; then
     * the destination key fields of each oldSource row are selected and inserted again, paired
     * with newSource. oldSource's own rows are left in place.
     */
    public void reassign(RelationshipRoleRep roleRep, KeyValue oldSource, KeyValue newSource)
    {
        if (log.isDebugEnabled()) log.debug("reassign, old: "+oldSource+", new: "+newSource);

        // Without this early return, the disconnect below would delete the very rows the select is
        // meant to copy.
        if (oldSource.equals(newSource))
        {
            if (log.isDebugEnabled()) log.debug("Ignoring meaningless reassignment");
            return;
        }

        // Drop existing connections of the new source, then copy those of the old source
        disconnect(roleRep,newSource);

        TableKey sourceKey = keyForRole(roleRep);
        TableKey destinationKey = keyForRole(other(roleRep));
        KeyValue sourcekeyValue = sourceKey.createKeyValue(oldSource);

        try
        {
            PreparedCall selectCall = jxTable.prepareSelect(sourceKey,destinationKey.getFieldIndices());

            Iterator result = selectCall.call(sourcekeyValue).iterator();
            while (result.hasNext())
            {
                Object[] fields = (Object[])result.next();
                KeyValue destination = destinationKey.createKeyValue(fields);
                // Passes false because connect rejects a true disconnect flag.
                connect(roleRep,newSource,destination,false);
            }
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Inserts one junction row. Source and destination become key values of their own sides' keys;
     * the combined key then merges them into key 0's fields followed by key 1's, whichever side is
     * the source. Example: key 0 over column {0} and key 1 over columns {1,2}; connecting from
     * role 1 with source (a,b) to destination x inserts x,a,b into columns 0,1,2.
     */
    public void connect(RelationshipRoleRep roleRep, KeyValue source, KeyValue destination, boolean disconnect)
    {
        if (log.isDebugEnabled()) log.debug("connect, source: "+source+", destination: "+destination);

        // A true flag throws before anything is written.
        if (disconnect) throw new UnsupportedOperationException("Disconnect flag not supported");

        KeyValue sourceKey = keyForRole(roleRep).createKeyValue(source);
        KeyValue destinationKey = keyForRole(other(roleRep)).createKeyValue(destination);

        KeyValue combinedKeyValue = this.combinedKey.createKeyValue(sourceKey,destinationKey);
        int[] fieldIndices = combinedKey.getFieldIndices();
        Object[] fieldValues = combinedKeyValue.getFieldValues();

        try
        {
            PreparedCall insertCall = jxTable.prepareInsert(fieldIndices);
            insertCall.call(fieldValues);
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Deletes the row for this pair, matched on every combined key field. Returns true only when
     * exactly one row went. Zero rows gives false; more than one is logged as an error and also
     * gives false.
     */
    public boolean disconnect(RelationshipRoleRep roleRep, KeyValue source, KeyValue destination)
    {
        if (log.isDebugEnabled()) log.debug("disconnect, source: "+source+", destination: "+destination);

        KeyValue sourceKey = keyForRole(roleRep).createKeyValue(source);
        KeyValue destinationKey = keyForRole(other(roleRep)).createKeyValue(destination);

        KeyValue combinedKeyValue = this.combinedKey.createKeyValue(sourceKey,destinationKey);

        try
        {
            PreparedCall deleteCall = jxTable.prepareDelete(this.combinedKey, EMPTY_INT_ARRAY);
            int rowCount = deleteCall.call(combinedKeyValue).count();
            if (rowCount > 1)
            {
                log.error("Unexpected row count: "+rowCount);
            }
            return (rowCount == 1);
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Deletes every row whose source-side key fields match, whatever the destination; the number
     * of deleted rows is not used.
     */
    public void disconnect(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug("disconnect, source: "+source);

        TableKey key = keyForRole(roleRep);
        KeyValue keyValue = key.createKeyValue(source);

        try
        {
            PreparedCall deleteCall = jxTable.prepareDelete(key, EMPTY_INT_ARRAY);
            deleteCall.call(keyValue);
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Logs, then throws UnsupportedOperationException; a single destination is not looked up here.
     */
    public Object getDestination(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug("getDestination, source: "+source);

        throw new UnsupportedOperationException("getDestination");
    }

    /**
     * The select runs when this method is called, not on first next(). Each next() turns the row's
     * destination key fields into a local stub through key2obj, so iteration needs a current
     * invocation block. Any exception inside next() is rethrown as EJBException, and remove() is
     * not supported.
     */
    public Iterator iterator(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug("iterator, source: "+source);

        final TableKey sourceKey = keyForRole(roleRep);
        final TableKey destinationKey = keyForRole(other(roleRep));

        // The opposite rep's component, whose stubs the iterator builds.
        final EjbCmpEntityComponent destinationComp = other(roleRep).component;

        final KeyValue sourcekeyValue = sourceKey.createKeyValue(source);

        try
        {
            PreparedCall selectCall = jxTable.prepareSelect(sourceKey,destinationKey.getFieldIndices());

            final Iterator result = selectCall.call(sourcekeyValue).iterator();

            return new Iterator()
            {
                public boolean hasNext()
                {
                    return result.hasNext();
                }

                public Object next()
                {
                    try
                    {
                        Object[] fields = (Object[])result.next();
                        KeyValue kv = destinationKey.createKeyValue(fields);
                        Object retval = key2obj(destinationComp,kv);
                        return retval;
                    }
                    catch (Exception ex)
                    {
                        throw new EJBException(ex);
                    }
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Counts the junction rows whose source-side key fields equal source, through a count query
     * prepared on the key value's own key.
     */
    public int count(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug("count, source: "+source);

        KeyValue keyValue = keyForRole(roleRep).createKeyValue(source);
        try
        {
            PreparedCall countCall = jxTable.prepareCount(keyValue.getKey());
            int count = countCall.call(keyValue).count();
            if (log.isDebugEnabled()) log.debug("Count: "+count);
            return count;
        }
        catch (SQLException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Turns a destination key into a local EJB stub. It reads the current block from
     * EjbInvocationBlock.currentEjbInvocationBlock, builds an entity id from the key's primary key
     * through the block's MOP, and creates the stub in the block's transaction. If stub creation
     * fails, it logs, records a CreateException as the block's system exception and returns null
     * rather than throwing. comp must be a MOPEjbCmpEntityComponent or the cast throws.
     */
    Object key2obj(EjbCmpEntityComponent comp, KeyValue keyVal) throws Exception
    {
        EjbInvocationBlock ib = (EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock.get();
        MOP mop = ib.getMOP();

        EjbID ejbID = mop.createEntityInstanceID((MOPEjbCmpEntityComponent)comp,keyVal.toPrimaryKey());
        Object ejbObj = null;

        if (log.isDebugEnabled()) log.debug("creating local stub");

        try
        {
            ejbObj = mop.createLocalStub(ejbID,comp.getLocalInterfaceClass(),ib.getTransaction());
        }
        catch (Exception e)
        {
            log.error("Unable to create local-stub for "+comp.getName(),e);
            ib.setSystemException(new CreateException("Unable to create local-stub for " + comp.getName() +  ": " + e.getMessage()));
        }

        return ejbObj;
    }

//=============================================================================

    static class CombinedKey implements TableKey
    {
        // Set in constructor
        TableKey key1;
        TableKey key2;
        int[] fieldIndices;

        // Persistent state
        boolean error, warning;

        /**
         * Joins the two role keys into one key over the whole junction row: the field indices are
         * key1's followed by key2's, so {0} and {1,2} give {0,1,2}. Apart from field indices and
         * count, the error and warning flags, clone and asString, its TableKey methods throw
         * UnsupportedOperationException.
         */
        CombinedKey(TableKey key1, TableKey key2)
        {
            this.key1 = key1;
            this.key2 = key2;

            int[] indices1 = key1.getFieldIndices();
            int[] indices2 = key2.getFieldIndices();

            fieldIndices = new int[indices1.length + indices2.length];

            System.arraycopy(indices1,0,fieldIndices,0,                 indices1.length);
            System.arraycopy(indices2,0,fieldIndices,indices1.length,   indices2.length);
        }

        /**
         * Orders the values by key, not by argument: when keyValue1 does not belong to key1, it is
         * taken as key2's and the two are swapped. The values are copied into a new array sized to
         * the combined indices, so both value arrays together must fit in it.
         */
        KeyValue createKeyValue(final KeyValue keyValue1, final KeyValue keyValue2)
        {
            final Object[] fieldValues = new Object[fieldIndices.length];

            Object[] values1, values2;

            if (keyValue1.getKey() == key1)
            {
                values1 = keyValue1.getFieldValues();
                values2 = keyValue2.getFieldValues();
            }
            else
            {
                values1 = keyValue2.getFieldValues();
                values2 = keyValue1.getFieldValues();
            }

            System.arraycopy(values1,0,fieldValues,0,             values1.length);
            System.arraycopy(values2,0,fieldValues,values1.length,values2.length);

            // The returned value reports this combined key and hands out its own value array
            // without copying; it has no primary key form.
            return new KeyValue()
            {
                public TableKey getKey()
                {
                    return CombinedKey.this;
                }

                public Object toPrimaryKey()
                {
                    throw new UnsupportedOperationException("This doesn't make sense");
                }

                public Object getFieldValue(int index)
                {
                    return fieldValues[index];
                }

                public Object[] getFieldValues()
                {
                    return fieldValues;
                }
            };
        }

        public void setName(String name) { throw new UnsupportedOperationException("Not implemented");}
        public String getName() { throw new UnsupportedOperationException("Not implemented");}
        public String getQualifiedName() { throw new UnsupportedOperationException("Not implemented");}
        public void setDescription(String description) { throw new UnsupportedOperationException("Not implemented");}
        public String getDescription() { throw new UnsupportedOperationException("Not implemented");}
        public String getDescription(String lang) { throw new UnsupportedOperationException("Not implemented");}
        public void setDescription(String lang, String textTrim) { throw new UnsupportedOperationException("Not implemented");}
        public void setOwner(Namespace owner) {throw new UnsupportedOperationException("Not implemented");}
        public void unsetOwner() {throw new UnsupportedOperationException("Not implemented");}
        public Namespace getOwner() {throw new UnsupportedOperationException("Not implemented");}
        public Object clone() throws CloneNotSupportedException { return super.clone(); }
        public void accept(MetaModelVisitor visitor) {throw new UnsupportedOperationException("Not implemented");}
        public TableLayout getTableLayout() {throw new UnsupportedOperationException("Not implemented");}
        public TableView getTableView() {throw new UnsupportedOperationException("Not implemented");}
        public void setTargetTable(TableLayout targetTable) {throw new UnsupportedOperationException("Not implemented");}
        public TableLayout getTargetTable() {throw new UnsupportedOperationException("Not implemented");}
        public void addField(TableField tableField) {throw new UnsupportedOperationException("This doesn't make sense");}
        public void removeField(TableField tableField) {throw new UnsupportedOperationException("This doesn't make sense");}
        public void setFields(TableField[] tableFields) {throw new UnsupportedOperationException("This doesn't make sense");}
        public TableField[] getFields() {throw new UnsupportedOperationException("This doesn't make sense");}
        public void setCompoundPrimaryKeyClass(Class compoundPrimaryKeyClass) {throw new UnsupportedOperationException("This doesn't make sense");}
        public Class getCompoundPrimaryKeyClass() {throw new UnsupportedOperationException("This doesn't make sense");}
        public void setSimplePrimaryKeyClass(Class simplePrimaryKeyClass) {throw new UnsupportedOperationException("This doesn't make sense");}
        public Class getSimplePrimaryKeyClass() {throw new UnsupportedOperationException("This doesn't make sense");}
        public Object[] extractPKFields(Object[] fieldValues) { throw new UnsupportedOperationException("Not implemented"); }
        public KeyValue createKeyValue(Object pk) {throw new UnsupportedOperationException("Not implemented");}
        public KeyValue createKeyValue(Object[] fieldValues) {throw new UnsupportedOperationException("Not implemented");}
        public KeyValue createKeyValue(KeyValue keyValue) {throw new UnsupportedOperationException("Not implemented");}

        /**
         * These work from the indices built in the constructor and the two flag fields.
         */
        public int getFieldCount() { return fieldIndices.length;}
        public int[] getFieldIndices() { return fieldIndices; }
        public void setError(boolean err) { this.error = err; }
        public boolean hasError() { return error; }
        public void setWarning(boolean war) { this.warning = war; }
        public boolean hasWarning() { return warning; }
        public String asString() { return "CompositeKey"; }

    }

}
