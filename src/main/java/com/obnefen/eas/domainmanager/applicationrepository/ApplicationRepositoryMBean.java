/*
 * Declares the management operations of an application repository: deploying content under a
 * target type and name, moving a deployed version through activate, deactivate and undeploy,
 * listing entries, reading and writing per-version properties, and fetching stored archives. Most
 * operations come in two forms. One is keyed by a DeploymentTarget; the other by a server name
 * plus the target type as a string. The name follows the JMX standard MBean convention, where an
 * interface with the MBean suffix lists the operations a managed class exposes.
 */
package com.obnefen.eas.domainmanager.applicationrepository;

import com.obnefen.eas.api.applicationrepository.ApplicationRepositoryEntry;
import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;

import java.io.IOException;
import java.util.Properties;

public interface ApplicationRepositoryMBean 
{
  /**
   * Each lifecycle operation identifies an entry by target, name and version. The deploy overloads
   * other than deployRaw take no version, and nextAutoVersion yields a version string for a target
   * and name.
   */
  public void activate(DeploymentTarget targetType, String name,
                       String version);

  /**
   * In this string-keyed overload the target type arrives as text together with a server name, not
   * as a DeploymentTarget.
   */
  public void activate(String serverName,
                       String targetType,
                       String name,
                       String version);

  public void undeploy(DeploymentTarget targetType,
                       String name,
                       String version);

  public void undeploy(String serverName,
                       String targetType,
                       String name,
                       String version);

  public void deactivate(DeploymentTarget targetType,
                         String name,
                         String version);

  public void deactivate(String serverName,
                         String targetType,
                         String name,
                         String version);

  public ApplicationRepositoryEntry[] list();

  /**
   * This variant of list takes a target type as a string.
   */
  public ApplicationRepositoryEntry[] list(String targetType);

  public void deploy(DeploymentTarget targetType,
                     String name,
                     String description,
                     byte[] content)
    throws IOException;

  /**
   * This overload takes the content as a ServerBundle instead of raw bytes.
   */
  public void deploy(DeploymentTarget targetType,
                     String name,
                     String description,
                     ServerBundle srcBundle)
    throws IOException;

  public void deploy(String serverName,
                     String targetType,
                     String name,
                     String description,
                     byte[] content)
    throws IOException;

  /**
   * Unlike the other deploy overloads, the caller supplies the version and file name here, and any
   * Exception may propagate.
   */
  public void deployRaw(DeploymentTarget targetType,
                        String name,
                        String version,
                        String fileName,
                        ServerBundle bundle)
    throws Exception;

  public void setProperty(DeploymentTarget targetType,
                          String name,
                          String version,
                          String key,
                          String value);

  /**
   * Keys and values arrive as two separate arrays; the later setProperties overload takes a
   * Properties object instead.
   */
  public void setProperties(DeploymentTarget targetType,
                            String name,
                            String version,
                            String[] key,
                            String[] value);

  public String getProperty(DeploymentTarget targetType,
                            String name,
                            String version,
                            String key);

  public Properties getProperties(DeploymentTarget targetType,
                                  String name,
                                  String version);

  public void setProperties(DeploymentTarget targetType,
                            String name,
                            String version,                                 
                            Properties props);

  public ServerBundle getArchive(DeploymentTarget targetType,
                                String name,
                                String version)
    throws IOException;

  /**
   * Adds a fileType argument to the three-argument getArchive.
   */
  public ServerBundle getArchive(DeploymentTarget targetType,
                                 String name,
                                 String version,
                                 String fileType)
    throws IOException;

  public String nextAutoVersion(DeploymentTarget targetType,
                                String name);

  public String[] getArchiveNames(DeploymentTarget targetType);
}
