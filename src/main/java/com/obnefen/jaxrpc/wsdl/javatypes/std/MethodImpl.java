/*
 * Models one method to be generated and renders it either as an abstract signature or as a
 * declaration with a body. firstPart builds the shared signature from the modifier, the static
 * flag, the return parameter's type, the name, the parameter list and the throws clause.
 * asAbstract ends that signature with a semicolon, while asImplemented adds a block holding the
 * body string. The constructor flag only removes the return type from the signature. Parameters
 * and exceptions keep insertion order, and their getters return the live lists.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Implementation of the Method interface.
 */
public class MethodImpl extends Base implements Method
{
	/**
	 * Carries the return type plus the nilable flag used when rendering primitive returns; its
	 * name is left empty. firstPart and getReturnType dereference it, so it must not be null when
	 * they run.
	 */
	protected Parameter		returnParameter;
	protected List			parameters	= new ArrayList ();
	protected List			exceptions	= new ArrayList ();
	/**
	 * Defaults to public, so a method whose modifier is never set still renders as public.
	 */
	protected Modifier		modifier	= TypeFactory.createModifier ("public");
	protected String		body;
	protected boolean		constructor	= false;
	protected boolean		_static		= false;

	/**
	 * Constructor for MethodImpl.
	 *
	 * @param name
	 */
	public MethodImpl (String name)
	{
		super (name);
		// Every method starts out returning void, so a method built from a name alone renders with
		// a void return.
		this.returnParameter = TypeFactory.createParameter ("", TypeFactory.createPrimitiveType ("void", "", null));
	}

	/**
	 * Constructor for MethodImpl.
	 *
	 * @param name
	 * @param returnParameter
	 */
	public MethodImpl (String name, Parameter returnParameter)
	{
		this (name);
		// Replaces the void default set by the name-only constructor; passing null leaves no
		// return parameter until setReturnType creates one.
		this.returnParameter = returnParameter;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#asAbstract()
	 */
	public String asAbstract ()
	{
		StringBuffer stringBuffer = firstPart ();

		stringBuffer.append (";");

		return stringBuffer.toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#asImplemented()
	 */
	public String asImplemented ()
	{
		StringBuffer stringBuffer = firstPart ();

		stringBuffer.append (" {\n");

		// Only the first line of the body gets the four-space indent; a null body yields the empty
		// block " {\n\n  }".
		if (body != null)
		{
			stringBuffer.append ("    ");
			stringBuffer.append (body);
		}

		stringBuffer.append ("\n  }");

		return stringBuffer.toString ();
	}

	/**
	 * Builds the method signature: modifier, return type, name, parameters and throws clause.
	 */
	public StringBuffer firstPart ()
	{
		// With modifier public, static set, an int return, name foo and one exception x.E, the
		// result reads "public static int foo(...) throws x.E", with each parameter's own text
		// inside the parentheses.
		StringBuffer stringBuffer = new StringBuffer ();

		stringBuffer.append (getModifier ().getName ());
		stringBuffer.append (" ");

		if (_static)
		{
			stringBuffer.append ("static ");
		}

		String returnTypeAsString = null;

		Type returnType = returnParameter.getType ();
		// Primitive types receive the return parameter's nilable flag for rendering; every other
		// type uses its plain fully qualified name.
		if (returnType instanceof PrimitiveTypeImpl)
			returnTypeAsString = ((PrimitiveTypeImpl) returnType).asFullyQualifiedName (returnParameter.isNilable ());
		else
			returnTypeAsString = returnType.asFullyQualifiedName ();

		// Constructors drop the return type, but it is still computed above, so a constructor also
		// needs a return parameter.
		if (!constructor)
		{
			stringBuffer.append (returnTypeAsString);
			stringBuffer.append (" ");
		}

		stringBuffer.append (getName ());
		stringBuffer.append ("(");
		stringBuffer.append (getParameterList ());
		stringBuffer.append (")");
		stringBuffer.append (getExceptionsList ());

		return stringBuffer;
	}

	protected String getParameterList ()
	{
		// An empty list gives an empty string, so a method without parameters renders as name().
		if (parameters.size () == 0)
		{
			return "";
		}

		StringBuffer stringBuffer = new StringBuffer ();

		Iterator iter = parameters.iterator ();

		boolean first = true;

		while (iter.hasNext ())
		{
			Parameter element = (Parameter) iter.next ();

			if (!first)
			{
				stringBuffer.append (", ");
			}

			stringBuffer.append (element.toString ());
			first = false;
		}

		return stringBuffer.toString ();
	}

	protected String getExceptionsList ()
	{
		if (exceptions.size () == 0)
		{
			return "";
		}

		StringBuffer stringBuffer = new StringBuffer ();

		Iterator iter = exceptions.iterator ();

		boolean first = true;

		// The throws keyword is added only after the empty case has returned, so a method with no
		// exceptions gets no throws clause at all.
		stringBuffer.append (" throws ");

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

		return stringBuffer.toString ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#setReturnType(Type)
	 */
	public void setReturnType (Type returnType)
	{
		// A new return parameter with an empty name is made only when none exists; otherwise the
		// type is changed in place on the existing parameter, the same object that may have been
		// passed to the constructor.
		if (returnParameter == null)
		{
			returnParameter = TypeFactory.createParameter ("", returnType);
		}
		else
		{
			returnParameter.setType (returnType);
		}
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#getReturnType()
	 */
	public Type getReturnType ()
	{
		return returnParameter.getType ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#addException(ClassType)
	 */
	public void addException (ClassType exception)
	{
		exceptions.add (exception);
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#addParameter(Parameter)
	 */
	public void addParameter (Parameter parameter)
	{
		parameters.add (parameter);
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#getException()
	 */
	public List getException ()
	{
		// Returns the live list, so changes made by the caller show up in the rendered throws
		// clause.
		return exceptions;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#getParameters()
	 */
	public List getParameters ()
	{
		return parameters;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#setModifier(Modifier)
	 */
	public void setModifier (Modifier modifier)
	{
		this.modifier = modifier;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#getModifier()
	 */
	public Modifier getModifier ()
	{
		return modifier;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#setBody(String)
	 */
	public void setBody (String body)
	{
		this.body = body;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#getBody()
	 */
	public String getBody ()
	{
		return body;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#setConstructor(boolean)
	 */
	public void setConstructor (boolean constructor)
	{
		this.constructor = constructor;
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.Method#isConstructor()
	 */
	public boolean isConstructor ()
	{
		return constructor;
	}

	/**
	 * @param _static The _static to set.
	 */
	public void setStatic (boolean _static)
	{
		this._static = _static;
	}

	/**
	 * Returns true if method is static. Otherwise false is returned.
	 */
	public boolean isStatic ()
	{
		return _static;
	}
}
