package com.obnefen.eas.jspc;

import com.obnefen.eas.servlet.JspHelper;
import com.obnefen.util.MethodUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import org.apache.log4j.Category;

/** An expression with type information, used when
 *  generating type expressions.
 */
public class TypedExpression {
	
	static Category log = Category.getInstance(TypedExpression.class);
	
	String expr = null;
	Class type = null;
	/**
	 * Maps a class to the suffix of a JspHelper coerceTo method. A class with no entry is coerced
	 * through coerceToOther.
	 */
	static HashMap coercionNames = new HashMap();
	
	public TypedExpression(String expr) {
		this(expr, null);
	}
	
	public TypedExpression(String expr, Class type)
	{
		this.expr = expr;
		this.type = type;
	}
	
	public String getExpr() {
		return expr;
	}

	public Class getType() {
		return type;
	}

	public String toString() {
		return expr;
	}
	
	/**
	 * Returns null for any class not registered in the static block.
	 */
	public static String coercionName(Class type) {
		return (String)coercionNames.get(type);
	}
	
	/** Produce a string that converts this expression to the given target type. */
	public String coerceTo(Class targetType) 
	{
		String result = null;
		String value = this.expr;
		// With no target type, or the same type, the expression is returned unchanged.
		if (targetType == null || targetType == type)
			result = value;
		else {
			String targetCoercionName = coercionName(targetType);
			if (targetCoercionName == null)
				// Coerce to another object type:
				result = 
					"(" + MethodUtil.className(targetType) + ")JspHelper.coerceToOther(" + 
					value + ", " + MethodUtil.className(targetType) + ".class)";
			else { 
				// Example: type Integer, target int. The method name is "coerceToint", Integer
				// maps to Number, and the result is "JspHelper.coerceToint(expr)".
				Method coercionMethod = null;
				// Scalar type, coerce using the corresponding coerceToXXXX method of JspHelper.
				String methodName = "coerceTo" + targetCoercionName;
				// Always use type Object when we don't know which method to call
				// or if we don't have a coercion method for this particular class.
				Class sourceType = null;
				if (type == null || ! coercionNames.containsKey(type)) {
					sourceType = Object.class;
					// Cast null to Object, otherwise Java compiler will complain when 
					// we have multiple overloaded coersion methods with different numeric sourceTypes.
					if ("null".equals(value.trim()))
						value = "(Object)" + value;
				}
				else
					sourceType = type;
				
				// Map anything that is subclass of Number to class Number
				if (Number.class.isAssignableFrom(sourceType))
					sourceType = Number.class;
								
				// A lookup failure leaves coercionMethod null. The expression is then emitted
				// without coercion, and only an error is logged.
				try { 
					coercionMethod = 
						JspHelper.class.getMethod(methodName, new Class[] { sourceType });
				} catch(SecurityException ex) {
				} catch(NoSuchMethodException ex) {
				}
				if (coercionMethod == null) {
					log.error("Illegal coersion from type " + type.getName() + " to type " + targetType.getName());
					result = value;
				}
				else 
					result = 
						"JspHelper." + coercionMethod.getName() + "(" + value + ")";
			}
		}
		return result;
	}
	
	static {
		// Primitives and wrappers get distinct names, such as "int" and "Integer", so each selects
		// its own JspHelper method.
		coercionNames.put(Object.class, "Object");
		coercionNames.put(String.class, "String");
		coercionNames.put(Character.class, "Character");
		coercionNames.put(Character.TYPE, "char");
		coercionNames.put(BigDecimal.class, "BigDecimal");
		coercionNames.put(BigInteger.class, "BigInteger");
		coercionNames.put(Byte.class, "Byte");
		coercionNames.put(Byte.TYPE, "byte");
		coercionNames.put(Short.class, "Short");
		coercionNames.put(Short.TYPE, "short");
		coercionNames.put(Integer.class, "Integer");
		coercionNames.put(Integer.TYPE, "int");
		coercionNames.put(Long.class, "Long");
		coercionNames.put(Long.TYPE, "long");
		coercionNames.put(Float.class, "Float");
		coercionNames.put(Float.TYPE, "float");
		coercionNames.put(Double.class, "Double");
		coercionNames.put(Double.TYPE, "double");
		coercionNames.put(Boolean.class, "Boolean");
		coercionNames.put(Boolean.TYPE, "boolean");
	}

}
