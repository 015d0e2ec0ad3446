/*
 * Persists EJB timers as rows of one JDBC table, keyed by container id, application name,
 * hex-encoded EJB id and timer id. init stores the naming and credential settings and then
 * immediately checks the table, creating it, or dropping and recreating it, when its columns
 * differ from the expected seven. Each insert, update, delete and query opens its own connection
 * through getConnection, which looks up the DataSource once and caches it. The info object is
 * stored as a four-byte length prefix followed by Java serialization, and is read back through an
 * object stream that resolves classes with the caller's class loader. Database errors are logged
 * rather than thrown to callers.
 */
package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.mop.DefaultEjbID;

import dk.allavan.corba.core.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * DAO for a EJB container's timers.  The timers are keyed on the combination of
 *  ContainerID, appName, EJBID and TimerID.
 */
public class ContainerTimerManagerDAO 
{
    private static final Category log = 
        Category.getInstance(ContainerTimerManagerDAO.class);

    // the NamingService object
    protected NamingService namingService;

    // the DataSource object
    protected DataSource dataSource;

    // the DataSource name
    protected String dataSourceName;

    // the DataSource user if not null
    protected String dataSourceUser;

    // the DataSource password if not null
    protected String dataSourcePassword;

    /**
     * Init the DAO.
     *
     * @param namingService NamingService object
     * @param dataSourceName  DataSourcename of the DB to persists the timers
     * @param dataSourceUser User of the DataSource
     * @param dataSourcePassword  Password of the DataSource
     */
    public void init(NamingService namingService,
		     String dataSourceName,
		     String dataSourceUser,
		     String dataSourcePassword) 
    {
	// All four fields must be set before validateOrCreate runs, because it reaches the database
	// through getConnection, which reads the name and credentials.
	this.namingService = namingService;
	this.dataSourceName = dataSourceName;
        this.dataSourceUser = dataSourceUser;
        this.dataSourcePassword = dataSourcePassword;
    
        // The table check runs on every init, so a table with a wrong column set is dropped and
        // recreated here, losing its stored timers.
        validateOrCreate(TABLE_NAME);
    }
    
    // the timers table
    static String TABLE_NAME = "EJB_TIMERS";
    // the timers table columns
    static String[] COLUMN_NAMES = new String[] {
	"containerID", "appName", "ejbId", "timerId", "expiration", "timerInterval", "info"
    };

    /**
     * Lookup timers of the container.
     *
     * @param containerID the container id
     * @param loader the classloader of the calling eqant application. 
     */
    public TimerInfo[] getTimers(String containerID, ClassLoader loader) 
    {
	Connection con = null;
	PreparedStatement stmt = null;
	ArrayList timers = new ArrayList();
	try {
	    con = getConnection();
	    // Only the container id filters the query, so timers of every application and EJB in that
	    // container are returned together.
	    stmt = con.prepareStatement(new StringBuffer()
					     .append("SELECT appName, ejbID, timerId, expiration, timerInterval, info ")
					     .append("FROM ").append(TABLE_NAME).append(" ")
					     .append("WHERE containerID = ?")
					     .toString());
	    stmt.setString(1, containerID);
	    ResultSet rs = stmt.executeQuery();
	    while (rs.next()) {
		TimerInfo timer = new TimerInfo();
		timer.setContainerID(containerID);
		timer.setAppName(rs.getString(1));
		String hex = rs.getString(2);
		// The column holds the hex string written by encodeEjbId; the loader lets DefaultEjbID
		// rebuild the id from the calling application's classes. A failure here jumps to the outer
		// catch and ends the loop, so only the rows read so far are returned.
		EjbID ejbId = decodeEjbId(hex, loader);
		timer.setEjbId(ejbId);
		timer.setTimerId(rs.getLong(3));
		timer.setExpiration(rs.getTimestamp(4));
		timer.setInterval(rs.getLong(5));
		// A ClassNotFoundException while decoding info is swallowed, so the timer is still added,
		// just without its info.
		try {
		    timer.setInfo(decodeInfo(rs.getBytes(6), loader));
		} catch (ClassNotFoundException ex) {
		    if (log.isDebugEnabled()) {
			    log.debug("Error decoding timer info: ", ex);
		    }
		}
		timers.add(timer);
 	    }
	}
        catch (Exception ex) 
        {
	    // Any failure is logged and not rethrown, so callers receive an empty or partial array
	    // instead of an exception.
	    log.error("Exception getting timers for containerID " + containerID, ex);
	}
	finally 
        {
	    if (stmt != null) {
		try { stmt.close(); } catch (SQLException ex) {}
	    }
	    if (con != null) {
		try { con.close(); } catch (SQLException ex) {}
	    }
	}

        // The list is copied into a typed array sized exactly to the rows read; with no rows this
        // is a zero-length array, never null.
        TimerInfo[] result = new TimerInfo[timers.size()];
        timers.toArray(result);
	return result;
    }

