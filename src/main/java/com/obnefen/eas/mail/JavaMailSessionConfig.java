package com.obnefen.eas.mail;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * A mail session configuration as it is bound in JNDI, by the Mail kernlet under a MailConf's JNDI
 * name and in java:comp/env for a resource-ref's mail-resource-conf. It is bound as a Reference,
 * and a lookup gives a javax.mail Session with mail.from and mail.host set; other mail settings
 * (mail.smtp.port...) default to the system properties.
 */
public class JavaMailSessionConfig implements Referenceable, Serializable
{
	protected String name;
	protected String mailFrom;
	protected String mailHost;

	public JavaMailSessionConfig(String name, String mailFrom, String mailHost)
	{
		this.name = name;
		this.mailFrom = mailFrom;
		this.mailHost = mailHost;
	}

	public Session getSession()
	{
		Properties props = new Properties(System.getProperties());
		if (mailFrom != null)
			props.setProperty("mail.from", mailFrom);
		if (mailHost != null)
			props.setProperty("mail.host", mailHost);
		return Session.getInstance(props);
	}

	public Reference getReference() throws NamingException
	{
		Reference ref = new Reference(Session.class.getName(), Factory.class.getName(), null);
		ref.add(new StringRefAddr("name", name));
		ref.add(new StringRefAddr("mail.from", mailFrom));
		ref.add(new StringRefAddr("mail.host", mailHost));
		return ref;
	}

	/**
	 * Turns the Reference back into the configured Session.
	 */
	public static class Factory implements ObjectFactory
	{
		public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
		{
			if (!(obj instanceof Reference))
				return null;
			Reference ref = (Reference) obj;
			return new JavaMailSessionConfig(get(ref, "name"), get(ref, "mail.from"), get(ref, "mail.host")).getSession();
		}

		static String get(Reference ref, String type)
		{
			RefAddr addr = ref.get(type);
			return addr == null ? null : (String) addr.getContent();
		}
	}
}
