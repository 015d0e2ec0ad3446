/*
 * Manages an HTTP resource as a JMX managed object. It holds the AJP v1.3 port and enabled flag
 * and builds HTTP endpoint managed objects beneath it. configure must run first, because it stores
 * the preferences node that the setters write to and that createEndpoint reads. configure then
 * builds one endpoint for each child of the endpoints node. createEndpoint adds a single endpoint
 * at runtime after checking the name against the results of getEndpoints, and every endpoint
 * receives the kernlet this object was built with.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

public class HTTPResourceMO extends J2EEResourceImpl implements HTTPResourceMOMBean
{
  private static final Category log = Category.getInstance(HTTPResourceMO.class);

  /**
   * Null until configure runs. Until then the setters skip persisting, and createEndpoint fails
   * inside its try block and returns null.
   */
  protected ObnefenPreferences preferences = null;
  /**
   * Handed unchanged to every endpoint built here; transient excludes it from Java serialization
   * of this object.
   */
  protected transient HTTPKernlet httpKernlet = null;

  private int ajpv13Port;
  private boolean ajpv13Enabled;

  /**
   * Creates a new HTTPResourceMO object.
   *
   * @param mbeanServer The MBeanServer instance to which the new object will register
   * @param objectName The objectName to associate with the new ManagedObject
   * @param httpKernlet The HTTP kernlet handed on to the endpoints
   */
  public HTTPResourceMO(
    MBeanServer mbeanServer,
    ObjectName objectName,
    HTTPKernlet httpKernlet)
    throws NotCompliantMBeanException,
           InstanceAlreadyExistsException,
           MBeanRegistrationException,
           RemoteException
  {
    super(mbeanServer, objectName);

    this.httpKernlet = httpKernlet;
  }

  /**
   * Configure the resource using preferences
   *
   * @exception JMException
   * @exception RemoteException
   * @exception BackendStoreException
   */
  public void configure(ObnefenPreferences preferences) throws JMException, RemoteException, BackendStoreException
  {
    this.preferences = preferences;
    if (log.isDebugEnabled())
      log.debug("configure, preferences=" + preferences.name());
    // A missing key falls back to port 8009, and a missing enabled key falls back to true.
    ajpv13Port = preferences.getInt("ajpv13Port", 8009);
    ajpv13Enabled = preferences.getBoolean("ajpv13Enabled", true);

    ObnefenPreferences endpointPrefs = preferences.node("endpoints");
    String[] endpointNames = endpointPrefs.childrenNames();

    HTTPEndpointMO endpointMO = null;

    for (int n = 0; n < endpointNames.length; n++)
    {
      if (log.isDebugEnabled())
        log.debug("Trying to load Endpoint: " + endpointNames[n]);

      boolean configured = false;
      try
      {
        String epObjectName =
          Util.createHTTPEndpointName(
            endpointNames[n],
            "HTTP",
            objectName.getKeyProperty("J2EEServer"),
            null);
        // Built with a null MBeanServer and empty settings. The real settings come from configure
        // on the next lines, and MBean registration happens later through registerWithMBeanServer.
        endpointMO =
          new HTTPEndpointMO(
            null,
            new ObjectName(epObjectName),
            null,
            null,
            null,
            null,
            false,
            null,
            null,
            false,
            null,
            null,
            false,
            null,
            httpKernlet);
        endpointMO.configure(endpointPrefs.node(endpointNames[n]));
        // Set only after configure succeeds. An endpoint whose loadAndRegister throws still
        // reaches the registration step below, while one that failed to build or configure does
        // not.
        configured = true;
        endpointMO.loadAndRegister();
      }
      catch (Exception e)
      {
        log.error("Failed to load Endpoint, name=" + endpointNames[n], e);
        // An endpoint that could not be built or configured is skipped
        if (!configured)
        {
          continue;
        }
      }

      try
      {
        endpointMO.registerWithMBeanServer(getMBeanServer());
      }
      catch (Exception e)
      {
        // Do not break out if the Endpoint ManagedObject could not be registered
        log.error(
          "Failed to register ManagedObject representing the endpoint: " + endpointNames[n],
          e);
      }

    }
  }

  public String[] getEndpoints() throws JMException
  {
    // Matches every HTTPEndpoint under this server with this resource's name key, and the trailing
    // ,* lets other key properties vary. For server S and resource R it reads
    // j2eeType=HTTPEndpoint,J2EEServer=S,HTTPResource=R,*.
    String q =
      "j2eeType=HTTPEndpoint"
        + ",J2EEServer="
        + objectName.getKeyProperty("J2EEServer")
        + ",HTTPResource="
        + objectName.getKeyProperty("name")
        + ",*";

    return collectObjectNames(q);
  }

  public String[] getEndpointNames() throws JMException
  {
    // Same pattern as getEndpoints; only the collecting helper differs.
    String q =
      "j2eeType=HTTPEndpoint"
        + ",J2EEServer="
        + objectName.getKeyProperty("J2EEServer")
        + ",HTTPResource="
        + objectName.getKeyProperty("name")
        + ",*";

    return collectNames(q);
  }

  /**
   * Creates and registers a new endpoint.
   *
   * @return the object name of the new endpoint, or null if it could not be created
   *
   * @exception InstanceAlreadyExistsException if an endpoint with the name already exists
   */
  public String createEndpoint(
    String name,
    String description,
    String virtualHost,
    String defaultHost,
    boolean httpEnabled,
    Integer httpPort,
    Integer httpBacklog,
    boolean httpsEnabled,
    Integer httpsPort,
    Integer httpsBacklog,
    boolean ajpv13Enabled)
    throws MBeanRegistrationException,
           RemoteException,
           InstanceAlreadyExistsException,
           NotCompliantMBeanException,
           MalformedObjectNameException,
           BackendStoreException,
           Exception
  {
    if (log.isDebugEnabled())
      log.debug(
        "HTTPResourceMO.createEndpoint("
          + name
          + ", "
          + description
          + ", "
          + virtualHost
          + ", "
          + defaultHost
          + ", "
          + httpPort
          + ", "
          + httpBacklog
          + ", "
          + httpsPort
          + ", "
          + httpsBacklog
          + ", "
          + ajpv13Enabled
          + ")");

    // The duplicate check sits outside the try below, so InstanceAlreadyExistsException and any
    // JMException from the query reach the caller.
    String[] existingEndpoints = getEndpoints();
    String endpointName =
      Util.createHTTPEndpointName(
        name,
        "HTTP",
        objectName.getKeyProperty("J2EEServer"),
        null);

    for (int i = 0; i < existingEndpoints.length; i++)
    {
      if (existingEndpoints[i].equals(endpointName))
        throw new InstanceAlreadyExistsException(
          "An endpoint with name " + name + " already exists");
    }

    try
    {
      // Creates or opens this endpoint's preference node. If configure has not run, this throws,
      // and the catch turns that into a null result.
      ObnefenPreferences endpointPrefs = preferences.node("endpoints").node(name);

      // Unlike configure, this passes the MBeanServer and all settings to the constructor, so no
      // separate configure or registerWithMBeanServer call follows.
      HTTPEndpointMO endpointMO =
        new HTTPEndpointMO(
          getMBeanServer(),
          new ObjectName(
            Util.createHTTPEndpointName(
              name,
              "HTTP",
              objectName.getKeyProperty("J2EEServer"),
              null)),
          name,
          description,
          virtualHost,
          defaultHost,
          httpEnabled,
          httpPort,
          httpBacklog,
          httpsEnabled,
          httpsPort,
          httpsBacklog,
          ajpv13Enabled,
          endpointPrefs,
          httpKernlet);

      endpointMO.loadAndRegister();
      return endpointMO.getObjectName();
    }
    catch (Throwable th)
    {
      // Every failure after the duplicate check, unchecked ones included, is only printed. The
      // method then returns null instead of throwing.
      th.printStackTrace();
    }

    return null;
  }

  /**
   * Updates the field and persists the key only once configure has supplied preferences. It then
   * sends an attribute-changed notification named after that same key. setAjpv13Enabled follows
   * the same order.
   */
  public void setAjpv13Port(int ajpv13Port)
  {
    this.ajpv13Port = ajpv13Port;
    if(preferences != null)
      preferences.putInt("ajpv13Port", ajpv13Port);
    sendAttributeChangedNotification("ajpv13Port");
  }

  public int getAjpv13Port()
  {
    return ajpv13Port;
  }

  public boolean isAjpv13Enabled()
  {
    return ajpv13Enabled;
  }

  public void setAjpv13Enabled(boolean ajpv13Enabled)
  {
    this.ajpv13Enabled = ajpv13Enabled;
    if(preferences != null)
      preferences.putBoolean("ajpv13Enabled", ajpv13Enabled);
    sendAttributeChangedNotification("ajpv13Enabled");
  }
}
