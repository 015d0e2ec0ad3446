/*
 * Resolves names in JSP expression-language expressions for one page context. The eleven implicit
 * names are looked up first, and any other name falls back to pageContext.findAttribute. Every
 * implicit object except pageContext itself is a read-only Map view built on ImplicitMapVariable,
 * which rejects put, remove, clear and putAll. Eight of these views delegate to a backing map
 * fetched again from the page context on every call. The request scope walks attribute names
 * through the PageContext scope API, and cookies are searched in the request's cookie array.
 * Because nothing is cached, one resolver sees later attribute, session and request changes.
 */
package com.obnefen.eas.web.model;

import com.obnefen.eas.web.container.HttpServletRequestImpl;
import com.obnefen.eas.web.container.ObnefenHttpSession;
import com.obnefen.util.BinarySearchMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

public class VariableResolverImpl implements VariableResolver {
   /**
    * The page whose attributes, request, session and application every view reads; it is fixed at
    * construction, so one resolver serves a single page.
    */
   DefaultPageContext pageContext;
   /**
    * Maps each implicit name to its object. It is filled once in the constructor and then only
    * read by resolveVariable.
    */
   HashMap implicitVariables = new HashMap();

   VariableResolverImpl(DefaultPageContext pageContext) {
      this.pageContext = pageContext;
      // Initialize the implicit objects map:
      implicitVariables.put("pageContext", pageContext);
      // The view objects are created once here but fetch their data lazily, so they remain valid
      // for the whole life of the page context.
      implicitVariables.put("pageScope", new PageScopeImplicitVariable());
      implicitVariables.put("requestScope", new RequestScopeImplicitVariable());
      implicitVariables.put("sessionScope", new SessionScopeImplicitVariable());
      implicitVariables.put("applicationScope", new ApplicationScopeImplicitVariable());
      implicitVariables.put("param", new ParamImplicitVariable());
      implicitVariables.put("paramValues", new ParamValuesImplicitVariable());
      implicitVariables.put("header", new HeaderImplicitVariable());
      implicitVariables.put("headerValues", new HeaderValuesImplicitVariable());
      implicitVariables.put("cookie", new CookieImplicitVariable());
      implicitVariables.put("initParam", new InitParamImplicitVariable());
   }

   /**
    * Implicit names win over attributes. A page attribute named "param" is therefore never
    * returned; the parameter view is returned instead. A name found in neither place yields
    * whatever findAttribute returns.
    */
   public Object resolveVariable(String name) throws ELException {
      Object result = implicitVariables.get(name);
      // The null test is enough because every value stored in implicitVariables is non-null.
      if (result != null) return result;
      result = pageContext.findAttribute(name);
      return result;
   }

   /**
    * Base of the implicit views. Subclasses supply only the read operations, and every mutating
    * Map method here throws UnsupportedOperationException.
    */
   abstract class ImplicitMapVariable implements Map {
      public void clear() {
         throw new UnsupportedOperationException("not supported on implicit variable");
      }

      public void putAll(Map t) {
         throw new UnsupportedOperationException("not supported on implicit variable");
      }

      abstract public int size();

      abstract public boolean isEmpty();

      abstract public boolean containsKey(Object key);

      abstract public boolean containsValue(Object value);

      abstract public Object get(Object key);

      abstract public Set keySet();

      abstract public Collection values();

      abstract public Set entrySet();

      public Object remove(Object key) {
         throw new UnsupportedOperationException("not supported on implicit variable");
      }

      public Object put(Object key, Object value) {
         throw new UnsupportedOperationException("not supported on implicit variable");
      }

      /**
       * Produces the usual "{k1=v1, k2=v2}" form from entrySet(). A key or value that is this map
       * itself prints as "(this Map)", which avoids endless recursion.
       */
      public String toString() {
         StringBuffer buf = new StringBuffer();
         buf.append("{");
         Iterator i = entrySet().iterator();
         boolean hasNext = i.hasNext();
         while (hasNext) {
            Map.Entry e = (Map.Entry) i.next();
            Object key = e.getKey();
            Object value = e.getValue();
            buf.append(
             (key == this ? "(this Map)" : key) + "=" +
             (value == this ? "(this Map)" : value) );
            // The iterator is checked again after each entry so that the separator goes only
            // between entries; two entries give "{a=1, b=2}".
            hasNext = i.hasNext();
            if (hasNext) { buf.append(", "); }
         }
         buf.append("}");
         return buf.toString();
      }
   }