    /**
     * Create a timer.
     *
     * @param timer the timer
     */
    public void createTimer(TimerInfo timer) 
    {
	Connection con = null;
	PreparedStatement stmt = null;
	String insertCmd = new StringBuffer()
	    .append("INSERT INTO ")
	    .append(TABLE_NAME).append(" (containerID, appName, ejbID, timerId, expiration, timerInterval, info) ")
	    .append("VALUES(?, ?, ?, ?, ?, ?, ?)")
	    .toString();
	try {
	    con = getConnection();
	    stmt = con.prepareStatement(insertCmd);	
	    stmt.setString(1, timer.getContainerID());
	    stmt.setString(2, timer.getAppName());
	    // The id must be a DefaultEjbID, because only that type offers the byte form that is
	    // hex-encoded; the same encoding is used by update and remove, so their WHERE clauses
	    // match the stored string exactly.
	    stmt.setString(3, encodeEjbId((DefaultEjbID)timer.getEjbId()));
	    stmt.setLong(4, timer.getTimerId());
	    // Only the millisecond value of the expiration is copied into a new Timestamp for the
	    // column.
	    stmt.setTimestamp(5, new Timestamp(timer.getExpiration().getTime()));
	    stmt.setLong(6, timer.getInterval());
	    // The info goes into parameter 7 as a length-prefixed binary stream built by encodeInfo.
	    encodeInfo(timer.getInfo(), stmt, 7);
	    stmt.execute();
	}
        catch (Exception ex) 
        {
	    log.error("Exception creating timer for containerID " + timer.getContainerID(), ex);
	}
	finally 
        {
	    if (stmt != null) {
		try { stmt.close(); } catch (SQLException ex) {}
	    }
	    if (con != null) {
		try { con.close(); } catch (SQLException ex) {}
	    }
	}
    }

    // encode EjbID to string
    private static String encodeEjbId(DefaultEjbID ejbID) {
        // The key column stores the id as a hex string of its bytes, so equal ids give equal
        // strings and the primary key can compare them.
        return HexUtil.byteArrayToHex(ejbID.toByteArray());
    }
    
    // decode EjbID from string
    private static EjbID decodeEjbId(String hex, ClassLoader loader) throws Exception {
        byte[] bs = HexUtil.hexToByteArray(hex);
        return DefaultEjbID.fromByteArray(bs, loader);
    }
    
