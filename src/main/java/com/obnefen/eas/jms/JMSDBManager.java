/*
 * Persists a JMS provider's queue messages, topic messages, per-subscriber topic deliveries and
 * durable subscriptions in four relational tables reached through a DataSource found by JNDI name.
 * At startup createTables builds DDL from the DataSource's CMP type map, then checks each table's
 * columns and drops and recreates any table that is missing or does not match. Most single-purpose
 * operations run inside a Block passed to perform, which opens a connection, runs the block and
 * closes whatever JDBC objects the block left in its fields. The insert and delete helpers instead
 * take a caller's Connection and leave it open, so the caller controls its lifetime and any
 * transaction. The getMax methods read the highest stored ids, starting at 0 for empty tables.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.api.container.NamingService;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * All database access is centralized in this class.
 */

class JMSDBManager {
	/**
	 * Shared by all instances and by the anonymous Block subclasses, which log through it
	 * directly.
	 */
	static Category log = Category.getInstance(JMSDBManager.class.getName());

	NamingService nameService;
	/**
	 * Supplies the DataSource name, credentials and naming service used to reach the database.
	 */
	JMSProviderImpl provider;
	/**
	 * Captured at construction and used only to turn stored destination names back into topics
	 * when subscriptions are loaded.
	 */
	JMSDestinationManager dmanager;
	/**
	 * Cached after the first successful JNDI lookup in getDataSource and reused for every later
	 * connection.
	 */
	DataSource dataSource;

	// -- Constants --

	/**
	 * Common prefix of the data type property names.
	 */
	private static final String PROPERTY_PREFIX = "obnefen.jms.";

	/**
	 * Property name for the type used for LONG fields in the database
	 * (corresponds to java.lang.Long in a CMP-definition).
	 */
	private static final String PROPERTY_DATATYPE_LONGTYPE = PROPERTY_PREFIX
			+ "DataType.LongType";

	/**
	 * Property name for the type used for BINARY fields in the database
	 * (corresponds to java.io.Serializable in a CMP-definition).
	 */
	private static final String PROPERTY_DATATYPE_BINARYTYPE = PROPERTY_PREFIX
			+ "DataType.BinaryType";

	/**
	 * Property name for the type used for short STRING fields in the database
	 * (corresponds to java.lang.String in a CMP-definition).
	 */
	private static final String PROPERTY_DATATYPE_STRINGTYPE = PROPERTY_PREFIX
			+ "DataType.StringType";

	/**
	 * Property name for the type used for long STRING fields in the database
	 * (corresponds to java.lang.String in a CMP-definition).
	 */
	private static final String PROPERTY_DATATYPE_LONGSTRINGTYPE = PROPERTY_PREFIX
			+ "DataType.LongStringType";

	/**
	 * Property name for the type used for BIT fields in the database
	 * (corresponds to java.lang.Boolean in a CMP-definition).
	 */
	private static final String PROPERTY_DATATYPE_BITTYPE = PROPERTY_PREFIX
			+ "DataType.BitType";

	/**
	 * The table and index names below are computed once during class initialization, so assigning
	 * PREFIX later does not rename them.
	 */
	static String PREFIX = "JMS";
	static String JMS_TMESSAGES = PREFIX + "_TMSG";
	static String JMS_QMESSAGES = PREFIX + "_QMSG";
	static String JMS_SUBSCRIPTIONS = PREFIX + "_TSUBS";
	static String JMS_DELIVERABLES = PREFIX + "_TDELS";
	static String JMS_INDEX_TMESSAGES = JMS_TMESSAGES + "_IDX";
	static String JMS_INDEX_QMESSAGES = JMS_QMESSAGES + "_IDX";
	static String JMS_INDEX_DELIVERABLES = JMS_DELIVERABLES + "_IDX";

	// -- DBMS-specific constants --

	private static String LONGTYPE;
	/**
	 * Filled by initStrings from the CMP type map; they stay null, and the DDL strings built from
	 * them stay null, until createTables has run.
	 */
	private static String BINARYTYPE;
	private static String STRINGTYPE;
	private static String LONGSTRINGTYPE;
	private static String BITTYPE;

	// -- DDL Statements --