   /** Delegates all map operations to the map returned by getAttributeMap().
    */
   class DelegateMapImplicitVariable extends ImplicitMapVariable {
      /**
       * Default backing map is the session's attribute map. The session must be an
       * ObnefenHttpSession, or the cast throws ClassCastException. Subclasses override this to
       * choose their own source.
       */
      protected Map getAttributeMap() {
         ObnefenHttpSession session = ((ObnefenHttpSession)pageContext.getSession());
         return session.getAttributeMap();
      }
      /**
       * Each call fetches the backing map again, so every read uses the current map rather than a
       * saved one.
       */
      public Object get(Object key) {
         return getAttributeMap().get(key);
      }
      public int size() {
         return getAttributeMap().size();
      }
      public boolean isEmpty() {
         return getAttributeMap().isEmpty();
      }
      public boolean containsKey(Object key) {
         return getAttributeMap().containsKey(key);
      }
      public boolean containsValue(Object value) {
         return getAttributeMap().containsValue(value);
      }
      /**
       * The collections returned by the three view methods come straight from the backing map,
       * with no copy made here.
       */
      public Collection values() {
         return getAttributeMap().values();
      }
      public Set entrySet() {
         return getAttributeMap().entrySet();
      }
      public Set keySet() {
         return getAttributeMap().keySet();
      }
   }

   abstract class ScopedMapImplicitVariable extends ImplicitMapVariable {
      /* Either PageContext.PAGE_SCOPE, .REQUEST_SCOPE, .SESSION_SCOPE or .APPLICATION_SCOPE */
      abstract int scope();

      /**
       * The key must be a String, or the cast throws ClassCastException.
       */
      public Object get(Object key) {
         return pageContext.getAttribute((String)key, scope());
      }

      /**
       * There is no count in the scope API, so the name enumeration is walked to the end: a scope
       * holding "a" and "b" gives 2.
       */
      public int size() {
         Enumeration en = pageContext.getAttributeNamesInScope( scope() );
         int size = 0;
         while (en.hasMoreElements()) {
            size++;
            en.nextElement();
         }
         return size;
      }

      public boolean isEmpty() {
         return ! pageContext.getAttributeNamesInScope( scope() ).hasMoreElements();
      }

      /**
       * An attribute whose value is null counts as absent.
       */
      public boolean containsKey(Object key) {
         if (pageContext.getAttribute( (String) key, scope() ) != null) {
            return true;
         } else {
            return false;
         }
      }

      public boolean containsValue(Object value) {
         Enumeration en = pageContext.getAttributeNamesInScope( scope() );
         // A null value needs its own branch, since calling equals on null would throw. It matches
         // any listed name whose attribute reads back as null.
         if (value == null) {
            while (en.hasMoreElements()) {
               if (pageContext.getAttribute( (String) en.nextElement(), scope() ) == null) return true;
            }
         } else {
            while (en.hasMoreElements()) {
               if (value.equals( pageContext.getAttribute( (String) en.nextElement(), scope() ) )) return true;
            }
         }
         return false;
      }

      public Collection values() {
         ArrayList values = new ArrayList();
         Enumeration en = pageContext.getAttributeNamesInScope( scope() );
         while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            Object value = pageContext.getRequest().getAttribute(key);
            values.add(value);
         }
         return values;
      }

