/*
 * Reads the obnefen.development.mode property on the first call and caches whether it equals
 * "true", ignoring case; later changes go unseen.
 */
package com.obnefen.util;

public class DevelopmentModeUtil
{
	static Boolean value;
	
	public static boolean getDevelopmentMode()
	{
		if(value == null)
		{
			String flag = System.getProperty("obnefen.development.mode");
			if(flag != null && flag.equalsIgnoreCase("true"))
				value = Boolean.TRUE;
			else
				value = Boolean.FALSE;
		}
		
		return value.booleanValue();
			
	}
}
