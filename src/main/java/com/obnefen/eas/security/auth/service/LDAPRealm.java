/*
 * Authenticates users against an LDAP directory by binding with their credentials and turns
 * directory entries into user and group principals. A login goes from authenticate through a cache
 * check to getContext, which either binds to a DN built from the user name or first searches the
 * user subtree anonymously and then binds to each match. Group and member lookups search the group
 * base, reusing the password of the LDAP principal in the current Subject. Principals are kept in
 * weak caches keyed by name; every setter that changes the directory layout calls init to clear
 * those caches and the derived base DNs. Failed logins, and principals from other realms, can be
 * passed to a fallback realm looked up by name in EASRealmRegistry.
 */
package com.obnefen.eas.security.auth.service;

import com.obnefen.eas.api.security.auth.PrincipalComparator;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.EASGroupPrincipal;
import com.obnefen.eas.security.EASPrincipal;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.eas.security.SecurityContext;

import java.beans.beancontext.BeanContextServices;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Category;

public class LDAPRealm implements SecurityService {
	
	/**
	 * User principal that carries the bind DN and password it authenticated with, so later group
	 * lookups can bind again without asking for credentials.
	 */
	static class LDAPUserPrincipal implements EASPrincipal, LDAPPrincipal, PrincipalComparator, Serializable {
		
		/**
		 * Transient, so after deserialization this is null and getRealm looks the realm up again
		 * by realmName.
		 */
		protected transient LDAPRealm realm;
		protected String realmName;
		protected String name;
		protected String userDN;
		/**
		 * Transient, so a deserialized principal has no password and getGroups falls back to the
		 * credentials of the current Subject's LDAP principal.
		 */
		private transient String password;
		/**
		 * Group memberships are memoized here on first use; a failed lookup leaves it null so the
		 * next call tries again.
		 */
		private Map groups = null;
		/**
		 * Absolute expiry time in milliseconds; -1 means the principal never expires.
		 */
		private long timeout=-1;

		LDAPUserPrincipal(LDAPRealm realm, String name) {
			this(realm, name, null, null);
		}

		LDAPUserPrincipal(LDAPRealm realm, String name, String userDN, String password) {
			this.realm = realm;
			realmName = realm.getName();
			this.name = name;
			this.userDN = userDN;
			this.password = password;
		}

		LDAPUserPrincipal(LDAPRealm realm, String name, String userDN, String password, long timeout) {
			this.realm = realm;
			realmName = realm.getName();
			this.name = name;
			this.userDN = userDN;
			this.password = password;
			this.timeout = timeout;
		}
		
		LDAPUserPrincipal(LDAPRealm realm, String name, String password) {
			this.realm = realm;
			realmName = realm.getName();
			this.name = name;
			this.password = password;
		}
		
		/**
		 * With timeout 1000 and a current time of 1000 or later, the principal is invalid; timeout
		 * -1 is always valid.
		 */
		public boolean isValid() {
			if ((timeout != -1) && (timeout <= System.currentTimeMillis())) {
				return false;
			}
			else {
			  return true;
			}
		}

		/**
		 * Resolves memberships lazily: binds as this user if it holds a password, otherwise as the
		 * current Subject's LDAP user, and returns an empty map if neither has a password or the
		 * search fails.
		 */
		Map getGroups() {
			if (groups == null) {
				try {
					LDAPUserPrincipal authUser = (password != null) ? this : getRealm().getLDAPPrincipal();
					if (authUser != null && authUser.password != null) {
						groups = getRealm().groupsForUser(name,authUser.name,userDN, authUser.password);
					}
				} catch (NamingException ex) {
					log.error("Could not get groups for user " + name, ex);
				}
			}
			return (groups != null) ? groups : Collections.EMPTY_MAP;
		}

		public String getName() { return name; }

		public String getUserDN() {
			return userDN;
		}

		/**
		 * Lazily restores the realm reference from the registry by name, which is needed after
		 * deserialization because the field is transient.
		 */
		protected LDAPRealm getRealm() {
			if(realm == null) {
				realm = (LDAPRealm)EASRealmRegistry.getRealm(realmName);
			}
			return realm;
		}

		public String getRealmName() { return realmName; }

		/**
		 * A user principal never implies a Subject; only group principals answer this by checking
		 * membership.
		 */
		public boolean implies(Subject subject) {
			return false;
		}
	}

	/**
	 * Group principal identified only by its group name; membership is worked out from the user
	 * principals' group maps, not stored here.
	 */
	static class LDAPGroupPrincipal implements EASGroupPrincipal, LDAPPrincipal, PrincipalComparator, Serializable {
		protected transient LDAPRealm realm;
		protected String realmName;
		protected String name;

