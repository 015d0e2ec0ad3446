/*
 * Each method builds a property name from the bean name, reads that property with a default of 1,
 * 20 or 0, and parses it as an int. A missing property always falls back to its default.
 */
package com.obnefen.eas.ejb.metamodel;

import org.apache.log4j.Category;

/**
 * Per-bean pool settings, read from system properties named obnefen.ejb.<ejb-name>.<setting>.
 */
public class MOPUtil
{
    private static final Category log = Category.getInstance(MOPUtil.class.getName());
        
    static int defaultPoolSize(String ejbname)
    {
        String name = "obnefen.ejb."+ejbname+".defaultPoolSize";
        String sval = System.getProperty(name, "1");

        if(log.isDebugEnabled()) log.debug("defaultPoolSize: "+sval);
        
        // new Integer(String) throws NumberFormatException for a non-numeric value such as "abc"
        // or " 5", so a bad property fails the caller.
        return new Integer(sval).intValue();
    }

    static int maxPoolSize(String ejbname)
    {
        String name = "obnefen.ejb."+ejbname+".maxPoolSize";
        String sval = System.getProperty(name, "20");

        if(log.isDebugEnabled()) log.debug("maxPoolSize: "+sval);
        
        // With no property set, the result is 20.
        return new Integer(sval).intValue();
    }

    static int idleTime(String ejbname)
    {
        String name = "obnefen.ejb."+ejbname+".idleTime";
        String sval = System.getProperty(name, "0");

        if(log.isDebugEnabled()) log.debug("idleTime: "+sval);
        
        // The value is parsed as given, so a negative number passes through unchanged.
        return new Integer(sval).intValue();
    }
}
