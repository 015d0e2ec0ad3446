package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;

import java.io.File;

/**
 * Implementation of the JavaPackage interface
 */
public class JavaPackageImpl extends Base implements JavaPackage
{

	/**
	 * Constructor for JavaPackageImpl.
	 *
	 * @param name
	 */
	public JavaPackageImpl (String name)
	{
		super (name);
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage#asDeclaration()
	 */
	public String asDeclaration ()
	{
		// For name "a.b" this returns "package a.b;". toString of a type prepends it, followed by
		// a blank line.
		return new StringBuffer ().append ("package ").append (getName ()).append (";").toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage#asImport()
	 */
	public String asImport ()
	{
		// ".*" is appended, so "a.b" gives "import a.b.*;".
		return new StringBuffer ().append ("import ").append (getName ()).append (".*;").toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage#asDirStructure()
	 */
	public String asDirStructure ()
	{
		// The regex escape is needed because split takes a regular expression and an unescaped "."
		// matches any character.
		String[] parts = getName ().split ("\\.");

		StringBuffer stringBuffer = new StringBuffer ();

		// Every part is followed by a separator, so "a.b.c" becomes "a/b/c/" on Unix, with a
		// trailing separator. An empty name yields the separator alone.
		for (int i = 0; i < parts.length; i++)
		{
			stringBuffer.append (parts[i]);
			stringBuffer.append (File.separator);
		}

		return stringBuffer.toString ();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString ()
	{
		return getName ();
	}
}
