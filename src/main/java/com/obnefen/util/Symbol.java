package com.obnefen.util;

/**
 * A symbol is a named value that also has an integer form, so it can
 * be compared and switched on without string matching.
 */
public interface Symbol {
    public String getName();
    /**
     * The integer form used for comparing and switching on symbols.
     */
    public int intValue();
}
