/*
 * Publishes logging as a bean-context service. On init it registers one Service object under the
 * Log class, and every requester receives that same object. Service forwards each level to the
 * writer in logWriter and reads the field on every call, so setLogWriter switches the output for
 * all users at once. A writer must be set before the first message, because with none set the call
 * fails with NullPointerException. IOExceptions from the writer are printed and swallowed, so
 * callers never see them.
 */
package com.obnefen.eas.log;

import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.util.Log;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class LogKernlet extends AbstractEASKernlet {

    public LogKernlet() {
        super();
        runlevel = 0;
    }


    public String getName() {
        return "LogKernlet";
    }


    protected void doInit() {
        // The bean context must also provide services; any other context makes init fail with
        // ClassCastException.
        BeanContextServices bcs = (BeanContextServices) getBeanContext();

        // logClass caches the Log class across instances: the first init loads it by name and
        // later inits reuse it.
        Class c = logClass;

        if (c == null) {
            try {
                c = Class.forName("com.obnefen.util.Log");
            } catch (ClassNotFoundException ex) {
                throw new java.lang.NoClassDefFoundError(ex.getMessage());
            }

            logClass = c;
        }

        bcs.addService(c, new Service());
    }


    protected LogWriter logWriter;


    public void setLogWriter(LogWriter lw) {
        this.logWriter = lw;
    }


    class Service implements Log, BeanContextServiceProvider {

        // Log implementation //////////////////////////////////////////////////

        public void error(String msg) {
            // The one-argument forms pass a null exception, so the writer leaves out the exception
            // part.
            error(msg, null);
        }


        public void error(String msg, Throwable ex) {
            try {
                logWriter.writeError(msg, ex);
            }
            catch (IOException e) {
                // The failure goes only to standard error, and the caller's log call returns
                // normally.
                e.printStackTrace();
            }
        }


        public void event(String msg) {
            event(msg, null);
        }


        public void event(String msg, Throwable ex) {
            try {
                logWriter.writeEvent(msg, ex);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        public void warning(String msg) {
            warning(msg, null);
        }


        public void warning(String msg, Throwable ex) {
            try {
                logWriter.writeWarning(msg, ex);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        public void debug(String msg) {
            debug(msg, null);
        }


        public void debug(String msg, Throwable ex) {
            try {
                logWriter.writeDebug(msg, ex);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        // BeanContextServiceProvider implementation ///////////////////////////////////

        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
            // Selectors are not used, so the iterator is empty.
            return new ArrayList().iterator();
        }


        public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
            // The requestor and selector are ignored, so every requester shares this one instance
            // and its writer.
            return this;
        }


        public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
            // Service always available...
        }
    }


    static Class logClass;
}
