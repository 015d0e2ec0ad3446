package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.xawrap.DataSourceXAWrapper;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.apache.log4j.Category;

/**
 * The data source loader named by the loader property "obnefen.loaderClassname". The loader
 * property "class" names a java.sql.Driver, an XADataSource or a DataSource:
 * <ul>
 * <li>a Driver becomes an EASXADataSource on the data source property "url", with the other data
 * source properties (user, password, ...) as connection properties, and the loader properties
 * ddh.max_connections, ddh.time_to_live, ddh.idle_time and ddh.prepared_statement_cache_size as
 * its limits (0 or absent: the obnefen.jdbcpool.* system properties);</li>
 * <li>an XADataSource or DataSource is instantiated and each data source property is set through
 * its bean setter; a DataSource is then wrapped as an XADataSource that connects as the data
 * source properties user and password.</li>
 * </ul>
 */
public class GenericDataSourceLoader
{
  static Category log = Category.getInstance(GenericDataSourceLoader.class.getName());

  public Object createDataSource(Properties loaderProperties, Properties dataSourceProperties)
    throws Exception
  {
    String className = loaderProperties.getProperty("class");

    if (className == null)
      throw new IllegalArgumentException("no data source class given");

    Class cls;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try
    {
      cls = Class.forName(className, true, loader != null ? loader : getClass().getClassLoader());
    }
    catch (ClassNotFoundException ex)
    {
      cls = Class.forName(className);
    }

    if (Driver.class.isAssignableFrom(cls))
    {
      Properties props = (Properties) dataSourceProperties.clone();
      String url = (String) props.remove("url");

      if (url == null)
        throw new IllegalArgumentException("no url given for driver " + className);

      return new EASXADataSource(className, url, props,
          Integer.parseInt(loaderProperties.getProperty("ddh.max_connections", "0")),
          Integer.parseInt(loaderProperties.getProperty("ddh.time_to_live", "0")),
          Integer.parseInt(loaderProperties.getProperty("ddh.idle_time", "0")),
          Integer.parseInt(loaderProperties.getProperty("ddh.prepared_statement_cache_size", "0")));
    }

    if (XADataSource.class.isAssignableFrom(cls))
    {
      return setProperties(cls.newInstance(), dataSourceProperties);
    }

    if (DataSource.class.isAssignableFrom(cls))
    {
      DataSourceXAWrapper wrapper = new DataSourceXAWrapper((DataSource) setProperties(cls.newInstance(), dataSourceProperties));

      // The wrapper opens its connections as roleName/password.
      String user = dataSourceProperties.getProperty("user");
      if (user != null)
      {
        wrapper.setRoleName(user);
        wrapper.setPassword(dataSourceProperties.getProperty("password", ""));
      }

      return wrapper;
    }

    throw new IllegalArgumentException(new StringBuffer(className)
        .append(" is neither a java.sql.Driver, a javax.sql.XADataSource nor a javax.sql.DataSource")
        .toString());
  }

  /**
   * Sets each property through the one-argument setter of that name (String, int, long or
   * boolean). Properties without a setter are logged and skipped.
   */
  protected Object setProperties(Object bean, Properties props) throws Exception
  {
    for (Iterator it = props.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      String value = props.getProperty(key);
      String setter = new StringBuffer("set")
          .append(Character.toUpperCase(key.charAt(0)))
          .append(key.substring(1))
          .toString();

      Method[] methods = bean.getClass().getMethods();
      Method method = null;
      for (int i = 0; i < methods.length && method == null; ++i)
      {
        if (methods[i].getName().equals(setter) && methods[i].getParameterTypes().length == 1)
          method = methods[i];
      }

      if (method == null)
      {
        log.warn(new StringBuffer("no setter for property ").append(key)
            .append(" on ").append(bean.getClass().getName()).toString());
        continue;
      }

      Class type = method.getParameterTypes()[0];
      Object arg = value;
      if (type == int.class || type == Integer.class)
        arg = Integer.valueOf(value);
      else if (type == long.class || type == Long.class)
        arg = Long.valueOf(value);
      else if (type == boolean.class || type == Boolean.class)
        arg = Boolean.valueOf(value);

      method.invoke(bean, new Object[] { arg });
    }

    return bean;
  }
}
