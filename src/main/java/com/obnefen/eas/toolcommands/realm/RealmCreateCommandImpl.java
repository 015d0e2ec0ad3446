/*
 * Creates a security realm and optionally sets its properties. execute sends createSecurityRealm
 * with the name, description and class to the server's security resource MBean. Then, only when
 * getPropertyMap yields entries, it calls setRealm and sends setExtraPrefs and then reload to the
 * MBean named by getJmxName. Properties come from a map set through setExtraPrefs or, failing
 * that, from a bracketed string. The change command extends this class and reuses its fields and
 * getPropertyMap.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmCreateCommand;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

public class RealmCreateCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmCreateCommand
{
    protected String realmName;
    protected String realmClass;
    /**
     * Property text in the form [a=1][b=2], parsed only when extraPrefs is null or empty.
     */
    protected String realmProperties;
    protected Map extraPrefs;
    protected String description;


    public void execute() throws Exception
    {
        // Create the realm
        String serverName = new StringBuffer()
                .append(this.getDomainName())
                .append(":J2EEServer=")
                .append(this.getServerName())
                .append(",j2eeType=SecurityResource,name=Security")
                .toString();

        // For domain d and server s the target is
        // d:J2EEServer=s,j2eeType=SecurityResource,name=Security. The description argument is an
        // empty string when none was set.
        this.getManagementEJB().invoke(
                new ObjectName(serverName),
                "createSecurityRealm",
                new Object[]{
                    this.getRealmName(),
                    this.getDescription(),
                    this.getRealmClass() },
                new String[]{
                    java.lang.String.class.getName(),
                    java.lang.String.class.getName(),
                    java.lang.String.class.getName() });

        // Set any properties
        Map extraPrefs = this.getPropertyMap();

        // getPropertyMap never returns null, so size is safe here. With no properties only the
        // create call is made.
        if (extraPrefs.size() != 0)
        {
            // The new realm's name is set before getJmxName is evaluated for both calls below.
            this.setRealm(this.getRealmName());

            this.getManagementEJB().invoke(
                    this.getJmxName(this.getDomainName(), this.getServerName()),
                    "setExtraPrefs",
                    new Object[]{ extraPrefs },
                    new String[]{ java.util.Map.class.getName() });

            this.getManagementEJB().invoke(
                    this.getJmxName(this.getDomainName(), this.getServerName()),
                    "reload",
                    new Object[]{},
                    new String[]{});
        }
    }


    /**
     * Parses realm properties given as "[key=value][key=value]" unless extra prefs are set.
     */
    protected Map getPropertyMap()
    {
        // A non-empty map wins and realmProperties is ignored. An empty map falls through to
        // parsing, and with no text an empty map is returned.
        if ((this.extraPrefs != null) && (this.extraPrefs.size() != 0))
        {
            return this.extraPrefs;
        }

        Map out = new HashMap();

        if ((this.getRealmProperties() != null) && (this.getRealmProperties().length() != 0))
        {
            // Splitting on ][ turns [a=1][b=2] into [a=1 and b=2], leaving one bracket at each
            // outer end.
            String[] splitProps = this.getRealmProperties().split("\\]\\[");

            // Those brackets are removed by position, not checked, so the text must start with [
            // and end with ]. A single entry [a=1] is one piece and loses both ends, giving a=1.
            splitProps[0] = splitProps[0].substring(1);
            splitProps[splitProps.length - 1] = splitProps[splitProps.length - 1].substring(
                    0,
                    splitProps[splitProps.length - 1].length() - 1);
            for (int i = 0; i < splitProps.length; i++)
            {
                // The first = splits key from value, so k=x=y gives key k and value x=y. Pieces
                // without = are skipped, and a repeated key keeps its last value.
                int pos = splitProps[i].indexOf("=");

                if (pos != -1)
                {
                    String key = splitProps[i].substring(0, pos);
                    String value = splitProps[i].substring(pos + 1);

                    out.put(key, value);
                }
            }

            return out;
        }

        return out;
    }


    public boolean validate()
    {
        if (this.getRealmName() == null || this.getRealmName().length() == 0)
        {
            commandLog.error("Realm name not specified");

            return false;
        }
        // Creation requires a realm class, which the change subclass does not.
        if (this.getRealmClass() == null || this.getRealmClass().length() == 0)
        {
            commandLog.error("Realm class not specified");

            return false;
        }

        return super.validate();
    }


    /**
     * @return Returns the realmName.
     */
    public String getRealmName()
    {
        return realmName;
    }


    /**
     * @return Returns the realmClass.
     */
    public String getRealmClass()
    {
        return realmClass;
    }


    /**
     * @return Returns the realmProperties.
     */
    public String getRealmProperties()
    {
        return realmProperties;
    }


    /**
     * @param realmName The realmName to set.
     */
    public void setRealmName(String realmName)
    {
        this.realmName = realmName;
    }


    /**
     * @param realmClass The realmClass to set.
     */
    public void setRealmClass(String realmClass)
    {
        this.realmClass = realmClass;
    }


    /**
     * @param realmProperties The realmProperties to set.
     */
    public void setRealmProperties(String realmProperties)
    {
        this.realmProperties = realmProperties;
    }


    /**
     * @return Returns the extraPrefs.
     */
    public Map getExtraPrefs()
    {
        return extraPrefs;
    }


    /**
     * @param extraPrefs The extraPrefs to set.
     */
    public void setExtraPrefs(Map extraPrefs)
    {
        this.extraPrefs = extraPrefs;
    }


    /**
     * @return Returns the description.
     */
    public String getDescription()
    {
        // An unset description is reported as "". This makes the create call pass an empty string;
        // the change command checks the field instead and sends no description when it is unset.
        if (this.description != null)
        {
            return this.description;
        }

        return "";
    }


    /**
     * @param description The description to set.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
}
