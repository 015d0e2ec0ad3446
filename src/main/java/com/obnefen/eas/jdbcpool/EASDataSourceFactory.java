/*
 * Rebuilds an EASDataSource from a JNDI Reference whose addresses hold its settings as strings.
 * The connection test statement is optional. The CMP type mappings come from the JdbcPoolKernlet
 * instance, keyed by the XA data source JNDI name, and are null when no instance exists.
 */
package com.obnefen.eas.jdbcpool;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory for the References made by EASDataSource.getReference. The result uses
 * the pool registered in this JVM under the data source name.
 */
public class EASDataSourceFactory implements ObjectFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
    throws Exception
  {
    // Returning null tells JNDI that this factory does not handle the object.
    if (!(obj instanceof Reference))
      return null;

    Reference ref = (Reference) obj;

    if (!EASDataSource.class.getName().equals(ref.getClassName()))
      return null;

    String dataSourceName = (String) ref.get("dataSourceName").getContent();
    String xaDataSourceJndiName = (String) ref.get("xaDataSourceJndiName").getContent();

    RefAddr addr = ref.get("connectionTestStatement");
    String connectionTestStatement = addr == null ? null : (String) addr.getContent();

    // The limits are stored as decimal strings. A missing required address throws
    // NullPointerException, and a malformed number throws NumberFormatException.
    int maxConnections = Integer.parseInt((String) ref.get("maxConnections").getContent());
    int connectionTestInterval = Integer.parseInt((String) ref.get("connectionTestInterval").getContent());

    JdbcPoolKernlet kernlet = JdbcPoolKernlet.instance;

    return new EASDataSource(
        dataSourceName,
        xaDataSourceJndiName,
        maxConnections,
        connectionTestInterval,
        connectionTestStatement,
        kernlet == null ? null : (Properties) kernlet.getCMPTypeMappings().get(xaDataSourceJndiName));
  }
}
