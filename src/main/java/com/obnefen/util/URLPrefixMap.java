/*
 * Maps URL prefixes to values and resolves a URL to the value of a matching prefix. Entries live
 * in an array sorted by prefix, rebuilt on every put and remove, so get and containsKey can
 * binary-search it. Prefixes are normalized to end with a slash, except the empty prefix, which
 * matches every URL.
 */
package com.obnefen.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;

public class URLPrefixMap {
  private static final Category log = Category.getInstance(URLPrefixMap.class);

  class Entry {
    String prefix;
    Object value;
    Entry(String prefix, Object value) {
      this.prefix = prefix;
      this.value = value;
    }
    public String toString() {
      return new StringBuffer("prefix: ").append(prefix).append(", ").append("value: ").append(value).toString();
    }
  }

  Entry[] entries = new Entry[0];
  /**
   * Orders entries by prefix and also compares a bare String with an Entry in either argument
   * position, which lets Arrays.binarySearch look up a URL string directly in the Entry array.
   */
  static Comparator comparator = new Comparator() {
    private int compare(String a, String b) {
      return a.compareTo(b);
    }

    public int compare(Object a, Object b) {
      if (a instanceof String) {
        return compare((String)a, ((Entry)b).prefix);
      } else if (b instanceof String) {
        return compare(((Entry)a).prefix, (String)b);
      } else {
        return compare(((Entry)a).prefix, ((Entry)b).prefix);
      }
    }
  };

  private String normalizePrefix(String prefix) {
    if (prefix.length() > 0 && !prefix.endsWith("/")) {
      prefix = new StringBuffer(prefix).append('/').toString();
    }
    return prefix;
  }
  
  /**
   * Adds a new entry even if the prefix is already mapped, so duplicates can coexist and lookups
   * hit any one of them; the return value is always null.
   */
  public Object put(String prefix, Object value) {
    prefix = normalizePrefix(prefix);
    if(log.isDebugEnabled()) log.debug(new StringBuffer("put(").append(prefix).append(" -> ").append(value).toString());
    Entry[] tmp = new Entry[entries.length+1];
    System.arraycopy(entries, 0, tmp, 0, entries.length);
    tmp[entries.length] = new Entry(prefix, value);
    entries = tmp;
    Arrays.sort(entries, comparator);
    return null;
  }

  public Object remove(String prefix) {
    prefix = normalizePrefix(prefix);
    // Removes one entry with exactly the normalized prefix; e.g. at index 1 of 3, the entry before
    // it is copied, then the one after it shifts into slot 1, leaving 2.
    int searchResult = Arrays.binarySearch(entries, prefix, comparator);
    Object result = null;
    if(searchResult >= 0) {
      result = entries[searchResult].value;
      // Copy the complete contents except for the entry at
      // searchResult
      Entry[] tmp = new Entry[entries.length - 1];
      System.arraycopy(entries, 0, tmp, 0, searchResult);
      System.arraycopy(entries, searchResult+1, tmp, searchResult, tmp.length - searchResult);
      entries = tmp;
    }
    if(log.isDebugEnabled()) log.debug(new StringBuffer("remove(").append(prefix).append(") -> ").append(result).toString());
    return result;
  }

