/*
 * Shared string values naming five archive kinds (web, ejb, ear, client, rar) and three domain
 * layouts: a single server, several servers, or clusters.
 */
package com.obnefen.eas.toolcommands;

public class ToolCommandConstants {

    public static final String WEB_ARCHIVE_TYPE = "web";
    public static final String EJB_ARCHIVE_TYPE = "ejb";
    public static final String EAR_ARCHIVE_TYPE = "ear";
    public static final String CLIENT_ARCHIVE_TYPE = "client";
    public static final String RAR_ARCHIVE_TYPE = "rar";

    public static final String DOMAIN_WITH_SINGLE_SERVER = "singleserver";
    public static final String DOMAIN_WITH_SERVERS = "multipleservers";
    public static final String DOMAIN_WITH_CLUSTERS = "cluster";
}
