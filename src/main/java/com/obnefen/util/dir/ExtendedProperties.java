package com.obnefen.util.dir;

import java.util.Properties;

/**
 * this subclass of Properties expands variables of the form ${VAR}
 * based on other properties or system poperyties
 *  
 */
public class ExtendedProperties extends Properties
{
        public String getProperty(String key)
        {
		String orgValue = super.getProperty(key);
		if(orgValue == null) return null;
		return processString(orgValue);
        }

        public String getProperty(String key, String defaultValue)
        {
		String orgValue = super.getProperty(key);
		if(orgValue == null) return defaultValue;
		return processString(orgValue);
        }


        /**
         * Replaces all occurances of ${...} in data with other properties.
         */
        protected String processString(String data)
        {
		int startIndex, endIndex;
		int from = 0;
		while(true) {
			// Each substitution rescans the substituted text, so ${...} inside an expanded
			// value is expanded too. With home=/u, "${home}/x" gives "/u/x".
			startIndex = data.indexOf("${", from);
			if(startIndex == -1) break;
			endIndex = data.indexOf("}", startIndex);
			if(endIndex == -1) break;
			String value = data.substring(startIndex+2, endIndex);
			String replaceValue = this.lookupVariable(value);

			if(replaceValue == null) { from = endIndex + 1; continue; } // cannot be substitued

			// Now build the string again
			StringBuffer newData = new StringBuffer();
			newData.append(data.substring(0,startIndex));
			newData.append(replaceValue);
			// We cannot be sure his data doesn't contain ${- contructs
			newData.append(data.substring(endIndex+1));
			data = newData.toString();
		}
		return data;
        }

        /**
         * Look up a variable among these properties, then among the
         * system properties, and expand it.
         */
        protected String lookupVariable(String key)
        {
		// Own properties take precedence over system properties of the same name.
		String result = super.getProperty(key);
		if(result != null) {
			return processString(result);
		}
		else {
			String sysValue = System.getProperty(key);
			if(sysValue == null) return null;
			return processString(sysValue);
		}
        }
		
}
