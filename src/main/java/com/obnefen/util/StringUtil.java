package com.obnefen.util;

import java.util.ArrayList;

public class StringUtil
{
    /**
     * Splits at every separator and keeps empty pieces, so "corbaloc::h:p" gives
     * {"corbaloc", "", "h", "p"} and "a," gives {"a", ""}. A string without the separator gives
     * itself as the only piece.
     */
    public static String[] split(String s, char separator)
    {
        ArrayList parts = new ArrayList();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) != -1)
        {
            parts.add(s.substring(start, idx));
            start = idx + 1;
        }
        parts.add(s.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /** Upper-cases the first character, as in bean accessor names: "name" gives "Name". */
    public static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
