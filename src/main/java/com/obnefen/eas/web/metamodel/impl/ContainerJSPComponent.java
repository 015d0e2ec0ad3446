/*
 * Compiles a web application's JSP files into servlet classes under its gen directory and loads
 * them on demand. Outside development mode, getInstance first tries a fast pooled path. Otherwise
 * a synchronized path asks isUpToDate, which compares the timestamps of the JSP and its static
 * includes with the class file, and then either loads the existing class or calls jspCompile
 * followed by loadJspClass. jspCompile captures compiler errors logged on the current thread and
 * turns them into an HTML error message. The cached jspClassLoader is shared state that jspCompile
 * discards, so the next load reads the freshly compiled class.
 */
package com.obnefen.eas.web.metamodel.impl;

import com.obnefen.eas.api.metamodel.InternalServletException;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;
import com.obnefen.eas.api.metamodel.impl.AbstractWebComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultJSPComponent;
import com.obnefen.eas.jspc.JspCompiler;
import com.obnefen.eas.servlet.ObnefenGeneratedServlet;
import com.obnefen.util.DevelopmentModeUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.log4j.Category;

public class ContainerJSPComponent extends DefaultJSPComponent {

    private final static Category log = Category.getInstance(ContainerJSPComponent.class.getName());
    /**
     * Created lazily by getJSPClassLoader and set to null by jspCompile, so a new compile is not
     * hidden by a class an earlier loader already defined.
     */
    private ClassLoader jspClassLoader;
    private static boolean checkJspModificationTime;

    File getGenclassDir()  {
        return getGenclassDir((WebConApplication) getOwner());
    }

    /**
     * Return the "gen" subdirectory under the given web
     * application.
     */
    public static File getGenclassDir(WebConApplication webapp) {

        // Throws an unchecked exception when the directory cannot be created.
        try {
            // The owner must also be a J2EEModule, or this cast fails. The directory is resolved
            // again on every call rather than cached.
            DirHandle genDir = ((J2EEModule) webapp).getApplicationRootDir().createDir("gen");
            return genDir.getFile();
        } catch (IOException e) {
            log.error("Could not create gen directory", e);
            throw new IllegalStateException("Could not create gen directory", e);
        }
    }

    /**
     * Return the ClassLoader for our jsp-component.
     */
    private ClassLoader getJSPClassLoader() throws MalformedURLException, IOException {
        // The parent is the web application's class loader, so compiled JSPs can use the
        // application's classes, and the gen directory is the loader's root.
        if (jspClassLoader == null) {
            WebConApplication owner = (WebConApplication) getOwner();
            jspClassLoader = new DirHandleClassLoader(owner.getClassLoader(), Volume.openVolume(getGenclassDir(), null).getRootDir());
        }
        return jspClassLoader;
    }

