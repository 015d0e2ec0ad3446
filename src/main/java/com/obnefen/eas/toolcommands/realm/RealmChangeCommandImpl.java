/*
 * Changes an existing realm. It reuses the create command's fields and sends separate setter
 * operations for the class, the property map and the description to that realm's own MBean, each
 * guarded by a null check.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmChangeCommand;

import javax.management.ObjectName;

public class RealmChangeCommandImpl
        extends RealmCreateCommandImpl
        implements RealmChangeCommand
{
    public void execute() throws Exception
    {
        // For domain d, realm r and server s the target is
        // d:j2eeType=SecurityRealm,SecurityResource=Security,name=r,J2EEServer=s. A comma, equals
        // sign or colon in the realm name makes the ObjectName constructor throw.
        ObjectName jmxName = new ObjectName(this.getDomainName()
                + ":j2eeType=SecurityRealm,SecurityResource=Security,"
                + "name="
                + this.getRealmName()
                + ",J2EEServer="
                + this.getServerName());

        if (this.getRealmClass() != null)
        {
            this.getManagementEJB().invoke(
                    jmxName,
                    "setRealmClass",
                    new Object[]{ this.getRealmClass() },
                    new String[]{ java.lang.String.class.getName() });
        }
        // The parent's getPropertyMap never returns null, so setExtraPrefs is sent on every run,
        // with an empty map if no properties were given.
        if (this.getPropertyMap() != null)
        {
            this.getManagementEJB().invoke(
                    jmxName,
                    "setExtraPrefs",
                    new Object[]{ this.getPropertyMap() },
                    new String[]{ java.util.Map.class.getName() });
        }
        // getDescription() returns "" instead of null, so the field is checked: an unset
        // description is skipped.
        if (this.description != null)
        {
            this.getManagementEJB().invoke(
                    jmxName,
                    "setDescription",
                    new Object[]{ this.getDescription() },
                    new String[]{ java.lang.String.class.getName() });
        }
    }


    /**
     * The realm class is optional here and super.validate is not called, so a non-empty name alone
     * passes.
     */
    public boolean validate()
    {
        if (this.getRealmName() == null || this.getRealmName().length() == 0)
        {
            commandLog.error("Name not specified");

            return false;
        }

        return true;
    }
}
