package com.obnefen.eas.toolcommands.javac;

import com.obnefen.eas.util.JavaCompilerDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        boolean ok = javac.run(null, messages, messages, args) == 0;
        try {
            out.write(messages.toString());
            out.flush();
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
        return ok;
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
