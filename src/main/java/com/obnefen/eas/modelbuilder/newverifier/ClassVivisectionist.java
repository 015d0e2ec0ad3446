/*
 * Reads compiled class files with BCEL. One helper lists the string literals in a class's constant
 * pool, and the other reads the package name from a class file handle. Both log failures and
 * return an empty array or null instead of throwing, and both close any stream they opened.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.util.StringUtil;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.JavaClass;

import java.io.InputStream;
import java.util.ArrayList;

public class ClassVivisectionist {
	
	private static final org.apache.log4j.Category log = 
		org.apache.log4j.Category.getInstance(com.obnefen.eas.modelbuilder.newverifier.ClassVivisectionist.class.getName()); 

	/**
	 * Retrieves all String constants from the specified
	 * class.
	 */
	public static String[] getConstantStrings(Class cl) {
		if (cl == null) {
			return new String[0];
		}
		// The resource name is the last dot-separated part of the class name plus .class; for
		// example, a.b.Foo gives Foo.class. getResourceAsStream resolves that name relative to the
		// class's own package.
		String[] s = StringUtil.split(cl.getName(),'.');
		String fileName = s[s.length-1] + ".class";
		InputStream is = null;
		ArrayList al = new ArrayList();

		try {
			is = cl.getResourceAsStream(fileName);
			if (is != null) {
				ClassParser cp = new ClassParser(is,fileName);
				JavaClass jc = cp.parse(); 
				ConstantPool constantPool = jc.getConstantPool();
				Constant[] cst = constantPool.getConstantPool();
				// Slot 0 of a class file constant pool is unused, as is the slot after each long
				// or double entry, so null entries are skipped.
				for (int i=0;i<cst.length;i++) {
					if (cst[i] != null) {
						if (cst[i] instanceof ConstantString) {
							// getConstantValue gives the raw string value, without quotes or escapes.
							String tmp = (String) ((ConstantString) cst[i]).getConstantValue(constantPool);
							al.add(tmp);
						}
					}
				}
			} else {
				ClassVivisectionist.log.error("Cannot look into: " + fileName);
				return new String[0];
			}
		} catch (Exception e) {
			// After a failure the method still falls through and returns whatever was collected
			// before it, which is empty if parsing itself failed.
			ClassVivisectionist.log.error("getConstantString",e);
		}
		finally {
			if (is != null)
				try { is.close(); } catch (Exception e) {}
		}
		String[] ret = new String[al.size()];
		al.toArray(ret);
		return ret;
	}
	
	/**
	 * Returns the package name of the parsed class file, or null when the stream is missing or
	 * reading fails. Throwable is caught as well, so errors thrown while parsing are logged rather
	 * than passed on.
	 */
	public static String getPackage(com.obnefen.util.dir.FileHandle f) {
		InputStream is = null;
		String ret = null;
		try {
			is = f.getInputStream();
			if (is != null) {
				ClassParser cp = new ClassParser(is,f.getFile().getAbsolutePath());
				JavaClass jc = cp.parse(); 
				ret = jc.getPackageName();
			} else {
				ClassVivisectionist.log.error("Cannot look into: " + f.getFile().getName());
      }
		} catch (Exception e) {
			ClassVivisectionist.log.error("getPackage: " + e);
		}
		catch (Throwable f0) {
			ClassVivisectionist.log.error("Error reading classfile: "+ f0.getMessage());
		}
		finally {
			if (is != null)
				try { is.close(); } catch (Exception e) {}
		}
		return ret;
	}	
}
