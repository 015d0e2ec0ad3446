/*
 * Maps an EJB container-managed relationship, stored as a foreign key in one table, onto SQL
 * updates and selects against that table. init builds one role rep per relationship role and
 * records in keySide which role's source table holds the foreign key. Every later operation
 * compares the role rep it is given with roleReps[keySide] to decide whether its key names the row
 * that owns the foreign key or the value that foreign key holds. Prepared calls are built on first
 * use, cached in fields and reused. Selected keys become local EJB stubs through key2obj, and SQL
 * failures are rethrown as EJBException.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.cmp.impl.DefaultForeignKeyRelationRep;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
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

public class ContainerForeignKeyRelationRep extends DefaultForeignKeyRelationRep implements ContainerRelationRep
{
    private static final Category log = Category.getInstance(ContainerForeignKeyRelationRep.class.getName());


    /**
     * Index (0 or 1) of the role whose source table layout is the foreign-key table; stays 0 if
     * neither role matches.
     */
    private int  keySide;
    /**
     * Parallel to the relation's roles array, so roleReps[i] serves roles[i]; filled by init.
     */
    private RelationshipRoleRep[] roleReps = new RelationshipRoleRep[2];
    private boolean initialized = false;

    /**
     * View of the foreign-key table from which every prepared call below is built.
     */
    private TableView       tableView;
    /**
     * Each call is prepared with the key passed on its first use and then reused for every later
     * invocation.
     */
    private PreparedCall    reassignUpdateCall;
    private PreparedCall    connectUpdateCall;
    private PreparedCall    disconnectUpdateCall1;
    private PreparedCall    disconnectUpdateCall2;
    private PreparedCall    disconnectUpdateCall3;
    private PreparedCall    getDestinationSelectCall1;
    private PreparedCall    getDestinationSelectCall2;
    private PreparedCall    iteratorSelectCall;
    private PreparedCall    countCall;



    /**
     * Synchronized and guarded by initialized, so concurrent first callers build the reps only
     * once. It assumes exactly two roles, since the opposite index is only ever 0 or 1.
     */
    public synchronized void init()
    {
        if (initialized) {
            return;
        }

        EjbRelationshipRole[] roles = getRelation().getEjbRelationshipRoles();

        TableLayout   foreignKeyTable;
        foreignKeyTable = getTableKey().getTableLayout();
        tableView = foreignKeyTable.getTableView();

        for (int i = 0; i < roles.length; i++) {

            //the kind of role rep depends on the multiplicity of the opposite role
            int other = (i == 0) ? 1 : 0;
            // Example: if roles[1] has multiplicity many, roles[0] gets a MultiRelationshipRoleRep
            // because from role 0's side there are many partners.
            if (EjbRelationshipRole.MULTIPLICITY_MANY.equals(roles[other].getMultiplicity())) {
                roleReps[i] = new MultiRelationshipRoleRep(this, roles[i]);
            } else {
                roleReps[i] = new MonoRelationshipRoleRep(this, roles[i]);
            }

            // Identity comparison of layouts; if both roles share the table, the later index wins.
            if (roles[i].getRoleSource().getTableLayout() == foreignKeyTable) {
                keySide = i;
            }
        }
        initialized = true;
    }



    /**
     * Identity test: any rep other than roleReps[0] yields roleReps[0].
     */
    final private RelationshipRoleRep other(RelationshipRoleRep roleRep)
    {
        return  (roleRep == roleReps[0]) ? roleReps[1] : roleReps[0];
    }




    
    /**
     * Calls init first, so views can be requested before anyone initializes the relation
     * explicitly. Roles are matched by identity, and an unknown role is logged and gives null.
     */
    final private RelationshipRoleRep getRoleRepFor(EjbRelationshipRole role)
    {
        init();

        if (roleReps[0].role == role) {
            return roleReps[0];
        }
        if (roleReps[1].role == role) {
            return roleReps[1];
        }

        log.error(new StringBuffer("Unknown role: ").append(role).toString());
        return null;
    }





    /**
     * The cast throws ClassCastException if the rep for this role is a mono rep.
     */
    public MultiRelationView getMultiView(EjbRelationshipRole role)
    {
        return (MultiRelationView) getRoleRepFor(role);
    }





    public MonoRelationView getMonoView(EjbRelationshipRole role)
    {
        return (MonoRelationView) getRoleRepFor(role);
    }






    /**
     * roleRep must be a MultiRelationView; the collection reads and writes through it for the
     * given source key.
     */
    public Collection getCollectionView(RelationshipRoleRep roleRep, KeyValue source)
    {
        return new PersistentCollection((MultiRelationView) roleRep, source);
    }





    public Set  getSetView(RelationshipRoleRep roleRep, KeyValue source)
    {
        return new PersistentSet((MultiRelationView) roleRep, source);
    }






    /**
     * Moves every row whose foreign key equals oldSource so that it references newSource instead.
     */
    public void reassign(RelationshipRoleRep roleRep, KeyValue oldSource, KeyValue newSource)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("reassign, old: ").append(oldSource).append(", new: ").append(newSource).toString());

        //If the two reassignment args are the same, there's nothing to
        //do:
        if (oldSource.equals(newSource)) {
            if (log.isDebugEnabled()) log.debug("Ignoring meaningless reassignment");
            return;
        }

        //check that the role-rep is not on the key side of the
        //relation.
        if (roleReps[keySide] == roleRep) {
            log.error("reassign on wrong side of relation");
        }


        //Disconnect the new source from any existing relation(s).
        disconnect(roleRep,
                   newSource
                   );


        int[] fieldIndices = getTableKey().getFieldIndices();
        Object[] fieldValues = newSource.getFieldValues();
        // Turns the old source key into foreign-key form so it matches the foreign-key columns in
        // the WHERE clause.
        KeyValue updateKey = getTableKey().createKeyValue(oldSource);
        try {
            if (reassignUpdateCall == null) {
                reassignUpdateCall = tableView.prepareUpdate(fieldIndices, updateKey.getKey());
            }
            // SET values come first, then WHERE values: oldSource {7} and newSource {9} give
            // parameters {9, 7}.
            reassignUpdateCall.call(arrayJoin(fieldValues, updateKey.getFieldValues()));
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }
    }





    /**
     * Writes the non-key side's key into the foreign-key columns of the key-side row, whichever
     * side the caller started from.
     */
    public void connect(RelationshipRoleRep roleRep, KeyValue source, KeyValue destination, boolean disconnect)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("connect, source: ").append(source).append(", destination: ").append(destination).toString());

        KeyValue keySideKV;
        KeyValue nonKeySideKV;


        // Sorts source and destination so the update always targets the row that owns the foreign
        // key.
        if (roleReps[keySide] == roleRep) {
            keySideKV = source;
            nonKeySideKV = destination;
        } else {
            keySideKV = destination;
            nonKeySideKV = source;
        }

        //The key-side update always requires an SQL update:
        try {
            // Optionally detaches every row that currently references the non-key side, keeping a
            // single-valued link single before the new one is written.
            if (disconnect) {
                disconnect(roleReps[(keySide == 0) ? 1 : 0],
                           nonKeySideKV
                           );
            }



            //Create the parameters for the update call.
            int[] fieldIndices = getTableKey().getFieldIndices();
            Object[] fieldValues = nonKeySideKV.getFieldValues();

            if (connectUpdateCall == null) {
                connectUpdateCall = tableView.prepareUpdate(fieldIndices, keySideKV.getKey());
            }

            // Example: key-side row {3} linked to destination {5} runs with parameters {5, 3}.
            int rowCount = connectUpdateCall.call(arrayJoin(fieldValues, keySideKV.getFieldValues())).count();

            // Zero rows means no key-side row with that key exists.
            if (rowCount == 0) {
                throw new IllegalArgumentException("No rows affected");
            }
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }

    }





    /**
     * Nulls the foreign key of one key-side row; true only when exactly one row changed.
     */
    public boolean disconnect(RelationshipRoleRep roleRep, KeyValue source, KeyValue destination)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("disconnect, source: ").append(source).append(", destination: ").append(destination).toString());

        try {
            //determine the value used to key the update. Named
            //differently to indicate that it is not necessarily the
            //`source' argument
            KeyValue updateKey;

            // The key-side value, whether it arrived as source or destination, identifies the row
            // to clear.
            if (roleReps[keySide] == roleRep) {
                updateKey = source;
            } else {
                updateKey = destination;
            }

            //create an array of nulls to overwrite the old data:
            Object[] nullValues = new Object[getTableKey().getFieldIndices().length];

            if (disconnectUpdateCall1 == null) {
                disconnectUpdateCall1 = tableView.prepareUpdate(getTableKey().getFieldIndices(), updateKey.getKey());
            }

            int rowCount = disconnectUpdateCall1.call(arrayJoin(nullValues, updateKey.getFieldValues())).count();

            // More than one row is logged and reported as false, as is zero rows.
            if (rowCount > 1) {
                log.error(new StringBuffer("Unexpected row count: ").append(rowCount).toString());
            }

            if (rowCount == 1) {
                return true;
            } else {
                return false; 
            }
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }

    }






    /**
     * Clears all of source's links: on the key side its own foreign key, otherwise every row whose
     * foreign key matches source.
     */
    public void disconnect(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("disconnect, source: ").append(source).toString());

        try {
            //create an array of nulls to overwrite the old data:
            Object[] nullValues = new Object[getTableKey().getFieldIndices().length];
 
            if (roleReps[keySide] == roleRep) {

                if (disconnectUpdateCall2 == null) {
                    disconnectUpdateCall2 = tableView.prepareUpdate(getTableKey().getFieldIndices(), source.getKey());
                }

                disconnectUpdateCall2.call(arrayJoin(nullValues, source.getFieldValues()));
            } else {

                if (disconnectUpdateCall3 == null) {
                    disconnectUpdateCall3 = tableView.prepareUpdate(getTableKey().getFieldIndices(), getTableKey());
                }

                // Converts source's key into foreign-key form for the WHERE values.
                KeyValue updateKey = getTableKey().createKeyValue(source);
                disconnectUpdateCall3.call(arrayJoin(nullValues, updateKey.getFieldValues()));
            }

        } catch (SQLException ex) {
            throw new EJBException(ex);
        }
    }






    /**
     * Returns a stub for the single partner of source, or null when there is none.
     */
    public Object getDestination(RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("getDestination, source: ").append(source).toString());

        try {
            // Key side: reads the foreign-key columns of source's own row.
            if (roleReps[keySide] == roleRep) {
                if (getDestinationSelectCall1 == null) {
                    getDestinationSelectCall1 = tableView.prepareSelectUnique(getTableKey().getFieldIndices(), source.getKey());
                }

                Iterator result = getDestinationSelectCall1.call(source).iterator();
                Object[] fields = (Object[]) result.next();

                // A foreign key whose columns are all null marks an absent relation.
                boolean isNullRelation = true;
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] != null) {
                        isNullRelation = false;
                        break;
                    }
                }
                if (isNullRelation) {
                    return null;
                }
                    
                //create a PK with this and the table's other PK:
                KeyValue destPK;
                // The foreign-key fields are turned into a key value, then into the opposite
                // component's primary key.
                destPK = other(roleRep).primaryKey.createKeyValue(getTableKey().createKeyValue(fields));

                if (log.isDebugEnabled()) {
                    for (int i = 0; i < fields.length; i++) {
                        log.debug(new StringBuffer("field: ").append(fields[i]).toString());
                    }
                    log.debug(new StringBuffer("destPK: ").append(destPK).toString());
                }

                return key2obj(other(roleRep).component, destPK);
            } else {
                // Non-key side: finds the row whose foreign key equals source and reads its
                // primary-key columns.
                KeyValue destFK;
                destFK = getTableKey().createKeyValue(source);

                if (getDestinationSelectCall2 == null) {
                    getDestinationSelectCall2 = tableView.prepareSelectUnique(roleReps[keySide].primaryKey.getFieldIndices(),
                                                                                 destFK.getKey()
                                                                                 );
                }

                Iterator result = getDestinationSelectCall2.call(destFK).iterator();
                if (!result.hasNext()) {
                    //No corresponding destination found:
                    return null;
                }

                Object[] fields = (Object[]) result.next();

                //create a PK with this and the table's other FK:
                KeyValue destPK = other(roleRep).primaryKey.createKeyValue(fields);

                if (log.isDebugEnabled()) {
                    for (int i = 0; i < fields.length; i++) {
                        log.debug(new StringBuffer("field: ").append(fields[i]).toString());
                    }
                    log.debug(new StringBuffer("destPK: ").append(destPK).toString());
                }

                return key2obj(other(roleRep).component, destPK);
            }
        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (Exception ex) {
            log.error("getDestination", ex);
            throw new EJBException(ex);
        }
    }





    /**
     * Valid only from the non-key side, where several rows may reference source. Rows are turned
     * into stubs lazily, one per next call.
     */
    public Iterator iterator(final RelationshipRoleRep roleRep, final KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("iterator, source: ").append(source).toString());

        if (roleReps[keySide] == roleRep) {
            throw new IllegalArgumentException("iterator called on wrong side of relation");
        }

        try {

            //create a fk from the source pk:
            KeyValue destFK = getTableKey().createKeyValue(source);

            // The opposite role's primary key decides which columns are selected and how each row
            // becomes a key value.
            final TableKey resultKey = other(roleRep).primaryKey;

            if (iteratorSelectCall == null) {
                iteratorSelectCall = tableView.prepareSelect(destFK.getKey(), resultKey.getFieldIndices());
            }

            final Iterator result = iteratorSelectCall.call(destFK).iterator();

            
            return new Iterator() {
                    public boolean hasNext()
                    {
                        return result.hasNext();
                    }

                    // Each failure while building a stub surfaces as an EJBException from next.
                    public Object  next()
                    {
                        try {
                            Object[] fields = (Object[]) result.next();

                            //Create a pk from this and the table's other FK:
                            KeyValue kv = resultKey.createKeyValue(fields);

                            return key2obj(other(roleRep).component, kv);
                        } catch (Exception ex) {
                            if (log.isDebugEnabled()) log.debug("Nested exception: ", ex);
                            throw new EJBException(ex);
                        }
                    }

                    // Removal is not supported; relationships change through connect and
                    // disconnect.
                    public void    remove()
                    {
                        throw new UnsupportedOperationException();
                    }


            };
              
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }
    }





    /**
     * Counts rows whose foreign key equals source; rejected on the key side, where at most one
     * partner exists.
     */
    public int count(final RelationshipRoleRep roleRep, KeyValue source)
    {
        if (log.isDebugEnabled()) log.debug(new StringBuffer("count, source: ").append(source).toString());

        if (roleReps[keySide] == roleRep) {
            throw new IllegalArgumentException("count called on wrong side of relation");
        }

        try {
            KeyValue destFK;
            destFK = getTableKey().createKeyValue(source);

            if (countCall == null) {
                countCall = tableView.prepareCount(destFK.getKey());
            }

            int count = countCall.call(destFK).count();
            if (log.isDebugEnabled()) log.debug(new StringBuffer("Count: ").append(count).toString());
            return count;
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }
    }



    /**
     * Builds a local stub for the entity with the given key, using the invocation block bound to
     * the current thread.
     */
    Object key2obj(EjbCmpEntityComponent comp, KeyValue keyVal) throws Exception
    {
        // Look up the current invocation block through the thread.
        EjbInvocationBlock ib = (EjbInvocationBlock) EjbInvocationBlock.currentEjbInvocationBlock.get();

        // The block supplies the MOP and the transaction the stub is bound to.
        MOP mop = ib.getMOP();
        
        // Create an EJB id
        EjbID ejbID = mop.createEntityInstanceID((MOPEjbCmpEntityComponent) comp, keyVal.toPrimaryKey());

        
        //create local stub
        Object ejbObj = null;
        if (log.isDebugEnabled()) log.debug("creating local stub");
        // A failed stub creation is logged, recorded on the invocation block as a CreateException,
        // and null is returned.
        try {
            ejbObj = mop.createLocalStub(ejbID, comp.getLocalInterfaceClass(), ib.getTransaction());
        } catch (Exception e) {
            log.error(new StringBuffer("Unable to create local-stub for ").append(comp.getName()).toString(), e);
            ib.setSystemException(new CreateException(  new StringBuffer("Unable to create local-stub for ").append(comp.getName()).append(": ").append(e.getMessage()).toString()));
        }

        return ejbObj;
    }






    /**
     * Concatenates a1 then a2, for example {9} and {7} give {9, 7}; callers use it to put SET
     * values before WHERE values.
     */
    static Object[] arrayJoin(Object[] a1, Object[] a2)
    {
        Object[] result = new  Object[a1.length + a2.length];
        System.arraycopy(a1, 0, result, 0, a1.length);
        System.arraycopy(a2, 0, result, a1.length, a2.length);
        return result;
    }


}
