package com.obnefen.jaxrpc.util.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Class for handling namespace scopes
 *
 */
public class NamespaceMapper
{
  /**
   * A stack for the current namespace levels
   */
  protected Stack namespaceLevelStack;

  protected NamespaceLevel currentNamespaceLevel;


  public NamespaceMapper() {
    namespaceLevelStack = new Stack();
  }

  /**
   * Call when entering a new namespaceLevel ("element")
   */
  public void enterNamespaceLevel()
  {
    // create new namespaceLevel
    // pass reference to the outer namespaceScope
    NamespaceLevel namespaceLevel;
    // The new level is chained to the previous top, so lookups fall back to enclosing levels.
    NamespaceLevel parentNamespaceLevel = null;
    if (namespaceLevelStack.size() > 0) {
      parentNamespaceLevel = (NamespaceLevel) namespaceLevelStack.peek();
    }
    // create new namespace
    namespaceLevel = new NamespaceLevel(parentNamespaceLevel);
    namespaceLevelStack.push(namespaceLevel);
    // currentNamespaceLevel is always the top of the stack, or null when the stack is empty.
    currentNamespaceLevel = (NamespaceLevel) namespaceLevelStack.peek();
  }

  /**
   * Call when exiting a new namespacelevel ("element")
   */
  public void exitNamespaceLevel()
  {
    // pop off namespaceLevel from stack
    namespaceLevelStack.pop();

    if (namespaceLevelStack.size() > 0){

      currentNamespaceLevel = (NamespaceLevel) namespaceLevelStack.peek();
    } else {
      currentNamespaceLevel = null;
    }
  }

  /**
   * Add a namespace
   * Duplication of prefixes (the same prefix bound to different sources) is allowed
   * @param namespaceURI an uri of the namespace. An empty String cannot be bound to
   * a prefix already declared on the current level
   * @param prefix the prefix used for the namespace. If the prefix already exist it becomes
   * associated with the new uri. The standard prefixes of 'xml' and 'xmlns' cannot be used
   */
  public void addNamespace(String namespaceURI, String prefix)
  {
    if (namespaceURI == null) {
      throw new IllegalArgumentException("URI cannot be null");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Prefix cannot be null");
    }
    // Certain prefixes should not be allowed
    if (prefix.equals("xml") || prefix.equals("xmlns")) {
      throw new IllegalArgumentException(new StringBuffer("Illegal prefix name: ").append(prefix).toString());
    }
    // Before any level is entered, the namespace is silently dropped.
    if (currentNamespaceLevel != null) {
      currentNamespaceLevel.addNamespace(namespaceURI, prefix);
    }
  }

  /**
   * Find the uri for the namespace associated with a given prefix
   * Searches the entire namespace scope
   * @param prefix the prefix of the namespace
   * @return the uri for the corresponding namespace. Null is returned if there is none
   * @see findNamespacePrefix(String uri)
   */
  public String findNamespaceUri(String prefix)
  {
    if (currentNamespaceLevel != null) {
      return currentNamespaceLevel.findNamespaceUri(prefix);
    } else {
      return null;
    }
  }

  /**
   * Find the prefix for the namespace associated with a given uri
   * Searches the entire namespace scope
   * @param uri the uri of the namespace
   * @return the prefix for the corresponding namespace. Null is returned if there is none
   * @see findNamespaceUri(String prefix)
   */
  public String findNamespacePrefix(String uri)
  {
    if (currentNamespaceLevel != null) {
      return currentNamespaceLevel.findNamespacePrefix(uri);
    } else {
      return null;
    }
  }

  private class NamespaceLevel
  {
    protected NamespaceLevel parent;
    protected Map uriMap;
    protected Map prefixMap;

    public NamespaceLevel(NamespaceLevel parent)
    {
      // associates uris with prefixes
      uriMap = new HashMap();
      prefixMap = new HashMap();
      this.parent = parent;
    }

    public void addNamespace(String namespaceURI, String prefix)
    {
      // An empty URI with a prefix is refused only when that prefix is already bound on this
      // level. Bindings on enclosing levels are not checked.
      if (namespaceURI.length() == 0 && prefix.length() != 0) {
        // check if prefix is already used on this level
        String prevUri = findLocalNamespaceUri(prefix);
        if (prevUri != null) {
          throw new IllegalArgumentException(new StringBuffer("A namespace with the prefix: ").append(prefix).append(" has already been declared. You cannot undeclare it with an empty namespaceURI").toString());
        }
      }
      // Both maps are overwritten, so the latest binding on a level wins for that URI and that
      // prefix.
      String oldUri = (String) prefixMap.get(prefix);
      if (oldUri != null && prefix.equals(uriMap.get(oldUri))) {
        uriMap.remove(oldUri);
      }
      uriMap.put(namespaceURI, prefix);
      prefixMap.put(prefix, namespaceURI);
    }

    public String findNamespacePrefix(String namespaceURI)
    {
      // The local level is searched before the parent, so inner bindings shadow outer ones.
      String prefix = findLocalNamespacePrefix(namespaceURI);
      if (prefix != null) {
        return prefix;
      } else if (parent != null) {
        return parent.findNamespacePrefix(namespaceURI);
      } else {
        // no prefix found
        return null;
      }
    }

    protected String findLocalNamespacePrefix(String namespaceURI)
    {
      if (uriMap.containsKey(namespaceURI)) {
        return (String) uriMap.get(namespaceURI);
      } else {
        return null;
      }
    }

    public String findNamespaceUri(String prefix)
    {
      String namespaceURI = findLocalNamespaceUri(prefix);
      if (namespaceURI != null) {
        return namespaceURI;
      } else if (parent != null) {
        return parent.findNamespaceUri(prefix);
      } else {
        // no uri found
        return null;
      }
    }

    public String findLocalNamespaceUri(String prefix)
    {
      if (prefixMap.containsKey(prefix)) {
        return (String) prefixMap.get(prefix);
      } else {
        return null;
      }
    }


  }

}