		LDAPGroupPrincipal(LDAPRealm realm, String name) {
			this.realm = realm;
			realmName = realm.getName();
			this.name = name;
		}

		public String getName() {
			return name;
		}

		protected LDAPRealm getRealm() {
			if(realm == null) {
				realm = (LDAPRealm)EASRealmRegistry.getRealm(realmName);
			}
			return realm;
		}

		public String getRealmName() { return realmName; }

		/**
		 * True as soon as any LDAPUserPrincipal in the Subject lists this group name among its
		 * memberships, which may trigger a directory search through getGroups.
		 */
		public boolean implies(Subject subject) {
			Iterator itor = subject.getPrincipals().iterator();
			while(itor.hasNext()) {
				Object principal = itor.next();
				if(principal instanceof LDAPUserPrincipal) {
					LDAPUserPrincipal ldapPrincipal = (LDAPUserPrincipal)principal;
					if(ldapPrincipal.getGroups().containsKey(getName())) {
						return true;
					}
				}
			}
			return false;	
		}
	}
	
	/**
	 * Marker that getGroups uses to decide whether a principal belongs to this realm or should go
	 * to the fallback realm.
	 */
	interface LDAPPrincipal { }

	/**
	 * Assigned once in the static initializer below.
	 */
	private static final Category log;
	protected String name;
	protected String providerURL = "ldap://localhost:389/dc=example,dc=com";
	protected String userNameAttribute = "cn";
	protected String userBaseDN = "ou=People";
	protected String groupBaseDN = "ou=Groups";
	protected String groupNameAttribute = "cn";
	protected String groupMemberAttribute = "member";
	/**
	 * Full base DNs derived from providerURL plus the relative base; null means not computed yet,
	 * and init resets them to null.
	 */
	protected String absUserBaseDN;
	protected String absGroupBaseDN;
	protected String sslEnabled = "false";
	protected String timeToLive = "-1";
	/**
	 * Numeric form of timeToLive; only positive values give cached users an expiry.
	 */
	protected long timeToLiveMS = -1;
	/**
	 * When true, users are found by an anonymous subtree search instead of by building their DN
	 * directly.
	 */
	protected boolean searchUserSubtree = false;
	protected String connectTimeout;
	protected boolean acceptBlankPassword = false;
	/**
	 * Weak maps keyed by name, wrapped for synchronized access; an entry can vanish once its key
	 * string is no longer referenced elsewhere, so the caches are best effort.
	 */
	protected Map userCache = Collections.synchronizedMap(new WeakHashMap());
	protected Map groupCache = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Registry name of the realm to try when LDAP login fails or a principal is not an LDAP
	 * principal; null disables the fallback.
	 */
	protected String fallbackRealm = null;
	static Class loggerClass;

	static { 
		// Resolves the class object once and builds the log4j category for it; a missing class
		// becomes NoClassDefFoundError during class initialization.
		Class cls = loggerClass;
		if (cls == null) {
			try { cls = Class.forName("com.obnefen.eas.security.auth.service.LDAPRealm"); }
			catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			loggerClass = cls;
		}
		log = Category.getInstance(cls);
	}

