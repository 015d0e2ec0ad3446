/*
 * Derives Java package names from namespace strings, and splits fully qualified class names at the
 * last dot.
 */
package com.obnefen.jaxrpc.util;

public class Util
{
	public static String makeDefaultPackageMapping (String _namespace) {
		
		if (_namespace.startsWith("http://")) {
			String withOutHTTP = _namespace.substring(7);
			int sep = withOutHTTP.indexOf("/");
			String firstPart = null;
			String lastPart = null;
			if (sep != -1) {
				firstPart = withOutHTTP.substring(0, sep);
				lastPart = withOutHTTP.substring(sep+1, withOutHTTP.length());
			} else {
				firstPart = withOutHTTP;
			}
			
			String[] firstPartParts = firstPart.split("\\.");
			String[] lastPartParts = null;
			
			if (lastPart != null) {
				lastPartParts = lastPart.split("\\/");
			}
			
			boolean first = true;
			StringBuffer result = new StringBuffer();
			
			for (int i = firstPartParts.length-1; i>-1; i--) {
				if (!first) {
					result.append(".");
				}
				result.append(firstPartParts[i]);
				first = false;
			}
			if (lastPartParts != null) {
				for (int i = 0; i<lastPartParts.length; i++) {
					if (!first) {
						result.append(".");
					}
					result.append(lastPartParts[i]);
					first = false;
				}
			}
			
			return result.toString();
		}
		return _namespace;
	}
	
	/**
	 * The name must contain a dot; with none, lastIndexOf gives -1 and substring(0, -1) throws.
	 */
	public static String getPackageFromFullyQualifiedName (String fullyQualifiedName) {
		int index = fullyQualifiedName.lastIndexOf(".");
		return fullyQualifiedName.substring(0, index);
	}
	
	/**
	 * With no dot the index is -1, so the whole name is returned.
	 */
	public static String getClassFromFullyQualifiedName (String fullyQualifiedName) {
		int index = fullyQualifiedName.lastIndexOf(".");
		return fullyQualifiedName.substring(index+1);
	}

}
