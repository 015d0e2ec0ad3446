package com.obnefen.eas.util;

import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

public abstract class DomainUtil
{
    private DomainUtil()
    {}
    
    /** Returns the domain type from the system property, by default
     * "Domain with single server".
     */
    static public String getDomainType()
    {
        return System.getProperty("obnefen.domain.type", "Domain with single server");
    }
    
    /**
     * This method will return the preferences for the clusters in the
     * given domain.
     */
    static public ObnefenPreferences getClustersPreferences(String domainName)
    {
        return getDomainPreferences(domainName).node("clusters");
    }

    /**
     * Returns the preferences node of the given domain.
     */
    static public ObnefenPreferences getDomainPreferences(String domainName)
    {
        return ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/"+domainName);
    }
    
    /** Returns the interned domain type stored in the domain preferences,
     * by default "Domain with single server".
     * 
     * @param domainName
     */
    static public String getDomainType(String domainName)
    {
        String result = getDomainPreferences(domainName).get("domainType", "Domain with single server");
        return result.intern();
    }
}
