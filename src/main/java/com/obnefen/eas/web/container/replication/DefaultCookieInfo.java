/*
 * Holds the primary and backup server names for a clustered session, as read from the
 * ObnefenCluster request cookie, plus a flag saying whether backups are configured. All parsing
 * happens in the constructor. The JSESSIONID value is looked up only to tag the constructor's
 * debug messages, and the setters let callers replace any value afterwards.
 */
package com.obnefen.eas.web.container.replication;

import javax.servlet.http.Cookie;

import org.apache.log4j.Category;

public class DefaultCookieInfo implements CookieInfo {
	
	private static final Category log = Category.getInstance(DefaultCookieInfo.class);

	protected String primaryServerName; 
	protected String[] backupServerNames;
	
	protected boolean backupServersConfigured = false;
	
	/**
	 * Parses the first cookie named ObnefenCluster. A null value or one without a slash leaves
	 * both names null. Example: "a/b/c" gives primary "a" and backups ["b", "c"]. The configured
	 * flag is never set from the cookie.
	 */
	public DefaultCookieInfo(Cookie[] cookies) {
		final String jsessionID = getJSessionId(cookies);
		
		if (cookies != null) {
			if (cookies.length == 0) {
				if (log.isDebugEnabled())
					log.debug("No cookies, id=" + jsessionID);
			}
			
			for (int n=0;n<cookies.length;n++) {
				// Only the first ObnefenCluster cookie is used, because both return statements
				// below end the constructor and later cookies are never read.
				if (cookies[n].getName().equals("ObnefenCluster")) {
					// value format: primary/backup1/backup2/...
					String cookievalue = cookies[n].getValue();
					int slash = cookievalue == null ? -1 : cookievalue.indexOf('/');
					if (slash < 0) {
						if (log.isDebugEnabled()) {
							log.debug("malformed ObnefenCluster cookie, id=" + jsessionID);
						}
						return;
					}
					primaryServerName = cookievalue.substring(0,slash);
					cookievalue = cookievalue.substring(slash+1);

					// With no second slash there is exactly one backup, and it may be empty: "a/"
					// yields primary "a" and backups [""].
					if (cookievalue.indexOf('/') < 0) {
						backupServerNames = new String[] { cookievalue };
					} else {
						// split drops trailing empty strings but keeps leading ones: "a/b/" yields
						// ["b"], and "a//c" yields ["", "c"].
						backupServerNames = cookievalue.split("/");
					}
					if (log.isDebugEnabled()) {
						StringBuffer s = new StringBuffer("backupServerNames: ");
						if (backupServerNames != null) {
							for (int i=0;i<backupServerNames.length;i++) {
								// Entries spelled literally "null" are named separately in the log
								// so they can be told apart from a missing list.
								if (backupServerNames[i].equals("null")) {
									s.append("the string null,");
								} else {
									s.append(backupServerNames[i] + ",");
								}
							}
						} else {
							s.append("none");
						}
						s.append(" , id=" + jsessionID);
						log.debug(s.toString());
					}
					return;
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("no ObnefenCluster cookie, id=" + jsessionID);
			}			
		}
		if (log.isDebugEnabled()) {
			log.debug("cookies == null");
		}
	}
	
	public boolean isBackupServersConfigured() {
		return backupServersConfigured;
	}

	public void setBackupServersConfigured(boolean backupServersConfigured) {
		this.backupServersConfigured = backupServersConfigured;
	}

	public void setPrimaryServerName(String name) {
		this.primaryServerName = name;
	}
	public String getPrimaryServerName() {
		return primaryServerName;
	}
	public String[] getBackupServerNames() {
		return backupServerNames;
	}
	public void setBackupServerNames(String[] names) {
		backupServerNames = names;
	}
	/**
	 * Matches the JSESSIONID name case-insensitively and takes the first match; returns null when
	 * there is no such cookie or the array is null.
	 */
	private String getJSessionId(Cookie[] cookies) {
		if (cookies != null) {
			for (int n=0;n<cookies.length;n++) {
				if (cookies[n].getName().equalsIgnoreCase("JSESSIONID")) {
					return cookies[n].getValue();
				}
			}
		}
		return null;
	}
}
