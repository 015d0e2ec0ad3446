package dk.allavan.corba.core;

import org.apache.log4j.Category;
import org.omg.IOP.ServiceContext;

public abstract class CharConverter
{
    static Category log = Category.getInstance(CharConverter.class);

    // CHAR and STRING
    abstract void write_char(OutputStream out, char value);
    abstract void write_string(OutputStream out, String value);
    abstract char read_char(InputStream in);
    abstract String read_string(InputStream in);

    // WCHAR and WSTRING
    abstract void write_wchar(OutputStream out, char value);
    abstract void write_wstring(OutputStream out, String value);
    abstract String read_wstring(InputStream in);
    abstract char read_wchar(InputStream in);

    /*
     * The local CharConverter.
     */
    static CharConverter localConverter;
    
    /*
     * Returns the shared default converter (GIOP 1.2), creating it on first use.
     */
    static CharConverter getDefaultConverter()
    {
        // Not synchronized; concurrent first calls may each build a converter, and the last one
        // assigned is kept.
        if (localConverter == null)
            localConverter = new LocalCharConverter(1, 2);
        return localConverter;
    }
    
    /*
     * Returns a new local converter for the given GIOP version.
     * The service context list is not consulted.
     */
    public static CharConverter getConverter(ServiceContext[] sctx,
                                             int giop_major, int giop_minor)
    {
        if (log.isDebugEnabled())
            log.debug("getConverter GIOP " +giop_major+"."+giop_minor);
        
        // Always a fresh instance, so callers never share state through this method.
        return new LocalCharConverter(giop_major, giop_minor);
        
        
    }
    /**
     * Shared empty list, since getConverter does not read the contexts.
     */
    static final ServiceContext[] EMPTY_SCL = new ServiceContext[0];
    /*
     * Returns a converter for the GIOP version of the given profile.
     */
    static CharConverter getConverter(SelectedProfile profile)
    {
        return getConverter(EMPTY_SCL, profile.major, profile.minor);
    }
}
