/*
 * Resolves a command interface name to an implementation class and returns a new instance of that
 * class. A static map pairs fully qualified interface names, held in the protected constants, with
 * fully qualified implementation class names. The map is filled once, when the class is
 * initialized. getToolCommand reads the map, loads the named class by reflection, creates an
 * instance through its no-argument constructor and casts it to ManagementCommand. Class
 * initialization finishes before any static method runs, so the map is full before the first
 * lookup. Any failure in the reflective steps surfaces as an unchecked RuntimeException that names
 * the requested command.
 */
package com.obnefen.eas.api.tools.impl;

import com.obnefen.eas.api.tools.ManagementCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state, and the factory never needs to be instantiated, because both the map
 * and the lookup are static. The map and the name constants are protected, so a subclass can read
 * them and add or replace map entries. There is a single map for this loaded class, so such a
 * change affects every later call to getToolCommand from any caller.
 */
public class DefaultToolCmdFactory
{
    /**
     * Keys and values are both Strings, but the raw type does not enforce that. getToolCommand
     * casts each value it reads to String before its try block. A non-String value would therefore
     * leave that method as a bare ClassCastException instead of the RuntimeException it otherwise
     * throws. Lookups use String.equals on the key, so the package and the letter case must match
     * exactly.
     */
    protected static Map cmdMap = new HashMap();

