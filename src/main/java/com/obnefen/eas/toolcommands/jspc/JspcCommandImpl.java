/*
 * Runs the JSP compiler on a single page without a server. execute resolves the application root,
 * output directory, page path and servlet class name, then builds the web application with
 * createWebApplication. It then either writes the page's XML view or hands the page to
 * JspCompiler; the java-stage compiler has an empty javaCompile. After compiling it checks that
 * the expected file exists and is up to date, then logs it or, with pipe, copies the source to
 * standard output.
 */
package com.obnefen.eas.toolcommands.jspc;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.api.tools.JspcCommand;
import com.obnefen.eas.jspc.JspCompiler;
import com.obnefen.eas.modelbuilder.DefaultTagLibLoader;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.DOMPrettyPrinter;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Compiles one JSP page outside the server. The stage says how far: "xml" writes the XML view
 * of the page, "java" the servlet source, "class" (the default) compiles it too. The page
 * belongs to the web application in the WAR root (a directory or .war file), or else to the
 * directory it is in. Output goes next to the output file, which also names the servlet class,
 * or to the current directory; with pipe the XML view or source goes to standard output.
 */
public class JspcCommandImpl extends AbstractManagementCommand implements JspcCommand {

    /**
     * Path as given; execute makes it absolute, and for a page outside the WAR root it uses this
     * path, without a leading '/', as the path inside the application.
     */
    protected String inputFile;
    protected String inputType;
    /**
     * Only its directory and its base name are used: "out/Foo.java" gives the directory out and
     * the class Foo.
     */
    protected String outputFile;
    protected boolean pipe;
    /**
     * Null means "class"; validate rejects any value other than java, xml or class.
     */
    protected String stage;
    protected String classpath;
    /**
     * Null means the page's own directory is the application root.
     */
    protected String warRoot;

    public void execute() throws Exception {
        File input = new File(inputFile).getAbsoluteFile();
        File root = warRoot != null ? new File(warRoot).getAbsoluteFile() : input.getParentFile();
        // Without an output file, output goes to the current directory; mkdirs creates the
        // directory if needed, and its result is not checked.
        File outDir = outputFile != null ? new File(outputFile).getAbsoluteFile().getParentFile() : new File(".").getAbsoluteFile();
        outDir.mkdirs();

        WebApplication webApp = createWebApplication(root, outDir);
        // The page is named by its path in the application: the input file below the WAR root,
        // or a path given relative to the WAR root.
        String jspName = input.getName();
        // The separator is appended so that a sibling such as /web2 does not match root /web; for
        // root /web and input /web/pages/a.jsp the name is pages/a.jsp, with '/' on every
        // platform.
        if (input.getPath().startsWith(root.getPath() + File.separator)) {
            jspName = input.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
        } else if (warRoot != null) {
            // With a WAR root, the page may also be named from the root: "/pages/a.jsp" and
            // "pages/a.jsp" both give pages/a.jsp.
            jspName = inputFile.startsWith("/") ? inputFile.substring(1) : inputFile;
        }
        // A null handle means the application has no such file, and the command ends with an
        // exception.
        FileHandle page = webApp.getRootDir().openFile(jspName);
        if (page == null) {
            throw new Exception("Cannot find " + inputFile);
        }
        // The mangled name from the application URI and page path is the default. An output file
        // name replaces it, cut at its first '.', so "a.b.java" gives a.
        String className = JspCompiler.mangleClassName(webApp.getURI(), jspName);
        if (outputFile != null) {
            className = new File(outputFile).getName();
            if (className.indexOf('.') != -1) {
                className = className.substring(0, className.indexOf('.'));
            }
        }

        String theStage = stage != null ? stage : "class";
        // The finally block closes the page stream on both the XML path and the compile path.
        InputStream in = page.getInputStream();
        try {
            if ("xml".equals(theStage)) {
                Document doc = new JspCompiler(webApp).loadJsp(in, jspName, webApp.getRootDir(), null, null);
                if (doc == null) {
                    throw new Exception("Cannot translate " + inputFile);
                }
                File xmlFile = new File(outDir, className + ".xml");
                // With pipe, the writer wraps System.out and is flushed but not closed, so
                // standard output stays open; otherwise the writer is closed and the file is
                // logged.
                Writer writer = pipe ? new OutputStreamWriter(System.out, "UTF-8") : new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8");
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                new DOMPrettyPrinter().prettyPrint(doc, writer);
                writer.flush();
                if (!pipe) {
                    writer.close();
                    commandLog.info("Wrote " + xmlFile);
                }
                // The XML stage ends here, so the .java and .class checks below do not apply to
                // it.
                return;
            }
            // For the java stage, javaCompile is overridden with an empty body, so whatever
            // compileJsp does through that method is left out and the stage stops at the generated
            // source.
            JspCompiler compiler = "java".equals(theStage) ? new JspCompiler(webApp) {
                protected void javaCompile(WebApplication webApp, String className, File buildDir, String encoding) {
                }
            } : new JspCompiler(webApp);
            compiler.compileJsp(webApp, className, in, jspName, null, null, outDir, true);
        } finally {
            in.close();
        }

        File javaFile = new File(outDir, className + ".java");
        File classFile = new File(outDir, className + ".class");
        File result = "java".equals(theStage) ? javaFile : classFile;
        // For the class stage, a class file older than the source counts as failure, which catches
        // a stale class left from an earlier run; for the java stage the source is compared with
        // itself, so only its existence is checked.
        if (!result.exists() || result.lastModified() < javaFile.lastModified()) {
            throw new Exception("Cannot compile " + inputFile);
        }
        if (pipe && "java".equals(theStage)) {
            InputStream source = new FileInputStream(javaFile);
            PrintStream out = System.out;
            // Copies the generated source to standard output in 4096-byte blocks; read returns -1
            // at end of file.
            byte[] block = new byte[4096];
            for (int n; (n = source.read(block)) != -1; ) {
                out.write(block, 0, n);
            }
            out.flush();
            source.close();
        } else {
            commandLog.info("Wrote " + result);
        }
    }

