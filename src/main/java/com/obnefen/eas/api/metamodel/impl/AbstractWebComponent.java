/*
 * Manages one servlet declared in a web application model. It loads the servlet class, creates an
 * instance, initializes it with this object as its ServletConfig and pools it. getInstance first
 * checks the pool without locking and enters the synchronized creation path only on a miss. A
 * servlet implementing SingleThreadModel gets one instance per calling thread, held in a
 * ThreadLocal and recorded in a shared list; any other servlet gets one instance shared through a
 * volatile field. destroyPooledInstances calls destroy on whatever the pool holds. Init
 * parameters, role mappings, invocation statistics kept under a private lock, and an
 * unavailability deadline complete the component's state.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.util.CltnUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

import org.apache.log4j.Category;

public abstract class AbstractWebComponent
  extends AbstractJ2EEComponent
  implements WebComponent, ServletConfig {
    /**
     * Name-to-value map. It is filled by putInitParameter or setInitParameters, or else lazily
     * from Parameter children by readInitParams, which loads only while the map is empty.
     */
    protected Map initParams;
    protected String classname;
    protected Map securityRoleMap = new HashMap();
    /**
     * Set only for non-SingleThreadModel servlets; once non-null, getPooledInstance returns it to
     * every thread.
     */
    protected volatile Servlet multiThreadModelInstance;
    /**
     * Holds the calling thread's own instance of a SingleThreadModel servlet, so each new thread
     * that calls getInstance creates one.
     */
    protected ThreadLocal singleThreadModelInstance = new ThreadLocal();
    /**
     * Records every per-thread instance, because a ThreadLocal cannot be enumerated and
     * destroyPooledInstances must reach the instances of all threads.
     */
    protected List singleThreadModelInstances = Collections.synchronizedList(new ArrayList());
    protected boolean loadOnStartup;
    protected int startupSeq;
    protected int errorcode;
    protected String errorBody;
    protected long totalInvocations;
    protected long totalInvocationTime;
    /**
     * Starts at Long.MAX_VALUE so the first recorded time always becomes the minimum;
     * getMinInvocationTime reports this untouched value as 0.
     */
    protected long minInvocationTime = Long.MAX_VALUE;
    protected long maxInvocationTime;
    /**
     * Absolute time in epoch milliseconds; 0 means available now, and Long.MAX_VALUE marks a
     * permanent outage.
     */
    protected long unavailableUntil;
    protected UnavailableException unavailable; //Keep info about 503 result

    protected String runAsIdentity;
    protected Class realServletClass; //e.g. the JSP servlet if classname=the jsp itself

    protected Class servletClass;

    /**
     * Guards only the four statistics fields written in updateStatistics.
     */
    private Object statsLock = new Object();

    private final static Category log = Category.getInstance(getOwnClass().getName());

    public AbstractWebComponent() {
        initParams = new HashMap();
    }


    /**
     * A class set here takes precedence over both realServletClass and classname in
     * getServletClass.
     */
    public void setServletClass(Class clazz) {
        this.servletClass = clazz;
    }

    /**
     * Resolution order is the explicit servletClass, then realServletClass, then classname loaded
     * and initialized through the owning application's class loader. The result is cached, so
     * later calls never reload it; a ClassNotFoundException propagates and leaves nothing cached.
     */
    protected Class getServletClass() throws ClassNotFoundException {
        if (servletClass != null) return servletClass;
        if (realServletClass != null) {
            servletClass = realServletClass;
        }
        else {
            servletClass = Class.forName(classname, true,
                                         ((WebConApplication)this.getOwner()).
                                         getClassLoader());
        }
        return servletClass;
    }

    /**
     * Any failure to load either class becomes an IllegalStateException without a cause, so
     * callers see a runtime exception rather than a checked one.
     */
    protected boolean isSingleThreadModel() {
        try {
            Class clazz = getServletClass();
            Class stmclass = getSingleThreadModelClass();
            if (stmclass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        catch (Exception ex) {
            throw new IllegalStateException();
        }

        return false;
    }

    protected void readInitParams() {

        // Returns early when the map is non-empty. For example, if one parameter was put through
        // putInitParameter first, the model's Parameter children are never read.
        if (!initParams.isEmpty()) {
            return;
        }

        Class cls = getParameterClass();
        // Collects the child elements that are Parameters; when two share a name, the later one
        // overwrites the earlier in the map.
        Parameter[] params = (Parameter[])selectModelElements(new TypePredicate(cls), new Parameter[0]);
        for (int i = 0; i < params.length; i++) {
            initParams.put(params[i].getName(), params[i].getValue());
        }
    }

    protected void setPooledInstance(Servlet servlet) {
        if (isSingleThreadModel()) {
            singleThreadModelInstance.set(servlet);
            singleThreadModelInstances.add(servlet);
        }
        else {
            multiThreadModelInstance = servlet;
        }
    }

    /**
     * Returns null whenever classname is unset, whatever the pool holds. The shared instance is
     * checked first; for a SingleThreadModel servlet that field stays null, and the calling
     * thread's slot is returned, which is null for a thread that has not created one yet.
     */
    protected Servlet getPooledInstance() {

        if (classname == null) {
            return null;
        }

        if (multiThreadModelInstance != null) {
            return multiThreadModelInstance;
        }

        return (Servlet)singleThreadModelInstance.get();
    }

    /**
     * Lock-free fast path; only a pool miss pays for the synchronized creation method.
     */
    public Servlet getInstance(String servletPath) throws ServletException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("getInstance, servlet: ").append(this.name).toString());
        }

        Servlet servlet = getPooledInstance();

        if (servlet == null) {
            servlet = getInstanceWithSynchronization(servletPath);
        }

        return servlet;
    }


    private synchronized Servlet getInstanceWithSynchronization(String servletPath) throws
                                                  javax.servlet.ServletException {

        //double checked locking -anti pattern
        //but it works equally well for singleThreadModelInstances. They're
        //permanently stored once created and never modified later on.
        //For a multiThreadModelInstance: the field is volatile, so a servlet
        //is only seen once its init method has finished

        Servlet servlet = getPooledInstance();


        // Checked again under the lock, because another thread may have created the shared
        // instance while this one waited.
        if (servlet == null) {

            try {
                // Loaded before init so that getInitParameter calls made inside the servlet's init
                // see the model's parameters.
                readInitParams();

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer("getInstance, classname: ").append(this.classname).toString());
                }

                // newInstance needs an accessible no-arg constructor; its failures land in the
                // Throwable branch and are wrapped.
                Servlet created = (Servlet)getServletClass().newInstance();

                created.init(this); //servlet is inited only once
                // Assigned only after init returns, so a failing init leaves servlet null, the
                // finally block pools nothing, and the next call tries creation again.
                servlet = created;
            } catch (javax.servlet.ServletException e) {
                // rethrow some exceptions unchanged
                log.error("servlet exception", e);
                // ServletException subclasses such as UnavailableException thrown by init reach
                // the caller with their type intact.
                throw e;
            } catch (ThreadDeath e) {
                // rethrow some exceptions unchanged
                throw e;
            } catch (Throwable t) {
                log.error("exception in getInstance", t);
                // Every other Throwable except ThreadDeath is logged and wrapped; ThreadDeath is
                // rethrown without logging.
                throw new javax.servlet.ServletException(t);
            } finally {
                if (servlet != null) {
                    setPooledInstance(servlet);
                }
            }
        }
        return servlet;
    }

    public void destroyPooledInstances() {

        //Only destroy the instances created by servlets (init method called)
        //servletclass cant be null by this time if onstartup=true

        if (servletClass == null) {
            // A null servletClass means getServletClass never succeeded, so no instance was ever
            // created.
            return;
        }

        boolean threadLocal = false;
        try {
            threadLocal = isSingleThreadModel();
        } catch (Exception ex) {
            // isSingleThreadModel reports loading failures as IllegalStateException; catching here
            // turns them into a no-op.
            return; //we might get some exception when a class isn't in CP
        }

        if (threadLocal) {

            Servlet[] instances = (Servlet[])singleThreadModelInstances.toArray( //in case destroy uses any of these methods in its body
                new Servlet[0]); //And we might want to avoid a lock on the collection


            for (int i = 0; i < instances.length; i++) {
                destroyInstance(instances[i]);
            }

            // After this, both SingleThreadModel fields are null, so this component cannot pool or
            // return per-thread instances again.
            singleThreadModelInstances = null;
            try {
                //reset ThreadLocal for this thread
                Class cls = getThreadLocalClass();
                // The method is looked up reflectively, and any Throwable is swallowed. It clears
                // only the calling thread's entry.
                Method meth = cls.getMethod("remove", null);
                meth.invoke(singleThreadModelInstance, null);
            } catch (Throwable t) {
            }
            singleThreadModelInstance = null;

            return;
        }

        // For a shared servlet, this is null if classname is unset or no instance was created; the
        // volatile field itself is left set.
        Servlet servlet = getPooledInstance();

        if (servlet != null) {
            destroyInstance(servlet);
        }
    }


    /**
     * Catching Throwable keeps one failing destroy from stopping the loop over the remaining
     * per-thread instances.
     */
    private void destroyInstance(Servlet servlet) {
        //destroy can throw any Throwable. It's the programmer's fault
        //that he/she does something that throws an exception
        try {
            servlet.destroy();
        } catch (Throwable t) {
            log.warn("Exception/Error invoking destroy on instance of servlet class \""
                     +
                     servlet.getClass().getName() +
                     "\". (Possible cause: init(ServletConfig) has been overloaded instead of init())."
                     +
                     "Exception: "
                     ,
                     t);
        }
    }


    public void setClassname(String classname) {
        this.classname = classname;
    }


    public String getClassname() {
        return classname;
    }


    /**
     * Maps the role name used by this component to a SecurityRole; a repeated name replaces the
     * earlier mapping.
     */
    public void addSecurityRoleMapping(String rolename, SecurityRole securityRole) {
        securityRoleMap.put(rolename, securityRole);
    }

    public SecurityRole getSecurityRoleMapping(String rolename) {
        return (SecurityRole)securityRoleMap.get(rolename);
    }

    /**
     * The given map becomes the live map that later addSecurityRoleMapping calls write into.
     */
    public void setSecurityRoleMap(Map securityRoleMap) {
        this.securityRoleMap = securityRoleMap;
    }

    public Map getSecurityRoleMap() {
        return securityRoleMap;
    }

    //ServletConfig. methods

    public void putInitParameter(String name, String value) {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("putInitParameter name=[").append(name).append("] value=[").append(value).append(
                "]").
                        toString());
        }

        initParams.put(name, value);
    }

    /**
     * Loads the model parameters first if needed and returns the live map, not a copy.
     */
    public Map getInitParameters() {
        readInitParams();
        return initParams;
    }


    public String getInitParameter(String name) {

        // Does not call readInitParams, so it sees only what is already loaded; an unknown name
        // gives null.
        String value = (String)initParams.get(name);

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("getInitParameter - name=[").append(name).append("] value=[").append(value).append(
                "]").
                        toString());
        }

        return value;
    }

    public void setInitParameters(Map initParameters) {
        this.initParams = initParameters;
    }

    public Enumeration getInitParameterNames() {

        if (log.isDebugEnabled()) {
            log.debug("getInitParameterNames");
        }

        // Like getInitParameter, this enumerates only the parameters already loaded.
        return CltnUtil.createEnumeration(this.initParams.keySet().iterator());
    }


    public ServletContext getServletContext() {
        // The owner must be a WebConApplication; the application itself serves as the
        // ServletContext.
        return (WebConApplication)this.getOwner();
    }

    public String getServletName() {
        return this.name;
    }



    //WebComponent. methods

    public void setLoadOnStartup(boolean loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    public boolean getLoadOnStartup() {
        return this.loadOnStartup;
    }

    public void setStartupSeq(int startupSeq) {
        this.startupSeq = startupSeq;
    }

    public int getStartupSeq() {
        return this.startupSeq;
    }

    /**
     * For example, times 5, 3 and 9 give 3 invocations, total 17, min 3 and max 9.
     */
    public void updateStatistics(long time) {

        //For the synchronization lock use an Object convetionally. Easier to profile.
        synchronized (statsLock) {
            totalInvocations++;
            totalInvocationTime += time;
            if (time < minInvocationTime) {
                minInvocationTime = time;
            }
            if (time > maxInvocationTime) {
                maxInvocationTime = time;
            }
        }
    }

    public long getTotalInvocations() {
        return this.totalInvocations;
    }

    public long getTotalInvocationTime() {
        return this.totalInvocationTime;
    }

    public long getMinInvocationTime() {
        // With no invocations recorded, this returns 0 instead of Long.MAX_VALUE.
        return (this.minInvocationTime != Long.MAX_VALUE) ? this.minInvocationTime : 0;
    }

    public long getMaxInvocationTime() {
        return this.maxInvocationTime;
    }

    public UnavailableException getUnavailable() {
        return this.unavailable;
    }

    public void setUnavailable(UnavailableException ex) {
        // A null argument keeps the current exception and deadline unchanged.
        if (ex == null) {
            return;
        }
        this.unavailable = ex;
        //Now, setup times until available
        if (ex.isPermanent()) {
            //time in the farthest future
            this.unavailableUntil = Long.MAX_VALUE;
        }
        else {
            // For example, 30 unavailable seconds give a deadline of now plus 30000 ms.
            this.unavailableUntil = System.currentTimeMillis() + 1000L * ex.getUnavailableSeconds();
        }
    }

    /**
     * Once the deadline has passed, this clears the stored exception but leaves unavailableUntil
     * as it is; a permanent outage at Long.MAX_VALUE never passes.
     */
    public boolean isUnavailable() {
        if (System.currentTimeMillis() < this.unavailableUntil) {
            return true;
        }
        this.unavailable = null; //reset
        return false;
    }


    // Cached class lookups
    static Class ownClass;
    static Class singleThreadModelClass;
    static Class parameterClass;
    static Class threadLocalClass;

    /**
     * Resolves the class by name on first use and caches it in the static field; a missing class
     * becomes NoClassDefFoundError. The three getters below follow the same pattern, and racing
     * first calls just repeat the lookup.
     */
    static Class getOwnClass() {
        if (ownClass == null) {
            Class class1;
			try {
				class1 = Class.forName(
				"com.obnefen.eas.api.metamodel.impl.AbstractWebComponent");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            ownClass = class1;
        }
        return ownClass;
    }

    static Class getSingleThreadModelClass() {
        if (singleThreadModelClass == null) {
            Class class1;
			try {
				class1 = Class.forName("javax.servlet.SingleThreadModel");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            singleThreadModelClass = class1;
        }
        return singleThreadModelClass;
    }

    static Class getParameterClass() {
        if (parameterClass == null) {
            Class class1;
			try {
				class1 = Class.forName("com.obnefen.eas.api.metamodel.Parameter");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            parameterClass = class1;
        }
        return parameterClass;
    }

    static Class getThreadLocalClass() {
        if (threadLocalClass == null) {
            Class class1;
			try {
				class1 = Class.forName("java.lang.ThreadLocal");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
            threadLocalClass = class1;
        }
        return threadLocalClass;
    }

    public void setRunAsIdentity(String runAsIdentity) {
        this.runAsIdentity = runAsIdentity;
    }

    public String getRunAsIdentity() {
        return this.runAsIdentity;
    }

    /**
     * Consulted only while servletClass is still null; once getServletClass has cached a class,
     * later changes here have no effect.
     */
    public void setRealServletClass(Class realServletClass) {
        this.realServletClass = realServletClass;
    }

}