    /**
     * Each constant is a lookup key for cmdMap, written as a fully qualified class name, and
     * callers pass the same string to getToolCommand. The static block below uses these constants
     * rather than literals. If a constant's value changes, its map entry follows automatically,
     * but callers passing the old string will then get "Unknown command".
     */
    protected static final String ARCHIVE_BUNDLE_CMD = "com.obnefen.eas.api.tools.ArchiveBundleCommand";
    protected static final String ARCHIVE_CONVERT_CMD = "com.obnefen.eas.api.tools.ArchiveConvertCommand";
    protected static final String ARCHIVE_DEPLOY_CMD = "com.obnefen.eas.api.tools.ArchiveDeployCommand";
    protected static final String ARCHIVE_CHANGE_CMD = "com.obnefen.eas.api.tools.ArchiveChangeCommand";
    protected static final String ARCHIVE_CLUSTERDEPLOY_CMD = "com.obnefen.eas.api.tools.ArchiveClusterDeployCommand";
    protected static final String ARCHIVE_UNDEPLOY_CMD = "com.obnefen.eas.api.tools.ArchiveUndeployCommand";
    protected static final String ARCHIVE_EXPORT_CMD = "com.obnefen.eas.api.tools.ArchiveExportCommand";
    protected static final String ARCHIVE_LIST_CMD = "com.obnefen.eas.api.tools.ArchiveListCommand";
    protected static final String AUTH_LOGIN_CMD = "com.obnefen.eas.api.tools.AuthLoginCommand";
    protected static final String AUTH_LOGOUT_CMD = "com.obnefen.eas.api.tools.AuthLogoutCommand";
    protected static final String CLIENT_RUN_CMD = "com.obnefen.eas.api.tools.ClientRunCommand";
    protected static final String CLIENT_PUBLISH_MESSAGE_CMD = "com.obnefen.eas.api.tools.ClientPublishMessageCommand";
    protected static final String CLIENT_LIST_CLIENTS_CMD = "com.obnefen.eas.api.tools.ClientListClientsCommand";
    protected static final String CLIENT_STOP_CLIENTS_CMD = "com.obnefen.eas.api.tools.ClientStopClientsCommand";
    protected static final String CLUSTER_CREATE_CMD = "com.obnefen.eas.api.tools.ClusterCreateCommand";
    protected static final String CLUSTER_LIST_CMD = "com.obnefen.eas.api.tools.ClusterListCommand";
    protected static final String CLUSTER_REMOVE_CMD = "com.obnefen.eas.api.tools.ClusterRemoveCommand";
    protected static final String DOMAIN_CREATE_CMD = "com.obnefen.eas.api.tools.DomainCreateCommand";
    protected static final String DOMAIN_EXPORT_CMD = "com.obnefen.eas.api.tools.DomainExportCommand";
    protected static final String DOMAIN_IMPORT_CMD = "com.obnefen.eas.api.tools.DomainImportCommand";
    protected static final String DOMAIN_REMOVE_CMD = "com.obnefen.eas.api.tools.DomainRemoveCommand";
    protected static final String DOMAIN_WIZARD_CMD = "com.obnefen.eas.api.tools.DomainWizardCommand";
    protected static final String JAVAC_CMD = "com.obnefen.eas.api.tools.JavacCommand";
    protected static final String HTTP_CREATEENDPOINT_CMD = "com.obnefen.eas.api.tools.HTTPCreateEndpointCommand";
    protected static final String HTTP_REMOVEENDPOINT_CMD = "com.obnefen.eas.api.tools.HTTPRemoveEndpointCommand";
    protected static final String JDBC_CREATEDATASOURCE_CMD = "com.obnefen.eas.api.tools.JDBCCreateDataSourceCommand";
    protected static final String JDBC_CREATEPOOLEDDATASOURCE_CMD = "com.obnefen.eas.api.tools.JDBCCreatePooledDataSourceCommand";
    protected static final String JDBC_REMOVEDATASOURCE_CMD = "com.obnefen.eas.api.tools.JDBCRemoveDataSourceCommand";
    protected static final String JDBC_REMOVEPOOLEDDATASOURCE_CMD = "com.obnefen.eas.api.tools.JDBCRemovePooledDataSourceCommand";
    protected static final String JMS_CREATEFAC_CMD = "com.obnefen.eas.api.tools.JMSCreateConnectionFactoryCommand";
    protected static final String JMS_CREATEDEST_CMD = "com.obnefen.eas.api.tools.JMSCreateDestinationCommand";
    protected static final String JMS_REMOVEFAC_CMD = "com.obnefen.eas.api.tools.JMSRemoveConnectionFactoryCommand";
    protected static final String JMS_REMOVEDEST_CMD = "com.obnefen.eas.api.tools.JMSRemoveDestinationCommand";
    protected static final String JSPC_CMD = "com.obnefen.eas.api.tools.JspcCommand";
    /**
     * The key stored here is the ManagementClientCommand name. A lookup must use that string,
     * whatever the constant is called, and the map resolves it to ManagementClientCommandImpl.
     */
    protected static final String MANAGEMENT_START_CMD = "com.obnefen.eas.api.tools.ManagementClientCommand";
    protected static final String NAMING_LIST_CMD = "com.obnefen.eas.api.tools.NamingListCommand";
    protected static final String REALM_ADDGROUP_CMD = "com.obnefen.eas.api.tools.RealmAddgroupCommand";
    protected static final String REALM_ADDMEMBER_CMD = "com.obnefen.eas.api.tools.RealmAddmemberCommand";
    protected static final String REALM_ADDUSER_CMD = "com.obnefen.eas.api.tools.RealmAdduserCommand";
    protected static final String REALM_LIST_CMD = "com.obnefen.eas.api.tools.RealmListCommand";
    protected static final String REALM_LISTUSER_CMD = "com.obnefen.eas.api.tools.RealmListuserCommand";
    protected static final String REALM_LISTGROUP_CMD = "com.obnefen.eas.api.tools.RealmListgroupCommand";
    protected static final String REALM_REMOVEMEMBER_CMD = "com.obnefen.eas.api.tools.RealmRemovememberCommand";
    protected static final String REALM_REMOVEPRINCIPAL_CMD = "com.obnefen.eas.api.tools.RealmRemoveprincipalCommand";
    protected static final String REALM_UPDATEUSER_CMD = "com.obnefen.eas.api.tools.RealmUpdateuserCommand";
    protected static final String REALM_CREATE_CMD = "com.obnefen.eas.api.tools.RealmCreateCommand";
    protected static final String REALM_REMOVE_CMD = "com.obnefen.eas.api.tools.RealmRemoveCommand";
    protected static final String SERVER_CREATE_CMD = "com.obnefen.eas.api.tools.ServerCreateCommand";
    protected static final String SERVER_EXPORT_CMD = "com.obnefen.eas.api.tools.ServerExportCommand";
    protected static final String SERVER_IMPORT_CMD = "com.obnefen.eas.api.tools.ServerImportCommand";
    protected static final String SERVER_REMOVE_CMD = "com.obnefen.eas.api.tools.ServerRemoveCommand";
    protected static final String SERVER_START_CMD = "com.obnefen.eas.api.tools.ServerStartCommand";
    protected static final String SERVER_STOP_CMD = "com.obnefen.eas.api.tools.ServerStopCommand";
    protected static final String SERVER_WAIT_CMD = "com.obnefen.eas.api.tools.ServerWaitCommand";
    protected static final String SERVER_VERSION_CMD = "com.obnefen.eas.api.tools.ServerVersionCommand";
    protected static final String SYSTEM_CREATE_CMD = "com.obnefen.eas.api.tools.SystemCreateCommand";
    protected static final String SYSTEM_LIST_CMD = "com.obnefen.eas.api.tools.SystemListCommand";
    protected static final String SYSTEM_REMOVE_CMD = "com.obnefen.eas.api.tools.SystemRemoveCommand";
    protected static final String SYSTEM_RESTART_CMD = "com.obnefen.eas.api.tools.SystemRestartCommand";
    protected static final String SYSTEM_START_CMD = "com.obnefen.eas.api.tools.SystemStartCommand";
    protected static final String SYSTEM_STARTALL_CMD = "com.obnefen.eas.api.tools.SystemStartAllCommand";
    protected static final String SYSTEM_STOP_CMD = "com.obnefen.eas.api.tools.SystemStopCommand";
    protected static final String SYSTEM_SET_REALM_CMD = "com.obnefen.eas.api.tools.SystemSetRealmCommand";
    protected static final String UNFUSCATE_FILE_CMD = "com.obnefen.eas.api.tools.UnfuscateFileCommand";
    protected static final String MAIL_CREATE_CMD = "com.obnefen.eas.api.tools.MailCreateConfigurationCommand";
    protected static final String MAIL_REMOVE_CMD = "com.obnefen.eas.api.tools.MailRemoveConfigurationCommand";
    protected static final String WEBSERVICES_WSDL2JAVA_CMD = "com.obnefen.eas.api.tools.WebservicesWSDL2JavaCommand";
    protected static final String WEBSERVICES_CREATEWSDL_CMD = "com.obnefen.eas.api.tools.WebservicesCreateWSDLCommand";
    protected static final String WEBSERVICES_CREATESERVICE_CMD = "com.obnefen.eas.api.tools.WebservicesCreateServiceCommand";
    protected static final String WEBSERVICES_CREATECLIENT_CMD = "com.obnefen.eas.api.tools.WebservicesCreateClientCommand";
    protected static final String WEBSERVICES_ASSERVICE_CMD = "com.obnefen.eas.api.tools.WebservicesAsServiceCommand";
    protected static final String WEBSERVICES_GENERATESTUBS_CMD = "com.obnefen.eas.api.tools.WebservicesGeneratestubsCommand";
    protected static final String WEBSERVICES_GENERATEWSDL_CMD = "com.obnefen.eas.api.tools.WebservicesGeneratewsdlCommand";
    protected static final String KERNLET_INSTALL_CMD = "com.obnefen.eas.api.tools.KernletInstallCommand";
    protected static final String KERNLET_REINSTALL_CMD = "com.obnefen.eas.api.tools.KernletInstallCommand";
    protected static final String KERNLET_LIST_CMD = "com.obnefen.eas.api.tools.KernletListCommand";
    protected static final String KERNLET_UNINSTALL_CMD = "com.obnefen.eas.api.tools.KernletUninstallCommand";
    protected static final String THREADPOOL_CREATE_CMD = "com.obnefen.eas.api.tools.ThreadPoolCreateCommand";
    protected static final String THREADPOOL_REMOVE_CMD = "com.obnefen.eas.api.tools.ThreadPoolRemoveCommand";

