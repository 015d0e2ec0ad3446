/*
 * Reserves blocks of ids in the database and serves them from memory. The constructor finds or
 * builds the OBNEFEN_ID_GEN layout for the table's data source, caching it in a static map so
 * generators on one data source share it. It then prepares three calls keyed by the table name.
 * createId serves nextId until it reaches maxId; reserveIdInterval then reads the stored next_id
 * and writes it back raised by the reserve amount, or inserts a new row when none exists.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableManager;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.ejb.metamodel.MOPMetaModelFactory;
import com.obnefen.util.AggregateException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Hands out ints from blocks reserved in one shared OBNEFEN_ID_GEN table per data source, with one
 * row per table name. Ids are unique only while every allocation goes through this table.
 */
public class IdGenerator
{

    private static final Category log = Category.getInstance(IdGenerator.class);

    static HashMap dataSource2IdTable = new HashMap();

    static final String RESERVE_AMOUNT_PROP = "obnefen.cmp.idgen.reserve";
    /**
     * Block size, read once when the class loads; it is 100 when the property is unset or cannot
     * be parsed.
     */
    static int RESERVE_AMOUNT = 0;

    static
    {
        try
        {
            RESERVE_AMOUNT = Integer.parseInt(System.getProperty(RESERVE_AMOUNT_PROP,"100"));
        }
        catch (Exception ex)
        {
            log.warn("Could not parse int property \""+RESERVE_AMOUNT_PROP+"\": "+ex);
            RESERVE_AMOUNT = 100;
        }
    }

    /**
     * Ids from nextId up to but not including maxId are reserved and unused; both start at 0, so
     * the first createId reserves a block.
     */
    int nextId;
    int maxId = 0;
    TableLayout idTable;
    KeyValue pkKeyValue;
    String tableName;

    PreparedCall selectCall;
    PreparedCall insertCall;
    PreparedCall updateCall;


    /**
     * Create and initialize IdGenerator for the sepcifed table.
     */
    public IdGenerator(TableLayout table) throws SQLException, AggregateException
    {
        // Holding the shared map's lock across lookup, build and createTable means generators on
        // one data source end up with the same layout object.
        synchronized (dataSource2IdTable)
        {
            idTable = (TableLayout)dataSource2IdTable.get(table.getDataSourceJndiName());

            if (idTable == null)
            {

                MOPMetaModelFactory factory = new MOPMetaModelFactory(null);
                TableLayout _idTable = factory.createTableLayout();

                // Stored before it is filled in; other constructors wait on the lock, so none sees
                // it half built.
                dataSource2IdTable.put(table.getDataSourceJndiName(),_idTable);

                _idTable.setName("OBNEFEN_ID_GEN");
                _idTable.setDataSourceJndiName(table.getDataSourceJndiName());

                TableField nameColumn = factory.createTableField();
                nameColumn.setName("table_name");
                nameColumn.setMangledName("table_name");
                nameColumn.setJavaType(String.class);

                TableField idColumn = factory.createTableField();
                idColumn.setName("next_id");
                idColumn.setMangledName("next_id");
                idColumn.setJavaType(int.class);

                TableKey idPk = factory.createTableKey();
                idPk.setSimplePrimaryKeyClass(String.class);
                idPk.setFields(new TableField[] {nameColumn});
                idPk.setTargetTable(_idTable);



                _idTable.setPrimaryKey(idPk);
                _idTable.setModelElements(new ModelElement[] {nameColumn, idColumn, idPk});

                idTable = _idTable;
                                                // Create idTable in DB
                try
                {
                    ((TableManager)idTable).createTable();
                }
                catch (SQLException ex)
                {
                    // Left from an earlier run (createTable refuses an existing table): its rows
                    // go on handing out ids, as the installer goes on with existing entity tables.
                    log.warn("Failure creating table OBNEFEN_ID_GEN: " + ex);
                }
            }

            tableName = table.getName();
            TableKey idPk = idTable.getPrimaryKey();
            pkKeyValue = idPk.createKeyValue(tableName);

            // Column 0 is table_name and column 1 next_id, the order given to setModelElements:
            // select reads next_id by table name, update writes next_id by table name, insert
            // writes both.
            selectCall = idTable.getTableView().prepareSelectUnique(new int[] {1}, idPk);
            updateCall = idTable.getTableView().prepareUpdate(new int[] {1},idPk);
            insertCall = idTable.getTableView().prepareInsert(new int[] {0,1});


            if (log.isDebugEnabled()) log.debug("pkKeyValue: "+pkKeyValue);
        }
    }

    /**
     * Create a unique integer id.
     */
    public synchronized int createId() throws SQLException
    {
        // Trace with the default 100: the first call finds 0 == 0, reserves, and returns 0; the
        // next calls return 1 to 99; the call after that finds 100 == 100 and reserves the next
        // block.
        if (nextId == maxId) reserveIdInterval(RESERVE_AMOUNT);
        return nextId++;
    }


    private void reserveIdInterval(int amount) throws SQLException
    {
        if (log.isDebugEnabled()) log.debug("reserveInterval("+amount+"), pk: "+pkKeyValue);

        // Reads this table's stored next_id; a row means the block starts there, and no row means
        // this is the table's first block, starting at 0.
        Iterator result = selectCall.call(pkKeyValue).iterator();
        if (result.hasNext())
        {
            Object[] fields = (Object[])result.next();
            nextId = ((Integer)fields[0]).intValue();

            // Parameters follow the prepared update: the new next_id first, then the table name as
            // key. Example: stored 200 with amount 100 serves ids 200 to 299 and stores 300.
            updateCall.call(new Object[] {new Integer(nextId+amount),tableName});
        }
        else
        {
            nextId = 0;
            // Insert order is table_name, then next_id, so a new table stores amount and serves 0
            // to amount - 1.
            insertCall.call(new Object[] {tableName, new Integer(nextId + amount)});
        }

        maxId = nextId + amount;
    }
}
