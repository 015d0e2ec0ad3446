/*
 * Holds the settings for an SSL endpoint: four requirement flags, key store and trust store files
 * with their types and passwords, the protocol name, host, port and backlog. Each of the three
 * constructors passes its arguments to setConfigData. There, any null argument except host, port
 * and backlog is replaced with a value from a system property, so a constructed Config has
 * non-null flags, store files and protocol. Equality and hashing use the flags, both store files,
 * the protocol, host and port, so Configs built from different sources but resolving to the same
 * values compare equal.
 */
package com.obnefen.eas.security.ssl;

import java.io.File;
import java.net.InetAddress;

public class Config 
{
	/**
	 * Wrapper types let null mean "not given" until setConfigData resolves each value.
	 */
	private Boolean require_crypt;
	private Boolean require_hash;
	private Boolean require_trust_client;
	private Boolean require_trust_server;
	private File keyStoreFile;
	private char[] keyStorePassword;
	private File trustStoreFile;
	private char[] trustStorePassword;
	private String sslProtocol;
	private InetAddress host;
	private Integer port;
	private Integer backlog;
	private String keystoreType;
	private String truststoreType;
	
	/**
	 * Store passwords and backlog are not included in the text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("Config[");
		sb.append("keystore type=" + keystoreType + "; ");
		sb.append("truststore type=" + truststoreType + "; ");
		sb.append("require_crypt=" + require_crypt + "; ");
		sb.append("require_hash=" + require_hash + "; ");
		sb.append("require_trust_client=" + require_trust_client + "; ");
		sb.append("require_trust_server=" + require_trust_server + "; ");
		sb.append("keystore=" + keyStoreFile + "; ");
		sb.append("truststore=" + trustStoreFile + "; ");
		sb.append("protocol=" + sslProtocol + "; ");
		sb.append("host=" + host + "; ");
		sb.append("port=" + port);
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Resolves every setting in one place; the constructors differ only in which arguments they
	 * pass as null.
	 */
	private void setConfigData(Boolean require_crypt,
							   Boolean require_hash, 
							   Boolean require_trust_client, 
							   Boolean require_trust_server,
							   File keyStoreFileName, 
							   String keystoreType,
							   char[] keyStorePassword, 
							   File trustStoreFile,
							   String truststoreType,
							   char[] trustStorePassword,
							   String sslProtocol, 
							   InetAddress host, 
							   Integer port,
							   Integer backlog)
	{
		if ( (keystoreType == null) ) {
			// The store type falls back to the property, then to "JKS" if the property is unset as
			// well.
			this.keystoreType = System.getProperty("obnefen.security.keystore.type", "JKS");			
		} else {
			this.keystoreType = keystoreType; 
		}

		if ( (truststoreType == null) ) {
			this.truststoreType = System.getProperty("obnefen.security.truststore.type", "JKS");			
		} else {
			this.truststoreType = truststoreType; 
		}

		if ( (require_crypt == null) ) {
			// new Boolean(String) is true only for "true" in any case, so an unset or misspelled
			// property makes the flag false.
			this.require_crypt = new Boolean(System.getProperty("obnefen.ssl.require_confidentiality"));
		} else {
			this.require_crypt = require_crypt;
		}

		if ( (require_hash == null) ) {
			this.require_hash = new Boolean(System.getProperty("obnefen.ssl.require_integrity"));
		} else {
			this.require_hash = require_hash; 
		}

		if ( (require_trust_client == null) ) {
			this.require_trust_client = new Boolean(System.getProperty("obnefen.ssl.require_trust_in_client"));
		} else {
			this.require_trust_client = require_trust_client; 
		}
		
		if ( (require_trust_server == null) ) {
			this.require_trust_server = new Boolean(System.getProperty("obnefen.ssl.require_trust_in_server"));
		} else {
			this.require_trust_server = require_trust_server; 
		}

		if ( (keyStoreFileName == null) ) {
			// With no file given, the property must be set; new File(null) throws
			// NullPointerException.
			this.keyStoreFile = new File(System.getProperty("obnefen.security.keystore.file"));
		} else {
			this.keyStoreFile = keyStoreFileName; 
		}
		
		if ( (keyStorePassword == null) ) {
			// With no password given, the passphrase property must be set, or toCharArray is
			// called on null.
			this.keyStorePassword = System.getProperty("obnefen.security.keystore.passphrase").toCharArray();
		} else {
			this.keyStorePassword = keyStorePassword; 
		}
		
		if ( (trustStoreFile == null) ) {
			this.trustStoreFile = new File(System.getProperty("obnefen.security.truststore.file"));
		} else {
			this.trustStoreFile = trustStoreFile; 
		}

		if ( (trustStorePassword == null) ) {
			this.trustStorePassword = System.getProperty("obnefen.security.truststore.passphrase").toCharArray();
		} else {
			this.trustStorePassword = trustStorePassword; 
		}

		if ( (sslProtocol == null) ) {
			// The protocol defaults to "TLS" when neither the argument nor the property gives one.
			this.sslProtocol = System.getProperty("obnefen.ssl.protocol", "TLS");
		} else {
			this.sslProtocol = sslProtocol;
		}

		// Host, port and backlog get no defaults and may stay null; getPort and getBacklog throw
		// if they are.
		this.host = host; 
		this.port = port;
		
		this.backlog = backlog;
	}
	
