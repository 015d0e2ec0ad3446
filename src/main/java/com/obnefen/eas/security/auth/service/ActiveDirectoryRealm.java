/*
 * Authenticates users against an Active Directory server over JNDI and reads their group
 * memberships. getContext binds with the user's own credentials, looks up the user's entry, caches
 * its distinguished name and returns the open context. groupsForUser opens such a context and
 * searches for groups that list that DN as a member. The connection, search and attribute settings
 * (providerURL, userBaseDN, groupBaseDN, the attribute names, searchUserSubtree,
 * acceptBlankPassword) are inherited from LDAPRealm. The logon domain held here decides the form
 * of the bind principal.
 */
package com.obnefen.eas.security.auth.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Category;

/** Active Directory realm.
 */
public class ActiveDirectoryRealm extends LDAPRealm 
{
	private static final Category log = Category.getInstance(ActiveDirectoryRealm.class);
    
    /** Bind suffix for Active Directory logins.
     * If this is not set, then no bind suffix will be applied.
     */
    protected String logonDomain = null;
    
    /**
     * Returns an empty string rather than null when no domain is set, even though null is what
     * turns the suffix off inside getContext.
     */
    public String getLogonDomain() {return logonDomain==null?"":logonDomain;}
    public void setLogonDomain(String domain)
    {
        // Null, empty and whitespace-only values all clear the domain, so no "@domain" suffix is
        // added; any other value is stored as given, without trimming.
        if (domain == null || domain.trim().length() == 0)
            logonDomain = null;
        else
            logonDomain = domain;
    }
    
    public ActiveDirectoryRealm()
    {
    	// Defaults for AD: user searches match the sAMAccountName attribute, and a logon domain is
    	// set so binds use the user@domain form.
    	setUserNameAttribute( "sAMAccountName");
    	setLogonDomain( "<AD domain name>");
    }


	/**
	 * Binds as the user and returns the open context only if the user's entry is found; the caller
	 * then owns the context and must close it. Throws NamingException for a bad password, a
	 * rejected bind or a failed lookup.
	 */
	protected DirContext getContext(String userName, String password) throws NamingException
    {
		Properties p = new Properties();
		p.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Turns on JNDI LDAP connection pooling, so contexts with the same environment may reuse
		// connections.
		p.setProperty("com.sun.jndi.ldap.connect.pool", "true");
		p.setProperty(Context.PROVIDER_URL, providerURL);
		if ( connectTimeout != null ) {
			p.setProperty("com.sun.jndi.ldap.connect.timeout", connectTimeout);
		}

		// SSL is used only when sslEnabled reads "true" in any letter case; any other value, or
		// null, leaves it off.
		if ("true".equalsIgnoreCase(sslEnabled)) {
			p.setProperty( Context.SECURITY_PROTOCOL, "ssl");
		}

		// recurse referrals that contain more data

		DirContext context = null;
		String userDN;
		String userAttrValue;
		NamingEnumeration answer;

		// Referrals returned by the server are followed, not reported as errors.
		p.setProperty(Context.REFERRAL, "follow");
		p.setProperty(Context.SECURITY_AUTHENTICATION, "simple");

		// -- bind with the user's credentials, appending the logon domain if one is configured.
		// --
		// -- the ActiveDirectory will automatically supply the AD domain name if the credentials from
		// -- the user does not contain the apended domain name
		
		if ( logonDomain == null )
			userDN = userName;								// AD will append domain name
		else
			userDN = userName + "@" + this.logonDomain;		// AD will not append domain name - we supply it here
			
		// With logonDomain D, user name u binds as "u@D"; with no domain it binds as plain u.
		p.setProperty(Context.SECURITY_PRINCIPAL, userDN);	
		// A null password is always rejected, and an empty one unless acceptBlankPassword is set.
		// This runs before the bind, so no connection is opened for it.
		if ( password == null || ( !acceptBlankPassword && password.length() == 0 ) )
			throw new NamingException( "Empty password is not accepted for " + userName );
		p.setProperty(Context.SECURITY_CREDENTIALS, password);
		// Creating the context performs the simple bind; wrong credentials raise a NamingException
		// here, before the try block, so no context is left to close.
		context = new InitialDirContext(p);
		boolean found = false;
		try {

		// -- find user, if possible
		userAttrValue = userNameAttribute + "=" + userName;
		// Without searchUserSubtree the search keeps the SearchControls default scope of one level
		// below userBaseDN.
		SearchControls sc = new SearchControls();
		
		if (searchUserSubtree) 
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// The user name is passed as the {0} filter argument, so JNDI escapes filter characters in
		// it instead of splicing it into the filter text.
		answer = context.search(userBaseDN, "(" + userNameAttribute + "={0})", new Object[] { userName }, sc);

		// Only the first match is used; further matches are ignored.
		if ( answer.hasMore() ) {
		    // -- get the user's distinguished name
            SearchResult sr = (SearchResult)answer.next();
            Attributes attributes = sr.getAttributes();
            // The entry's distinguishedName value replaces the bind principal and is cached
            // together with the password for later group lookups.
            userDN = (String) attributes.get("distinguishedName").get();
            createCachedUser(userName, userDN, password);

			if ( log.isDebugEnabled() )
                log.debug("Created cached used with DN " + userDN);


	        found = true;
	        // Setting found first keeps the finally block from closing the context being returned.
	        return context;
		}

		throw new NamingException( "Recursive search found no objects matching " + userAttrValue );
		} finally {
			// Closes the bound context on a failed lookup or any exception from the search,
			// ignoring errors from close.
			if ( !found ) { try { context.close(); } catch (NamingException e) {} }
		}
    }

