package com.obnefen.eas.security.ssl;

import com.obnefen.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class KeystoreConverter
{
	static void importCertificates
	(
		String srcType, 
		String destType, 
 		File   certFile, 
 		char[] certPassword, 
 		File keystore, 
 		char[] keystorePassword, 
 		String certAlias, 
 		String keystoreAlias 
	) 
	throws 
		KeyStoreException, 
		NoSuchAlgorithmException, 
		CertificateException,
	 	FileNotFoundException,
	 	IOException,
	 	UnrecoverableKeyException	 					
	{
		KeyStore destKeyStore = KeyStore.getInstance(destType);
		
		try 
		{
			// When the keystore file does not exist, an empty store is created and written out at
			// the end.
			load(destKeyStore, keystore, keystorePassword);
		} 
		catch (FileNotFoundException e) 
		{
			// create a new key store from scrach..
			destKeyStore.load(null, null); 
		}
			
		// Get a buffered reader for the pem-encoded file
		BufferedReader pemReader = new BufferedReader(new FileReader(certFile));
		try
		{

		// Read through it until we have found a begin marker
		String line;
		int    certNumber = 1; // Suffix appended to the alias of each imported certificate.
		
		while ( (line = pemReader.readLine()) != null)
		{
			if ( line.startsWith("-----BEGIN") )
			{
				// We have found a begin marker, copy all the input
				// until we find a valid ending marker.
				
				StringBuffer pemBuffer = new StringBuffer();
				
				// This consumes the END line itself. The marker's type is never checked, so every
				// BEGIN block is decoded as certificates.
				while (   (line = pemReader.readLine()) != null 
				       && !line.startsWith("-----END") )
				{
					pemBuffer.append(line);
				}
				
				// Decode the base64 block and find the last non-zero byte.
				
				String   base64String = pemBuffer.toString();
				byte[]   pkcs12Bytes  = Base64.decode(base64String);
				int      lastByte     = pkcs12Bytes.length - 1;
				
				// Trims trailing zero bytes but keeps at least byte 0. Example: 10 bytes with the
				// last two zero give the range 0 to 7, so length 8.
				while (lastByte > 0 && pkcs12Bytes[lastByte] == '\0')
				{
					lastByte--;
				}
				
				// Now chop off the trailing nulls
				
				InputStream in = new ByteArrayInputStream(pkcs12Bytes, 0, lastByte+1);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				
				// A single block may hold several certificates; it is read until the stream is
				// exhausted.
				while (in.available() > 0)
				{
					Certificate cert = cf.generateCertificate(in);
					System.out.println(cert.toString());
					// The counter runs across all PEM blocks. Example: with the alias "ca", the
					// certificates are stored as "ca1", "ca2" and so on.
					String alias = certAlias + (certNumber++);
					
					// Store each certificate as a trusted certificate entry.
					destKeyStore.setCertificateEntry(alias, cert);
				}
			}
		}
		}
		finally
		{
			pemReader.close();
		}
		
		// Write the keystore back to its file; a store that fails leaves the file as it was.
		
		ByteArrayOutputStream keystoreBytes = new ByteArrayOutputStream();
		destKeyStore.store(
			keystoreBytes,
			keystorePassword
			);
		FileOutputStream keystoreOut = new FileOutputStream(keystore);
		try
		{
			keystoreBytes.writeTo(keystoreOut);
		}
		finally
		{
			keystoreOut.close();
		}
		
	}
	
	/**
	 * Loads the store from the file and closes the file; a missing file gives
	 * FileNotFoundException.
	 */
	private static void load(KeyStore keyStore, File file, char[] password)
	throws
		NoSuchAlgorithmException,
		CertificateException,
		IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			keyStore.load(in, password);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Copies the key and chain stored under certAlias into the destination under keystoreAlias,
	 * protected by keystorePassword. Unlike importCertificates, the destination file must already
	 * exist.
	 */
	static void importCertificate
	(
		String srcType, 
		String destType, 
 		InputStream certIn, 
 		char[] certPassword, 
 		File keystore, 
 		char[] keystorePassword, 
 		String certAlias, 
 		String keystoreAlias 
 	) 
 	throws 
 		KeyStoreException, 
 		NoSuchAlgorithmException, 
 		CertificateException,
     	FileNotFoundException,
     	IOException,
     	UnrecoverableKeyException	 					
    {
		KeyStore srcKeyStore = KeyStore.getInstance(srcType);
		srcKeyStore.load(certIn, certPassword);

		KeyStore destKeyStore = KeyStore.getInstance(destType);
		load(destKeyStore, keystore, keystorePassword);
		Certificate [] chain = srcKeyStore.getCertificateChain(certAlias);
		Key key = srcKeyStore.getKey(certAlias, certPassword);
		
		// A variation would be to handle both key pairs and
		// certificates, converting them correctly:
		
		// Test if entry is a private key entry, if so use **.setKeyEntry()
		// Test if entry is a trusted cert, using **.setCertificateEntry()
		
		destKeyStore.setKeyEntry(keystoreAlias, key, keystorePassword, chain);
		FileOutputStream keystoreOut = new FileOutputStream(keystore);
		try
		{
			destKeyStore.store(
				keystoreOut,
				keystorePassword
				);
		}
		finally
		{
			keystoreOut.close();
		}
	}
	
	/**
	 * Imports the PEM-encoded certificates in the given file into a
	 * keystore as trusted certificate entries.
	 */
	public static void main(String[] args) throws Exception 
	{
		// Exactly six arguments are required; otherwise the usage text is printed and nothing is
		// changed.
		if (args.length != 6)
		{
			System.out.println(
				"Usage: "
				+ "convertCertificate"
			 	+ " cert-file, cert-pw, keystore, keystore-pw, cert-alias, keystore-alias");
			return;
		}
		
		String      srcType   = "PKCS12";
		String      destType  = "JKS";
		File        certFile  = new File(args[0]);
		String      certPassword = args[1];
		
		// The literal argument "null" stands for no password.
		if ( "null".equals(certPassword) )
		    certPassword = null;
		
		File        keystore  = new File(args[2]);
		String      keystorePassword = args[3];

		if ( "null".equals(keystorePassword) )
		    keystorePassword = null;

	    String      certAlias = args[4];
		String      keystoreAlias = args[5];
		
		importCertificates(
			srcType, 
			destType, 
			certFile, null, 
			keystore, 
			keystorePassword == null ? null : keystorePassword.toCharArray(), 
			certAlias, 
			keystoreAlias); 
	}
}
