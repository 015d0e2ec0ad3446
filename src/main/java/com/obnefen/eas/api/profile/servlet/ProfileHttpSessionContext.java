package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/** Wrapper for <code>HttpSessionContext</code> objects. These
    objects are only valid within the invocation from which they
    are provided and must <em>not</em> be stored for later invocations.
    Whenever calling a wrapped servlet the invoke method must
    wrap the actual argument using the wrap() method and whenever
    the invoked servlet invokes methods on the argument the invoke
    method for the ProfileHttpSessionContext must wrap the argument using the unwrap() method. */
public class ProfileHttpSessionContext implements HttpSessionContext {
  private final HttpSessionContext ref;
  
  /**
   * Private, so instances are made only through wrap().
   */
  private ProfileHttpSessionContext(HttpSessionContext ref) {
    this.ref = ref;
  }
  
  // Operations
  
  private final static ProfileCategory category = Profiler.getCategory("Servlet");
  
  private final static ProfileOperation equalsOperation, getSessionOperation, toStringOperation, hashCodeOperation, getIdsOperation;  

  static Class _class0, _class1, _class2;	
  
  static {
    // Each Class is looked up once and cached in _class0 to _class2 for the later operations; an
    // operation is keyed by interface, method name and parameter types.
    equalsOperation =
      category.getOperation(_class0 != null ? _class0 : (_class0 = lookup("javax.servlet.http.HttpSessionContext")), "equals"
                        , new Class[] {_class1 != null ? _class1 : (_class1 = lookup("java.lang.Object"))});   
                       
    getSessionOperation =
      category.getOperation(_class0 != null ? _class0 : (_class0 = lookup("javax.servlet.http.HttpSessionContext")), "getSession"
                        , new Class[] {_class2 != null ? _class2 : (_class2 = lookup("java.lang.String"))});   
                                          
    toStringOperation =
      category.getOperation(_class0 != null ? _class0 : (_class0 = lookup("javax.servlet.http.HttpSessionContext")), "toString"
                        , new Class[] {});
                                          
    hashCodeOperation =
      category.getOperation(_class0 != null ? _class0 : (_class0 = lookup("javax.servlet.http.HttpSessionContext")), "hashCode"
                        , new Class[] {});
                                          
    getIdsOperation =
      category.getOperation(_class0 != null ? _class0 : (_class0 = lookup("javax.servlet.http.HttpSessionContext")), "getIds"
                        , new Class[] {});                          
  }                       

  /** Loads a class by name, turning a missing class into a NoClassDefFoundError. */
  private static Class lookup(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error because a static initializer cannot throw checked exceptions; a
      // missing class makes this class fail to load.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public boolean equals(Object o) {
    // exit() runs in finally, so every enter() is paired with an exit() even when the wrapped call
    // throws.
    try {
      equalsOperation.enter();
      // A wrapped argument is compared by the context it holds, so two wrappers around the same
      // context are equal; any other object is compared with the wrapped context directly.
      if(o instanceof ProfileHttpSessionContext) {
      	return ref.equals(((ProfileHttpSessionContext)o).ref);
      } else {
      	return ref.equals(o);
      }
    } finally {
      equalsOperation.exit();
    }                                  	
  }

  /** Unwraps HttpSessionContext arguments, which were wrapped by ProfileHttpSessionContext
      method invocations. HttpSessionContext methods on the implementation objects being
      profiled must always call this method. */                  	
  public static HttpSessionContext unwrap(HttpSessionContext context) {
    // A wrapper is unwrapped whether or not the profiler is currently enabled.
    if (context == null) {
      return context;
    } else {
      if (context instanceof ProfileHttpSessionContext) {
        return ((ProfileHttpSessionContext)context).ref;
      } else {
        return context;
      }
    }
  }  
  
  /** Wraps HttpSessionContext objects passed as arguments. */                        
  public static HttpSessionContext wrap(HttpSessionContext context) {
    // A null context is passed through unwrapped.
    if (context == null || !Profiler.isEnabled()) {
      return context;
    } else {
      // An existing wrapper is returned as is, so a context is never wrapped twice and each call
      // is profiled once.
      if (context instanceof ProfileHttpSessionContext) {
        return context;
      } else {
        try { 
          return (HttpSessionContext)new ProfileHttpSessionContext(context);
        }	catch (Exception e) {
          throw new ExceptionInInitializerError(e);
        }
      }
    }     
  }
  

        
    public HttpSession getSession(java.lang.String arg) {
    try {
      getSessionOperation.enter();                                            
      // The returned session is wrapped as well, so calls made on it are profiled too.
      return ProfileHttpSession.wrap(ref.getSession(arg));
    } finally {
      getSessionOperation.exit();
    }     
  }

    public String toString() {
    try {
      toStringOperation.enter();                                            
      return ref.toString();
    } finally {
      toStringOperation.exit();
    }     
  }

    public int hashCode() {
    try {
      hashCodeOperation.enter();                                            
      return ref.hashCode();
    } finally {
      hashCodeOperation.exit();
    }     
  }

    public Enumeration getIds() {
    try {
      getIdsOperation.enter();                                            
      return ref.getIds();
    } finally {
      getIdsOperation.exit();
    }     
  }

    
}