	static String CREATE_TABLE_TMESSAGES;
	/**
	 * Shared static state: each createTables call on any instance rebuilds these strings.
	 */
	static String CREATE_TABLE_QMESSAGES;
	static String CREATE_INDEX_TMESSAGES; // optional
	static String CREATE_INDEX_QMESSAGES; // optional
	static String CREATE_TABLE_DELIVERABLES;
	static String CREATE_INDEX_DELIVERABLES; // optional
	static String CREATE_TABLE_SUBSCRIPTIONS;

	/**
	 * The destination manager is read from the provider immediately, so the provider must already
	 * have one when this manager is built.
	 */
	JMSDBManager(JMSProviderImpl provider) {
		this.provider = provider;
		this.dmanager = provider.getDestinationManager();
	}

	// -- Support --
	void validateOrCreate(final String tableName, final String createString,
			final String columnNames[]) throws JMSException {

		// The first block only inspects the table; run returns the Boolean.TRUE or Boolean.FALSE
		// constants, which is why the identity comparison further down is enough to tell them
		// apart.
		Boolean CHECK_OK = (Boolean) perform(new Block() {
			Object run() throws SQLException {
				int i, j;

				// Stored in the block's stmt field so perform closes it when the block ends.
				this.stmt = con.createStatement();

				// Get ResultSetMetaData
				ResultSetMetaData rsm;
				try {
					String query = "SELECT * FROM " + tableName;
					ResultSet rs = this.stmt.executeQuery(query);
					rsm = rs.getMetaData();
				} catch (SQLException e) {
					// Any SQLException from the probe query counts as a missing table, not only a
					// genuine "no such table" error.
					log.debug("Table " + tableName + " does not exist");
					return Boolean.FALSE;
				}

				// check that number of columns are as expected
				int count = rsm.getColumnCount();
				// A table with one extra or one missing column fails here before names are
				// compared, and is then dropped and recreated.
				if (count != columnNames.length) {
					log.error("table " + tableName + " has unexpected number of columns");
					return Boolean.FALSE;
				}

				// make a boolean array, one slot for each expected column
				boolean[] seen = new boolean[count];

				// iterate over expected columns.
				// if expected column is present in database table then set a
				// flag in the 'seen' array
				for (i = 0; i < count; i++) {
					// get an exptected column name
					String exColumnName = columnNames[i];
						
					// iterate over actual columns in the database table
					for (j = 0; j < count; j++) {
						// JDBC column indexes start at 1, hence the offset. Names match ignoring
						// case, so a table reported with columns msgid, destname and message still
						// passes the check for the first two tables.
						String dbColName = rsm.getColumnName(1 + j);
						if (exColumnName.equalsIgnoreCase(dbColName)) {
							seen[i] = true;
							break;
						}
					}
				}

				// check if all expected columns were present
				boolean ok = true;
				// Every missing column is logged, not only the first, before the table is
				// rejected.
				for (i = 0; i < count; i++)
					if (seen[i] == false) {
						log.error("table " + tableName + " has no column " + columnNames[i]);
						ok = false;
					}

				if (ok == false)
					return Boolean.FALSE;

				return Boolean.TRUE;
			}
		});

		// if table was OK then we're done
		if (CHECK_OK == Boolean.TRUE)
			return;

		// A table that fails the check is dropped together with its rows and rebuilt from
		// createString.
		perform(new Block() {
			Object run() throws SQLException {
				this.stmt = con.createStatement();
				try {
					// A failed drop is ignored so that a table that never existed can still be
					// created.
					stmt.executeUpdate("DROP TABLE " + tableName);
				} catch (SQLException e) {
					// ignore since the table may not exist
				}

				// recreate it
				stmt.executeUpdate(createString);
				return null;
			}
		});
	}

	// -- Connection --

	DataSource getDataSource() throws JMSException {
		// The lookup happens only while the cache is empty, so a failed lookup is retried on the
		// next call.
		if (dataSource == null)
			try {
				String datasourceName = provider.getDataSourceName();
				NamingService ns = provider.getNamingService();
				dataSource = (DataSource) ns.lookup(datasourceName);
			} catch (NamingException ex) {
				throw Util.translate(ex);
			}
		return dataSource;
	}

	Connection getConnection() throws SQLException, JMSException {
		String user = provider.getDataSourceUser();
		String pass = provider.getDataSourcePassword();
		// Explicit credentials are used only when both the user and the password are configured;
		// if either is null the DataSource's default connection is requested.
		if (user != null && pass != null) {
			return getDataSource().getConnection(user, pass);
		} else
			return getDataSource().getConnection();
	}

