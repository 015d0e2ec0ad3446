package com.obnefen.util.cache;

/** Class used to keep an eye on cached objects.  The
 *  object keeps track of the time the cached object
 *  expires.
 */
public class CachedObjectInfo
{
    Object key;
    Object value;
    /**
     * Absolute time in milliseconds, on the System.currentTimeMillis scale.
     */
    long expiration;
    
    public CachedObjectInfo(Object key, Object value, long absTimeOut)
    {
        this.key = key;
        this.value = value;
        this.expiration = absTimeOut;
    }
    
    /** Checks the expire time of the cached object.  Does not free up any cache. */
    public boolean isExpired()
    {
        // Strict comparison: the object is still valid in the exact millisecond of expiration.
        if(expiration < System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }
    
    public Object getVaue()
    {
        return value;
    }
    
    public long getAbsoluteTimeout()
    {
        return expiration;
    }
    
    public Object getKey()
    {
        return key;
    }
}