    protected boolean jspFileExists(String jspFilename) {
        DirHandle rootdir = ((WebConApplication) getOwner()).getRootDir();
        String filename = jspFilename;
        // Files are opened relative to the application root, so leading slashes are removed; the
        // length check stops an all-slash name from running past the end.
        while (filename.length() > 0 && filename.charAt(0) == '/') {
            filename = filename.substring(1);
        }
        FileHandle jspFileHandle = rootdir.openFile(filename);
        if (jspFileHandle != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the JSP and its class file both exist and the JSP was modified
     * strictly before the class file. If the class loads as an ObnefenGeneratedServlet, each
     * static include it reports must also exist and be no newer than the class file. Example: a
     * JSP at 5000 ms and a class at 5000 ms gives false, so equal timestamps cause a recompile.
     */
    protected boolean isUpToDate(String jspFilename) {

        DirHandle rootdir = ((WebConApplication) getOwner()).getRootDir();
        // strip off leading '/'
        String filename = jspFilename;
        while (filename.charAt(0) == '/') {
            filename = filename.substring(1);
        }

        FileHandle jspFileHandle = rootdir.openFile(filename);
        if (jspFileHandle == null) {
            return false;
        }

        // The class file sits directly in the gen directory, under the name from getClassName.
        String className = getClassName(filename);
        File classFile = new File(getGenclassDir(), className + ".class");

        if(log.isDebugEnabled()) {
            try {
                log.debug("up-to-date? \n" +
                        "  jspfile: " + jspFileHandle.getURL() + "(" + new Date(jspFileHandle.getLastModified()) + ")\n" +
                        "classfile: " + classFile.toURL() + "(" + (classFile.exists() ? new Date(classFile.lastModified()).toString() : "nonexistent") + ")\n");
            } catch (IOException ex) {
                log.error("exception", ex);
            }
        }


        boolean result;
        try {
            if (classFile.exists()) {

                try {
                    // Loads and instantiates the compiled class through the cached loader just to
                    // ask for its includes. A servlet that is not a ObnefenGeneratedServlet skips
                    // the include check.
                    Class cls = Class.forName(className, true, getJSPClassLoader());
                    Servlet servlet = (Servlet) cls.newInstance();
                    if (servlet instanceof ObnefenGeneratedServlet) {
                        ObnefenGeneratedServlet generatedServlet = (ObnefenGeneratedServlet) servlet;
                        String[] includedFilenames = generatedServlet.getStaticIncludedFiles();
                        if (includedFilenames != null) {
                            for (int i = 0; i < includedFilenames.length; i++) {
                                FileHandle filehandle = rootdir.openFile(includedFilenames[i]);
                                if (filehandle == null) {
                                    return false;
                                }
                                // An include counts as stale only when it is strictly newer than
                                // the class file.
                                if (filehandle.getLastModified() > classFile.lastModified()) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Included file " + includedFilenames[i] + " is newer than " + classFile + ", recompiling the Servlet");
                                    }
                                    return false;
                                }
                            }
                        }
                    }
                } catch (UnsupportedClassVersionError e) {
                    // The version of the classfile does not match the
                    // one this JVM supports: recompile!
                    return false;
                } catch (Exception e) {
                    // A load failure is only logged. The decision then falls through to the
                    // timestamp test below, so the failure does not by itself force a recompile.
                    log.error("Loading " + filename, e);
                    // Continue
                }

                // Example: a JSP modified at 1000 ms and a class file at 2000 ms gives true. If
                // the JSP is saved again at 3000 ms, the result is false and the caller
                // recompiles.
                result = classFile.exists() && (jspFileHandle.getLastModified() < classFile.lastModified());
            } else {
                // else no class file
                return false;
            }

        } catch (IOException e) {
            // Only the JSP timestamp read above can raise IOException here, because the inner
            // block catches everything else; a failed read counts as stale.
            result = false;
        }

        if (log.isDebugEnabled()) {
            log.debug("up-to-date? => " + result);
        }
        return result;
    }

