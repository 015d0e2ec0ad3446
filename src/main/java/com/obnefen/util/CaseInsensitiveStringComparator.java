/*
 * Orders strings ignoring case by upper-casing each char before comparing, and sorts a shorter
 * prefix first.
 */
package com.obnefen.util;

import java.util.Comparator;

/**
 * @see java.util.Comparator
 */
public class CaseInsensitiveStringComparator implements Comparator {
    /**
     * Maps only ASCII; compare upper-cases a char at or above 128 with Character.toUpperCase.
     */
    static char[] toUpperCase = new char[128];
    static {
        // The table first maps each ASCII code to itself and then remaps a-z to A-Z.
        for (int i = 0; i < toUpperCase.length; i++) {
            toUpperCase[i] = (char) i;
        }
        for (int i = 'a'; i <= 'z'; i++) {
            toUpperCase[i] = (char) ((i + 'A' - 'a'));
        }
    }
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        int length = Math.min(s1.length(), s2.length());
        for (int i = 0; i < length; i++) {
            char c1 = s1.charAt(i) < toUpperCase.length ? toUpperCase[s1.charAt(i)] : Character.toUpperCase(s1.charAt(i));
            char c2 = s2.charAt(i) < toUpperCase.length ? toUpperCase[s2.charAt(i)] : Character.toUpperCase(s2.charAt(i));
            if (c1 != c2) {
                return  c1 - c2;
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first. For example, "ab"
        // against "ABC" gives 2-3 = -1.
        return s1.length() - s2.length();
    }
}