	// -- Message Deliveries --

	public PreparedStatement prepareInsertDeliverable(Connection con) throws SQLException {
		// The parameter order MSGID, CID, SUBID follows the column order of the deliverables table
		// built in initStrings.
		String sql ="INSERT INTO "+JMS_DELIVERABLES+" VALUES (?, ?, ?)";
		return con.prepareStatement(sql);
	}
	
	/**
	 * Each call executes its own insert immediately with executeUpdate rather than queuing a JDBC
	 * batch; the row links the message id to the delivery's CID and its subscription's SUBID.
	 */
	public void batchInsertDeliverable(PreparedStatement ps, JMSTopicDelivery delivery) throws SQLException {
		JMSWireMessage msg = delivery.getJMSWireMessage();
		ps.setLong(1, msg.getMSGID());
		ps.setLong(2, delivery.getCID());
		ps.setLong(3, delivery.getTopicSubscription().getSUBID());
		ps.executeUpdate();
	}
		
 	/**
 	 * Parameters are MSGID, DESTNAME and MESSAGE, in the column order of the topic message table.
 	 */
 	PreparedStatement prepareInsertTopicMessage(Connection con) throws SQLException {
		return con.prepareStatement(
				"INSERT INTO "+JMS_TMESSAGES+" VALUES (?, ?, ?)");
	}
	
 	PreparedStatement prepareInsertQueueMessage(Connection con) throws SQLException {
		return con.prepareStatement(
				"INSERT INTO "+JMS_QMESSAGES+" VALUES (?, ?, ?)");
	}

	/**
	 * The message is stored as its serialized bytes under its destination name, which
	 * getQueueMessages later filters on.
	 */
	void batchInsertQueueMessage(PreparedStatement ps, JMSWireMessage m) throws SQLException, JMSException {
		ps.setLong(1, m.getMSGID());
		ps.setString(2, m.jms_destination.getName());
		ps.setBytes(3, m.getBytes());
		ps.executeUpdate();
	}
	
	void batchInsertTopicMessage(PreparedStatement ps, JMSWireMessage m) throws SQLException, JMSException {
		ps.setLong(1, m.getMSGID());
		ps.setString(2, m.jms_destination.getName());
		ps.setBytes(3, m.getBytes());
		ps.executeUpdate();
	}

	void execute(PreparedStatement ps) {
	}
	
	/**
	 * The WHERE clause is a chain of literal comparisons; for cids {5, 9} it reads "CID = 5 OR CID
	 * = 9". The caller's connection is not closed here, only the statement.
	 */
	void deleteTopicDeliverables(Connection con, long[] cids) throws JMSException {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM " + JMS_DELIVERABLES + " " + " WHERE ");
		for (int i = 0; i < cids.length; i++) {
			if (i != 0)
				sb.append(" OR ");
			sb.append("CID = ");
			sb.append(cids[i]);
		}

		String statement = null;
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			stmt.executeUpdate(sb.toString());

			// remove topic messages that no longer have any deliverables
			statement = "DELETE FROM " + JMS_TMESSAGES + " " + " WHERE "
					+ "MSGID NOT IN " + "   (SELECT DISTINCT MSGID "
					+ "    FROM " + JMS_DELIVERABLES + ")";
			// Runs after the deliverables are removed so that topic messages whose last delivery
			// was just deleted are removed as well.
			stmt.executeUpdate(statement);

		} catch (SQLException ex) {
			log.error("cannot delete messages", ex);
			// The SQLException is kept as the linked exception so callers can still reach the
			// database error.
			JMSException jex = new JMSException("cannot delete message");
			jex.setLinkedException(ex);
			throw jex;

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Opens and closes its own connection, returning every stored message for the queue's name; an
	 * empty array means the queue has no persisted messages.
	 */
	JMSWireMessage[] getQueueMessages(QueueImpl dest) throws JMSException {
		String destName = ((DestinationImpl) dest).getName();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ArrayList result = new ArrayList();
			ps = con.prepareStatement(
							"SELECT MSGID, MESSAGE FROM " + JMS_QMESSAGES + 
							"     WHERE DESTNAME = ?");
			ps.setString(1, destName);
			rs = ps.executeQuery();
			while(rs.next()) {
				byte[] messageData = rs.getBytes("MESSAGE");
				long msgId = rs.getLong("MSGID");
				// The message is rebuilt from its stored bytes together with the id from its MSGID
				// column.
				JMSWireMessage msg = JMSWireMessage.fromBytes(messageData, msgId);
				result.add(msg);
			}
			JMSWireMessage[] theResult = new JMSWireMessage[result.size()];
			result.toArray(theResult);
			return theResult;
		}
		catch(SQLException ex) {
			throw Util.translate("loading queue messages", ex);
		}
			finally {
			if(ps != null) {
				try { ps.close(); }
				catch(SQLException ex) {}
			}
			if(rs != null) {
				try { rs.close(); }
				catch(SQLException ex) {}
			}
			if(con != null) {
				try { con.close(); }
				catch(SQLException ex) {}
			}
		}
	}
	