    /**
     * Update the timer.
     *
     * @param timer the timer
     */
    public void updateTimer(TimerInfo timer) 
    {
	Connection con = null;
	PreparedStatement stmt = null;
	// The WHERE clause repeats the four primary key columns; if no row matches, the statement
	// changes nothing and no error is reported.
	String updateCmd = new StringBuffer()
	    .append("UPDATE ")
	    .append(TABLE_NAME).append(" SET expiration = ?, timerInterval = ?, info = ? ")
	    .append("WHERE containerID = ? AND appName = ? AND ejbID = ? AND timerId = ?")
	    .toString();
	try 
        {
	    con = getConnection();
	    stmt = con.prepareStatement(updateCmd);	
	    // Parameter order follows the SQL text: the three SET values first, then the four key
	    // values.
	    stmt.setTimestamp(1, new Timestamp(timer.getExpiration().getTime()));
	    stmt.setLong(2, timer.getInterval());
	    encodeInfo(timer.getInfo(), stmt, 3);
	    stmt.setString(4, timer.getContainerID());
	    stmt.setString(5, timer.getAppName());
	    stmt.setString(6, encodeEjbId((DefaultEjbID)timer.getEjbId()));
	    stmt.setLong(7, timer.getTimerId());
	    stmt.execute();
	}
        catch (Exception ex) 
        {
	    log.error("Exception updating timer for containerID " + timer.getContainerID(), ex);
	}
	finally 
        {
	    if (stmt != null) {
		try { stmt.close(); } catch (SQLException ex) {}
	    }
	    if (con != null) {
		try { con.close(); } catch (SQLException ex) {}
	    }
	}
    }

    /**
     * Remove the timer.
     *
     * @param timer the timer
     */
    public void removeTimer(TimerInfo timer) 
    {
	Connection con = null;
	PreparedStatement stmt = null;
	// The key columns and their encoding match createTimer, so exactly the row inserted for this
	// timer is deleted.
	String deleteCmd = new StringBuffer()
	    .append("DELETE FROM ")
	    .append(TABLE_NAME).append(" WHERE containerID = ? AND appName = ? AND ejbID = ? AND timerId = ?")
	    .toString();
	try {
	    con = getConnection();
	    stmt = con.prepareStatement(deleteCmd);	
	    stmt.setString(1, timer.getContainerID());
	    stmt.setString(2, timer.getAppName());
	    stmt.setString(3, encodeEjbId((DefaultEjbID)timer.getEjbId()));
	    stmt.setLong(4, timer.getTimerId());
	    stmt.execute();
	}
        catch (SQLException ex) 
        {
	    log.error("Exception removing timer for containerID " + timer.getContainerID(), ex);
	}
	finally 
        {
	    if (stmt != null) {
		try { stmt.close(); } catch (SQLException ex) {}
	    }
	    if (con != null) {
		try { con.close(); } catch (SQLException ex) {}
	    }
	}
    }