      /**
       * Builds a new snapshot set on each call. Later attribute changes do not show up in it, and
       * removing from the set does not remove attributes.
       */
      public Set entrySet() {
         HashSet entries = new HashSet();
         Enumeration en = pageContext.getAttributeNamesInScope( scope() );
         while (en.hasMoreElements()) {
            final String key = (String) en.nextElement();
            // The value is captured now, so getValue keeps returning it even after setValue.
            final Object value = pageContext.getAttribute(key, scope() );

            class EntryImpl implements Map.Entry {
               public Object getKey() {
                  return key;
               }
               public Object getValue() {
                  return value;
               }
               /**
                * Entries compare by key alone, and hashCode matches, so the set holds exactly one
                * entry per attribute name.
                */
               public boolean equals(Object o) {
                  if (o instanceof Map.Entry)
                     return ((Map.Entry)o).getKey().equals( key );
                  return false;
               }
               public int hashCode() {
                  return key.hashCode();
               }
               /**
                * Writes through to the page context in this view's scope but returns the value
                * captured when the set was built; a second setValue returns that same old value.
                */
               public Object setValue(Object newValue) {
                  pageContext.setAttribute( key, newValue, ScopedMapImplicitVariable.this.scope());
                  return value;
               }
            }
            EntryImpl entry = new EntryImpl();
            entries.add( entry ); // a new entry for each key
         }
         return entries;
      }

