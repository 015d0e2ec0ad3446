/*
 * Models a Java class to be generated and turns it into source text. Fields, implemented
 * interfaces and the final flag are kept here, while the name, package, modifier, superclass list
 * and methods come from inherited state. toString emits the package declaration, an optional final
 * keyword, the modifier, the class header with extends and implements clauses, the fields and then
 * each method with its body through asImplemented. implementEmpty seeds a class from an interface
 * by copying its package and method list, so the interface's signatures are rendered as methods
 * with bodies.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the java class type
 */
public class JavaClassImpl extends ClassTypeImpl implements JavaClass
{
	/**
	 * Must stay a LinkedList: addField casts it to LinkedList to append, so assigning any other
	 * List type here makes addField throw ClassCastException.
	 */
	protected List		fields			= new LinkedList ();
	/**
	 * Replaced as a whole by setImplements, after which addImplement appends to the list the
	 * caller passed in.
	 */
	protected List		_implements		= new ArrayList ();
	private boolean		isFinal			= false;

	/**
	 * Constructor for JavaClassImpl.
	 *
	 * @param name
	 */
	public JavaClassImpl (String name)
	{
		super (name, null);
	}

	/**
	 * Constructor for JavaClassImpl.
	 *
	 * @param name
	 * @param _package
	 */
	public JavaClassImpl (String name, JavaPackage _package)
	{
		this (name);
		setPackage (_package);
	}

	public boolean validate ()
	{
		// Stops at the first failed check; a missing package is accepted, while the modifier,
		// superclasses and methods are checked whenever the checks reach them.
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

		// The final keyword is written before the modifier's own text rather than after it.
		if (isFinal)
		{
			stringBuffer.append ("final ");
		}

		stringBuffer.append (modifier.toString ());
		stringBuffer.append ("class ");
		stringBuffer.append (getName ());

		if (_extends.size () != 0)
		{
			stringBuffer.append (" extends ");

			Iterator iter = _extends.iterator ();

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

		// Uses the same first-flag joining as the extends clause and is left out entirely for an
		// empty list, so interfaces p.I and p.J give " implements p.I, p.J".
		if (_implements.size () != 0)
		{
			stringBuffer.append (" implements ");

			Iterator iter = _implements.iterator ();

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

		// Methods render through asImplemented, so each gets a braced block even when no body was
		// set.
		for (Iterator iter = methods.iterator (); iter.hasNext ();)
		{
			Method element = (Method) iter.next ();
			stringBuffer.append ("\n  ");
			stringBuffer.append (element.asImplemented ());
			stringBuffer.append ("\n");
		}

		stringBuffer.append ("\n}");

		return stringBuffer.toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaClass#addField(Field)
	 */
	public void addField (Field field)
	{
		((LinkedList) fields).addLast (field);
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaClass#getFields()
	 */
	public List getFields ()
	{
		return fields;
	}

	/**
	 * @see JavaClass#setImplements(List)
	 */
	public void setImplements (List _implements)
	{
		this._implements = _implements;
	}

	/**
	 * @see JavaClass#addImplement(Interface)
	 */
	public void addImplement (Interface _implement)
	{
		_implements.add (_implement);
	}

	/**
	 * @see JavaClass#getImplements()
	 */
	public List getImplements ()
	{
		return _implements;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaClass#implementEmpty(Interface)
	 */
	public void implementEmpty (Interface _interface)
	{
		// The class takes the interface's package and lists the interface as implemented; the
		// method list is a new ArrayList, so adding or removing methods here leaves the
		// interface's list alone, though the Method objects themselves are shared.
		setPackage (_interface.getPackage ());
		addImplement (_interface);
		setMethods (new ArrayList (_interface.getMethods ()));
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaClass#isFinal()
	 */
	public boolean isFinal ()
	{
		return isFinal;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaClass#setFinal(boolean)
	 */
	public void setFinal (boolean _final)
	{
		isFinal = _final;
	}
}
