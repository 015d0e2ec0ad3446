/*
 * Wraps a ServletConfig so that each of its public methods is timed under the profiler's "Servlet"
 * category and then delegated to the wrapped config. A static initializer resolves ServletConfig,
 * Object and String by name and looks up one ProfileOperation per method signature before any
 * instance exists. Each method calls its operation's enter, delegates, and calls exit in a finally
 * block. Instances come only from wrap, which does nothing for null or when the profiler is
 * disabled, and unwrap hands back the target. getServletContext additionally routes the returned
 * context through ProfileServletContext.wrap.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ProfileServletConfig implements ServletConfig {

    /**
     * The config every call is delegated to; set once in the constructor and never null for
     * instances produced by wrap.
     */
    private final ServletConfig ref;

    /**
     * Private so that wrap is the single way to build an instance and can avoid wrapping a
     * wrapper.
     */
    private ProfileServletConfig(ServletConfig ref) {
        this.ref = ref;
    }

    /**
     * Must be declared before the static block, because static initializers run in textual order
     * and the block reads ProfileServletConfig.cat; below it, that read would see null.
     */
    private static final ProfileCategory cat = Profiler.getCategory("Servlet");

    // Cached profiling enter/exit objects
    private static final ProfileOperation equalsOp;
    /**
     * All seven operations are assigned once in the static block and shared by every instance.
     */
    private static final ProfileOperation getServletContextOp;
    private static final ProfileOperation getInitParameterNamesOp;
    private static final ProfileOperation toStringOp;
    private static final ProfileOperation getInitParameterOp;
    private static final ProfileOperation getServletNameOp;
    private static final ProfileOperation hashCodeOp;

    // Cached classes
    static Class servletConfigClass;

    /**
     * These Class fields start null; the static block stores each type on its first lookup, and
     * later lookups reuse it rather than calling Class.forName again.
     */
    static Class objectClass;

    static Class stringClass;

    static {
        // Each operation is resolved the same way: owner interface, then parameter types, then the
        // category lookup by owner, method name and parameter list, so the key is the
        // ServletConfig method signature.
        ProfileCategory equalsCategory = ProfileServletConfig.cat;
        Class equalsOwner = servletConfigClass;
        if (equalsOwner == null) {
            try {
                // ClassNotFoundException becomes NoClassDefFoundError, aborting initialization of
                // this class so that no instance runs with unset operations.
                equalsOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = equalsOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class equalsArgType = objectClass;
        if (equalsArgType == null) {
            try {
                equalsArgType = Class.forName("java.lang.Object");
                objectClass = equalsArgType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        // equals takes (Object), getInitParameter takes (String), and the other five methods take
        // an empty parameter array.
        Class[] equalsParams = {equalsArgType,};
        equalsOp = equalsCategory.getOperation(equalsOwner, "equals", equalsParams);

        ProfileCategory getServletContextCategory = ProfileServletConfig.cat;
        Class getServletContextOwner = servletConfigClass;
        // servletConfigClass was stored by the equals lookup above, so this null branch, like the
        // later owner checks, is not taken.
        if (getServletContextOwner == null) {
            try {
                getServletContextOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = getServletContextOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] getServletContextParams = {};
        getServletContextOp = getServletContextCategory.getOperation(getServletContextOwner, "getServletContext", getServletContextParams);

        ProfileCategory getInitParameterNamesCategory = ProfileServletConfig.cat;
        Class getInitParameterNamesOwner = servletConfigClass;
        if (getInitParameterNamesOwner == null) {
            try {
                getInitParameterNamesOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = getInitParameterNamesOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] getInitParameterNamesParams = {};
        getInitParameterNamesOp = getInitParameterNamesCategory.getOperation(getInitParameterNamesOwner, "getInitParameterNames", getInitParameterNamesParams);

        ProfileCategory toStringCategory = ProfileServletConfig.cat;
        Class toStringOwner = servletConfigClass;
        if (toStringOwner == null) {
            try {
                toStringOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = toStringOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] toStringParams = {};
        toStringOp = toStringCategory.getOperation(toStringOwner, "toString", toStringParams);

        ProfileCategory getInitParameterCategory = ProfileServletConfig.cat;
        Class getInitParameterOwner = servletConfigClass;
        if (getInitParameterOwner == null) {
            try {
                getInitParameterOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = getInitParameterOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        // stringClass is needed only here, since getInitParameter is the one method with a String
        // parameter.
        Class getInitParameterArgType = stringClass;
        if (getInitParameterArgType == null) {
            try {
                getInitParameterArgType = Class.forName("java.lang.String");
                stringClass = getInitParameterArgType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] getInitParameterParams = {getInitParameterArgType,};
        getInitParameterOp = getInitParameterCategory.getOperation(getInitParameterOwner, "getInitParameter", getInitParameterParams);

        ProfileCategory getServletNameCategory = ProfileServletConfig.cat;
        Class getServletNameOwner = servletConfigClass;
        if (getServletNameOwner == null) {
            try {
                getServletNameOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = getServletNameOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] getServletNameParams = {};
        getServletNameOp = getServletNameCategory.getOperation(getServletNameOwner, "getServletName", getServletNameParams);

        ProfileCategory hashCodeCategory = ProfileServletConfig.cat;
        Class hashCodeOwner = servletConfigClass;
        if (hashCodeOwner == null) {
            try {
                hashCodeOwner = Class.forName("javax.servlet.ServletConfig");
                servletConfigClass = hashCodeOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] hashCodeParams = {};
        hashCodeOp = hashCodeCategory.getOperation(hashCodeOwner, "hashCode", hashCodeParams);
    }


    public boolean equals(Object other) {
        try {
            equalsOp.enter();

            // Two wrappers compare by their targets, so wrappers of the same config c are equal
            // because c.equals(c). Any other argument is passed to the target's equals unchanged.
            if (other instanceof ProfileServletConfig) {
                return ref.equals(((ProfileServletConfig) other).ref);
            }
            return ref.equals(other);
        } finally {
            equalsOp.exit();
        }
    }

    /**
     * Returns null for null. A wrapper is stripped whether or not the profiler is currently
     * enabled.
     */
    public static ServletConfig unwrap(ServletConfig config) {
        if (config != null) {
            if (config instanceof ProfileServletConfig) {
                // Strips exactly one level; because wrap never wraps a wrapper, this is the config
                // originally passed to wrap.
                return ((ProfileServletConfig) config).ref;

            } else {
                return config;
            }

        } else {
            return config;
        }

    }

    public static ServletConfig wrap(ServletConfig config) {
        // A null argument or a disabled profiler yields the argument itself, so no wrapper and no
        // per-call enter and exit are added.
        if (config != null && Profiler.isEnabled())


            if (config instanceof ProfileServletConfig) {
                // Returning an existing wrapper unchanged keeps wrappers from nesting.
                return config;
            } else {
                try {
                    return new ProfileServletConfig(config);
                } catch (Exception e) {
                    // Any construction exception is rethrown as ExceptionInInitializerError, an
                    // unchecked Error, so wrap declares no checked exceptions.
                    throw new ExceptionInInitializerError(e);
                }
            }
        else {
            return config;
        }
    }


    public ServletContext getServletContext() {
        try {
            getServletContextOp.enter();

            // The target's context, null included, is passed to ProfileServletContext.wrap, so
            // code reaching the context through a profiled config can get a profiled context. Both
            // the target call and that wrap fall inside this timed span.
            return ProfileServletContext.wrap(ref.getServletContext());

        } finally {
            getServletContextOp.exit();
        }
    }

    public Enumeration getInitParameterNames() {
        try {
            getInitParameterNamesOp.enter();

            // The enumeration comes back from the target without a wrapper, so iterating it
            // happens after exit and is not counted in this operation.
            return ref.getInitParameterNames();
        } finally {
            getInitParameterNamesOp.exit();
        }
    }

    public String toString() {
        try {
            toStringOp.enter();

            return ref.toString();
        } finally {
            toStringOp.exit();
        }
    }

    public String getInitParameter(String name) {
        try {
            getInitParameterOp.enter();

            // name is forwarded unchanged, so null or unknown names get whatever the target
            // returns for them.
            return ref.getInitParameter(name);
        } finally {
            getInitParameterOp.exit();
        }
    }

    public String getServletName() {
        try {
            getServletNameOp.enter();

            return ref.getServletName();
        } finally {
            getServletNameOp.exit();
        }
    }

    public int hashCode() {
        try {
            hashCodeOp.enter();

            // Delegating gives a wrapper the same hash as its target, consistent with equals
            // comparing targets.
            return ref.hashCode();
        } finally {
            hashCodeOp.exit();
        }
    }

}
