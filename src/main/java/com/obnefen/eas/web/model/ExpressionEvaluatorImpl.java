/*
 * Evaluates JSP EL expressions by turning each one into Java source, compiling that source with
 * the external javac tool and loading the result through a fresh class loader. evaluate goes
 * through getExpression, which first checks a static cache keyed by expression text, expected type
 * and function mapper. Each distinct combination is therefore compiled once and shared by every
 * page context. The page context supplies the class path and the parent class loader, and when it
 * is null the defaults are used.
 */
package com.obnefen.eas.web.model;

import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.jspc.ELTranslator;
import com.obnefen.eas.jspc.JspCompiler;
import com.obnefen.util.FileUtil;
import com.obnefen.util.cache.CacheMap;
import com.obnefen.util.cache.LRUCacheMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

/**
 * ExpressionEvaluatorImpl is a jsp expression evaluator. The class uses the 
 * external Java compiler to compile the expression at run-time. 
 */
public class ExpressionEvaluatorImpl extends ExpressionEvaluator {

	/**
	 * Owning page context. It may be null, as in main, and then parseExpression passes null to
	 * JspCompiler.getClassPath and uses this class's own loader.
	 */
	DefaultPageContext pageContext;
	/**
	 * Static, so compiled expressions are shared by all evaluators; the cache is built with a size
	 * of 500.
	 */
	private static CacheMap expressionCache = new LRUCacheMap(500,0L);

	ExpressionEvaluatorImpl(DefaultPageContext pageContext) {
        this.pageContext = pageContext;
	}