    /**
     * Validate or create the table.
     *
     * @param TABLE_NAME the table name
     */
    void validateOrCreate(String TABLE_NAME) 
    {
	boolean dropTable = false;
	boolean createTable = false;

	Connection con = null;
	Statement stmt = null;
	try 
        {
	    con = getConnection();
	    stmt = con.createStatement();
	    // rsm stays null unless the SELECT succeeds; createTable is set in that case, so the
	    // column check below never reads a null rsm.
	    ResultSetMetaData rsm = null;;
	    // test table exists and determine column names
	    try 
            {
		// Any SQLException from this probe, not just a missing table, is taken to mean the table
		// must be created.
		ResultSet rs = stmt.executeQuery("SELECT * FROM "+TABLE_NAME);
		rsm = rs.getMetaData();
	    } 
            catch (SQLException ex) 
            {
		log.warn("Ejb timer table "+TABLE_NAME+" not found");
		createTable = true;
	    }

	    // validate the columns if the table exists
	    if (!createTable) {
		// Expected names are upper case because the column names from the metadata are upper-cased
		// before lookup, so case differences in the database do not count as mismatches.
		HashSet columnNames = new HashSet();
                columnNames.add("CONTAINERID");
                columnNames.add("APPNAME");
                columnNames.add("EJBID");
                columnNames.add("TIMERID");
                columnNames.add("EXPIRATION");
                columnNames.add("TIMERINTERVAL");
                columnNames.add("INFO");
		int count = rsm.getColumnCount();
		// The check needs exactly seven columns. Example: with column INFO renamed DATA, the count
		// is still 7, DATA is logged as unexpected, INFO stays in the set, and the table is
		// dropped and recreated.
		if (count == columnNames.size()) {
		    for (int i = 0; i < count; i++) 
                    {
			String dbColName = rsm.getColumnName(i+1);

			// Each matched column is removed from the set, so after the loop the set holds only
			// expected columns the table lacks.
			if (!columnNames.remove(dbColName.toUpperCase())) {
			    log.warn("Table " + TABLE_NAME + " has unexpected column " + dbColName);
			}
		    }
		    // log the expected columns not found in the table
		    for (Iterator i = columnNames.iterator(); i.hasNext(); ) 
                    {
			log.error("Table " + TABLE_NAME + " has no column " + i.next());
			dropTable = true;
		    }
		} 
                else 
                {
                    log.error("table " + TABLE_NAME+" has unexpected number of columns");
	            dropTable = true;
                }
	    }

	    // if table needs to be created, then create it
	    if (createTable || dropTable) 
            {
		// look up the column types from the CMP type map of the DataSource
		Map typeMap = getCMPTypeMap();
		if (typeMap == null) {
		    throw new SQLException("No CMP type map for datasource " + dataSourceName);
		}
		// The SQL column types come from the DataSource's type map, keyed by Java class names, so
		// the DDL follows whatever types the database uses for these classes.
		String LONGTYPE = (String)typeMap.get("java.lang.Long");
		String BINARYTYPE = (String)typeMap.get("java.io.Serializable");
		String STRINGTYPE = (String)typeMap.get("java.lang.String");
		String DATETYPE = (String)typeMap.get("java.util.Date");

		// The primary key covers the same four columns the update and delete statements use, so at
		// most one row exists per timer.
		String createTableCmd = new StringBuffer()
		    .append("CREATE TABLE ")
		    .append(TABLE_NAME).append(" ")
		    .append("(containerID ").append(STRINGTYPE).append(" NOT NULL, ")
		    .append("appName ").append(STRINGTYPE).append(" NOT NULL, ")
		    .append("ejbID ").append(STRINGTYPE).append(" NOT NULL, ")
		    .append("timerID ").append(LONGTYPE).append(" NOT NULL, ")
		    .append("expiration ").append(DATETYPE).append(" NOT NULL, ")
		    .append("timerInterval ").append(LONGTYPE).append(" NOT NULL, ")
		    .append("info ").append(BINARYTYPE).append(", ")
		    .append("CONSTRAINT ").append(TABLE_NAME).append("_PK PRIMARY KEY(containerID, appName, ejbID, timerId)")
		    .append(")")
		    .toString();
		// if table needs to be dropped, then drop it
		if (dropTable) 
                {
	            log.info("Dropping ejb timer table "  + TABLE_NAME);
		    // The drop must come before the create, because the new table has the same name.
		    stmt.executeUpdate("DROP TABLE "+TABLE_NAME);
	        }

		log.info("Creating ejb timer table "  + TABLE_NAME + ": " + createTableCmd);
		stmt.executeUpdate(createTableCmd);
	    }
	}
        catch (SQLException ex) 
        {
	    log.error("Exception validating table " + TABLE_NAME, ex);
	}
	finally 
        {
	    if (stmt != null) {
		try { stmt.close(); } catch (SQLException ex) {}
	    }
	    if (con != null) {
		try { con.close(); } catch (SQLException ex) {}
	    }
	}
    }
    
    // get the datasource
    DataSource getDataSource() 
    {
	// The lookup result is cached; if the lookup fails the field stays null and the lookup is
	// tried again on the next call.
	if (dataSource == null) 
        {
	    try 
            {
                dataSource = (DataSource)namingService.lookup(dataSourceName);
            } 
            catch (NamingException ex) 
            {
                log.error("Cannot lookup datasource " + dataSourceName, ex);
            }
        }

	return dataSource;
    }

    // get db connections
    Connection getConnection() throws SQLException 
    {
        String user = dataSourceUser;
        String pass = dataSourcePassword;
        DataSource ds = getDataSource();
        if (ds == null) {
            throw new SQLException("Cannot lookup datasource " + dataSourceName);
        }
        // Credentials are used only when both user and password are non-null; otherwise the
        // DataSource's default connection is requested.
        return (user != null && pass != null) ? 
            ds.getConnection(user, pass) : 
            ds.getConnection();
    }

