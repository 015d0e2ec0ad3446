/*
 * Compiles JSP pages of a throwaway web application and runs the resulting servlets without a
 * servlet container. The constructor lays out the directories and class loaders, write puts page
 * sources under root, compile turns a page into a class under gen, and run executes that class
 * against proxied config, request and response objects. During run the default JspFactory is
 * swapped for a Factory whose page contexts all share one Buffer, so everything the page and its
 * tags print ends up in the string run returns. Pushed bodies chain further Buffers onto that one
 * through their enclosing writer.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Test support until pages run in a server booted by the harness: a web application over a
 * temporary directory, and a minimal JSP runtime (page context, writer, request and response)
 * to run the compiled servlets in.
 */
public class JspRunner {

    /**
     * Page sources live here, and write and compile resolve page names against it; for example
     * "a/b.jsp" becomes web/a/b.jsp under the directory given.
     */
    public final File root;
    /**
     * Receives the generated classes; compile looks for the class file directly in this directory.
     */
    public final File gen;
    public final DefaultWebApplication webApp;

    public JspRunner(File dir) throws IOException {
        root = new File(dir, "web");
        gen = new File(dir, "gen");
        root.mkdirs();
        // gen/gen2 is created up front because it becomes the class path of the application's
        // class loader below, while gen itself is reached only through the loader compile builds.
        new File(gen, "gen2").mkdirs();
        webApp = new DefaultWebApplication();
        webApp.setRootDir(Volume.openVolume(root, null).getRootDir());
        webApp.setApplicationRootDir(Volume.openVolume(gen, null).getRootDir());
        // The URI also feeds the class name compile derives for each page, so changing it changes
        // the names of the generated classes.
        webApp.setURI("test.war");
        webApp.setSpecVersion("2.4");
        // Parented by this class's loader, so compiled pages can see test classes such as tag
        // handlers.
        webApp.setClassLoader(new URLClassLoader(new URL[] { new File(gen, "gen2").toURI().toURL() }, getClass().getClassLoader()));
    }

    /**
     * Writes content as UTF-8 under root, creating missing parent directories and replacing any
     * existing file of that name.
     */
    public void write(String name, String content) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Compiles the page and returns its servlet class, or null if it did not compile.
     */
    public Class compile(String name) throws Exception {
        // Derived from the application URI and the page name, and expected to be the name of a
        // class file written straight into gen.
        String className = JspCompiler.mangleClassName(webApp.getURI(), name);
        InputStream in = new FileInputStream(new File(root, name));
        try {
            // Output goes to gen; whether compilation failed is judged only afterwards, by
            // checking for the class file.
            new JspCompiler(webApp).compileJsp(webApp, className, in, name, null, null, gen, true);
        } finally {
            in.close();
        }
        // A missing class file signals failure, which is why the method returns null instead of
        // throwing.
        if (!new File(gen, className + ".class").exists()) {
            return null;
        }
        // A new loader is built on each call, over gen and parented by the application loader, so
        // a page compiled again is loaded from its fresh class file rather than from a class an
        // earlier loader already holds.
        return new URLClassLoader(new URL[] { gen.toURI().toURL() }, webApp.getClassLoader()).loadClass(className);
    }

    /**
     * Runs the servlet with the request parameters and returns what it wrote.
     */
    public String run(Class servletClass, Map params) throws Exception {
        // The page's top-level writer; its null enclosing writer marks the bottom of the body
        // stack.
        Buffer out = new Buffer(null);
        JspFactory previous = JspFactory.getDefaultFactory();
        // The compiled page gets its page context from the default factory, so the factory is
        // replaced for the duration of the call and restored in the finally block, even when the
        // page throws.
        JspFactory.setDefaultFactory(new Factory(out));
        try {
            Servlet servlet = (Servlet) servletClass.newInstance();
            // The config proxy has no maps, so its init parameters are null and each
            // getServletContext call yields a new, empty context proxy.
            servlet.init((ServletConfig) proxy(ServletConfig.class, new HashMap()));
            // The request and response proxies share this map: getParameter reads params by name,
            // getAttribute and setAttribute use the inner map, and getParameterMap returns params
            // itself.
            Map requestMap = new HashMap();
            requestMap.put("getParameter", params);
            requestMap.put("getAttribute", new HashMap());
            servlet.service((ServletRequest) proxy(HttpServletRequest.class, requestMap),
                (ServletResponse) proxy(HttpServletResponse.class, requestMap));
        } finally {
            JspFactory.setDefaultFactory(previous);
        }
        // Read after the factory is restored; a page exception propagates before this point, so
        // nothing partial is returned.
        return out.getString();
    }

