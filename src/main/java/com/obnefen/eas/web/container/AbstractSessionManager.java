package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

/**
 * SessionManager for EAS.
 * @see SessionManager
 * #see HttpSession
 */
public abstract class AbstractSessionManager implements SessionManager
{
	private static final Category log = Category.getInstance(AbstractSessionManager.class);

	
	/**
	 * The application for which the sessions are managed by this manager.
	 */
	protected EasWebApplication webApp;
	

	/**
	 * A map that maps a HttpSession id to a HttpSession.
	 */
	protected Map id2session;


	/**
	 * Sessions are held by id in a Hashtable. Most methods lock on id2session, while containsKey
	 * locks on the manager itself.
	 */
	AbstractSessionManager(EasWebApplication webApp)
	{
		this.webApp = webApp;
		this.id2session = new Hashtable();	
	}
	
	public void init()
	{		
	}	
	

	/**
	 * After shutdown the map is null. Only cleanupSessions checks for that.
	 */
	public void shutdown()
	{
		id2session.clear();
		id2session = null;
	}
	
	
	public void insertSession(String id, ObnefenHttpSession session)
	{
		synchronized (id2session)
		{
			id2session.put(id, session);
		}
	}

	public synchronized boolean containsKey(String id)
	{
		return id2session.containsKey(id);
	}
	
	public void beforeWriteResponseHeaders(HttpServletRequestImpl servletRequest, HttpServletResponseImpl servletResponse)
	{
	}

	protected void remove(ObnefenHttpSession session)
	{
		synchronized (id2session)
		{
			id2session.remove(((HttpSession)session).getId());
		}
	}

	
	public void cleanupSessions( boolean cleanAll )
	{
	    if ( log.isDebugEnabled() )
		{
		    log.debug( new StringBuffer( "Starting HttpSesison cleanup for webapp=" )
				       .append(((AbstractModelElement)webApp).getName() ).toString() );
		}

		// Set the contextual naming context of the web application
		// before touching the sessions.

	    Context context = webApp.getNamingContext();
		// Set before any session is touched, so that listeners fired by invalidate resolve names
		// in this application's naming context.
		javaURLContextFactory.setJavaCompContext( context );
		

		int numRemoved = 0, numMembers = 0;
		if ( id2session != null )
		{
			synchronized ( id2session )
			{
				// The keys are copied because invalidate removes entries through remove(). That
				// call takes the same monitor again, which Java allows on the owning thread.
				Object[] keys = new Object[id2session.size()];
				id2session.keySet().toArray(keys);
				numMembers = keys.length;
				long now = System.currentTimeMillis();
				for ( int n = 0; n < keys.length; ++n )
				{
					AbstractHttpSession session = (AbstractHttpSession)id2session.get(keys[n]);
					// With cleanAll every session is invalidated, whatever its expiry.
					if (cleanAll || session.isExpired(now))
					{
						numRemoved++;
						try
						{
							// An already invalid session throws here. It is then dropped from the
							// map directly, and it is still counted in numRemoved.
							session.invalidate();
						}
						catch (IllegalStateException e)
						{
							id2session.remove(keys[n]);
						}
					}
				}
			}
		}
		if ( log.isDebugEnabled() )
		{
	    	log.debug(new StringBuffer("Did remove ").append(numRemoved).append(" sessions from webapp=").append(((AbstractModelElement)webApp).getName()).append(", out of ").append(numMembers).append(" candidates").toString());
		}
	}


	// HttpSessionContext 

	/**
	 * Returns the HttpSession assiciated with the id sent in.
	 *
	 * @param  id  (String) The requested sessionId
	 * @return  (HttpSession) The session assiciated with the sessionId
	 */
	public HttpSession getSession(String id)
	{
		HttpSession session;
		synchronized (id2session)
		{
			session = (HttpSession)id2session.get(id);
		}
		return session;
	}


	public Enumeration getIds()
	{	
		Set keys = null;
		synchronized (id2session)
		{
			keys = new HashSet(id2session.keySet());
		}
	    class IteratorEnum implements Enumeration
	    {
	    	Iterator iterator;
	    	IteratorEnum(Iterator i)
	    	{
	    		iterator = i;
	    	}
			public boolean hasMoreElements()
			{
				return iterator.hasNext();
			}
			public Object nextElement()
			{
				return iterator.next();
			}
	    }
		return new IteratorEnum(keys.iterator());
	}

    /**
     * Returns an already existing or a newly created Session associated with the given sessionId.
     *
     * @param  sessionId  The sessionId associated with sessionCookie from the client.
     * @param  createSession  Create a new session if none exists with the requested sessionId.
     * @param  req  The request object.
     * @param  resp  The response object.
     * @return  (ObnefenHttpSession) The sessionObject.
     * @see HttpServletRequest#getSession(boolean)
     */		
    public abstract ObnefenHttpSession lookupSession(String sessionId, boolean createSession, HttpServletRequest req, HttpServletResponse resp);
}