    // get cmp type map from datasource
    protected Map getCMPTypeMap() 
    {
        DataSource ds = getDataSource();
        try 
        {
            // The method is found by reflection on the runtime DataSource class, because the
            // DataSource interface declares no such method; any failure is logged and null is
            // returned, which validateOrCreate turns into a SQLException.
            Method m = ds.getClass().getMethod("getCMPTypeMap");
            if (m == null) {
                log.error("DataSource has no getCMPTypeMap method");
            }
            return (Map)m.invoke(ds);
        } 
        catch (Exception ex) 
        {
            log.error("Getting CMP type map from DataSource " + ds, ex);
        }

        return null;
    }

    // write info to db. The info is a serializable object
    private void encodeInfo(Serializable info, 
                            PreparedStatement stmt, 
                            int index) throws IOException, SQLException 
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // XXX to prevent memory allocations, we write 4 dummy bytes and overwrite these 
        // when the object size has been determined.

        // Write a int as placeholder for the object size, this size does NOT
        // include the 4 size bytes
        baos.write(0);
        baos.write(0);
        baos.write(0);
        baos.write(0);
        // The object stream writes after the four placeholder bytes already in the buffer, so the
        // serialized data starts at offset 4.
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(info);
        out.close();
        
        byte[] bytes = baos.toByteArray();
        // The size excludes the four prefix bytes. Example: 300 bytes of serialized data make
        // baos.size() 304, size 300, and a prefix of 0, 0, 1, 44.
        int size = baos.size() - 4;
        // 4 bytes size
        bytes[0] = (byte)((size & 0xFF000000) >> 24);
        bytes[1] = (byte)((size & 0x00FF0000) >> 16);
        bytes[2] = (byte)((size & 0x0000FF00) >> 8);
        bytes[3] = (byte)((size & 0x000000FF));
        stmt.setBinaryStream(index, 
                             new ByteArrayInputStream(bytes), 
                             baos.size());
        
        if (log.isDebugEnabled()) {
            log.debug("Writing info field, size: " + baos.size() 
                      + ", encoded size: " + size);
        }
    }
    
    // read info from db. Return null or a serializable object
    private Serializable decodeInfo(byte[] bytes, 
                                    ClassLoader loader) throws Exception 
    {
        if (log.isDebugEnabled()) {
            log.debug("Fetching info field, length: " + bytes.length);
        }
        // The DataInputStream and the object stream share one underlying stream, so after readInt
        // consumes the four prefix bytes the object stream starts at the serialized data.
        InputStream bais = new ByteArrayInputStream(bytes);
        DataInput dIn = new DataInputStream(bais);
        int size = dIn.readInt();
        
        if (log.isDebugEnabled()) {
            log.debug("Encoded size: " + size);
        }
        
        // A stored size of zero means there is no object, and null is returned without reading
        // further.
        if (size == 0) {
            return null;
        }
        
        ObjectInputStream in = new TMObjectInputStream(bais, loader);
        return (Serializable)in.readObject();
    }
    
    /**
     * The special input stream used to load class from the classloader of the
     * calling Eqant application and not from the Eqant container. 
     */
    static class TMObjectInputStream extends ObjectInputStream 
    {
        private static final Category log = 
            Category.getInstance(TMObjectInputStream.class);
        
        protected ClassLoader classLoader;

        public TMObjectInputStream(InputStream in,
                                   ClassLoader classLoader) throws IOException 
        {
            super(in);
            this.classLoader = classLoader;
        }
        
        /**
         * Classes are loaded without being initialized when a loader is given; with a null loader,
         * Class.forName(name) falls back to the loader that defined this class.
         */
        protected Class resolveClass(ObjectStreamClass v) 
            throws IOException, ClassNotFoundException 
        {
            if (log.isDebugEnabled()) {
                log.debug("resolveClass " + v);
            }
            ClassLoader aLoader = classLoader;
            if (aLoader == null) {
                return Class.forName(v.getName());
            }
            
            return Class.forName(v.getName(), false, aLoader);
        }
    }
}
