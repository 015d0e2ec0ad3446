/*
 * Loads properties files with ${key} substitution and reads or writes JavaBean properties by name
 * through java.beans introspection. The load overloads funnel into the InputStream version, which
 * expands references with resolve and drops keys already set as system properties unless override
 * is true. The bean setters locate a PropertyDescriptor and hand it to the descriptor-based
 * setBeanProperty, which converts input for primitive-typed properties and otherwise checks
 * assignability; failures come back as false or null, not exceptions.
 */
package com.obnefen.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Property related utility methods
 */
public class PropertyUtil {
  static final Category log = Category.getInstance( PropertyUtil.class);

	/**
	 * Shorthand for load(file, defaults, false).
	 */
	public static Properties load(File file, Properties defaults) {
		return load(file, defaults, false);
	}

	/**
	 * Load properties from file, resolving ${key} references. If <code>override</code>
	 * is <code>false</code> and the key exists in the jvm properties the property is
	 * removed from the result.
	 */
	public static Properties load(File file, Properties defaults, boolean override) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			return load(fin, defaults, override);
		} catch (IOException e) {
			// Any IOException, including a missing file, yields null rather than an exception; the
			// stream is closed either way.
			return null;
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
		}
	}

	public static Properties load(InputStream in, Properties defaults, boolean override) {
		Properties prop = new Properties();
		try {
			prop.load(in);
		} catch (IOException e) {
			return null;
		}
		for (Enumeration keys = prop.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			String value = prop.getProperty(key);
			if (value.indexOf('$') != -1) {
				// References resolve against the same file first, so one key may build on another,
				// e.g. dir=/opt and log=${dir}/log give log=/opt/log.
				value = resolve(prop, defaults, value, 0);
			}
			// With override false, a key that is also a system property is left out of the result,
			// so callers see only the JVM value for it.
			if (override == false && System.getProperty(key) != null) {
				prop.remove(key);
			} else
				prop.setProperty(key, value);
		}
		return prop;
	}

	public static String resolve(String value) {
		if (value.indexOf('$') != -1) {
			return resolve(System.getProperties(), null, value, 0);
		} else
			return value;
	}

	/**
	 * Replaces ${key} references with values from props, falling back to defaults.
	 */
	public static String resolve(Properties props, Properties defaults, String string, int level) {
		// Caps nesting: x=a${x} grows by one 'a' on every pass, so without this limit it would
		// recurse indefinitely; past level 100 this throws.
		if (level > 100)
			throw new IllegalStateException("recursion level >15 for " + string);
		String curr = string;
		String res;
		int idx;
		StringBuffer result = new StringBuffer();
		while ((idx = curr.indexOf("${")) != -1) {
			// An opening ${ with no closing brace stops the scan; that text and everything after
			// it are copied through as is.
			int end = curr.indexOf('}', idx + 2);
			if (end == -1)
				break;
			result.append(curr.substring(0, idx));
			String key = curr.substring(idx + 2, end);
			curr = curr.substring(end + 1);
			String value;
			value = props.getProperty(key, null);
			if (value == null) {
				if (defaults != null) {
					// A key absent from props falls back to defaults, and to the empty string when
					// defaults lacks it too.
					value = defaults.getProperty(key, "");
				}
			}
			result.append(value);
		}
		result.append(curr);
		// recursively continue while substitutions still change the value
		res = result.toString();
		// Another pass runs only if a '$' remains and this pass changed something, so a value that
		// expands to a further ${...} is expanded in turn.
		if (res.indexOf('$') != -1 && !res.equals(string)) {
			res = resolve(props, defaults, res, level + 1);
		}
		return res;
	}

	public static void setBeanProperties(Object bean, java.util.Map values) {
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass());
			java.beans.PropertyDescriptor[] descs = info.getPropertyDescriptors();
			if (descs == null)
				return;
			for (int i = 0; i < descs.length; i++) {
				String propName = descs[i].getName();
				// Only descriptors named as map keys are written; each write's boolean is ignored,
				// so one bad value does not stop the rest.
				if (values.containsKey(propName)) {
					setBeanProperty(bean, descs[i], values.get(propName));
				}
			}
		} catch (Exception ex) {
			log.error("cannot introspect", ex);
		}
	}

	public static Hashtable getBeanProperties(Object bean) {
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass());
			java.beans.PropertyDescriptor[] descs = info.getPropertyDescriptors();
			if (descs == null)
				return null;
			Hashtable result = new Hashtable();
			for (int i = 0; i < descs.length; i++) {
				String propName = descs[i].getName();
				result.put(propName, getBeanProperty(bean, descs[i]));
			}
			return result;
		} catch (Exception ex) {
			log.error("cannot introspect", ex);
			return null;
		}
	}

	/**
	 * return true if the property was successfully set
	 */
	public static boolean setBeanProperty(Object bean, String property, Object value) {
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass());
			java.beans.PropertyDescriptor[] descs = info.getPropertyDescriptors();
			if (descs == null)
				return false;
			PropertyDescriptor desc = null;
			for (int i = 0; i < descs.length; i++) {
				if (descs[i].getName().equals(property)) {
					desc = descs[i];
					break;
				}
			}
			if (desc == null)
				return false;
			return setBeanProperty(bean, desc, value);
		} catch (Exception e) {
			return false;
		}
	}

	public static Object getBeanProperty(Object bean, PropertyDescriptor desc) {
		if (desc == null)
			return null;
		Method method = desc.getReadMethod();
		if (method == null)
			return null;
		try {
			return method.invoke(bean);
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
	}

	public static boolean setBeanProperty(Object bean, PropertyDescriptor desc, Object value) {
		try {
			if (desc == null)
				return false;
			Class type = desc.getPropertyType();
			Method method = desc.getWriteMethod();
			if (method == null)
				return false;
			// The conversion branch runs for primitive property types and for a Class-typed
			// property given a String; all other types go to the assignability check further down.
			if (type.isPrimitive() || (type.equals(Class.class) && value instanceof String)) {
				if (type.equals(Long.TYPE) || type.equals(Long.class)) {
					// A Number is converted with longValue and a String parsed with Long.valueOf;
					// a malformed string throws NumberFormatException, caught below as false. The
					// branches that follow repeat this pattern per type.
					Long val = null;
					if (value instanceof Number)
						val = new Long(((Number) value).longValue());
					else if (value instanceof String)
						val = Long.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
					Integer val = null;
					if (value instanceof Number)
						val = new Integer(((Number) value).intValue());
					else if (value instanceof String)
						val = Integer.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
					Short val = null;
					if (value instanceof Number)
						val = new Short(((Number) value).shortValue());
					else if (value instanceof String)
						val = Short.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Double.TYPE) || type.equals(Double.class)) {
					Double val = null;
					if (value instanceof Number)
						val = new Double(((Number) value).doubleValue());
					else if (value instanceof String)
						val = Double.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
					Float val = null;
					if (value instanceof Number)
						val = new Float(((Number) value).floatValue());
					else if (value instanceof String)
						val = Float.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Character.TYPE) || type.equals(Character.class)) {
					// Only the first character of a String is used, so "yes" sets 'y'; an empty
					// String throws inside charAt and ends in false.
					Character val = null;
					if (value instanceof Character)
						val = (Character) value;
					else if (value instanceof String)
						val = new Character(((String) value).charAt(0));
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
					// byteValue narrows without range checking, so the Number 300 is stored as 44.
					Byte val = null;
					if (value instanceof Number)
						val = new Byte(((Number) value).byteValue());
					else if (value instanceof String)
						val = Byte.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
					// Boolean.valueOf is true only for "true" in any letter case; any other String
					// sets false.
					Boolean val = null;
					if (value instanceof Boolean)
						val = (Boolean) value;
					else if (value instanceof String)
						val = Boolean.valueOf((String) value);
					else
						return false;
					method.invoke(bean, val);
				} else if (type.equals(Class.class)) {
					// Class names load with initialization off, through the current thread's
					// context class loader; an unknown name throws and ends in false.
					Class val = null;
					if (value instanceof Class)
						val = (Class) value;
					else if (value instanceof String)
						val = Class.forName((String) value, false, Thread.currentThread().getContextClassLoader());
					else
						return false;
					method.invoke(bean, val);
				} else {
					log.error("unhandled property type");
					return false;
				}
			} else {
				// For these non-primitive types Object.class.isAssignableFrom(type) holds, so the
				// check reduces to a non-null value; null passes straight through to the setter.
				if (value != null || !Object.class.isAssignableFrom(type)) {
					if (!type.isAssignableFrom(value.getClass()))
						return false;
				}
				method.invoke(bean, value);
			}
			return true;
		} catch (java.lang.NumberFormatException e) {
			log.debug("setBeanProperty", e);
			return false;
		} catch (Exception e) {
			log.debug("setBeanProperty", e);
			return false;
		}
	}
}
