/*
 * Wraps a servlet RequestDispatcher so that each call to equals, forward, toString, hashCode or
 * include is timed under the profiler's "Servlet" category and then delegated to the wrapped
 * dispatcher. The static initializer resolves the needed types by name and looks up one
 * ProfileOperation per method before any instance exists. Each method brackets its delegation with
 * that operation's enter and exit. Instances come only from wrap, which returns its argument
 * unchanged when the profiler is disabled; unwrap recovers the target. forward and include also
 * strip their request and response arguments before passing them on.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ProfileRequestDispatcher implements RequestDispatcher {

    /**
     * The dispatcher every call is delegated to. It is set once at construction and is never null
     * for instances built through wrap, because wrap returns a null argument without constructing
     * anything.
     */
    private final RequestDispatcher ref;

    /**
     * Private so that wrap is the only way to build an instance, which lets wrap refuse to wrap an
     * existing wrapper.
     */
    private ProfileRequestDispatcher(RequestDispatcher ref) {
        this.ref = ref;
    }

    /**
     * Must stay above the static block: static initializers run in textual order, so cat is
     * assigned before the block reads ProfileRequestDispatcher.cat. If it were moved below, the
     * qualified read would see null.
     */
    private static final ProfileCategory cat = Profiler.getCategory("Servlet");

    // Cached profiling enter/exit objects
    private static final ProfileOperation equalsOp;
    /**
     * Each operation is assigned exactly once, in the static block, and is shared by all
     * instances.
     */
    private static final ProfileOperation forwardOp;
    private static final ProfileOperation toStringOp;
    private static final ProfileOperation hashCodeOp;
    private static final ProfileOperation includeOp;

    // Cached classes
    static Class requestDispatcherClass;

    /**
     * These Class fields start null and are filled by the static block on first lookup; later
     * lookups of the same type in that block reuse the stored value instead of calling
     * Class.forName again.
     */
    static Class objectClass;

    static Class servletRequestClass;

    static Class servletResponseClass;

    static {
        // All five operations are built the same way: resolve the owning interface and the
        // parameter types, then ask the category for the operation matching owner, method name and
        // parameter list. The key is the RequestDispatcher method signature, not this class.
        ProfileCategory equalsCategory = ProfileRequestDispatcher.cat;
        Class equalsOwner = requestDispatcherClass;
        if (equalsOwner == null) {
            try {
                // A missing class is rethrown as NoClassDefFoundError, which aborts initialization
                // of this class, so no instance can run with unset operations.
                equalsOwner = Class.forName("javax.servlet.RequestDispatcher");
                requestDispatcherClass = equalsOwner;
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
        // Parameter arrays follow the interface method's parameter order: (Object) for equals,
        // (ServletRequest, ServletResponse) for forward and include, and empty for toString and
        // hashCode.
        Class[] equalsParams = {equalsArgType,};
        equalsOp = equalsCategory.getOperation(equalsOwner, "equals", equalsParams);

        ProfileCategory forwardCategory = ProfileRequestDispatcher.cat;
        // requestDispatcherClass was already stored by the equals lookup above, so the null branch
        // here and in the later owner lookups is not taken.
        Class forwardOwner = requestDispatcherClass;
        if (forwardOwner == null) {
            try {
                forwardOwner = Class.forName("javax.servlet.RequestDispatcher");
                requestDispatcherClass = forwardOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class forwardRequestType = servletRequestClass;
        if (forwardRequestType == null) {
            try {
                forwardRequestType = Class.forName("javax.servlet.ServletRequest");
                servletRequestClass = forwardRequestType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class forwardResponseType = servletResponseClass;
        if (forwardResponseType == null) {
            try {
                forwardResponseType = Class.forName("javax.servlet.ServletResponse");
                servletResponseClass = forwardResponseType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] forwardParams = {forwardRequestType, forwardResponseType,};
        forwardOp = forwardCategory.getOperation(forwardOwner, "forward", forwardParams);

        ProfileCategory toStringCategory = ProfileRequestDispatcher.cat;
        Class toStringOwner = requestDispatcherClass;
        if (toStringOwner == null) {
            try {
                toStringOwner = Class.forName("javax.servlet.RequestDispatcher");
                requestDispatcherClass = toStringOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] toStringParams = {};
        toStringOp = toStringCategory.getOperation(toStringOwner, "toString", toStringParams);

        ProfileCategory hashCodeCategory = ProfileRequestDispatcher.cat;
        Class hashCodeOwner = requestDispatcherClass;
        if (hashCodeOwner == null) {
            try {
                hashCodeOwner = Class.forName("javax.servlet.RequestDispatcher");
                requestDispatcherClass = hashCodeOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] hashCodeParams = {};
        hashCodeOp = hashCodeCategory.getOperation(hashCodeOwner, "hashCode", hashCodeParams);

        ProfileCategory includeCategory = ProfileRequestDispatcher.cat;
        Class includeOwner = requestDispatcherClass;
        if (includeOwner == null) {
            try {
                includeOwner = Class.forName("javax.servlet.RequestDispatcher");
                requestDispatcherClass = includeOwner;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class includeRequestType = servletRequestClass;
        if (includeRequestType == null) {
            try {
                includeRequestType = Class.forName("javax.servlet.ServletRequest");
                servletRequestClass = includeRequestType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class includeResponseType = servletResponseClass;
        if (includeResponseType == null) {
            try {
                includeResponseType = Class.forName("javax.servlet.ServletResponse");
                servletResponseClass = includeResponseType;
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                throw error;
            }
        }
        Class[] includeParams = {includeRequestType, includeResponseType,};
        includeOp = includeCategory.getOperation(includeOwner, "include", includeParams);
    }


    public boolean equals(Object other) {
        try {
            // exit sits in finally, so it runs whether the delegated call returns or throws,
            // keeping each enter matched by an exit.
            equalsOp.enter();

            // Two wrappers compare by their targets: wrappers of the same dispatcher d are equal
            // because d.equals(d). Any other argument, including a plain dispatcher, is handed to
            // the target's equals unchanged.
            if (other instanceof ProfileRequestDispatcher) {
                return ref.equals(((ProfileRequestDispatcher) other).ref);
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
    public static RequestDispatcher unwrap(RequestDispatcher dispatcher) {
        if (dispatcher != null) {
            if (dispatcher instanceof ProfileRequestDispatcher) {
                // Only one level is stripped; since wrap never wraps a wrapper, this yields the
                // dispatcher originally passed to wrap.
                return ((ProfileRequestDispatcher) dispatcher).ref;

            } else {
                return dispatcher;
            }

        } else {
            return dispatcher;
        }

    }

    public static RequestDispatcher wrap(RequestDispatcher dispatcher) {
        // With a null argument or the profiler disabled, no wrapper is built, so such a dispatcher
        // carries no per-call enter and exit.
        if (dispatcher != null && Profiler.isEnabled())


            if (dispatcher instanceof ProfileRequestDispatcher) {
                // An existing wrapper is returned as is, so repeated wrapping never nests.
                return dispatcher;
            } else {
                try {
                    return new ProfileRequestDispatcher(dispatcher);
                } catch (Exception e) {
                    // Any exception from construction is rethrown as ExceptionInInitializerError,
                    // an unchecked Error, so wrap declares no checked exceptions.
                    throw new ExceptionInInitializerError(e);
                }
            }
        else {
            return dispatcher;
        }
    }


    public void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        try {
            forwardOp.enter();

            // Request and response pass through ProfileServletRequest.unwrap and
            // ProfileServletResponse.unwrap before reaching the target, the same treatment include
            // applies.
            ref.forward(ProfileServletRequest.unwrap(request), ProfileServletResponse.unwrap(response));

        } finally {
            forwardOp.exit();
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

    public int hashCode() {
        try {
            hashCodeOp.enter();

            // Delegating keeps a wrapper's hash equal to its target's, consistent with equals,
            // which also compares targets.
            return ref.hashCode();
        } finally {
            hashCodeOp.exit();
        }
    }

    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        try {
            includeOp.enter();

            // Only the target's include runs inside the timed span; the argument unwrapping
            // happens within it as well, so its cost is counted too.
            ref.include(ProfileServletRequest.unwrap(request), ProfileServletResponse.unwrap(response));

        } finally {
            includeOp.exit();
        }
    }

}
