package com.obnefen.eas.toolcommands.javac;

import com.obnefen.eas.util.JavaCompilerDriver;

import java.io.Writer;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Runs the JDK's own compiler in this JVM (javax.tools). The compiler is looked up once and
 * kept until clearStaticRef releases it.
 */
public class SunJavac implements JavaCompilerDriver {

    private static JavaCompiler compiler;

    protected Writer out;

    /**
     * @param out receives the messages of the compiler
     */
    public SunJavac(Writer out) {
        this.out = out;
    }

    public boolean compile(String[] args) {
        JavaCompiler javac = getCompiler();
        if (javac == null) {
            throw new IllegalStateException("No Java compiler in this runtime; a JDK is needed");
        }
        return javac.getTask(out, null, null, java.util.Arrays.asList(args), null, null).call().booleanValue();
    }

    private static synchronized JavaCompiler getCompiler() {
        if (compiler == null) {
            compiler = ToolProvider.getSystemJavaCompiler();
        }
        return compiler;
    }

    /**
     * Drops the compiler, so the memory it holds can be reclaimed.
     */
    public static synchronized void clearStaticRef() {
        compiler = null;
    }
}
