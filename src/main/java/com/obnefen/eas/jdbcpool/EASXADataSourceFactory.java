package com.obnefen.eas.jdbcpool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory for the References made by EASXADataSource.getReference: gives the live
 * instance with the same instance id, or a new one built from the Reference.
 */
public class EASXADataSourceFactory implements ObjectFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
    throws Exception
  {
    if (!(obj instanceof Reference))
      return null;

    Reference ref = (Reference) obj;

    if (!EASXADataSource.class.getName().equals(ref.getClassName()))
      return null;

    return EASXADataSource.make(ref);
  }
}