	/**
	 * Takes the four flags and the address settings; stores, passwords, types and protocol all
	 * come from system properties.
	 */
	public Config(Boolean require_crypt,
				  Boolean require_hash, 
				  Boolean require_trust_client, 
				  Boolean require_trust_server,
				  InetAddress host,
				  Integer port,
				  Integer backlog)
	{
		setConfigData(require_crypt, 
			 		  require_hash,
			 		  require_trust_client,
				      require_trust_server,
			 		  null, null, null, null, null, null,
			 		  null, host, port, backlog);
	}
	
	public Config(Boolean require_crypt,
				  Boolean require_hash, 
				  Boolean require_trust_client, 
				  Boolean require_trust_server,
				  File keyStoreFileName, 
				  String keystoreType,
				  char[] keyStorePassword, 
				  File trustStoreFile, 
				  String truststoreType,
				  char[] trustStorePassword,			  
				  String sslProtocol, 
				  InetAddress host,
				  Integer port,
				  Integer backlog)
	{
		setConfigData(require_crypt, 
					  require_hash,
					  require_trust_client,
					  require_trust_server,
					  keyStoreFileName, 
					  keystoreType,
					  keyStorePassword, 
					  trustStoreFile, 
					  truststoreType,
					  trustStorePassword,			  
					  sslProtocol, 
					  host,
					  port,
					  backlog);
	}
	
	/**
	 * Every setting except host, port and backlog comes from system properties.
	 */
	public Config(InetAddress host, Integer port, Integer backlog)
	{
		setConfigData(null, // require crypt
					  null, // require hash 
					  null, // require_trust_client  
					  null, // require_trust_server
					  null, // keyStoreFileName
					  null, // keystore type 
				      null, // keystore Password 
				      null, // truststore File 
					  null, // truststore type
				      null, // truststore Password
				      null, // sslProtocol
					  host,
					  port,
					  backlog);
	}
	
	/**
	 * The four flags fill the low four bits, and the store files, protocol, host and port are
	 * XORed over them. For example, crypt and trust_server set gives 0x08 | 0x01 = 0x09 before the
	 * XORs.
	 */
	public int hashCode() 
	{
		int code = 0;
		
		if ( getRequire_crypt() )
			code |= 0x08;
		
		if ( getRequire_hash() )
		    code |= 0x04;
		
		if ( getRequire_trust_client() )
			code |= 0x02;
		
		if ( getRequire_trust_server() )
			code |= 0x01;
		
		code ^= keyStoreFile.hashCode();
		code ^= trustStoreFile.hashCode();
		code ^= sslProtocol.hashCode();
		if (host != null) code ^= host.hashCode();
		// Needs a non-null port; a Config built with a null port throws NullPointerException here.
		code ^= port.intValue();
		return code;
	}
	
	public boolean equals(Object other) 
	{
		if ( other instanceof Config )
		{
			// Two Configs are equal exactly when the fields behind their hash codes match. Store
			// types, passwords and backlog take no part in that.
			Config o = (Config) other;
			return ( hashCode() == other.hashCode() )
				&& getRequire_crypt() == o.getRequire_crypt()
				&& getRequire_hash() == o.getRequire_hash()
				&& getRequire_trust_client() == o.getRequire_trust_client()
				&& getRequire_trust_server() == o.getRequire_trust_server()
				&& keyStoreFile.equals(o.keyStoreFile)
				&& trustStoreFile.equals(o.trustStoreFile)
				&& sslProtocol.equals(o.sslProtocol)
				&& (host == null ? o.host == null : host.equals(o.host))
				&& port.intValue() == o.port.intValue();
		}
		return false;
	}

	/**
	 * Gives the backlog as an int, throwing RuntimeException when none was supplied, since there
	 * is no default.
	 */
	public int getBacklog() 
	{	
		if ( backlog != null )
			return backlog.intValue();
		
		throw new RuntimeException("Error missing backlock parameter");
	}

	public InetAddress getHost() 
	{
		return host;
	}

	public File getKeyStoreFile() 
	{
		return keyStoreFile;
	}

	public String getKeystoreType() 
	{
		return keystoreType;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller also change this Config.
	 */
	public char[] getKeyStorePassword() 
	{
		return keyStorePassword;
	}

	public int getPort() 
	{
		if ( port != null )
			return port.intValue();
		
		throw new RuntimeException("Error: Missing port");
	}

	/**
	 * After construction the flag is never null, so the throw is reached only if the field was
	 * never resolved.
	 */
	public boolean getRequire_crypt() 
	{
		if ( require_crypt != null )
			return require_crypt.booleanValue();
		
		throw new RuntimeException("Error: Missing crypt");
	}

	public boolean getRequire_hash() 
	{
		if ( require_hash != null )
			return require_hash.booleanValue();
		
		throw new RuntimeException("Error: Missing hash");
	}

	public boolean getRequire_trust_client() 
	{
		if ( require_trust_client != null )
			return require_trust_client.booleanValue();
		
		throw new RuntimeException("Error: Missing trust_client");
	}

	public boolean getRequire_trust_server() 
	{
		if ( require_trust_server != null )
			return require_trust_server.booleanValue();
		
		throw new RuntimeException("Error: Missing trust_server");
	}

	public String getSslProtocol() 
	{
		return sslProtocol;
	}

	public File getTrustStoreFile() 
	{
		return trustStoreFile;
	}

	public String getTruststoreType() 
	{
		return truststoreType;
	}
	
	public char[] getTrustStorePassword() 
	{
		return trustStorePassword;
	}
}
