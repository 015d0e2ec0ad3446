package com.obnefen.eas.util;

public class URL {

    static public boolean match(String urlPattern, String requestPath) {
        if (null == requestPath || null == urlPattern) {
            return false;
        }

        // Case 1 - Exact Match
        if (urlPattern.equals(requestPath)) {
            return true;
        }
        

        // Case 2 - Path Match
        if (urlPattern.equals("/*")) {
            return true;
        }
        
        if (urlPattern.endsWith("/*")) {
            String comparePath = requestPath;
            while (true) {
                if (urlPattern.equals(comparePath + "/*")) {
                    return true;
                }
                int slash = comparePath.lastIndexOf("/");
                if (slash < 0) {
                    break;
                }
                comparePath = comparePath.substring(0, slash);
            }
            return false;
        }
        

        // Case 3 - Extension Match
        if (urlPattern.startsWith("*.")) {
            int slash = requestPath.lastIndexOf("/");
            int period = requestPath.lastIndexOf(".");
            // The last period must come after the last slash, so /x/y.jsp matches *.jsp but /x.d/y
            // does not. A path without any slash never matches an extension pattern.
            if ((slash >= 0) && (period > slash)) {
                return urlPattern.equals("*." + requestPath.substring(period + 1));
            }
        }
        
        // Case 4 - Default
        return false;
        
        
    }
}
