/*
 * Reads the domain version from version.properties in the domain directory and splits a given
 * server version string, each into numeric major, minor and build parts. All the work happens in
 * the constructor; the getters only return what it stored. A build part that is not a number is
 * kept as text, and its numeric field is set to -1. Unparsable major or minor parts stay 0. The
 * directory lookup goes through Util.getDomainDir, which throws IllegalArgumentException when
 * obnefen.domain.dir was not set as Util loaded.
 */
package com.obnefen.eas.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class VersionInfo {
    public int domainMajorVersion = 0;
    public int domainMinorVersion = 0;
    public int domainBuildVersion = 0;
    public String domainBuildVersionString;
    public int serverMajorVersion = 0;
    public int serverMinorVersion = 0;
    public int serverBuildVersion = 0;
    public String serverBuildVersionString;
    protected String serverVersion;
    protected String domainVersion;

    public VersionInfo(String serverVersion) {
        this.serverVersion = serverVersion;

        File propsFile = new File(Util.getDomainDir(), "version.properties");
        if (propsFile.exists()) {
            Properties props = new Properties();
            // Any read or load failure is swallowed, so the fields keep whatever was parsed before
            // it. A missing key makes parseInt throw NumberFormatException.
            try {
                FileInputStream in = new FileInputStream(propsFile);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
                try {
                    domainMajorVersion = Integer.parseInt(props.getProperty("major"));
                } catch (NumberFormatException e) {
                }
                try {
                    domainMinorVersion = Integer.parseInt(props.getProperty("minor"));
                } catch (NumberFormatException e) {
                }
                try {
                    domainBuildVersion = Integer.parseInt(props.getProperty("build"));
                } catch (NumberFormatException e) {
                    domainBuildVersion = -1;
                    domainBuildVersionString = props.getProperty("build");
                }
            } catch (Exception e) {
            }
        }

        // A major of 0 means unknown. For example, major=4, minor=1, build=rc1 gives 4.1.rc1.
        if (domainMajorVersion == 0) {
            domainVersion = "unknown";
        } else {
            domainVersion = domainMajorVersion + "." + domainMinorVersion + ".";
            if (domainBuildVersion == -1) {
                domainVersion += domainBuildVersionString;
            } else {
                domainVersion += domainBuildVersion;
            }
        }

        if (serverVersion != null) {
            String[] serverVersionParts = serverVersion.split("\\.");
            if (serverVersionParts.length == 3) {
                try {
                    serverMajorVersion = Integer.parseInt(serverVersionParts[0]);
                } catch (NumberFormatException e) {
                }
                try {
                    serverMinorVersion = Integer.parseInt(serverVersionParts[1]);
                } catch (NumberFormatException e) {
                }
                try {
                    serverBuildVersion = Integer.parseInt(serverVersionParts[2]);
                } catch (NumberFormatException e) {
                    serverBuildVersion = -1;
                    serverBuildVersionString = serverVersionParts[2];
                }
            }
        }
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getDomainVersion() {
        return domainVersion;
    }
}