	/**
	 * Clears everything derived from the directory settings so the next lookup recomputes base DNs
	 * and rebuilds principals with the new layout.
	 */
	private void init() {
		absUserBaseDN = null;
		absGroupBaseDN = null;
		userCache.clear();
		groupCache.clear();
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each layout setter calls init afterwards, because cached DNs and principals built under the
	 * old settings would no longer match.
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
		init();
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setUserNameAttribute(String userNameAttribute) {
		this.userNameAttribute = userNameAttribute;
		init();
	}

	public String getUserNameAttribute() {
		return userNameAttribute;
	}

	public void setUserBaseDN(String userBaseDN) {
		this.userBaseDN = userBaseDN;
		init();
	}

	public String getUserBaseDN() {
		return userBaseDN;
	}

	public void setGroupNameAttribute(String groupNameAttribute) {
		this.groupNameAttribute = groupNameAttribute;
		init();
	}

	public String getGroupNameAttribute() {
		return groupNameAttribute;
	}

	public void setGroupBaseDN(String groupBaseDN) {
		this.groupBaseDN = groupBaseDN;
		init();
	}

	public String getGroupBaseDN() {
		return groupBaseDN;
	}

	public void setGroupMemberAttribute(String groupMemberAttribute) {
		this.groupMemberAttribute = groupMemberAttribute;
		init();
	}

	public String getGroupMemberAttribute() {
		return groupMemberAttribute;
	}

	/**
	 * Stores only "true" or "false"; any value other than a case-insensitive "true", including
	 * null, turns SSL off.
	 */
	public void setSSLEnabled(String sslEnabled) {
		if("true".equalsIgnoreCase(sslEnabled)) {
			this.sslEnabled = "true";
		} else {
			this.sslEnabled = "false";
		}
	}

	public String getSSLEnabled() {
		return sslEnabled;
	}

	/**
	 * Changes how DNs are found, so cached principals whose DNs came from the old mode are dropped
	 * through init.
	 */
	public void setSearchUserSubtree(String searchUserSubtree) {
		this.searchUserSubtree = "true".equalsIgnoreCase(searchUserSubtree);
		init();
	}
	
	public void setAcceptBlankPassword(String acceptBlankPassword) {
		this.acceptBlankPassword = "true".equalsIgnoreCase(acceptBlankPassword);
	}
	
	public String getAcceptBlankPassword() {
		return acceptBlankPassword+"";
	}
	
	public String getSearchUserSubtree() {
		return searchUserSubtree+"";
	}

	/**
	 * An empty string becomes null, which makes getContext leave the connect timeout property
	 * unset.
	 */
	public void setConnectTimeout(String connectTimeout) {
		if(connectTimeout != null && connectTimeout.length() == 0) {
			this.connectTimeout = null;
		} else {
			this.connectTimeout = connectTimeout;
		}
	}

	public String getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Null or empty disables the fallback; any other value is trimmed and resolved through the
	 * registry on each use.
	 */
	public void setFallbackToDefaultFilebasedRealm(String doFallbackToRealm) {
		if(doFallbackToRealm != null && !"".equals(doFallbackToRealm)) {
		  fallbackRealm = doFallbackToRealm.trim();
		}
		else {
			fallbackRealm = null;
		}
	}

	public String getFallbackToDefaultFilebasedRealm() {
		return fallbackRealm;
	}

	public void addMember(String groupName, Principal user) {
		throw new UnsupportedOperationException("addMember not yet implemented");
	}

	/**
	 * Binds to the directory as the given user and returns the open context, which the caller must
	 * close. A failed bind or an unmatched search is reported as NamingException.
	 */
	protected DirContext getContext(String userName, String password) throws NamingException {
		Properties p = new Properties();
		p.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Asks the JNDI LDAP provider to pool connections, so repeated binds can reuse sockets.
		p.setProperty("com.sun.jndi.ldap.connect.pool", "true");
		p.setProperty(Context.PROVIDER_URL, providerURL);

		if(connectTimeout != null) {
			if(log.isDebugEnabled()) {
				log.debug("Setting connect timeout: " + connectTimeout);
			}
			p.setProperty("com.sun.jndi.ldap.connect.timeout", connectTimeout);
		}

		if("true".equalsIgnoreCase(sslEnabled)) {
			p.setProperty(Context.SECURITY_PROTOCOL, "ssl");
		}
		
		DirContext context = null;
		// Subtree mode: an anonymous context is used only to locate the user's entry, and the real
		// bind happens per match below.
		if(searchUserSubtree == true) {
			p.setProperty(Context.SECURITY_AUTHENTICATION, "none");
			log.debug("Attempting to create context for anonymous user");
			DirContext searchContext = new InitialDirContext(p);
			log.debug("Succesfully created context for anonymous user");
			try {
			boolean success = false;

			String userAttrValue = userNameAttribute + "=" + userName;
			if(log.isDebugEnabled()) {
				log.debug("getContext("+userName+", search base: "+userBaseDN+", attribute name: "+userNameAttribute+", attribute value: "+userAttrValue);
			}
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = null;

			// the user name is passed as a filter argument so JNDI escapes it
			answer = searchContext.search(userBaseDN, userNameAttribute + "={0}", new Object[] { userName }, sc);
			if(!answer.hasMore()) {
				log.debug("Recursive search found no objects matching " + userAttrValue);
				throw new NamingException("Recursive search found no objects matching " + userAttrValue);
			}

			// try to bind as each matching entry until one accepts the password
			while(answer.hasMore()) {

				SearchResult sr = (SearchResult)answer.next();
				// The search result name is relative to the search base, so the base DN is
				// appended to form the full DN, e.g. "cn=alice,ou=Sub" becomes
				// "cn=alice,ou=Sub,ou=People,dc=example,dc=com".
				String name = sr.getName();

				String userDN = name + "," + getAbsUserBaseDN();
				log.debug("Trying authentication with userDN: " + userDN);
				try {
					// The same Properties object is reused, so each attempt overwrites the
					// previous principal and credentials.
					p.setProperty(Context.SECURITY_PRINCIPAL, userDN);
					p.setProperty(Context.SECURITY_CREDENTIALS, password);
					p.setProperty(Context.SECURITY_AUTHENTICATION, "simple");
					context = new InitialDirContext(p);
					success = true;
					// Only this search path fills userCache during a bind, storing the principal
					// with its real DN and an expiry from timeToLiveMS.
					createCachedUser(userName, userDN, password);
					break;
				} catch (NamingException ex) {
					log.debug("Authentication failed: ", ex);
				}

			}
			if(success) {
				return context;
			} else {
				log.debug("Did not authenticate any users");
				throw new NamingException("Did not authenticate");
			}
			} finally {
				// The anonymous search context is closed on every exit path; the user context
				// returned above stays open for the caller.
				try { searchContext.close(); } catch(NamingException ignore) { }
			}
		}
		else {
			// Direct mode: the DN is built from the name, e.g. "alice" gives
			// "cn=alice,ou=People,dc=example,dc=com"; Rdn.escapeValue escapes characters such as
			// commas so the name stays one RDN value.
			p.setProperty(Context.SECURITY_AUTHENTICATION, "simple");
			String userDN = userNameAttribute + "=" + Rdn.escapeValue(userName) + "," + getAbsUserBaseDN();
			p.setProperty(Context.SECURITY_PRINCIPAL, userDN);
			p.setProperty(Context.SECURITY_CREDENTIALS, password);
			context = new InitialDirContext(p);
			return context;
		}
	}

	protected String getAbsUserBaseDN() {
		if(absUserBaseDN == null) {
			if(!providerURL.toUpperCase().startsWith("LDAP://")) {
				log.warn("Illegal LDAP url: \""+providerURL+"\"");
				absUserBaseDN = "";
			}
			else {
				// parse path component from providerURL
				int start, end = providerURL.indexOf(" ");
				if(end == -1) { end = providerURL.length(); }
				start = providerURL.indexOf("/", "LDAP://".length());
				if(start == -1) { start = end; } else { start++; }
				String path = providerURL.substring(start, end);

				// Joins relative base and path, e.g. "ou=People" and "dc=example,dc=com" give
				// "ou=People,dc=example,dc=com"; if either is empty the other is used alone.
				if(path.length() > 0 && userBaseDN.length() > 0) {
					absUserBaseDN = userBaseDN + "," + path;
				}
				else if(path.length() > 0) {
					absUserBaseDN = path;
				}
				else if(userBaseDN.length() > 0) {
					absUserBaseDN = userBaseDN;
				}
				else {
					absUserBaseDN = "";
				}
			}
		}
		return absUserBaseDN;
	}

	/**
	 * Same derivation as the user base but for groupBaseDN; an illegal URL yields an empty base
	 * without logging.
	 */
	protected String getAbsGroupBaseDN() {
		if(absGroupBaseDN == null) {
			if(!providerURL.toUpperCase().startsWith("LDAP://")) {
				absGroupBaseDN = "";
			}
			else {
				// parse path component from providerURL
				int start, end = providerURL.indexOf(" ");
				if(end == -1) { end = providerURL.length(); }
				start = providerURL.indexOf("/", "LDAP://".length());
				if(start == -1) { start = "LDAP://".length(); } else { start++; }
				String path = providerURL.substring(start, end);

				if(path.length() > 0 && groupBaseDN.length() > 0) {
					absGroupBaseDN = groupBaseDN + "," + path;
				}
				else if(path.length() > 0) {
					absGroupBaseDN = path;
				}
				else if(groupBaseDN.length() > 0) {
					absGroupBaseDN = groupBaseDN;
				}
				else {
					absGroupBaseDN = "";
				}
			}
		}
		return absGroupBaseDN;
	}

	/**
	 * Returns a valid cached principal if there is one; otherwise builds a new principal without a
	 * DN and without adding it to the cache.
	 */
	protected LDAPUserPrincipal getOrCreateCachedUser(String name, String password) {
		LDAPUserPrincipal result = getCachedUser(name);
		if(result == null) {
			result = new LDAPUserPrincipal(this, name, password);
		}
		return result;
	}

	/**
	 * With timeToLiveMS 60000 the entry expires 60 seconds after creation; zero or negative leaves
	 * timeout at -1, so it never expires.
	 */
	protected LDAPUserPrincipal createCachedUser(String userName, String userDN, String password) {
		long timeout = -1;
		if(this.timeToLiveMS > 0) {
			timeout = System.currentTimeMillis() + this.timeToLiveMS;
		}
		LDAPUserPrincipal result = new LDAPUserPrincipal(this, userName, userDN, password, timeout);
		// Replaces any earlier principal for the same name.
		userCache.put(userName, result);
		return result;
	}
	
	/**
	 * Expired entries are treated as absent but left in the map until removed or overwritten.
	 */
	private LDAPUserPrincipal getCachedUser(String userName) {
		LDAPUserPrincipal user = (LDAPUserPrincipal)userCache.get(userName);
		if(user != null && user.isValid()) {
			return user;
		}
		else {
			return null;
		}
	}

	private LDAPUserPrincipal removeCachedUser(String userName) {
		return (LDAPUserPrincipal)userCache.remove(userName);
	}

	/**
	 * Unlike users, groups are always stored in the cache on first request and never expire.
	 */
	protected LDAPGroupPrincipal getOrCreateCachedGroup(String groupName) {
		LDAPGroupPrincipal result = (LDAPGroupPrincipal)groupCache.get(groupName);
		if(result == null) {
			result = new LDAPGroupPrincipal(this, groupName);
			groupCache.put(groupName, result);
		}
		return result;
	}


	/**
	 * Binds as authUserName, then searches the group base for entries whose member attribute
	 * equals the user's DN. A missing base yields an empty map; other directory errors are logged
	 * and rethrown.
	 */
	protected Map groupsForUser(String userName, String authUserName, String userDN, String password) throws NamingException {
		DirContext context = null;
		Map result = new HashMap();

		try {
			// In subtree mode this bind also refreshes the cache entry for the binding user.
			context = getContext(authUserName, password);
			String memberAttrValue = makeGroupsForUserSearch(userName, userDN);
			Attributes matchAttr = new BasicAttributes(false);
			matchAttr.put(new BasicAttribute(groupMemberAttribute, memberAttrValue));
			
			if(log.isDebugEnabled()) {
				log.debug("groupsForUser("+userName+", search base: "+groupBaseDN+", attribute name: "+groupMemberAttribute+", attribute value: "+memberAttrValue);				
			}

			// The search base is the relative groupBaseDN, resolved against the path in the
			// provider URL by the context.
			NamingEnumeration answer = context.search(groupBaseDN, matchAttr);
			while(answer.hasMore()) {

				SearchResult sr = (SearchResult)answer.next();

				String name = sr.getName();

				// the group name is taken from the entry name when it starts with the name attribute
				if(name.startsWith(groupNameAttribute+"=")) {
					// Strips the "name=" prefix, e.g. "cn=admins" gives group "admins".
					String groupName = name.substring(groupNameAttribute.length()+1);
					LDAPGroupPrincipal groupPrincipal = getOrCreateCachedGroup(groupName);
				    if(log.isDebugEnabled()) {
				    	log.debug("Found group \""+groupName+"\" for user "+userName);
				    }
					result.put(groupName,groupPrincipal);
				}
				else {
				  // otherwise it is read from the entry's group name attribute
				  Attributes answerAttr = sr.getAttributes();
				  Attribute groupNameAttr = answerAttr.get(groupNameAttribute);
				  log.debug("SearchResult: "+sr.getName());
				  // Entries whose name does not start with the group attribute and that lack that
				  // attribute are logged and skipped.
				  if(groupNameAttr == null) {
				    log.error((new StringBuffer()).append("Could not read group name attribute (\"").append(groupNameAttribute).append("\") from search result").toString());
				  } else {
					NamingEnumeration entries = groupNameAttr.getAll();
					while(entries.hasMore()) {
						String groupName = (String)entries.next();
						LDAPGroupPrincipal groupPrincipal = getOrCreateCachedGroup(groupName);
						if(log.isDebugEnabled()) {
							log.debug("Found group \""+groupName+"\" for user "+userName+" by fetching attribute \""+groupNameAttribute+"\"");
						}
						result.put(groupName, groupPrincipal);
					}
				  }
				}
			}
			return result;
		} catch (NameNotFoundException ex) {
			if(log.isDebugEnabled()) {
				log.debug("No groups found", ex);
			}
			return result;
		} catch (NamingException ex) {
			log.error("Error searching groups for user " + userName, ex);
			throw ex;
		} finally {
			if(context != null) {
				try { context.close();	} catch(NamingException ignore) { }
			}
		}
	}

	// ------------------------------------------------------ LDAP Specific Methods
	protected String makeGroupsForUserSearch(String userName, String userDN) {
		String memberAttrValue;
		// A DN stored by the subtree search is used as is; otherwise the DN is rebuilt the same
		// way as a direct bind, which must match how members are written in the groups.
		if(userDN != null) {
			memberAttrValue = userDN;
		}
		else {
			memberAttrValue = userNameAttribute + "=" + Rdn.escapeValue(userName) + "," + getAbsUserBaseDN();
		}
		return memberAttrValue;
	}

	/**
	 * Finds the group entries by name and turns each member DN into a user principal without a
	 * password, binding with the given credentials.
	 */
	private Map usersForGroup(String groupName, String authUserName, String password) throws NamingException {
		DirContext context= null;
		Map result = new HashMap();
		try {
			context = getContext(authUserName, password);
			Attributes matchAttr = new BasicAttributes(false);
			matchAttr.put(new BasicAttribute(groupNameAttribute, groupName));

			if(log.isDebugEnabled()) { log.debug("usersForGroup("+groupName+", search base: "+groupBaseDN+", attribute name: "+groupNameAttribute+", attribute value: "+groupName); }

			NamingEnumeration answer = context.search(groupBaseDN, matchAttr);
			while(answer.hasMore()) {

				SearchResult sr = (SearchResult)answer.next();
				Attributes answerAttr = sr.getAttributes();
				Attribute groupMemberAttr = answerAttr.get(groupMemberAttribute);
				// Groups without a member attribute add no users.
				if(groupMemberAttr == null) { continue; }
				NamingEnumeration entries = groupMemberAttr.getAll();
				while(entries.hasMore()) {
					// the user name is the value of the first component of the member DN
					String userDN = (String)entries.next();
					// Takes the text between the first '=' and the first ',', e.g.
					// "cn=alice,ou=People,dc=example,dc=com" gives "alice".
					String userName = userDN.substring(userDN.indexOf('=') + 1, userDN.indexOf(','));
					LDAPUserPrincipal userPrincipal = getOrCreateCachedUser(userName, null);
					result.put(userName,userPrincipal);
				}
			}
			return result;
		} catch (NameNotFoundException ex) {
			if(log.isDebugEnabled()) { log.debug("No groups found", ex); }
			return result;
		} catch (NamingException ex) {
			log.error("Error searching users for user " + groupName, ex);
			throw ex;
		} finally {
			if(context != null) {
				try { context.close();	} catch(NamingException ignore) { }
			}
		}
	}

	/**
	 * Lists the immediate children of the user base and turns each child's name into a user
	 * principal.
	 */
	private Map users(String authUserName, String password) throws NamingException {
		DirContext context = null;
		Map result = new HashMap();

		try {
			context = getContext(authUserName, password);
			if(log.isDebugEnabled()) { log.debug("users(base: "+userBaseDN); }
			NamingEnumeration answer = context.list(userBaseDN);

			// Length of the "attribute=" prefix removed from each child name; "cn=" gives 3, so
			// "cn=alice" becomes "alice".
			int prefixLength = (userNameAttribute+"=").length();
			while(answer.hasMore()) {

				NameClassPair l = (NameClassPair)answer.next();

				String attrName = l.getName();

				String userName = attrName.substring(prefixLength);
				result.put(userName, getOrCreateCachedUser(userName, null));
			}
			return result;
		} catch (NameNotFoundException ex) {
			if(log.isDebugEnabled()) { log.debug("No groups found", ex); }
			return result;
		} catch (NamingException ex) {
			log.error("Error searching users", ex);
			throw ex;
		} finally {
			if(context != null) {
				try { context.close();	} catch(NamingException ignore) { }
			}
		}
	}

	/**
	 * Lists the immediate children of the group base and returns a cached group principal for
	 * each.
	 */
	private Map groups(String authUserName, String password) throws NamingException {
		DirContext context = null;
		Map result = new HashMap();

		try {
			context = getContext(authUserName, password);
			if(log.isDebugEnabled()) { log.debug("groups(base: "+groupBaseDN); }
			NamingEnumeration answer = context.list(groupBaseDN);

			int prefixLength = (groupNameAttribute+"=").length();
			while(answer.hasMore()) {

				NameClassPair l = (NameClassPair)answer.next();

				String attrName = l.getName();
				String groupName = attrName.substring(prefixLength);
				result.put(groupName, getOrCreateCachedGroup(groupName));
			}

			return result;
		} catch (NameNotFoundException ex) {
			if(log.isDebugEnabled()) { log.debug("No groups found", ex); }
			return result;
		} catch (NamingException ex) {
			log.error("Error searching users", ex);
			throw ex;
		} finally {
			if(context != null) {
				try { context.close();	} catch(NamingException ignore) { }
			}
		}
	}


	// ---------------------------------------------------------- SecurityService Methods

	private LDAPUserPrincipal getLDAPPrincipal() {
		// Returns the LDAP user principal of the current Subject, which the query methods need
		// because they bind again with that user's name and password.
		Subject subject = SecurityContext.getSubject();
		if(subject == null) { return null; }
		Set principalSet = subject.getPrincipals();
		Principal[] principals = new Principal[principalSet.size()];
		subject.getPrincipals().toArray(principals);
		for(int i = 0; i < principals.length; i++) {
			if(principals[i] instanceof LDAPUserPrincipal) {
				LDAPUserPrincipal ldapPrincipal = (LDAPUserPrincipal)principals[i];
				// only principals belonging to this realm are accepted
				if(equals(ldapPrincipal.getRealm())) {
					return ldapPrincipal;
				}
			}
		}
		return null;
	}

	
	/**
	 * If LDAP login fails and a fallback realm is configured, its result or its LoginException is
	 * returned instead.
	 */
	public Principal authenticate(String userName, String password)
			throws LoginException {
		try {
			return authenticateLDAPImpl(userName, password);
		} catch (LoginException e) {
			if(getFallbackRealm() != null) {
				return getFallbackRealm().authenticate(userName, password);
			}
			throw e;
		}
	}

	/**
	 * Looked up on every call, so the fallback realm can be registered after this realm is
	 * configured.
	 */
	private SecurityService getFallbackRealm() {
		if(fallbackRealm != null) {
			return EASRealmRegistry.getRealm(fallbackRealm);
		}
		return null;
	}

	/**
	 * Checks the password by binding; the context is opened only for that check and closed in the
	 * finally block.
	 */
	protected Principal authenticateLDAPImpl(String userName, String password) throws FailedLoginException {
		DirContext context = null;
		try {
			// With acceptBlankPassword false, an empty password is refused before any directory
			// access.
			if(acceptBlankPassword == false && password.length() == 0) {
				throw new FailedLoginException("Login failed, blank passwords are not accepted");
			}

			// A still-valid cached principal with the same password is returned without contacting
			// the server.
			LDAPUserPrincipal cachedPrincipal = getCachedUser(userName);
			if(cachedPrincipal != null && password.equals(cachedPrincipal.password)) {
				return cachedPrincipal;
			}
			// Drops a stale or mismatched entry so a successful bind below can store a fresh one.
			removeCachedUser(userName);
			context = getContext(userName, password);
			// In subtree mode getContext has just cached the principal with its DN; in direct mode
			// nothing was cached, so this returns a new uncached principal that holds the
			// password.
			return getOrCreateCachedUser(userName, password);
		} catch (NamingException ex) {
			if(log.isDebugEnabled()) {
				log.debug(ex.getMessage(), ex);
			}
			// Every directory error, including a wrong password or an unknown user, becomes
			// FailedLoginException so authenticate can try the fallback.
			throw new FailedLoginException("Login failed: " + ex);
		} finally {
			if(context != null) {
				try { context.close(); } catch(NamingException ignore) { }
			}
		}
	}

	public Principal createGroup(String groupName) {
		throw new UnsupportedOperationException("createGroup not yet implemented");
	}

	/**
	 * {@inheritdoc}
	 */
	public Principal createUser(String userName, String password) {
		throw new UnsupportedOperationException("createUser not yet implemented");
	}

	/**
	 * LDAP principals are answered here; other principals go to the fallback realm, or raise
	 * IllegalStateException if there is none.
	 */
	public Principal[] getGroups(Principal user) {
		if(user instanceof LDAPPrincipal) {
			return getGroupsLDAPImpl(user);
		}
		if(getFallbackRealm() != null) {
			return getFallbackRealm().getGroups(user);
		}
		throw new IllegalStateException("Principal for getGroups does not belong to this realm");
	}


	/**
	 * Binds with the current Subject's LDAP user, not with the queried user, and returns an empty
	 * array if there is no such user or the search fails.
	 */
	protected Principal[] getGroupsLDAPImpl(Principal user) {
		LDAPUserPrincipal currentUser = getLDAPPrincipal();
		if(currentUser == null) {
			log.error("Current user is not an LDAP user or belongs to a different LDAP realm");
		} else {
			try {
				// The known DN is passed only for user principals; for a group principal the DN is
				// rebuilt from its name.
				String userDN = (user instanceof LDAPUserPrincipal) ? ((LDAPUserPrincipal)user).userDN : null;
				Map groupMap = groupsForUser(user.getName(), currentUser.name, userDN, currentUser.password);
				Principal[] groups = new Principal[groupMap.size()];
				groupMap.values().toArray(groups);
				return groups;
			} catch (NamingException ex) {
				log.error("Could not get groups for user " + user.getName(), ex);
			}
		}
		return new Principal[0];
	}

	/**
	 * {@inheritdoc}
	 */
	public String getHash(String userName) {
		throw new UnsupportedOperationException("getHash not implemented for LDAP realm");
	}

	public Principal[] getMembers(final String groupName) {
		return getMembersLDAPImpl(groupName);
	}

	protected Principal[] getMembersLDAPImpl(String groupName) {
		LDAPUserPrincipal currentUser = getLDAPPrincipal();
		if(currentUser == null) {
			log.error("Current user is not an LDAP user or belongs to a different LDAP realm");
		} else {
			try {
				Map userMap = usersForGroup(groupName, currentUser.name, currentUser.password);
				Principal[] users = new Principal[userMap.size()];
				userMap.values().toArray(users);
				return users;
			} catch (NamingException ex) {
				log.error("Error searching members of group " + groupName, ex);
			}
		}
		return new Principal[0];
	}
	
	/**
	 * Does not contact the directory, so the name need not exist; a principal that is not cached
	 * has no password and no DN.
	 */
	public Principal getUserPrincipal(String name) {
		return getOrCreateCachedUser(name, null);
	}

	/**
	 * Returns the cached group principal, creating and caching it if needed.
	 */
	public Principal getGroupPrincipal(String name) {
		return getOrCreateCachedGroup(name);
	}

	/**
	 * Lists users with the current Subject's credentials; no LDAP user in the Subject, or a failed
	 * listing, gives an empty array.
	 */
	public Principal[] getUserPrincipals() {
		LDAPUserPrincipal currentUser = getLDAPPrincipal();
		if(currentUser == null) {
			log.error("Current user is not an LDAP user or belongs to a different LDAP realm");
		} else {
			try {
				Map userMap = users(currentUser.name, currentUser.password);
				Principal[] users = new Principal[userMap.size()];
				userMap.values().toArray(users);
				return users;
			} catch (NamingException ex) {
				log.error("Error searching users", ex);
			}
		}
		return new Principal[0];
	}

	/**
	 * Same pattern as getUserPrincipals, over the group base.
	 */
	public Principal[] getGroupPrincipals() {
		LDAPUserPrincipal currentUser = getLDAPPrincipal();
		if(currentUser == null) {
			log.error("Current user is not an LDAP user or belongs to a different LDAP realm");
		} else {
			try {
				Map groupMap = groups(currentUser.name, currentUser.password);
				Principal[] groups = new Principal[groupMap.size()];
				groupMap.values().toArray(groups);
				return groups;
			} catch (NamingException ex) {
				log.error("Error searching users", ex);
			}
		}
		return new Principal[0];
	}

	public boolean isMember(String groupName, Principal user) {
		if(user instanceof LDAPUserPrincipal) {
			LDAPUserPrincipal ldapUser = (LDAPUserPrincipal)user;
			// Uses the principal's memoized group map, so only the first check searches the
			// directory.
			return ldapUser.getGroups().containsKey(groupName);
		}
		if(getFallbackRealm() != null) {
			return getFallbackRealm().isMember(groupName, user);
		}
		throw new IllegalStateException("Principal for isMember does not belong to this realm");		
	}

	/**
	 * True if any principal in the Subject is a member; non-LDAP principals are checked only when
	 * a fallback realm exists, and then through it.
	 */
	public boolean isMember(String groupName, Subject subject) {
		Iterator itor = subject.getPrincipals().iterator();
		while(itor.hasNext()) {
			Object obj = itor.next();
			if(obj instanceof LDAPUserPrincipal || (obj instanceof Principal && getFallbackRealm() != null)) {
				Principal ldapPrincipal = (Principal)obj;
				if(isMember(groupName, ldapPrincipal)) {
					return true;
				}
			}
		}
		return false;
	}

	public void removeMember(String groupName, Principal user) {
		throw new UnsupportedOperationException("removeMember not yet implemented");
	}

	public void removePrincipal(Principal principal) {
		throw new UnsupportedOperationException("removePrincipal not yet implemented");
	}

	public void setPassword(Principal user, String password) {
		throw new UnsupportedOperationException(
			"setPassword not yet implemented");
	}

	// -------------------------------------------------------- BeanContextService Methods

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
		// Offers no service selectors.
		return new ArrayList().iterator();
	}

	/**
	 * The realm itself is the service handed to every requestor.
	 */
	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
		return this;
	}

	public void releaseService(BeanContextServices bcs, Object requestor, Object service) { }

	public String getTimeToLive() {
		return timeToLive;
	}
	/**
	 * Non-numeric input resets the setting to "-1", meaning cached users do not expire; principals
	 * already cached keep their expiry.
	 */
	public void setTimeToLive(String timeToLive) {
		this.timeToLive = timeToLive;
		try {
			this.timeToLiveMS = Long.parseLong(this.timeToLive);
		}
		catch(NumberFormatException ex) {
			this.timeToLive = "-1";
			this.timeToLiveMS = -1;
		}
	}
}
