/*
 * Supplies login credentials for a server host. Login and password are each taken from the
 * obnefen.login and obnefen.password system properties first, and from the properties file
 * .triforklogin in the user's home directory second. File entries are keyed by the host string
 * with ':' turned into '_' and ',' into '.', followed by the property name, and a password from
 * the file is returned with HASHED_PASSWORD_PREFIX in front. On request, file values are copied
 * into the system properties, so later lookups in the same JVM find them there.
 */
package com.obnefen.eas.util;

import com.obnefen.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;

public class EASLoginUtil {

    static Category log = Category.getInstance(EASLoginUtil.class);

    public static final String HASHED_PASSWORD_PREFIX = "<MD5 hash>";

    /**
     * Create an MD5 hash of the user, realm and clear text password.
     *
     * @param realm
     * @param user
     * @param clearPassword a clear text representation of the password
     * @return the hashed password
     */
    public static String hashPassword(String realm, String user, String clearPassword) {
        // The parts are joined as user:realm:password, in that order whatever the parameter order;
        // user "admin", realm "r" and password "p" hash the string "admin:r:p".
        return MD5Util.md5(user + ":" + realm + ":" + clearPassword);
    }

    /**
     * Result holder; either field is null when neither source supplied a value.
     */
    public static class UserAndPassword {

        String user;
        String password;

        public Object getUser() {
            return user;
        }

        public Object getPassword() {
            return password;
        }
    }

    public static UserAndPassword getUserNameAndPassword(boolean setSystemProps) {
        String host = Util.getServerHost();
        return getUserNameAndPassword(setSystemProps, host);
    }

    public static UserAndPassword getUserNameAndPassword(boolean setSystemProps, String host) {
        // Retrieve the system properties
        String propertyLogin = System.getProperty("obnefen.login");
        String propertyPassword = System.getProperty("obnefen.password");
        File passwordFile = new File(System.getProperty("user.home"), ".triforklogin");
        String login = null;
        String password = null;
        String fileLogin = null;
        String filePassword = null;

        // If the file exists, load the user and password properties
        if (passwordFile.exists()) {
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(passwordFile);
                props.load(fis);

                // Get the login from the file
                String hostAndPortProp = host.replace(':', '_').replace(',', '.');
                log.debug("Client - hostAndPortProp: " + hostAndPortProp);

                fileLogin = props.getProperty(hostAndPortProp + "obnefen.login");
                log.debug("Client - login from .triforklogin: " + fileLogin);
                // Get the password from the file
                filePassword = props.getProperty(hostAndPortProp + "obnefen.password");
                if (filePassword != null) {
                    filePassword = HASHED_PASSWORD_PREFIX + filePassword;
                }
                log.debug("Client - password from .triforklogin: " + (filePassword != null ? "<set>" : null));
            } // If the file cannot be read, log an error
            catch (IOException e) {
                // A read failure leaves both file values null, so only the system properties can
                // supply credentials.
                log.error("Error while reading the obnefen login file. Please do an 'obnefen auth logout' followed by an 'obnefen auth login' to try to correct this.");
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    log.error("Error while closing the login file");
                }
            }
        }

        // The system properties has priority over the file
        if (propertyLogin != null) {
            login = propertyLogin;
        } else if (fileLogin != null) {
            login = fileLogin;
            // Once copied, later calls in this JVM take the value from the property, which wins
            // over the file.
            if (setSystemProps) {
                System.setProperty("obnefen.login", fileLogin);
            }
        }

        if (propertyPassword != null) {
            password = propertyPassword;
        } else if (filePassword != null) {
            password = filePassword;
            if (setSystemProps) {
                System.setProperty("obnefen.password", filePassword);
            }
        }

        UserAndPassword result = new UserAndPassword();
        result.user=login;
        result.password=password;
        return result;
        
    }

}