	/**
	 * Rejects non-durable subscriptions before touching the database, since only durable ones have
	 * deliverable rows to reload.
	 */
	ArrayList getDurableDeliveries(JMSTopicSubscription sub) throws JMSException {
		String sql;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		if (!sub.isDurable()) throw new JMSException("subscription must be durable");
		
		try {
			con = getConnection();
			ArrayList result = new ArrayList();
			// Joins topic messages to deliverables on MSGID and keeps only the rows of this
			// subscription, so each result pairs a message body with its delivery CID.
			sql = 
				"SELECT "
					+ " CID,MESSAGE "
					+ " FROM "
					+ JMS_TMESSAGES
					+ ","
					+ JMS_DELIVERABLES
					+ " WHERE "
					+ "  "
					+ JMS_TMESSAGES
					+ ".MSGID = "
					+ JMS_DELIVERABLES
					+ ".MSGID"
					+ " AND"
					+ "  "
					+ JMS_DELIVERABLES
					+ ".SUBID = ? ";
			
			if (log.isDebugEnabled()) log.debug(sql);
			ps = con.prepareStatement(sql);
			ps.setLong(1, sub.getSUBID());
			rs = ps.executeQuery();
			while (rs.next()) {
				byte[] messageData = rs.getBytes("MESSAGE");
				JMSWireMessage msg = JMSWireMessage.fromBytes(messageData, sub
						.getSUBID());
				long cid = rs.getLong("CID");
				// The CID read from the row is carried into the delivery so it can later be passed
				// to deleteTopicDeliverables.
				result.add(new JMSTopicDelivery(sub, msg, cid));
			}
			return result;
		} catch (SQLException ex) {
			log.error("getDurableDeliveries", ex);
			throw Util.translate(ex);
		}
		finally {
			if(ps != null) {
				try { ps.close(); }
				catch(SQLException ex) {}
			}
			if(rs != null) {
				try { rs.close(); }
				catch(SQLException ex) {}
			}			
			if(con != null) {
				try { con.close(); }
				catch(SQLException ex) {}
			}
		}
	}

