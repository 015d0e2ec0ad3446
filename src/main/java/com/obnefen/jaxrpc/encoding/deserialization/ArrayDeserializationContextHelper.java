package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.util.QNameUtil;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ArrayTypeImpl;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

public class ArrayDeserializationContextHelper {
			
	/**
	 * dimension starts at 0 and is raised once per [] in the string, so int[][] ends with
	 * dimension 2.
	 */
	public ArrayDeserializationContextHelper(String arrayTypeAsString, SerializationDeserializationContext context) {
		this.context = context;
		updateTypeRepository(arrayTypeAsString);
	}

	
	protected QName arrayQName;
	protected QName arrayBaseQName;
	protected Class arrayBaseJavaType;
	protected int dimension;
	private SerializationDeserializationContext context;

	/**
	 * Scratch state passed between the recursive levels of updateTypeRepository: each level reads
	 * the type left by the inner level and replaces it with its own array type.
	 */
	private QName nextQName = null;
	private Class nextJavaClass = null;
	private Type nextType = null;
	
	
	/**
	 * Covers a single repository array type, so dimension is fixed at 1.
	 */
	public ArrayDeserializationContextHelper(QName arrayQName, SerializationDeserializationContext context)
	{
		this.arrayQName = arrayQName;
		ArrayType wsdlType = (ArrayType) context.getTypeRepository().getType(arrayQName);
		arrayBaseQName = wsdlType.getBaseType().getXmlType();
		arrayBaseJavaType = wsdlType.getBaseType().getClassType();
		dimension = 1;
	}

	/**
	 * setupBaseQName turns the class name into bracket form and sets arrayBaseQName, so
	 * updateTypeRepository uses that QName instead of looking the base type up by name.
	 */
	public ArrayDeserializationContextHelper(SerializationDeserializationContext context, String javaEncodedClassName) {
		// Update the repository
		this.context = context;
		updateTypeRepository(setupBaseQName(javaEncodedClassName));
	}
	
	private String setupBaseQName(String javaEncodedClassName) {
		if (javaEncodedClassName.charAt(0) == '[') {
			return setupBaseQName(javaEncodedClassName.substring(1)) + "[]";
		}

		// Base type code: a primitive letter or 'L' followed by a class name
	
		switch (javaEncodedClassName.charAt(0)) {
		case 'Z':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(boolean.class);
			return "boolean";
		case 'B':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(byte.class);
			return "byte";
		case 'C':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(char.class);
			return "char";
		case 'D':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(double.class);
			return "double";
		case 'F':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(float.class);
			return "float";
		case 'I':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(int.class);
			return "int";
		case 'J':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(long.class);
			return "long";			
		case 'L':
			String baseName;
			// The trailing semicolon is optional here; the remaining name is loaded as a class to
			// find its XML type, which stays null if the class cannot be found.
			if (javaEncodedClassName.charAt(javaEncodedClassName.length() - 1) == ';') {
				baseName = javaEncodedClassName.substring(1, javaEncodedClassName.length() - 1); 	
			} else {
				baseName = javaEncodedClassName.substring(1);
			}
			arrayBaseQName = nextQName = getQNameFromString(baseName);
			return baseName;
		case 'S':
			arrayBaseQName = context.getTypeRepository().getXmlTypeFromJavaClass(short.class);
			return "short";

		// Other codes return unknown and leave arrayBaseQName unchanged.
		default:
			return "unknown";
		}
	}

	/**
	 * Recursion runs on the text before the last [ before any wrapping, so the innermost type is
	 * built first: int[][] resolves int, then int[], then int[][].
	 */
	private void updateTypeRepository(final String type) {
		int found = type.lastIndexOf("[");
		if(found != -1) {
			dimension++;
			updateTypeRepository(type.substring(0, found));
		
			nextQName = QNameUtil.asArray(nextQName);
					
			nextType = new ArrayTypeImpl(nextType, nextQName);
			nextJavaClass = nextType.getClassType();
		
			// Each array level is added to the repository only when its QName is not known yet.
			if(context.getTypeRepository().getType(nextQName) == null) {
				context.getTypeRepository().addComplexType(
						new JAXRPCQName(nextQName, false), nextType, true);
			}
		} else {
			// Lookups try the context's mapping, then loading the name as a class, then the
			// repository by name. Primitive names such as int cannot be loaded with Class.forName
			// and so rely on the other two.
			if(arrayBaseQName == null) {
				QName qname = context.getQNameFromType(type);
				if (qname == null) {
					qname = getQNameFromString(type);
				} 
				if (qname == null) {
					qname = context.getTypeRepository().getType(type).getXmlType();
				}
				nextQName = qname;
				arrayBaseQName = qname;
			} else {
				nextQName = arrayBaseQName;
			}
			nextType = context.getTypeRepository().getType(nextQName);
			nextJavaClass = arrayBaseJavaType = nextType.getClassType();			
		}
		
		
	}
	
	/**
	 * Loads and initializes the class through the thread context class loader; a missing class
	 * gives null instead of an exception.
	 */
	private QName getQNameFromString(String type) {
		QName qname = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			Class loadedJavaClass = Class.forName(type, true, classLoader);
			qname = context.getTypeRepository().getXmlTypeFromJavaClass(loadedJavaClass);	
		} catch (ClassNotFoundException e) {
			// ignore
		}
		
		return qname;
	}
	
	public QName getArrayBaseQName() {
		return arrayBaseQName;
	}

	/**
	 * Wraps the base QName dimension times in all.
	 */
	public QName getArrayQName() {
		QName result = QNameUtil.asArray(arrayBaseQName);
		for(int i = 1; i < dimension; i++) {
			result =  QNameUtil.asArray(result); 
		}
		return result;
	}

	/**
	 * The zero-length instance only serves to get the array class one level above the element
	 * class.
	 */
	public Class getArrayClass() {
		return Array.newInstance(getArrayElementClass(), 0).getClass();
	}
	
	/**
	 * One level less than the array itself: for dimension 2 and base int, this gives int[].
	 */
	public Class getArrayElementClass() {
		Class result = arrayBaseJavaType;
		for(int i = 1; i < dimension; i++) {
			result = Array.newInstance(result, 0).getClass();
		}
		return result;
	}

	public QName getArrayElementQName() {
		QName result = arrayBaseQName;
		for(int i = 1; i < dimension; i++) {
			result = QNameUtil.asArray(result);
		}
		return result;
	}
}