    /**
     * Compiles the JSP into the gen directory and turns any errors logged during compilation into
     * an InternalServletException. It does not load the class, so callers follow it with
     * loadJspClass.
     */
    protected void jspCompile(String filename) throws InternalServletException {

        while(filename.charAt(0) == '/') {
            filename = filename.substring(1);
        }

        String jspPath = filename;
        InputStream bis = null;
        if (log.isDebugEnabled()) {
            log.debug("jspCompile: name=" + name + ", filename=" + filename);
        }
        // An appender is attached to this category for the duration of the call. The appender
        // counts only ERROR events logged on the current thread, so compiles running in other
        // threads do not mix into this result.
        Category compilerCategory = Category.getInstance("com.obnefen.eas");
        JSPErrorAppender logJSPError = null;
        try {
            logJSPError = new JSPErrorAppender(Thread.currentThread().getName());
            JspCompiler jspc = new JspCompiler((WebConApplication) getOwner());

            // From here on, every exit must reach the finally block that removes the appender;
            // otherwise the category keeps feeding an appender nobody reads.
            compilerCategory.addAppender(logJSPError);
            DirHandle rootdir = ((WebConApplication) getOwner()).getRootDir();
            FileHandle jspFileHandle = rootdir.openFile(filename);
            if (jspFileHandle == null) {
                if (log.isDebugEnabled()) {
                    log.debug("JSP file not found: \"" + filename + "\"");
                }
                throw new InternalServletException("JSP file not found: \"" + filename + "\"");
            }
            String className = getClassName(filename);
            File genclassDir = getGenclassDir();
            File classFile = new File(genclassDir, className + ".class");
            if (log.isDebugEnabled()) {
                log.debug("jspCompile: classFile=" + classFile);
            }

            // make sure we throw away the old jspClassLoader, so
            // any references to the old servlet class are flushed.
            jspClassLoader = null;

            bis = new BufferedInputStream(jspFileHandle.getInputStream());
            jspc.compileJsp((WebApplication) getOwner(),
                    className, // String classname,
                    bis, // InputStream inStream
                    filename, // java.lang.String orgName,
                    null, // java.lang.String jspPath,
                    null, // java.lang.String servletPath,
                    genclassDir, // java.io.File targetDir,
                    true // boolean uriroot
                     );

            // Errors are judged by the appender's count, not by an exception from compileJsp.
            // Deleting the class file makes the next isUpToDate return false, so a failed compile
            // is retried on the next request rather than loading whatever class file is left.
            if (logJSPError.getErrorCount() > 0) {
                classFile.delete();

                // In development mode the message links the JSP name under the show-war-file
                // servlet path and includes the escaped, linked compiler output; otherwise only
                // the file name is reported.
                if (DevelopmentModeUtil.getDevelopmentMode()) {
                    String errorText = insertLinks(logJSPError.getErrorText(), classFile);
                    throw new InternalServletException("<b>Cannot compile <a href=\"" + getWebApplication().getContextRoot() + System.getProperty("obnefen.showwarfile.servletpath", "show-war-file") + "/" + filename + "\">" + filename + "</a></b><p><pre>" + errorText + "</pre></p>", null);
                } else {
                    throw new InternalServletException("<b>Cannot compile " + filename + "</b>", null);
                }
            }
        } catch (InternalServletException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("jspCompile", ex);
            throw new InternalServletException("Fatal Error compiling JSP", ex);
        } finally {
            if (logJSPError != null) {
                compilerCategory.removeAppender(logJSPError);
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }

        }
    }

    // Remove the file and line number markers inserted into the
    // generated java code, and insert links for easy access to
    // the generated code
    private String insertLinks(String errorText, File refClassFile) {
        // Example: a class path of /app/gen/Foo.class gives a java path of /app/gen/Foo.java.
        String classFilePath = refClassFile.getPath();
        File classFile = new File(classFilePath);
        String javaFilePath = classFilePath.substring(0, classFilePath.length() - ".class".length()) + ".java";
        File javaFile = new File(javaFilePath);
        // Both paths serve as regex patterns below, so their metacharacters are escaped. The bare
        // names go into replacement text, where only '$' is special, so only '$' is escaped in
        // them.
        javaFilePath = escapeRegex(javaFilePath);
        classFilePath = escapeRegex(classFilePath);
        String javaFileName = javaFile.getName().replaceAll("\\$", "\\\\\\$");
        String classFileName = classFile.getName().replaceAll("\\$", "\\\\\\$");

        // Escaping comes first, so compiler text containing angle brackets is not read as markup
        // and the anchors added next stay intact.
        errorText = convertHtml(errorText);
        // Turns "path/Foo.java:12" into a link to line 12, under the servlet path from
        // obnefen.showwarfile.servletpath (default "show-war-file").
        errorText = errorText.replaceAll(
                javaFilePath + ":(\\d*)", "<a href=\"" + getWebApplication().getContextRoot() +
                        System.getProperty("obnefen.showwarfile.servletpath", "show-war-file") + "/" + javaFileName + "?line=$1" +
                        "#$1" +
                        "\">" + javaFileName + ":$1</a>");
        errorText = errorText.replaceAll(" ?/\\*@([^:]+):(\\d+)\\*/ ?", "");
        errorText = errorText.replaceAll(" ?/\\*@\\*/ ?", "");
        errorText = errorText.replaceAll(classFilePath, classFileName);
        return errorText;
    }