    /**
     * Generates Expression object by compiling the expression.
     */
    public Expression parseExpression(String expression, Class expectedType, FunctionMapper functionMapper)
	throws ELException {
		
        // Translates the EL text into a Java source expression; a null result skips compilation
        // and makes this method return null.
        String javaExpr = ELTranslator.compile(expression, functionMapper, null, expectedType, false, true, "<expression>", 1);
        
        if (javaExpr != null) {

	        StringBuffer sb = new StringBuffer();
	        String className = "ExpressionImpl";
	        sb.append("import javax.servlet.jsp.el.Expression;\n");
	        sb.append("import javax.servlet.jsp.el.ELException;\n");
	        sb.append("import javax.servlet.jsp.el.VariableResolver;\n");
	        sb.append("import com.obnefen.eas.servlet.*;\n\n");
	        sb.append("public class ");
	        sb.append(className);
	        sb.append(" extends Expression {\n");
	        sb.append("    public Object evaluate(VariableResolver variableResolver)");
	        sb.append(" throws ELException {\n");
	        sb.append("        return ");
	        sb.append(javaExpr);
	        sb.append(";\n    }\n}");

	        String classDef = sb.toString();

	        // Create evaluator class
	        File tempDir = null;
	        File sourceFile = null;
	        File classFile = null;
	        try {
	            // Every generated class is named ExpressionImpl, so a new directory per call,
	            // together with its own URLClassLoader, keeps repeated compilations from
	            // overwriting or clashing with each other.
	            tempDir = FileUtil.createTempDir(".compiledEL", "");
	                
	            sourceFile = new File(tempDir, className + ".java");
	            classFile = new File(tempDir, className + ".class");
	    
	            OutputStream os = new FileOutputStream(sourceFile);
	            try {
	                os.write(classDef.getBytes());
	            } finally {
	                os.close();
	            }
	    
	            String tempDirPath = tempDir.getPath();
	            // The temporary directory comes first, followed by the application's classpath, so
	            // the generated source can resolve its imports.
	            // Without a page context (main) there is no application to add to the class path.
	            String classpath = tempDirPath + File.pathSeparator
	                    + JspCompiler.getClassPath(pageContext != null ? pageContext.application : null);
	            String extDirs = System.getProperty("java.ext.dirs");

	            JavacCommand javac;
	            // The javac command comes from the tool factory, and the destination and source
	            // path are both the temp directory, so the class file lands next to its source.
	            javac = (JavacCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JavacCommand");
	            javac.setClassPath(classpath);
	            javac.setDestDir(tempDirPath);
	            javac.setExtDir(extDirs);
	            javac.setSourcePath(tempDirPath);
	            javac.setSourceFiles(new String[]{sourceFile.getPath()});
	            javac.execute();
	    
	            ClassLoader parentClassLoader = pageContext != null
	                    ? pageContext.application.getClassLoader() : getClass().getClassLoader();
    			// The parent is the application's loader so the generated code can see application
    			// classes.
    			ClassLoader classLoader = new URLClassLoader(new URL[]{tempDir.toURL()}, parentClassLoader);
	            // Loading and instantiating both finish inside the try, before the finally block
	            // deletes the files.
	            Class exClass = Class.forName(className, true, classLoader);
	    
	            return (Expression) exClass.newInstance();
	        }
	        catch (Exception ex) {
	        	// A failure in writing, compiling, loading or instantiating is reported as an
	        	// ELException that carries the original expression text.
	        	throw new ELException("Cannot compile expression \""+ expression+"\"", ex);
	        }
	        finally {
	            // Files are removed before the directory because File.delete removes only an empty
	            // directory.
	            if (sourceFile != null) {
	                sourceFile.delete();
	            }
	            
	            if (classFile != null) {
	            	classFile.delete();
	            }
            
	            if (tempDir != null) {
	                tempDir.delete();
	            }
	        }
		}

    	return null;
    }

    public Object evaluate(String expression, Class expectedType, VariableResolver variableResolver, FunctionMapper functionMapper) 
    throws ELException {
        // Uses a cached compiled Expression when there is one, then runs it against the caller's
        // resolver.
        Expression ex = getExpression(expression, expectedType, functionMapper);
        return ex.evaluate(variableResolver);
    }

    private Expression getExpression(String expression, Class expectedType, FunctionMapper functionMapper) 
    throws ELException {
		ExpressionCacheKey key = new ExpressionCacheKey(expression, expectedType, functionMapper);
		Expression e = (Expression) expressionCache.lookup(key);
		if (e == null) {
			// On a miss the expression is compiled once and stored under the same key for later
			// calls.
			e = parseExpression(expression, expectedType, functionMapper);
			expressionCache.put(key, e);
		}
		return e;
    }

    static class ExpressionCacheKey {

		private final String expression;
		private final Class expectedType;
		private final FunctionMapper functionMapper;
    
		ExpressionCacheKey(String expression, Class expectedType, FunctionMapper functionMapper) {
		    this.expression = expression;
		    this.expectedType = expectedType;
		    this.functionMapper = functionMapper;
		}
    
		/**
		 * Sums the hashes of the non-null parts; a null expression throws NullPointerException
		 * here.
		 */
		public int hashCode() {
		    int hash = expression.hashCode();
		    if (expectedType != null) {
				hash += expectedType.hashCode();
		    }
		    if (functionMapper != null) {
				hash += functionMapper.hashCode();
		    }
		    return hash;
		}
    
		public boolean equals(Object other) {
		    // Keys match when all three parts are identical or equal, and a null type or mapper
		    // matches only null. For example, two keys for ${a} with Integer.class and the same
		    // mapper instance are equal.
		    ExpressionCacheKey o = (ExpressionCacheKey) other;
		    // optimized for interned strings
		    return ((expression == o.expression || expression.equals(o.expression)) &&
		            (expectedType == o.expectedType ||
		                    (expectedType != null && expectedType.equals(o.expectedType))) &&
		            (functionMapper == o.functionMapper ||
		                    (functionMapper != null && functionMapper.equals(
		                                    o.functionMapper))));
		}
    }


    public static String toUpperCase(String arg) {
    	return arg.toUpperCase();
    }

    /**
     * Compiles and runs a sample with no page context and a mapper that resolves no functions; EL
     * precedence gives 1 + 6 + 54 = 61.
     */
    public static void main(String[] args) throws Exception {
        ExpressionEvaluator evaluator = new ExpressionEvaluatorImpl(null);
        String expression = "${1 + 2 * 3 + (4 + 5) * 6}";
        System.out.println(expression + " = " + evaluator.parseExpression(expression, Integer.class, new FunctionMapper() {
            public Method resolveFunction(String prefix, String name) {
				return null;
            }
		}).evaluate(null));
    }

}
