/*
 * Batches the Java classes generated for JSP pages and compiles them in one javac run. javaCompile
 * queues a class name. If the queue is not empty and the encoding, build directory or class path
 * differs from the queued batch's, it first compiles that batch, so each javac run uses one set of
 * settings. performCompile compiles whatever is still queued and must be called to flush the last
 * batch. Failures are logged, not thrown.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.util.Log4jManagementCommandLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * A JSP compiler that collects the generated Java files and
 * compiles them together in one javac run.
 */
public class JspMultiCompiler extends JspCompiler {

    private static final Category log = Category.getInstance(JspMultiCompiler.class.getName());
    /**
     * Read once at class load. When null, javac keeps its default source level.
     */
    private static String sourceVersion = System.getProperty("obnefen.jspc.javaversion",null);
    /**
     * Settings of the queued batch, which performCompile passes to javac.
     */
    String activeEncoding = "";
    String activeClassPath = "";
    String activeBuildDir = "";
    /**
     * May hold the same class name more than once. performCompile skips the repeats.
     */
    ArrayList classNames = new ArrayList();
    
    /**
     * Creates a new jsp compiler
     */
    public JspMultiCompiler(WebApplication webApp) {
        super(webApp);
    }
    
    protected void javaCompile(WebApplication webApp,
        String className, File buildDir, String encoding) {
        try {
            String cp = JspCompiler.getClassPath(webApp).toString();
            // Settings changed: compile the pending batch first
            if(classNames.size() > 0 &&
            	       
            	       ( 
            	        ( encoding == null && activeEncoding != null ) ||
            	        (encoding != null && !encoding.equals(activeEncoding))
            	        
            	        ||  !buildDir.toString().equals(activeBuildDir) ||
                         !cp.equals(activeClassPath))){
                // Example: A and B are queued for /build, then C comes for /build2. A and B
                // compile with /build before C is queued.
                performCompile();
            }
            classNames.add(className);
            activeBuildDir = buildDir.toString();
            activeClassPath = cp;
            activeEncoding = encoding;
        } catch (Throwable t) {
            // If the class path lookup fails, the class is not queued.
            log.error("javaCompile", t);
        }
        
    }
    
    public void performCompile(){
        if(log.isDebugEnabled())
            log.debug("performCompile: compiling "+classNames.size()+" files");
        if ( classNames.size() == 0 ) {
            return;
        }
        JavacCommand javac = null;
        try {
           javac = (JavacCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JavacCommand");
        	javac.setManagementCommandLog(
        			new Log4jManagementCommandLog(log));
        	javac.setClassPath(activeClassPath);
        	javac.setDestDir(activeBuildDir);
        	javac.setExtDir(System.getProperty("java.ext.dirs"));
            // A null encoding leaves javac's default in place.
            if(activeEncoding != null)
                javac.setEncoding(activeEncoding);
        	if (sourceVersion != null) {
        	    javac.setSourceVersion(sourceVersion);
        	}
        	Hashtable classnames = new Hashtable(classNames.size());
        	List javaFiles = new ArrayList();
        	for(Iterator it = classNames.iterator(); it.hasNext(); ) {
        	    String classname = (String)it.next();
        	    // The Hashtable keeps the first occurrence of each name, so ["A","B","A"] gives
        	    // A.java and B.java.
        	    if(!classnames.containsKey(classname)) {
        	        javaFiles.add(activeBuildDir+File.separator+classname+".java");
        	        classnames.put(classname,classname);
        	    }
        	}
        	javac.setSourceFiles((String[])javaFiles.toArray(new String[0]));
        	javac.execute();
        } catch(Throwable t) {
            log.error("Compiling Java files: "+t.getMessage(), t);
        } finally {
            // The queue is cleared even when javac fails, so a failed batch is not retried.
            classNames = new ArrayList();
        }
    }
}
