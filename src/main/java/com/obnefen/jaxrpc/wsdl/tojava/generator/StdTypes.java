/*
 * Shared, ready-made package and class models for the types the generators reference. As interface
 * fields they are implicitly public static final. They are created through TypeFactory once, when
 * StdTypes is first initialized, so every user sees the same instances.
 */
package com.obnefen.jaxrpc.wsdl.tojava.generator;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

public interface StdTypes {
	public static final JavaPackage javaRmiPackage = TypeFactory.createPackage("java.rmi");

	public static final JavaPackage javaLangPackage = TypeFactory.createPackage("java.lang");

	public static final JavaPackage javaMathPackage = TypeFactory.createPackage("java.math");

	public static final JavaPackage javaUtilPackage = TypeFactory.createPackage("java.util");

	public static final JavaPackage javaxXmlRpcPackage = TypeFactory.createPackage("javax.xml.rpc");

	/**
	 * Package of the project's own client runtime, used for its Call type below.
	 */
	public static final JavaPackage obnefenClientPackage = TypeFactory.createPackage("com.obnefen.jaxrpc.client");

	/**
	 * Added by the service interface writer to every port getter as its exception.
	 */
	public static final ClassType serviceException = TypeFactory.createClassType("ServiceException",
		javaxXmlRpcPackage, null);

	public static final ClassType serviceInterface = TypeFactory.createClassType("Service", StdTypes.javaxXmlRpcPackage,
		null);

	public static final ClassType obnefenCall = TypeFactory.createClassType("Call", StdTypes.obnefenClientPackage,
		null);

	public static final ClassType javaLangObject = TypeFactory
			.createClassType("Object", StdTypes.javaLangPackage, null);

	/**
	 * The array type is modelled as a class in java.lang whose name includes the brackets.
	 */
	public static final ClassType javaLangObjectArray = TypeFactory.createClassType("Object[]",
		StdTypes.javaLangPackage, null);

	public static final ClassType javaLangString = TypeFactory
			.createClassType("String", StdTypes.javaLangPackage, null);

}