  public Object get(String url)
  {
    if(log.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      for(int i = 0;i < entries.length;i++) {
        sb.append(new StringBuffer(entries[i].prefix).append(" -> ").append(entries[i].value)).append("\n").toString();
      }
      log.debug(new StringBuffer("get(").append(url).append("), mappings:\n").append(sb.toString()).toString());
    }
    // The URL is not normalized, so an exact hit requires it to equal a stored prefix including
    // its trailing slash.
    int searchResult = Arrays.binarySearch(entries, url, comparator);
    if(log.isDebugEnabled()) log.debug(new StringBuffer("searchResult: ").append(searchResult).append(" count: ").append(entries.length).toString());
    if(searchResult >= 0) {
      if(log.isDebugEnabled()) log.debug(new StringBuffer("Exact match: \"").append(entries[searchResult].prefix).append("\"").toString());
      return entries[searchResult].value;
    }

    // Search backwards at the insertion point for the first
    // mapping that is a prefix of url
    // Convert insertion point to index (as defined by Arrays.binarySearch)
    int insertionPoint = -searchResult-1;
    if(log.isDebugEnabled()) log.debug(new StringBuffer("insertionPoint: ").append(insertionPoint).toString());
    // A URL without a trailing slash also matches the prefix formed by adding one: "/a" sorts just
    // before "/a/", so the scan from the insertion point finds it among entries that start with
    // the URL.
    if(!url.endsWith("/")) {
      for(int ip = insertionPoint;
          ip < entries.length && entries[ip].prefix.startsWith(url);
          ip++) {
        if(entries[ip].prefix.length() == url.length() + 1 &&
           entries[ip].prefix.startsWith(url)) {
          if(log.isDebugEnabled()) log.debug(new StringBuffer("Special case match: \"").append(url).append("\" to prefix \"").append(entries[ip].prefix).append("\"").toString());
          return entries[ip].value;
        }
      }
    }

    // Walks back from the insertion point and returns the nearest preceding entry that prefixes
    // the URL: with "/a/" and "/a/b/", the URL "/a/bc" sorts after both, skips "/a/b/" and matches
    // "/a/".
    while(--insertionPoint >= 0) {
      if(url.startsWith(entries[insertionPoint].prefix)) {
        if(log.isDebugEnabled()) log.debug(new StringBuffer("Match: \"").append(url).append("\" to prefix \"").append(entries[insertionPoint].prefix).append("\"").toString());
        return entries[insertionPoint].value;
      }
    }
    if(log.isDebugEnabled()) log.debug(new StringBuffer("No match for: \"").append(url).append("\"").toString());
    return null;
  }


  static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  
  /**
   * Linear scan collecting every matching value; the HashSet drops duplicate values and leaves
   * order unspecified, and no match returns the shared empty array.
   */
  public Object[] getAll(String url) {
    HashSet matches = new HashSet();
    for (int i= 0; i < entries.length; i++) {
      Entry e = entries[i];
      if (matches(url, e.prefix)) {
        matches.add(e.value);
      }
    }
    if (matches.size() == 0) {
      return EMPTY_OBJECT_ARRAY;
    }
    Object[] result = new Object[matches.size()];
    matches.toArray(result);
    return result;
  }
  
  private boolean matches(String url, String prefix) {
    // Since stored prefixes end with a slash, a prefix one char longer than a URL lacking a
    // trailing slash loses that char, so "/a" matches "/a/" as in get.
    if (prefix.length() == url.length()+1 && url.length() > 0 && url.charAt(url.length()-1) != '/') {
      // This is a special (means terrible) case that i'd really like to remove
      prefix = prefix.substring(0, prefix.length()-1);
    }
    return url.startsWith(prefix);
  }
  
  public boolean containsKey(String url) {
    // Normalized before an exact search, so "/a" and "/a/" both report true when "/a/" is mapped.
    url = normalizePrefix(url);
    int searchResult = Arrays.binarySearch(entries, url, comparator);
    if(searchResult >= 0) {
      return true;
    } else {
      return false;
    }
  }

  //Map-like methods

  public boolean isEmpty() {
    if(size() == 0) {
      return true;
    } else {
      return false;
    }
  }

  public int size() {
    return entries.length;
  }

  public Set keySet() {
    Set result = new HashSet();
    for(int i = 0;i < entries.length;i++) {
      result.add(entries[i].prefix);
    }
    return result;
  }

  public Collection values() {
    ArrayList result = new ArrayList();
    for(int i = 0;i < entries.length;i++) {
      result.add(entries[i].value);
    }
    return result;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for(int i = 0;i < entries.length;i++) {
      sb.append(entries[i].prefix);
      sb.append(new StringBuffer(" -> ").append(entries[i].value).toString());
      sb.append("\n");
    }
    if (sb == null) {
      return null;
    } else {
      return sb.toString();
    }
  }

}