    /**
     * Backslashes must be doubled first; if this were done later, it would also double the
     * backslashes added for the other characters. Example: a.b(1) becomes a\.b\(1\).
     */
    private String escapeRegex(String regex) {
        regex = regex.replaceAll("\\\\", "\\\\\\\\");
        regex = regex.replaceAll("\\[", "\\\\[");
        regex = regex.replaceAll("\\]", "\\\\]");
        regex = regex.replaceAll("\\?", "\\\\?");
        regex = regex.replaceAll("\\*", "\\\\*");
        regex = regex.replaceAll("\\(", "\\\\(");
        regex = regex.replaceAll("\\)", "\\\\)");
        regex = regex.replaceAll("\\$", "\\\\\\$");
        regex = regex.replaceAll("\\^", "\\\\^");
        regex = regex.replaceAll("\\.", "\\\\.");
        regex = regex.replaceAll("\\{", "\\\\{");
        regex = regex.replaceAll("\\}", "\\\\}");
        return regex;
    }

    /**
     * Outside development mode, once a class is loaded, the pooled instance is fetched without
     * locking or timestamp checks. A null result, the first request, or development mode falls
     * through to the synchronized path, which checks timestamps on every call.
     */
    @Override
    public Servlet getInstance(String servletPath) throws ServletException {
        // The servletClass must not be modified  at this uptodate-test.
        if (!DevelopmentModeUtil.getDevelopmentMode() && (servletClass != null)) {
            Servlet servlet = super.getInstance(servletPath);
            if (servlet != null) {
                // look-up in pool succeeded
                return servlet;
            }
        }
        return getInstanceWithSynchronization(servletPath);
    }

    /**
     * Synchronized on the component, so the up-to-date check, compile and load run for one request
     * at a time and two requests never compile together.
     */
    private synchronized Servlet getInstanceWithSynchronization(String servletPath) throws ServletException {
        // The servletClass must not be modified at this uptodate-test.
        if (isUpToDate(jspFilename)) {
            // The class is up to date but not yet loaded, for example on the first request when a
            // compiled class already exists, so it is loaded without compiling.
            if (servletClass == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Attempting load of jsp: " + jspFilename);
                }
                loadJspClass(jspFilename);
	    }
        } else {
            // Stale case: the pooled instance was built from the old class, so it is cleared
            // before the new class is compiled and loaded.
            if (getPooledInstance() != null) {
                // remove existing pool for old version of compiled
                setPooledInstance(null);
            }
            if (log.isDebugEnabled()) {
                log.debug("Compiling jsp: " + jspFilename);
            }
            jspCompile(jspFilename);
            loadJspClass(jspFilename);
        }
        return super.getInstance(servletPath);
    }

    /**
     * Loads and initializes the class through getJSPClassLoader, which after a compile is a new
     * loader. Exceptions are logged and rethrown as InternalServletException, while Errors
     * propagate unchanged.
     */
    void loadJspClass(String jspFilename) throws ServletException {
        String className = getClassName(jspFilename);
        try {
            servletClass = Class.forName(className, true, getJSPClassLoader());
        } catch (Exception ex) {
            log.error("Loading " + jspFilename, ex);
            throw new InternalServletException("Loading " + jspFilename, ex);
        }
    }

    /**
     * Escape the Java Compiler error log for HTML.
     * Converts <,> to &lt;, &gt;. Used by insertLinks()
     */
    private String convertHtml(String html) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < html.length(); i++) {
            if (html.charAt(i) == '<') {
                res.append("&lt;");
            } else if (html.charAt(i) == '>') {
                res.append("&gt;");
            } else {
                res.append(html.charAt(i));
            }
        }
        return res.toString();
    }

    /**
     * A class name configured on the component wins. Otherwise JspCompiler mangles one from the
     * application URI and the slash-stripped file name, so /index.jsp and index.jsp map to the
     * same class.
     */
    protected String getClassName(String jspFilename) {
        // Strip initial '/'
        String filename = jspFilename;
        while (filename.charAt(0) == '/') {
            filename = filename.substring(1);
        }
        String classname = getClassname();
        if (classname == null) {
            WebApplication webapp = (WebApplication) getOwner();
            classname = JspCompiler.mangleClassName(webapp.getURI(), filename);
        }
        return classname;
    }

    protected WebApplication getWebApplication() {
        return (WebApplication) getOwner();
    }
}
