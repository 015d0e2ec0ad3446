package com.obnefen.eas.api.cmp;

/**
 * A database table. DefaultTableKey keeps one as its owning table; no member is called on it.
 */
public interface Table {
}
