/*
 * Declares the management view of the JDBC resource. It lists data sources, pools, CMP type
 * mappings and drivers, each with a separate Names variant. It also offers factory operations that
 * return a string for the created object, a driver scan, and the default CMP data types and
 * functions as Properties.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.management.JMException;

/**
 * Management interface of the JDBC resource (j2eeType=JDBCResource).
 */
public interface JDBCResourceMOMBean extends J2EEManagedObject
{
	public String[] getJdbcDataSources() throws JMException;

	public String[] getJdbcDataSourceNames() throws JMException;

	public String[] getjdbcDataSources() throws JMException;

	public String[] getJdbcPooledDataSources() throws JMException;

	public String[] getJdbcPooledDataSourceNames() throws JMException;

	public String[] getCMPTypeMappings() throws JMException, RemoteException;

	public String[] getCMPTypeMappingNames() throws JMException, RemoteException;

	public String[] getJdbcDrivers() throws JMException, RemoteException;

	public String[] getJdbcDriverNames() throws JMException, RemoteException;

	public String[] getjdbcDrivers() throws JMException, RemoteException;

	/**
	 * cmpTypeMapping names a mapping that the data source implementation looks up when it is
	 * loaded and binds under jndiName; an unknown name only logs a warning there.
	 */
	public String createJdbcDataSource(String name, String description, String jndiName,
			Properties dataSourceLoaderProperties, Properties dataSourceProperties,
			String cmpTypeMapping) throws Exception;

	public String createPooledDataSource(String name, String description, String poolJndiName,
			String jndiName, int maxConnections, int connectionTestInterval,
			String connectionTestStatement) throws Exception;

	public String createCMPTypeMapping(String name, String description, Properties typesMap)
			throws Exception;

	public void scanForJdbcDrivers();

	public Properties getDefaultCMPTypeMappingDataTypes() throws RemoteException;

	public Properties getDefaultCMPTypeMappingFunctions() throws RemoteException;
}