	/**
	 * Non-durable subscriptions have no subscription row, so only their deliverables are deleted;
	 * durable ones lose both.
	 */
	void unsubscribe(final JMSTopicSubscription sub, final boolean durable)
			throws JMSException {
		perform(new Block() {
			Object run() throws SQLException {
				final long SUBID = sub.getSUBID();

				try {
					if (durable) {
						// delete the subscription rec
						ps =
							con.prepareStatement("DELETE FROM " + JMS_SUBSCRIPTIONS
									+ " WHERE SUBID = ?");
						ps.setLong(1, SUBID);
						ps.executeUpdate();
					}
				} finally {
					// The first statement is closed here because the ps field is reused below, and
					// perform closes only the object left in that field.
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e) {
						}
				}

				ps =
					con.prepareStatement("DELETE FROM " + JMS_DELIVERABLES
							+ " WHERE SUBID = ?");
				ps.setLong(1, SUBID);
				ps.executeUpdate();

				// we may leave some messages in the topic message table, but
				// that does not matter much

				return null;
			}
		});
	}

	/**
	 * Null or empty id arrays return early, so no DELETE without conditions is ever sent. For ids
	 * {3, 7} the statement ends "WHERE MSGID=3 OR MSGID=7".
	 */
	void deleteQueueMessages(Connection con, long[] msgids) throws JMSException {

		if (msgids == null || msgids.length == 0)
			return;

		String statement = null;
		if (msgids != null && msgids.length > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM " + JMS_QMESSAGES + " WHERE ");
			for (int i = 0; i < msgids.length; i++) {
				if (i != 0)
					sb.append(" OR ");
				sb.append("MSGID=");
				sb.append(msgids[i]);
			}
			statement = sb.toString();
		}

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate(statement);
		} catch (SQLException ex) {
			log.error("cannot delete queue message", ex);
			throw Util.translate("cannot delete queue message", ex);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
	}

	// -- ID Generation --

	long getMaxMSGID() throws JMSException {
		// Taking the larger of the two maxima keeps message ids unique across both message tables;
		// for a topic maximum of 17 and a queue maximum of 42 the result is 42.
		Long result = (Long) perform(new Block() {
			Object run() throws SQLException {
				// the tables are queried one by one, since a join is empty
				// as soon as one of them is empty
				ps = con.prepareStatement("SELECT MAX(MSGID) FROM " + JMS_TMESSAGES);
				rs = ps.executeQuery();
				// MAX over an empty table returns one row holding SQL NULL, which getLong reports
				// as 0, so an empty table contributes 0.
				long maxValue = rs.next() ? rs.getLong(1) : 0L;
				// Closed before the fields are reused for the second query, because perform closes
				// only the last result set and statement.
				rs.close();
				ps.close();
				ps = con.prepareStatement("SELECT MAX(MSGID) FROM " + JMS_QMESSAGES);
				rs = ps.executeQuery();
				if (rs.next()) {
					maxValue = Math.max(maxValue, rs.getLong(1));
				}
				return new Long(maxValue);
			}
		});
		return result.longValue();
	}

	/**
	 * Returns 0 when the deliverables table is empty, since the NULL maximum reads as 0.
	 */
	long getMaxCID() throws JMSException {
		Long result = (Long) perform(new Block() {
			Object run() throws SQLException {
				ps = con.prepareStatement("SELECT MAX(CID) FROM " + JMS_DELIVERABLES);
				rs = ps.executeQuery();
				if (rs.next()) {
					long maxValue = rs.getLong(1);
					return new Long(maxValue);
				}
				return new Long(0L);
			}
		});
		return result.longValue();
	}

	/**
	 * Returns 0 when no durable subscriptions are stored, for the same reason as getMaxCID.
	 */
	long getMaxSUBID() throws JMSException {
		Long result = (Long) perform(new Block() {
			Object run() throws SQLException {
				ps =
						con.prepareStatement("SELECT MAX(SUBID) FROM "+JMS_SUBSCRIPTIONS);
					rs = ps.executeQuery();
					if (rs.next()) {
						long maxValue = rs.getLong(1);
						return new Long(maxValue);
					}
					return new Long(0L);
				}
			});
		return result.longValue();
	}

	// -- Durable Subscriptions --

	ArrayList loadDurableSubscriptions() throws JMSException {
		// Each row becomes a subscription marked durable, with its topic resolved by name through
		// the destination manager.
		final ArrayList result = new ArrayList();
		perform(new Block() {
			Object run() throws SQLException, JMSException {
				ps = con.prepareStatement("SELECT * FROM "+JMS_SUBSCRIPTIONS);
				rs = ps.executeQuery();
				while (rs.next()) {
					long SUBID = rs.getLong("SUBID");
					String clientID = rs.getString("CLIENTID");
					String name = rs.getString("NAME");
					String selector = rs.getString("SELECTOR");
					boolean noLocal = rs.getBoolean("NOLOCAL");
					String destName = rs.getString("DESTNAME");
					JMSTopicSubscription sub = new JMSTopicSubscription();
					sub.setSUBID(SUBID);
					sub.setClientID(clientID);
					sub.setName(name);
					sub.setSelector(selector);
					sub.setNoLocal(noLocal);
					sub.setDestination(dmanager.getTopic(destName));
					sub.setDurable(true);
					result.add(sub);
				}
				return null;
			}
		});
		return result;
	}

	void createDurableSubscription(final JMSTopicSubscription sub) throws JMSException {
		perform(new Block() {
			Object run() throws SQLException, JMSException {
				// The six parameters follow the subscription table's column order SUBID, CLIENTID,
				// NAME, SELECTOR, NOLOCAL, DESTNAME. A second subscription with the same client id
				// and name violates UNIQUE(CLIENTID,NAME), and the error reaches the caller as a
				// JMSException through perform.
				ps =
					con.prepareStatement("INSERT INTO "+JMS_SUBSCRIPTIONS+" VALUES"
							+ " (?, ?, ?, ?, ?, ?)");
				ps.setLong(1, sub.getSUBID());
				ps.setString(2, sub.getClientID());
				ps.setString(3, sub.getName());
				ps.setString(4, sub.getSelectorString());
				ps.setBoolean(5, sub.isNoLocal());
				ps.setString(6, sub.getDestination().getName());
				ps.executeUpdate();
				return null;
			}
		});
	}

	void updateDurableSubscription(final JMSTopicSubscription sub) throws JMSException {
		perform(new Block() {
			Object run() throws SQLException, JMSException {
				// Only the selector is rewritten; the other stored fields of the subscription stay
				// as they were.
				ps =
					con.prepareStatement("UPDATE "+JMS_SUBSCRIPTIONS
							+ " SET SELECTOR = ? " + " WHERE SUBID = ? ");
				ps.setString(1, sub.getSelectorString());
				ps.setLong(2, sub.getSUBID());
				ps.executeUpdate();
				return null;
			}
		});
	}

	// -- Template Methods

	class Block {
		/**
		 * Set by perform before run is called; run must not close it.
		 */
		Connection con;

		PreparedStatement ps;

		Statement stmt;

		ResultSet rs;

		/**
		 * Subclasses override this and leave any open JDBC objects in the fields so that perform
		 * can close them.
		 */
		Object run() throws SQLException, JMSException {
			return null;
		}
	}

	/**
	 * Returns whatever run returns. An SQLException is translated into a JMSException, while a
	 * JMSException thrown by run propagates unchanged. The finally block closes the result set,
	 * statement and connection whether run succeeds or fails.
	 */
	Object perform(Block block) throws JMSException {
		Object result = null;
		try {
			block.con = getConnection();
			result = block.run();

		} catch (SQLException ex) {
			throw Util.translate(ex);

		} finally {
			// Resources are closed in reverse order of creation, and each close failure is ignored
			// so that the remaining objects are still closed.
			if (block.rs != null)
				try {
					block.rs.close();
				} catch (SQLException e) {
				}
			if (block.ps != null)
				try {
					block.ps.close();
				} catch (SQLException e) {
				}
			if (block.stmt != null)
				try {
					block.stmt.close();
				} catch (SQLException e) {
				}
			if (block.con != null)
				try {
					block.con.close();
				} catch (SQLException e) {
				}
		}
		return result;
	}

	// -- Table creation

	void createTables() throws JMSException {
		// Must run first because the DDL strings passed below stay null until initStrings builds
		// them.
		initStrings();

		// Each expected-column list must name exactly the columns that the matching CREATE
		// statement defines, or the table fails validation and is recreated on every start.
		validateOrCreate(JMS_TMESSAGES, CREATE_TABLE_TMESSAGES, new String[] { "MSGID", "DESTNAME", "MESSAGE" });
		validateOrCreate(JMS_QMESSAGES, CREATE_TABLE_QMESSAGES, new String[] { "MSGID", "DESTNAME", "MESSAGE" });
		validateOrCreate(JMS_DELIVERABLES, CREATE_TABLE_DELIVERABLES, new String[] { "MSGID", "CID", "SUBID" });
		validateOrCreate(JMS_SUBSCRIPTIONS, CREATE_TABLE_SUBSCRIPTIONS, new String[] { "SUBID", "CLIENTID", "NAME", "SELECTOR", "NOLOCAL", "DESTNAME" });
	}

	private void initStrings() throws JMSException {
		String name = JMS_TMESSAGES;
		String name2 = JMS_QMESSAGES;
		String name3 = JMS_SUBSCRIPTIONS;
		String name4 = JMS_DELIVERABLES;
		String name_msgname = JMS_INDEX_TMESSAGES;
		String name_qmsgname = JMS_INDEX_QMESSAGES;
		String name_delname = JMS_INDEX_DELIVERABLES;

		// Create database specific types
		Map typeMap = getCMPTypeMap();
		// The map is keyed by Java class names, and every key read here must be present; a missing
		// entry leaves a null that fails at the trim calls below. Both string types come from the
		// same key.
		LONGTYPE = (String) typeMap.get("java.lang.Long");
		BINARYTYPE = (String) typeMap.get("java.io.Serializable");
		STRINGTYPE = (String) typeMap.get("java.lang.String");
		LONGSTRINGTYPE = (String) typeMap.get("java.lang.String");
		BITTYPE = (String) typeMap.get("java.lang.Boolean");

		// For a map value such as "BIGINT " this yields "BIGINT NOT NULL". The long string type
		// gets no NOT NULL, so the SELECTOR column accepts null.
		LONGTYPE = LONGTYPE.trim() + " NOT NULL";
		BINARYTYPE = BINARYTYPE.trim() + " NOT NULL";
		STRINGTYPE = STRINGTYPE.trim() + " NOT NULL";
		LONGSTRINGTYPE.trim();
		BITTYPE = BITTYPE.trim() + " NOT NULL";

		// Create DDL for creation of the tables
		CREATE_TABLE_TMESSAGES = "CREATE TABLE " + name + " ("
				+ "MSGID   " + LONGTYPE + "," + " DESTNAME " + STRINGTYPE
				+ "," + " MESSAGE " + BINARYTYPE + "," + " UNIQUE (MSGID))";

		CREATE_TABLE_QMESSAGES = "CREATE TABLE " + name2 + " ("
				+ "MSGID   " + LONGTYPE + "," + " DESTNAME " + STRINGTYPE
				+ "," + " MESSAGE " + BINARYTYPE + "," + " UNIQUE (MSGID))";

		CREATE_INDEX_TMESSAGES = "CREATE UNIQUE INDEX " + name_msgname + " ON "+ JMS_TMESSAGES + "(MSGID)";

		CREATE_INDEX_QMESSAGES = "CREATE UNIQUE INDEX " + name_qmsgname + " ON "+ JMS_QMESSAGES + "(MSGID)";

		// CID is the primary key, and UNIQUE (MSGID,SUBID) allows at most one delivery of a given
		// message per subscription.
		CREATE_TABLE_DELIVERABLES = "CREATE TABLE " + name4 + "(MSGID  " + LONGTYPE		+ ", " + 
					" CID    " + LONGTYPE + " PRIMARY KEY," + " SUBID  " + LONGTYPE + ","	+ " UNIQUE (MSGID,SUBID))";

		CREATE_INDEX_DELIVERABLES = "CREATE UNIQUE INDEX " + name_delname + " ON " + JMS_DELIVERABLES	+ "(CID)";

		// UNIQUE(CLIENTID,NAME) makes a client's durable subscription names distinct.
		CREATE_TABLE_SUBSCRIPTIONS = "CREATE TABLE " + name3 + "("
				+ "SUBID " + LONGTYPE + "," + " CLIENTID " + STRINGTYPE
				+ ", " + " NAME     " + STRINGTYPE + ", " + " SELECTOR "
				+ LONGSTRINGTYPE + "," + " NOLOCAL " + BITTYPE + "," + " DESTNAME "
				+ STRINGTYPE + "," + " UNIQUE(CLIENTID,NAME))";
	}

	// Find the CMP type map through the DataSource's getCMPTypeMap method
	@SuppressWarnings("unchecked")
	protected Map getCMPTypeMap() throws JMSException {
		// getMethod throws NoSuchMethodException when the DataSource has no such public method;
		// that, and any failure of the invoked method, reaches the catch block and becomes a
		// JMSException.
		Map typeMap = null;
		DataSource ds = getDataSource();
		try {
			// getCMPTypeMap is not part of javax.sql.DataSource, so it is looked up by reflection
			// on the concrete class. Any failure is logged and rethrown as a JMSException.
			Method m = ds.getClass().getMethod("getCMPTypeMap");
			if (m == null)
				log.error("DataSource has no getCMPTypeMap method");
			typeMap = (Map) m.invoke(ds);
		}
		catch (Exception e) {
			log.error("Getting CMP type map from DataSource " + ds, e);
			JMSException jex = new JMSException("cannot get CMP type map");
			jex.setLinkedException(e);
			throw jex;
		}
		return typeMap;
	}
}
