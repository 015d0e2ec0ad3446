/*
 * Keeps one web session's state (an attribute map, access timestamps, a timeout in milliseconds
 * and a valid flag) and reports changes to the application's session and attribute listeners. The
 * constructor fires sessionCreated. updateAccessTime moves the previous access into
 * lastAccessTime, and isValid and isExpired compare these times with maxInactiveInterval. Most
 * accessors call validate first, so they throw IllegalStateException once invalidate has run.
 * invalidate fires sessionDestroyed, unregisters the session from its AbstractSessionManager,
 * marks it invalid and removes each attribute with unbinding and removal events.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.util.CltnUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Category;

public abstract class AbstractHttpSession implements ObnefenHttpSession
{

	// Logging
	private static final Category log = Category.getInstance(AbstractHttpSession.class);
	
	
	// ServletContext
	
	protected transient WebApplication webApplication;
	

	// Session
	
	protected long creationTime;
	/**
	 * lastAccessTime and currentAccessTime hold the previous and the latest access in
	 * System.currentTimeMillis milliseconds.
	 */
	protected long lastAccessTime;
	protected long currentAccessTime;
	/**
	 * Held in milliseconds, while the public setter and getter use seconds; a negative value turns
	 * off expiry in isValid and isExpired.
	 */
	protected long maxInactiveInterval;
	/**
	 * Values stored here are never null, because setAttribute turns a null value into a removal.
	 */
	protected Map attributes;
	protected String id; 
	/**
	 * Becomes false in invalidate; validate and isNew throw IllegalStateException from then on.
	 */
	protected boolean valid;	
	
	
	// Session Manager
	
	protected transient AbstractSessionManager sessionManager;
	
	
	public void setID(String id)
	{
		this.id = id;
	}
	
    /**
     * Both access times start at creationTime, so isNew is true until the first updateAccessTime.
     * The default timeout is 3,600,000 ms. sessionCreated fires last, after webApplication is set,
     * because the listener lookup casts that field.
     */
    public AbstractHttpSession(AbstractSessionManager sessionManager, String id, WebApplication webApplication)
    {
    	this.sessionManager = sessionManager;
        this.webApplication = webApplication;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessTime = this.currentAccessTime = this.creationTime;
        this.id = id; 
        this.maxInactiveInterval = 1000 * 60 * 60;	// 1 hour by default
        attributes = new HashMap();
        valid = true;
        checkHttpSessionListener(this, true);
    }

    
    
    // Basic Utilities
    
    public String toString()
    {
    	StringBuffer sb = new StringBuffer(super.toString());
    	sb.append(": id=");
    	sb.append(id);
    	sb.append(", valid=");
    	sb.append(valid);
    	sb.append(", creationTime=");
    	sb.append(creationTime);
    	sb.append(", currentAccessTime=");
    	sb.append(currentAccessTime);
    	sb.append(", lastAccessTime=");
    	sb.append(lastAccessTime);;
    	sb.append(", maxInactiveInterval=");
    	sb.append(maxInactiveInterval);    	
    	sb.append(", numAttributes=");
    	sb.append(attributes.size());
    	return sb.toString(); 
    }    
    
    
    // HttpSession
    
	public void beforeInvocation(HttpServletRequest req, HttpServletResponse resp)
	{
	}

	public void afterInvocation(HttpServletRequest req, HttpServletResponse resp)
	{
	}
    
    public ServletContext getServletContext()
    {
    	// Works only when the WebApplication object also implements ServletContext; otherwise the
    	// cast throws ClassCastException.
    	return (ServletContext)webApplication; 
    }
    
    /**
     * Starting from creation at 1000, a call at 5000 gives lastAccessTime 1000 and
     * currentAccessTime 5000; a further call at 6000 gives 5000 and 6000.
     */
    public void updateAccessTime()
    {
        lastAccessTime = currentAccessTime;
        currentAccessTime = System.currentTimeMillis();
        if (log.isDebugEnabled())
        {
        	log.debug(new StringBuffer("updateAccessTime(): ").append(currentAccessTime).toString());
        }
    }
    
    public boolean isValid()
    {
        if (log.isDebugEnabled())
        {
        	log.debug(new StringBuffer("expired, maxInactiveInterval=").append(maxInactiveInterval).append(" milli-seconds").toString());
        }
    	if (!valid)
    	{
    		return false;
    	}
        // A negative interval skips the time check, so only an explicit invalidate ends the
        // session.
        if (maxInactiveInterval < 0)
        {
            return true;
        }
        if (log.isDebugEnabled())
        {
            log.debug("access:");
            log.debug(new StringBuffer("  lastAccessTime=").append(lastAccessTime).toString());        	
            log.debug(new StringBuffer("  currentAccessTime=").append(currentAccessTime).toString());
            log.debug(new StringBuffer("  maxInactiveInterval=").append(maxInactiveInterval).toString());
            log.debug(new StringBuffer("  diff=").append(currentAccessTime - lastAccessTime).toString());
        }
        // Measures the gap between the last two accesses, not the time until now: last 1000 and
        // current 3,700,000 give 3,699,000, which is over the 3,600,000 default, so the session is
        // invalidated and false is returned.
        if ((currentAccessTime - lastAccessTime) > maxInactiveInterval)
        {
            invalidate();
            return false;
        }
        return true;
    }
    
    /**
     * Guard called at the start of most HttpSession methods.
     */
    protected void validate()
    {
        if (log.isDebugEnabled())
        {            	
    	    log.debug(new StringBuffer("validate, valid: ").append(valid).toString());
        }
    	if (!valid)
    	{
    	    throw new IllegalStateException("HttpSession is not valid");
    	}
    }

    public long getCreationTime()
    {
    	validate();
    	return creationTime;
    }

    public String getId()
    {
    	return id;
    }

    public long getLastAccessedTime()
    {
    	validate();
    	return lastAccessTime; 
    }

    public void setMaxInactiveInterval(int interval)
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuffer("setMaxInactiveInterval: interval=").append(interval).append(" seconds").toString());
        }
    	validate();
    	// Multiplies as a long, so 1800 seconds becomes 1,800,000 ms without int overflow; a
    	// negative argument stops expiry.
    	maxInactiveInterval = interval * 1000L;	// milli-seconds 
    }

    public int getMaxInactiveInterval()
    {
    	// Integer division truncates, so 1500 ms reports as 1 second and the default hour reports
    	// as 3600.
    	int interval = (int)(maxInactiveInterval / 1000);
        if (log.isDebugEnabled())
        {
        	log.debug(new StringBuffer("getMaxInactiveInterval: interval=").append(interval).append(" seconds").toString());
        }
    	validate();
    	return interval;
    }

    public HttpSessionContext getSessionContext()
    {
    	validate();
    	// The session manager itself serves as the HttpSessionContext.
    	return sessionManager;
    }

    public Object getAttribute(String name)
    {
    	validate();
    	Object obj = attributes.get(name);  
        if (log.isDebugEnabled())
        {
        	log.debug(new StringBuffer("getAttribute").append(" name: ").append(name).append(" value: ").append(obj).toString());
        }
        return obj;
    }

    public Object getValue(String name)
    {
    	validate();
    	return getAttribute(name); 
    }
    
    public Enumeration getAttributeNames()
    {
    	validate();
    	return CltnUtil.createEnumeration(attributes.keySet().iterator());
    }
    
    /**
     * Returns the map itself rather than a copy, and does not call validate.
     */
    public Map getAttributeMap()
    {
    	return attributes;
    }

    public String[] getValueNames()
    {
    	validate();
    	// Copies the keys into a new array, so later changes to the map do not affect the result.
    	String[] result = new String[attributes.size()];  
    	attributes.keySet().toArray(result);
    	return result;
    }

    /**
     * The old value is unbound first, then the new value is bound. Attribute listeners then get
     * attributeAdded if no previous value existed, or attributeReplaced otherwise. Only after that
     * is the map updated, so during the callbacks getAttribute still returns the old value.
     */
    public void setAttribute(String name, Object value)
    {
    	validate();
        if (log.isDebugEnabled())
        {
        	log.debug(new StringBuffer("setAttribute").append(" name: ").append(name).append(" value: ").append(value).toString());
        }
    	if (name == null)
    	{
    	    throw new IllegalArgumentException("name is null");
    	}
    	if (value == null)
    	{
    		internalRemoveAttribute(name);
    		return;
    	}
    	Object oldValue = attributes.get(name);
    	if (oldValue != null)
    	{
    		if (oldValue instanceof HttpSessionBindingListener)
    		{
	    		HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name);			
	           	((HttpSessionBindingListener)oldValue).valueUnbound(e);
    		}
    	}
    	if (value != null)
    	{
    		if (value instanceof HttpSessionBindingListener)
    		{
	    		HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name);
				((HttpSessionBindingListener)value).valueBound(e);
    		}
    	}
    	// A null array means no attribute listeners are registered.
    	HttpSessionAttributeListener[] listeners = ((EasWebApplication)webApplication).getHttpSessionAttributeListener();
    	if (listeners != null)
    	{
    		for (int i = 0; i < listeners.length; i++)
    		{
    			if (oldValue == null)
    			{
		    		HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name, value);
		    		listeners[i].attributeAdded(e);
    			}
    			else
    			{
    				// The replaced event carries the old value, not the new one.
    				HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name, oldValue);
    				listeners[i].attributeReplaced(e);
    			}
    		}
    	}
    	// A null value was handled above as a removal.
    	attributes.put(name, value);
    }

    public void putValue(String name, Object value)
    {
    	validate();
    	setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
    	validate();
    	if (name == null)
    	{
    	    throw new IllegalArgumentException("name is null");
    	}
    	internalRemoveAttribute(name);
    }
    
    /**
     * Skips validate, so invalidate can call it after valid is set to false. Listeners get
     * attributeRemoved even when the name was absent, and in that case the event value is null.
     */
    protected void internalRemoveAttribute(String name)
    {
    	Object oldValue = attributes.remove(name);
    	if (oldValue != null)
    	{
    		if (oldValue instanceof HttpSessionBindingListener)
    		{
	    		HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name);			
	           	((HttpSessionBindingListener)oldValue).valueUnbound(e);
    		}
    	}
    	HttpSessionAttributeListener[] listeners = ((EasWebApplication)webApplication).getHttpSessionAttributeListener();
    	if (listeners != null)
    	{
    		for (int i = 0; i < listeners.length; i++)
    		{
	    		HttpSessionBindingEvent e = new HttpSessionBindingEvent(this, name, oldValue);
	    		listeners[i].attributeRemoved(e);
    		}
    	}
    }

    public void removeValue(String name)
    {
    	removeAttribute(name);
    }

    /**
     * validate runs first, so a second invalidate throws IllegalStateException. sessionDestroyed
     * fires while the session is still valid and its attributes are still present.
     */
    public void invalidate()
    {
    	if (log.isDebugEnabled())
    	{
    		log.debug("invalidate");
    	}
    	validate();
    	checkHttpSessionListener(this, false);
    	if (sessionManager != null)
    	{
    		sessionManager.remove(this);
    	}
    	valid = false;
		// The keys are copied first because internalRemoveAttribute changes the map, and looping
		// over the live key set would fail.
		String[] keys = new String[attributes.size()];
		attributes.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++)
		{
			internalRemoveAttribute(keys[i]);
		}
    	attributes.clear();
    }
    
    public boolean isNew()
    {
    	if (!valid)
    	{
    	    throw new IllegalStateException("HttpSession is not valid");
    	}
        // True only until updateAccessTime moves currentAccessTime away from creationTime.
        return (currentAccessTime == creationTime);
    }
    
    private void checkHttpSessionListener(HttpSession session, boolean created)
    {
    	HttpSessionListener[] listeners = ((EasWebApplication)webApplication).getHttpSessionListener();
    	if (listeners != null && session != null)
    	{
    		for (int i = 0; i < listeners.length; i++)
    		{
    			HttpSessionEvent e = new HttpSessionEvent(session);
    			if (created)
    			{
    				listeners[i].sessionCreated(e);
    			}
    			else
    			{
    				listeners[i].sessionDestroyed(e);
    			}
    		}
    	}
    }
    
    /**
     * Counts from the latest access: with currentAccessTime 1000 and the default interval, a time
     * of 3,601,000 is not expired, but 3,601,001 is.
     */
    public boolean isExpired(long time)
    {
        // A negative interval means the session never times out
        if (maxInactiveInterval < 0)
        {
            return false;
        }
        if (time > currentAccessTime + maxInactiveInterval)
    	{
        	return true;
    	}
    	return false;
    }
	
	public void logout()
    {
		throw new UnsupportedOperationException("Not yet implemented");
    }    
	
	/**
	 * webApplication is transient, so after deserialization it is null until it is set here.
	 */
	public void setWebApp(WebApplication webApp)
	{
		this.webApplication = webApp;
	}
	
	public WebApplication getWebApp()
	{
		return this.webApplication;
	}
	
}
