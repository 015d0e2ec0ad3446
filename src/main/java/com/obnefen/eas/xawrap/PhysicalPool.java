package com.obnefen.eas.xawrap;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides a pool of individual database connections that can be associated
 * with Xids. A connection returned by get has to be ready for transactional
 * use.
 */
public interface PhysicalPool {
	/**
	 * Must return a connection ready for commit or rollback by the XA layer.
	 */
	public Connection get() throws SQLException;

	public void release(Connection sub);
}