   /**
    * Static initializier creates default implementation map.
    */
   static {
      // These puts run once, in order, while the class is initialized. A HashMap keeps no
      // insertion order, so the sequence of the lines has no effect on lookups. A put with a key
      // that is already present replaces the earlier value instead of adding a second entry. At
      // this point the values are only names: no implementation class is loaded until
      // getToolCommand asks for it. A misspelled or absent implementation therefore goes unnoticed
      // until its command is requested.
      cmdMap.put(ARCHIVE_BUNDLE_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveBundleCommandImpl");
      cmdMap.put(ARCHIVE_CONVERT_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveConvertCommandImpl");
      cmdMap.put(ARCHIVE_DEPLOY_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveDeployCommandImpl");
      cmdMap.put(ARCHIVE_CHANGE_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveChangeCommandImpl");
      cmdMap.put(ARCHIVE_CLUSTERDEPLOY_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveClusterDeployCommandImpl");
      cmdMap.put(ARCHIVE_UNDEPLOY_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveUndeployCommandImpl");
      cmdMap.put(ARCHIVE_EXPORT_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveExportCommandImpl");
      cmdMap.put(ARCHIVE_LIST_CMD,"com.obnefen.eas.toolcommands.archive.ArchiveListCommandImpl");
      cmdMap.put(AUTH_LOGIN_CMD,"com.obnefen.eas.toolcommands.auth.AuthLoginCommandImpl");
      cmdMap.put(AUTH_LOGOUT_CMD,"com.obnefen.eas.toolcommands.auth.AuthLogoutCommandImpl");
      cmdMap.put(CLIENT_RUN_CMD,"com.obnefen.eas.toolcommands.client.ClientRunCommandImpl");
      cmdMap.put(CLIENT_PUBLISH_MESSAGE_CMD,"com.obnefen.eas.toolcommands.client.ClientPublishMessageCommandImpl");
      cmdMap.put(CLIENT_LIST_CLIENTS_CMD,"com.obnefen.eas.toolcommands.client.ClientListClientsCommandImpl");
      cmdMap.put(CLIENT_STOP_CLIENTS_CMD,"com.obnefen.eas.toolcommands.client.ClientStopClientsCommandImpl");
      cmdMap.put(CLUSTER_CREATE_CMD,"com.obnefen.eas.toolcommands.cluster.ClusterCreateCommandImpl");
      cmdMap.put(CLUSTER_LIST_CMD,"com.obnefen.eas.toolcommands.cluster.ClusterListCommandImpl");
      cmdMap.put(CLUSTER_REMOVE_CMD,"com.obnefen.eas.toolcommands.cluster.ClusterRemoveCommandImpl");
      cmdMap.put(DOMAIN_CREATE_CMD,"com.obnefen.eas.toolcommands.domain.DomainCreateCommandImpl");
      cmdMap.put(DOMAIN_EXPORT_CMD,"com.obnefen.eas.toolcommands.domain.DomainExportCommandImpl");
      cmdMap.put(DOMAIN_IMPORT_CMD,"com.obnefen.eas.toolcommands.domain.DomainImportCommandImpl");
      cmdMap.put(DOMAIN_REMOVE_CMD,"com.obnefen.eas.toolcommands.domain.DomainRemoveCommandImpl");
      cmdMap.put(DOMAIN_WIZARD_CMD,"com.obnefen.eas.toolcommands.domain.DomainWizardCommandImpl");
      cmdMap.put(JAVAC_CMD,"com.obnefen.eas.toolcommands.javac.JavacCommandImpl");
      cmdMap.put(HTTP_CREATEENDPOINT_CMD,"com.obnefen.eas.toolcommands.http.HTTPCreateEndpointCommandImpl");
      cmdMap.put(HTTP_REMOVEENDPOINT_CMD,"com.obnefen.eas.toolcommands.http.HTTPRemoveEndpointCommandImpl");
      cmdMap.put(JDBC_CREATEPOOLEDDATASOURCE_CMD,"com.obnefen.eas.toolcommands.jdbc.JDBCCreatePooledDataSourceCommandImpl");
      cmdMap.put(JDBC_CREATEDATASOURCE_CMD,"com.obnefen.eas.toolcommands.jdbc.JDBCCreateDataSourceCommandImpl");
      cmdMap.put(JDBC_REMOVEDATASOURCE_CMD,"com.obnefen.eas.toolcommands.jdbc.JDBCRemoveDataSourceCommandImpl");
      cmdMap.put(JDBC_REMOVEPOOLEDDATASOURCE_CMD,"com.obnefen.eas.toolcommands.jdbc.JDBCRemovePooledDataSourceCommandImpl");
      cmdMap.put(JMS_CREATEFAC_CMD,"com.obnefen.eas.toolcommands.jms.JMSCreateConnectionFactoryCommandImpl");
      cmdMap.put(JMS_CREATEDEST_CMD,"com.obnefen.eas.toolcommands.jms.JMSCreateDestinationCommandImpl");
      cmdMap.put(JMS_REMOVEFAC_CMD,"com.obnefen.eas.toolcommands.jms.JMSRemoveConnectionFactoryCommandImpl");
      cmdMap.put(JMS_REMOVEDEST_CMD,"com.obnefen.eas.toolcommands.jms.JMSRemoveDestinationCommandImpl");
      cmdMap.put(JSPC_CMD,"com.obnefen.eas.toolcommands.jspc.JspcCommandImpl");
      cmdMap.put(MANAGEMENT_START_CMD,"com.obnefen.eas.toolcommands.management.ManagementClientCommandImpl");
      cmdMap.put(NAMING_LIST_CMD,"com.obnefen.eas.toolcommands.naming.NamingListCommandImpl");
      cmdMap.put(REALM_ADDGROUP_CMD,"com.obnefen.eas.toolcommands.realm.RealmAddgroupCommandImpl");
      cmdMap.put(REALM_ADDMEMBER_CMD,"com.obnefen.eas.toolcommands.realm.RealmAddmemberCommandImpl");
      cmdMap.put(REALM_ADDUSER_CMD,"com.obnefen.eas.toolcommands.realm.RealmAdduserCommandImpl");
      cmdMap.put(REALM_LIST_CMD,"com.obnefen.eas.toolcommands.realm.RealmListCommandImpl");
      cmdMap.put(REALM_LISTUSER_CMD,"com.obnefen.eas.toolcommands.realm.RealmListuserCommandImpl");
      cmdMap.put(REALM_LISTGROUP_CMD,"com.obnefen.eas.toolcommands.realm.RealmListgroupCommandImpl");
      cmdMap.put(REALM_REMOVEMEMBER_CMD,"com.obnefen.eas.toolcommands.realm.RealmRemovememberCommandImpl");
      cmdMap.put(REALM_REMOVEPRINCIPAL_CMD,"com.obnefen.eas.toolcommands.realm.RealmRemoveprincipalCommandImpl");
      cmdMap.put(REALM_UPDATEUSER_CMD,"com.obnefen.eas.toolcommands.realm.RealmUpdateuserCommandImpl");
      cmdMap.put(REALM_CREATE_CMD,"com.obnefen.eas.toolcommands.realm.RealmCreateCommandImpl");
      cmdMap.put(REALM_REMOVE_CMD,"com.obnefen.eas.toolcommands.realm.RealmRemoveCommandImpl");
      cmdMap.put(SERVER_CREATE_CMD,"com.obnefen.eas.toolcommands.server.ServerCreateCommandImpl");
      cmdMap.put(SERVER_EXPORT_CMD,"com.obnefen.eas.toolcommands.server.ServerExportCommandImpl");
      cmdMap.put(SERVER_IMPORT_CMD,"com.obnefen.eas.toolcommands.server.ServerImportCommandImpl");
      cmdMap.put(SERVER_REMOVE_CMD,"com.obnefen.eas.toolcommands.server.ServerRemoveCommandImpl");
      cmdMap.put(SERVER_START_CMD,"com.obnefen.eas.toolcommands.server.ServerStartCommandImpl");
      cmdMap.put(SERVER_STOP_CMD,"com.obnefen.eas.toolcommands.server.ServerStopCommandImpl");
      cmdMap.put(SERVER_WAIT_CMD,"com.obnefen.eas.toolcommands.server.ServerWaitCommandImpl");
      cmdMap.put(SERVER_VERSION_CMD,"com.obnefen.eas.toolcommands.server.ServerVersionCommandImpl"); 
      cmdMap.put(SYSTEM_CREATE_CMD,"com.obnefen.eas.toolcommands.system.SystemCreateCommandImpl");
      cmdMap.put(SYSTEM_LIST_CMD,"com.obnefen.eas.toolcommands.system.SystemListCommandImpl");
      cmdMap.put(SYSTEM_REMOVE_CMD,"com.obnefen.eas.toolcommands.system.SystemRemoveCommandImpl");
      cmdMap.put(SYSTEM_RESTART_CMD,"com.obnefen.eas.toolcommands.system.SystemRestartCommandImpl");
      cmdMap.put(SYSTEM_START_CMD,"com.obnefen.eas.toolcommands.system.SystemStartCommandImpl");
      cmdMap.put(SYSTEM_STARTALL_CMD,"com.obnefen.eas.toolcommands.system.SystemStartAllCommandImpl");
      cmdMap.put(SYSTEM_STOP_CMD,"com.obnefen.eas.toolcommands.system.SystemStopCommandImpl");
      cmdMap.put(SYSTEM_SET_REALM_CMD,"com.obnefen.eas.toolcommands.system.SystemSetRealmCommandImpl");
      cmdMap.put(UNFUSCATE_FILE_CMD,"com.obnefen.eas.toolcommands.unfuscate.UnfuscateFileCommandImpl");
      cmdMap.put(MAIL_CREATE_CMD,"com.obnefen.eas.toolcommands.mail.MailCreateConfigurationCommandImpl");
      cmdMap.put(MAIL_REMOVE_CMD,"com.obnefen.eas.toolcommands.mail.MailRemoveConfigurationCommandImpl");
      cmdMap.put(WEBSERVICES_WSDL2JAVA_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesWSDL2JavaCommandImpl");
      cmdMap.put(WEBSERVICES_CREATEWSDL_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesCreateWSDLCommandImpl");
      cmdMap.put(WEBSERVICES_CREATESERVICE_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesCreateServiceCommandImpl");
      cmdMap.put(WEBSERVICES_ASSERVICE_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesAsServiceCommandImpl");
      cmdMap.put(WEBSERVICES_CREATECLIENT_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesCreateClientCommandImpl");
      cmdMap.put(WEBSERVICES_GENERATESTUBS_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesGeneratestubsCommandImpl");
      cmdMap.put(WEBSERVICES_GENERATEWSDL_CMD,"com.obnefen.eas.toolcommands.webservices.WebservicesGeneratewsdlCommandImpl");
      cmdMap.put(KERNLET_INSTALL_CMD,"com.obnefen.eas.toolcommands.kernlet.KernletInstallCommandImpl");
      cmdMap.put(KERNLET_INSTALL_CMD,"com.obnefen.eas.toolcommands.kernlet.KernletInstallCommandImpl");
      cmdMap.put(KERNLET_UNINSTALL_CMD,"com.obnefen.eas.toolcommands.kernlet.KernletUninstallCommandImpl");
      cmdMap.put(KERNLET_LIST_CMD,"com.obnefen.eas.toolcommands.kernlet.KernletListCommandImpl");
      cmdMap.put(THREADPOOL_CREATE_CMD,"com.obnefen.eas.toolcommands.threadpool.ThreadPoolCreateCommandImpl");
      // To register another command, declare its interface-name constant above and put it here
      // with its implementation class name. getToolCommand itself needs no change, since it
      // resolves whatever the map holds.
      cmdMap.put(THREADPOOL_REMOVE_CMD,"com.obnefen.eas.toolcommands.threadpool.ThreadPoolRemoveCommandImpl");
   }

   /**
    * Get an instance of the appropriate management command implementation.
    * 
    * @param interfaceName   the interface class name of the command.
    * @return                a new instance of the command implementation.
    * @exception RuntimeException if the command is unknown or cannot be instantiated.
    */
   public static ManagementCommand getToolCommand(String interfaceName) {
      // An unmapped name yields null here. So does a null interfaceName, because no null key is
      // ever put. Nothing is checked at this point: the null goes on to Class.forName, which
      // throws NullPointerException, and the catch below turns that into the "Unknown command"
      // message. For example, getToolCommand("Foo") ends with the message: Unknown command "Foo".
      String cmdClass = (String)cmdMap.get(interfaceName);
      try {
         // This loads and initializes the implementation class through the class loader of this
         // factory. The class named in the map must therefore be visible to that loader. Otherwise
         // ClassNotFoundException is thrown and reported with the class name and cause.
         Class cls = Class.forName(cmdClass);
         // A new object is created on every call, and nothing is cached. Two calls with the same
         // name therefore return two distinct instances, and state set on one is not seen by the
         // other. The class needs an accessible no-argument constructor; otherwise
         // InstantiationException or IllegalAccessException is thrown and caught below.
         // Class.newInstance passes on whatever exception the constructor throws, checked ones
         // included, and those land in the same catch.
         ManagementCommand managementCommand = (ManagementCommand)cls.newInstance();
         // The cast on the previous line has already succeeded, and newInstance never returns
         // null. The returned value is therefore always a non-null object of a class that
         // implements ManagementCommand.
         return managementCommand;
      } catch (Exception e) {
         // Every failure in the try block ends here. This covers a missing entry, a class that
         // cannot be found, a failed constructor, and a class that does not implement
         // ManagementCommand. An unmapped name is reported as "Unknown command"; a mapped class
         // that cannot be created is reported as such. The caught exception is passed on as the
         // cause. The thrown RuntimeException is unchecked, so
         // callers are not forced to handle it.
         if (cmdClass == null) {
            // cmdClass still holds the result of the map lookup. A null here means the failure
            // came from the name being absent, not from loading or construction. In that case the
            // caught exception is the NullPointerException raised by Class.forName. The message
            // quotes the requested name as given, so a null request reads: Unknown command "null".
            throw new RuntimeException ("Unknown command \"" + interfaceName + "\".", e);
         }
         // Reached when the map did name a class but loading it, calling its constructor or
         // casting the result failed. For a name mapped to ArchiveListCommandImpl whose class is
         // not on the class path, the message gives the requested interface name and then that
         // implementation class name. The underlying exception, such as ClassNotFoundException, is
         // available through getCause().
         throw new RuntimeException ("Cannot create command \"" + interfaceName + "\" from class \"" + cmdClass + "\".", e);
      }
   }

}