	private void dumpAllAttributes(Attributes attributes) throws NamingException
	{
	    NamingEnumeration all = attributes.getAll();
	    while (all.hasMore())
	    {
	        Attribute next = (Attribute)all.next();
	        System.out.println(next.getID());
        }
    }

	/**
	 * @return the DN passed in.
	 */
    protected String makeGroupsForUserSearch(String userName, String dn) 
    {
    	return dn;
    }
    
	/**
	 * Binds as authUser and maps each group name whose entry lists dn in groupMemberAttribute to
	 * its cached principal. Returns an empty map if the group base is not found; other naming
	 * errors are logged and rethrown. The context is always closed.
	 */
	protected Map groupsForUser(String userName, String authUser, String dn, String password)
	throws NamingException 
	{
		DirContext context = null;
		Map result = new HashMap();

		try
		{
			// -- bind to LDAP
			context = getContext(authUser, password);

			// Used only in the debug log; the search itself passes dn as a filter argument.
			String searchFilter = 
				"(" + groupMemberAttribute 
					+ "=" 
					+ dn 
					+ ")";

			if ( log.isDebugEnabled() )
				log.debug( "groupsForUser(" + userName 
						 + ", search base: " + groupBaseDN 
						 + ", filter: " + searchFilter);

			SearchControls sc = new SearchControls();
			
			if (searchUserSubtree) 
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration answer = context.search(groupBaseDN, "(" + groupMemberAttribute + "={0})", new Object[] { dn }, sc);

			while (answer.hasMore()) 
			{
				NamingEnumeration values;
				String name = null;

				SearchResult sr = (SearchResult)answer.next();
				name = sr.getName();
				if ( log.isDebugEnabled() )
					log.debug("Inspecting group \"" + name + "\" for user " + userName);

				// Names from the search are relative to groupBaseDN. With groupNameAttribute "cn",
				// "cn=Admins" yields "Admins" directly, while "cn=Admins,ou=Groups" contains a
				// comma and falls through to reading the attribute. The prefix test is
				// case-sensitive.
				if ( name.startsWith(groupNameAttribute + "=") && name.indexOf(',') < 0 ) {

					// -- pull group name from DN
					String groupName = name.substring(groupNameAttribute.length() + 1);        		

					LDAPGroupPrincipal groupPrincipal = getOrCreateCachedGroup(groupName);
					if ( log.isDebugEnabled() )
						log.debug("Found group \"" + groupName + "\" for user " + userName);

					result.put(groupName, groupPrincipal);
				} else {

					Attributes answerAttr = sr.getAttributes();
					Attribute groupNameAttr = answerAttr.get(groupNameAttribute);

					if ( log.isDebugEnabled() )
						log.debug( "SearchResult: " + sr.getName() );

					// -- pull group name off the group CN=, assuming that the group name is present
					if ( groupNameAttr != null ) 
					{
						// Each value of a multi-valued name attribute becomes its own group; a
						// later group with the same name replaces the map entry.
						for (values = groupNameAttr.getAll(); values.hasMore(); ) 
						{
							String groupName = (String)values.next();
							LDAPGroupPrincipal groupPrincipal = getOrCreateCachedGroup(groupName);
							if ( log.isDebugEnabled() )
								log.debug("Found group \"" + groupName + "\" for user " + userName + " by fetching attribute \"" + groupNameAttribute + "\"");

							result.put(groupName, groupPrincipal);
						}
					}
					else
					{
						log.error( "Could not read group name attribute (\"" + groupNameAttribute + "\") from search result" );
					}
				}
			}
		}
		catch (NameNotFoundException nfe) 
		{
			// A missing base DN is treated as "no groups": the map built so far is returned
			// instead of an error.
			if ( log.isDebugEnabled() )
				log.debug( "No groups found", nfe );
		}
		catch (NamingException ne) 
		{
			log.error( "Error searching groups for user " + userName, ne );

			throw ne;
		}
		finally 
		{
			if ( context != null )
			{
				try { context.close(); } catch (NamingException e) {}
			}
		}
	
		return result;
	}

}