      /**
       * A copy of the names: removing a key from it leaves the scope unchanged.
       */
      public Set keySet() {
         HashSet keys = new HashSet();
         Enumeration en = pageContext.getAttributeNamesInScope( scope() );
         while (en.hasMoreElements()) {
            keys.add(en.nextElement());
         }
         return keys;
      }
   }

   /**
    * Reads the page-scope attribute map supplied by the page context.
    */
   class PageScopeImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return pageContext.getPageAttributes();
      }
   }

   class RequestScopeImplicitVariable extends ScopedMapImplicitVariable {
      protected int scope() {return PageContext.REQUEST_SCOPE;};
   }

   class SessionScopeImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         ObnefenHttpSession session = ((ObnefenHttpSession)pageContext.getSession());
         return session.getAttributeMap();
      }
   }

   /**
    * Reads the application's attribute map, reached through the page context's application field.
    */
   class ApplicationScopeImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return pageContext.application.getAttributeMap();
      }
   }

   /**
    * Reads the request's parameter map, whose values are String arrays, and exposes only the first
    * value of each parameter.
    */
   class ParamImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return pageContext.request.getParameterMap();
      }

      /**
       * For a query "?a=1&a=2", get("a") returns "1"; an unknown name returns null.
       */
      public Object get(Object key) {
         String[] v = (String[])getAttributeMap().get(key);
         if (v != null) return v[0];
         return null;
      }

      public boolean containsValue(Object value) {
         Iterator values = getAttributeMap().values().iterator();
         if (value == null) {
            while (values.hasNext()) {
               String[] v = (String[])values.next();
               if (v[0] == null) {
                  return  true;
               }
            }
         } else {
            while (values.hasNext()) {
               String[] v = (String[])values.next();
               if (value.equals(v[0])) {
                  return  true;
               }
            }
         }
         return false;
      }

      public Collection values() {
         ArrayList result = new ArrayList();
         Iterator values = getAttributeMap().values().iterator();
         while (values.hasNext()) {
            String[] v = (String[])values.next();
            result.add(v[0]);
         }
         return result;
      }

      public Set entrySet() {
         HashSet result = new HashSet();
         // The keys are copied into a new set before the loop, and each value is read through get,
         // so each entry carries the first value only. The anonymous entries keep default identity
         // equality.
         HashSet keyset = new HashSet(getAttributeMap().keySet());
         Iterator keys = keyset.iterator();
         while (keys.hasNext()) {
            final Object key = keys.next();
            final Object value = get(key);
            Map.Entry entry = new Map.Entry() {
               public Object getKey() {
                  return key;
               }

               public Object getValue() {
                  return value;
               }

               public Object setValue(Object value) {
                  throw new UnsupportedOperationException("Not supported");
               }
            };
            result.add(entry);
         }
         return result;
      }
   }

   /**
    * Uses the same parameter map as ParamImplicitVariable without overriding get, so each value is
    * the full String array for its parameter.
    */
   class ParamValuesImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return pageContext.request.getParameterMap();
      }
   }

   /**
    * Returns whatever the request's header map stores for a name; the request must be an
    * HttpServletRequestImpl.
    */
   class HeaderImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return ((HttpServletRequestImpl)pageContext.request).getHeaderMap();
      }
   }

   class HeaderValuesImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return ((HttpServletRequestImpl)pageContext.request).getHeaderMap();
      }
      /**
       * Collects every value stored for a header through BinarySearchMap.getAll. Two "Accept"
       * headers give a String array of length 2, and an absent header gives an empty array rather
       * than null. Each value must be a String, or arraycopy throws ArrayStoreException.
       */
      public Object get(Object key) {
         Object[] v = ((BinarySearchMap)getAttributeMap()).getAll(key);
         if (v != null) {
            String [] result = new String[v.length];
            System.arraycopy(v,  0, result, 0, v.length);
            return result;
         }
         return new String[0];
      }

      /**
       * Built from get, so each element is a String array, and it follows the order of a copied
       * key set.
       */
      public Collection values() {
         ArrayList result = new ArrayList();
         HashSet keyset = new HashSet(getAttributeMap().keySet());
         Iterator keys = keyset.iterator();
         while (keys.hasNext()) {
            Object key = keys.next();
            result.add(get(key));
         }
         return result;
      }

      public Set entrySet() {
         HashSet result = new HashSet();
         HashSet keyset = new HashSet(getAttributeMap().keySet());
         Iterator keys = keyset.iterator();
         while (keys.hasNext()) {
            final Object key = keys.next();
            final Object value = get(key);
            Map.Entry entry = new Map.Entry() {
               public Object getKey() {
                  return key;
               }

               public Object getValue() {
                  return value;
               }

               public Object setValue(Object value) {
                  throw new UnsupportedOperationException("Not supported");
               }
            };
            result.add(entry);
         }
         return result;
      }
   }

   /**
    * Reads the application's init-parameter map.
    */
   class InitParamImplicitVariable extends DelegateMapImplicitVariable {
      protected Map getAttributeMap() {
         return pageContext.application.getInitParameterMap();
      }
   }

   class CookieImplicitVariable extends ImplicitMapVariable {
      /**
       * Turns a null cookie array from the request into an empty one, so every method below
       * handles a request with no cookies without null checks.
       */
      private Cookie[] cookies() {
         HttpServletRequest req = (HttpServletRequest)pageContext.request;
         Cookie[] cookies = req.getCookies();
         return cookies != null ? cookies : new Cookie[0];
      }
      /**
       * Counts cookies, not distinct names. Two cookies named "id" give size 2 but a keySet of 1.
       */
      public int size() {
         return cookies().length;
      }
      public boolean isEmpty() {
         if (size() == 0) return true;
         return false;
      }
      public boolean containsKey(Object key) {
         Cookie[] cookies = cookies();
         for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals( key )) return true;
         }
         return false;
      }
      /**
       * Compares against Cookie objects, since those are the values this view exposes, not the
       * cookie value strings.
       */
      public boolean containsValue(Object value) {
         Cookie[] cookies = cookies();
         for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].equals( value )) return true;
         }
         return false;
      }
      public Collection values() {
         Cookie[] cookies = cookies();
         Collection values = new ArrayList(cookies.length);
         for (int i = 0; i < cookies.length; i++) {
            values.add(cookies[i]);
         }
         return values;
      }
      public Set entrySet() {
         throw new UnsupportedOperationException(
            "Not yet implemented");
      }
      public Set keySet() {
         Cookie[] cookies = cookies();
         HashSet keySet = new HashSet(cookies.length);
         for (int i = 0; i < cookies.length; i++) {
            keySet.add(cookies[i].getName());
         }
         return keySet;
      }

      /**
       * Linear search by name in request order. With duplicate names, the first matching cookie is
       * returned.
       */
      public Object get(Object key) {
         Cookie[] cookies = cookies();
         for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals( key )) return cookies[i];
         }
         return null;
      }
   }
}
