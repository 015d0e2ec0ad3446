/*
 * Models a Java interface to be generated and turns it into source text. Fields are kept here in
 * the order added, while the name, package, modifier, superinterfaces and methods come from
 * inherited state. toString reads all of them to emit an optional package declaration, the
 * interface header, the fields and then each method as an abstract signature. validate checks the
 * same inherited parts.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the java interface type.
 */
public class InterfaceImpl extends ClassTypeImpl implements Interface
{
	/**
	 * Holds Field objects in insertion order; getFields returns this same list, so a caller that
	 * changes it changes the interface.
	 */
	protected List	fields	= new ArrayList ();

	/**
	 * Constructor for InterfaceImpl.
	 *
	 * @param name
	 */
	public InterfaceImpl (String name)
	{
		super (name, null);
	}

	/**
	 * Constructor for InterfaceImpl.
	 *
	 * @param name
	 * @param _package
	 */
	public InterfaceImpl (String name, JavaPackage _package)
	{
		this (name);
		setPackage (_package);
	}

	public boolean validate ()
	{
		// Stops at the first failed check; a null package passes, but a null modifier would throw
		// when it is reached.
		if (!super.validate ()
			|| (getPackage () != null && !getPackage ().validate ())
			|| !getModifier ().validate ()
			|| !Util.validateEntityList (getExtends ())
			|| !Util.validateEntityList (getMethods ()))
		{
			return false;
		}

		return true;
	}

	public String toString ()
	{
		StringBuffer stringBuffer = new StringBuffer ();

		if (getPackage () != null)
		{
			stringBuffer.append (getPackage ().asDeclaration ());
			stringBuffer.append ("\n\n");
		}

		stringBuffer.append (modifier.toString ());
		stringBuffer.append ("interface ");
		stringBuffer.append (getName ());

		if (_extends.size () != 0)
		{
			stringBuffer.append (" extends ");

			Iterator iter = _extends.iterator ();

			// The first flag puts a comma before every type but the first, so superinterfaces a.A
			// and b.B render as " extends a.A, b.B".
			boolean first = true;

			while (iter.hasNext ())
			{
				ClassType element = (ClassType) iter.next ();

				if (!first)
				{
					stringBuffer.append (", ");
				}

				stringBuffer.append (element.asFullyQualifiedName ());
				first = false;
			}
		}

		stringBuffer.append (" {");
		stringBuffer.append ("\n\n");

		for (Iterator iter = fields.iterator (); iter.hasNext ();)
		{
			Field element = (Field) iter.next ();
			stringBuffer.append ("  ");
			stringBuffer.append (element.toString ());
			stringBuffer.append ("\n");
		}

		// Methods render through asAbstract, giving signatures that end in a semicolon and have no
		// body.
		for (Iterator iter = methods.iterator (); iter.hasNext ();)
		{
			Method element = (Method) iter.next ();
			stringBuffer.append ("\n  ");
			stringBuffer.append (element.asAbstract ());
			stringBuffer.append ("\n");
		}

		// With no fields and no methods the body comes out as " {\n\n\n}".
		stringBuffer.append ("\n}");

		return stringBuffer.toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Interface#addField(Field)
	 */
	public void addField (Field field)
	{
		fields.add (field);
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Interface#getFields()
	 */
	public List getFields ()
	{
		return fields;
	}
}