    /**
     * The web application of the page: read from its WEB-INF/web.xml if it has one, else an
     * application of plain defaults. Tag files are compiled under the output directory, and the
     * class loader reads the application's classes, the tag files and the given class path.
     */
    protected WebApplication createWebApplication(File root, File outDir) throws Exception {
        DirHandle rootDir = Volume.openVolume(root, null).getRootDir();
        WebApplication webApp = null;
        // The descriptor is parsed only when WEB-INF/web.xml exists; if parsing yields null, the
        // defaults below are used instead.
        if (rootDir.openFile("WEB-INF/web.xml") != null) {
            webApp = (WebApplication) new DeploymentParser().webJar2Model(rootDir, false, null);
        }
        if (webApp == null) {
            DefaultWebApplication app = new DefaultWebApplication();
            app.setRootDir(rootDir);
            // Without a descriptor, the application URI is the root directory's name, which also
            // feeds the mangled class name.
            app.setURI(root.getName());
            app.setSpecVersion("2.4");
            app.setMetaModelFactory(new DefaultMetaModelFactory());
            app.setTagLibLoader(new DefaultTagLibLoader());
            webApp = app;
        }
        webApp.setApplicationRootDir(Volume.openVolume(outDir, null).getRootDir());

        List urls = new ArrayList();
        // Among the loader's own URLs, gen2 under the output directory comes first, ahead of
        // WEB-INF/classes, the .jar files in WEB-INF/lib and the class path entries.
        urls.add(new File(outDir, "gen2").toURI().toURL());
        File classes = new File(root, "WEB-INF/classes");
        if (classes.isDirectory()) {
            urls.add(classes.toURI().toURL());
        }
        // listFiles returns null when WEB-INF/lib is missing, and the loop condition allows for
        // that; files not ending in .jar are skipped.
        File[] jars = new File(root, "WEB-INF/lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (jars[i].getName().endsWith(".jar")) {
                urls.add(jars[i].toURI().toURL());
            }
        }
        if (classpath != null) {
            // Entries are split on the platform path separator, ':' or ';', and StringTokenizer
            // drops empty entries.
            StringTokenizer tok = new StringTokenizer(classpath, File.pathSeparator);
            while (tok.hasMoreTokens()) {
                urls.add(new File(tok.nextToken()).toURI().toURL());
            }
        }
        // A class loader already set on the application, such as one from parsing the descriptor,
        // becomes the parent; otherwise this command's own loader does.
        ClassLoader parent = webApp.getClassLoader() != null ? webApp.getClassLoader() : getClass().getClassLoader();
        webApp.setClassLoader(new URLClassLoader((URL[]) urls.toArray(new URL[0]), parent));
        return webApp;
    }

    /**
     * Checks run in order and stop at the first failure, which is logged; the output file, WAR
     * root and class path are not checked, so a bad WAR root shows up only in execute.
     */
    public boolean validate() {
        if (inputFile == null || inputFile.length() == 0) {
            commandLog.error("Input file not specified");
            return false;
        }
        if (stage != null && !"java".equals(stage) && !"xml".equals(stage) && !"class".equals(stage)) {
            commandLog.error("Stage must be java, xml or class: " + stage);
            return false;
        }
        if (inputType != null && !"jsp".equals(inputType) && !"xml".equals(inputType)) {
            commandLog.error("Input type must be jsp or xml: " + inputType);
            return false;
        }
        return true;
    }

    /**
     * Returns false, so this command reports that it needs no management EJB; execute works only
     * on local files.
     */
    public boolean requiresManagementEJB() {
        return false;
    }

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * "jsp" or "xml"; either syntax is recognized from the page itself.
     */
    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setPipe(boolean pipe) {
        this.pipe = pipe;
    }

    public boolean isPipe() {
        return pipe;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public String getClasspath() {
        return classpath;
    }

    public void setWARRoot(String warRoot) {
        this.warRoot = warRoot;
    }

    public String getWARRoot() {
        return warRoot;
    }
}