    /**
     * A proxy whose getters read the map named by the method, keyed by the first argument;
     * setAttribute writes the "getAttribute" map; everything else does nothing.
     */
    static Object proxy(Class type, final Map maps) {
        // Each call creates an independent proxy; its only state is the maps passed in.
        return Proxy.newProxyInstance(JspRunner.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Attribute writes always go to the map under "getAttribute", whatever interface
                // the proxy implements, so that map must be present.
                if (name.equals("setAttribute")) {
                    ((Map) maps.get("getAttribute")).put(args[0], args[1]);
                } else if (name.equals("removeAttribute")) {
                    ((Map) maps.get("getAttribute")).remove(args[0]);
                } else if (maps.get(name) instanceof Map && args != null && args.length == 1) {
                    // A one-argument method whose name keys a map is treated as a lookup; for
                    // example, getParameter("x") returns params.get("x").
                    return ((Map) maps.get(name)).get(args[0]);
                } else if (name.equals("getParameterMap")) {
                    return maps.get("getParameter");
                } else if (name.equals("getServletContext")) {
                    // A fresh context with its own empty attribute map is built on every call, so
                    // attributes set through one are not visible through the next.
                    return proxy(ServletContext.class, new HashMap(Collections.singletonMap("getAttribute", new HashMap())));
                }
                // Any other method answers false, 0 or null, according to its return type.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? new Integer(0) : null;
            }
        });
    }

    /**
     * Hands every page context the same Buffer, so output from nested or repeated page contexts
     * all lands in one place.
     */
    static class Factory extends JspFactory {
        Buffer out;

        Factory(Buffer out) {
            this.out = out;
        }

        public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
            String errorPageURL, boolean needsSession, int buffer, boolean autoflush) {
            // Buffer size, autoflush, the error page and the session flag are ignored, and the
            // response is not kept.
            return new Context(servlet, request, out);
        }

        /**
         * There is nothing to reset; each page context is simply dropped.
         */
        public void releasePageContext(PageContext pc) {
        }

        public JspEngineInfo getEngineInfo() {
            return null;
        }
    }

    /**
     * Page scope and request scope; no session and no application attributes.
     */
    static class Context extends PageContext {
        /**
         * Page scope only; other scopes are delegated to the request proxy, whose attributes live
         * in its "getAttribute" map.
         */
        Map page = new HashMap();
        Servlet servlet;
        ServletRequest request;
        JspWriter out;

        Context(Servlet servlet, ServletRequest request, JspWriter out) {
            this.servlet = servlet;
            this.request = request;
            this.out = out;
        }

        public void initialize(Servlet s, ServletRequest r, ServletResponse p, String e, boolean n, int b, boolean a) {
        }

        public void release() {
        }

        public void setAttribute(String name, Object value) {
            page.put(name, value);
        }

        public void setAttribute(String name, Object value, int scope) {
            // Every scope other than page, including session and application, is written to the
            // request.
            if (scope == PAGE_SCOPE) {
                page.put(name, value);
            } else {
                request.setAttribute(name, value);
            }
        }

        public Object getAttribute(String name) {
            return page.get(name);
        }

        public Object getAttribute(String name, int scope) {
            // Session and application lookups return null, since neither scope is stored.
            return scope == PAGE_SCOPE ? page.get(name) : scope == REQUEST_SCOPE ? request.getAttribute(name) : null;
        }

        public Object findAttribute(String name) {
            // Uses containsKey, so a page attribute set to null hides a request attribute of the
            // same name.
            return page.containsKey(name) ? page.get(name) : request.getAttribute(name);
        }

        public void removeAttribute(String name) {
            page.remove(name);
        }

        public void removeAttribute(String name, int scope) {
            page.remove(name);
        }

        public int getAttributesScope(String name) {
            // Returns 0 when the name is in neither scope; a request attribute counts only when it
            // is non-null.
            return page.containsKey(name) ? PAGE_SCOPE : request.getAttribute(name) != null ? REQUEST_SCOPE : 0;
        }

        public Enumeration getAttributeNamesInScope(int scope) {
            return Collections.enumeration(page.keySet());
        }

        public JspWriter getOut() {
            return out;
        }

        public ExpressionEvaluator getExpressionEvaluator() {
            return null;
        }

        /**
         * pageContext, param, then the attributes.
         */
        public VariableResolver getVariableResolver() {
            // An EL name resolves to this context for pageContext, to the params passed to run for
            // param, and otherwise to the page attributes and then the request attributes.
            return new VariableResolver() {
                public Object resolveVariable(String name) {
                    if ("pageContext".equals(name)) {
                        return Context.this;
                    }
                    if ("param".equals(name)) {
                        return request.getParameterMap();
                    }
                    return findAttribute(name);
                }
            };
        }

        public BodyContent pushBody() {
            // Each pushed body wraps the current writer, so pops must match pushes for getOut to
            // return to the page writer.
            out = new Buffer(out);
            return (BodyContent) out;
        }

        public JspWriter popBody() {
            // Restores the writer the current body was built around; it must not be called more
            // often than pushBody.
            out = ((Buffer) out).getEnclosingWriter();
            return out;
        }

        public HttpSession getSession() {
            return null;
        }

        public Object getPage() {
            return servlet;
        }

        public ServletRequest getRequest() {
            return request;
        }

        public ServletResponse getResponse() {
            return null;
        }

        public Exception getException() {
            return null;
        }

        public ServletConfig getServletConfig() {
            // Depends on the servlet having been initialized with a config, as run does before
            // service.
            return servlet.getServletConfig();
        }

        public ServletContext getServletContext() {
            return servlet.getServletConfig().getServletContext();
        }

        public void forward(String path) {
            throw new UnsupportedOperationException();
        }

        public void include(String path) {
            throw new UnsupportedOperationException();
        }

        public void include(String path, boolean flush) {
            throw new UnsupportedOperationException();
        }

        public void handlePageException(Exception e) throws ServletException {
            // Wraps whatever the page threw, so it reaches the caller of run as a
            // ServletException.
            throw new ServletException(e);
        }

        public void handlePageException(Throwable t) throws ServletException {
            throw new ServletException(t);
        }
    }

    /**
     * The page writer and the body contents: all output is kept in a buffer.
     */
    static class Buffer extends BodyContent {
        /**
         * Holds everything written; it is never flushed anywhere, only read back by getString,
         * getReader or writeOut.
         */
        StringBuffer buffer = new StringBuffer();

        Buffer(JspWriter enclosing) {
            super(enclosing);
        }

        /**
         * Character writes and prints both append to the same buffer, so they interleave in call
         * order.
         */
        public void write(char[] cbuf, int off, int len) {
            buffer.append(cbuf, off, len);
        }

        public void print(String s) {
            buffer.append(s);
        }

        /**
         * Always a single "\n", whatever the platform's line separator is.
         */
        public void newLine() { print("\n"); }
        public void print(boolean b) { print(String.valueOf(b)); }
        public void print(char c) { print(String.valueOf(c)); }
        public void print(int i) { print(String.valueOf(i)); }
        public void print(long l) { print(String.valueOf(l)); }
        public void print(float f) { print(String.valueOf(f)); }
        public void print(double d) { print(String.valueOf(d)); }
        public void print(char[] s) { print(new String(s)); }
        public void print(Object o) { print(String.valueOf(o)); }
        public void println() { newLine(); }
        public void println(boolean x) { print(x); newLine(); }
        public void println(char x) { print(x); newLine(); }
        public void println(int x) { print(x); newLine(); }
        public void println(long x) { print(x); newLine(); }
        public void println(float x) { print(x); newLine(); }
        public void println(double x) { print(x); newLine(); }
        public void println(char[] x) { print(x); newLine(); }
        public void println(String x) { print(x); newLine(); }
        public void println(Object x) { print(x); newLine(); }
        /**
         * clear and clearBuffer both empty the whole buffer, since no part of it has been flushed.
         */
        public void clear() { buffer.setLength(0); }
        public void clearBuffer() { buffer.setLength(0); }
        public void flush() { }
        public void close() { }
        /**
         * Reports no remaining space, although output is never limited.
         */
        public int getRemaining() { return 0; }

        public Reader getReader() {
            return new StringReader(getString());
        }

        public String getString() {
            return buffer.toString();
        }

        /**
         * Copies the buffer without clearing it, so a tag that writes its body out twice gets it
         * twice.
         */
        public void writeOut(Writer out) throws IOException {
            out.write(getString());
        }
    }
}
