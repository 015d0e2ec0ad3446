/*
 * Tests DirHandleClassLoader with classes compiled once for the whole test class. buildClasses
 * writes a source file holding a public Hello and a package-private Other, compiles it with the
 * system Java compiler into a classes directory, and copies both class files and a text resource
 * into a jar. One test loads Hello from a volume opened on the directory and checks that this
 * loader defined it. The other puts a nonexistent jar ahead of the real one on the class path,
 * loads Hello and the resource from the jar, then invalidates the loader and expects loading Other
 * to fail.
 */
package com.obnefen.util.dir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirHandleClassLoaderTest {

    @TempDir
    static File tmp;
    static File classesDir;
    static File jar;

    /** Compiles demo.Hello into a classes dir and packs the same class into a jar. */
    @BeforeAll
    static void buildClasses() throws Exception {
        File src = new File(tmp, "Hello.java");
        Files.writeString(src.toPath(),
            "package demo; public class Hello { public String toString() { return \"hello\"; } }"
            + " class Other {}");
        classesDir = new File(tmp, "classes");
        classesDir.mkdirs();
        // run returns 0 when compilation succeeds; the null streams send the compiler's output to
        // the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classesDir.getPath(), src.getPath()));
        jar = new File(tmp, "hello.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("demo/Hello.class"));
            // The jar entries are copied from the compiled files, so the directory and the jar
            // hold the same bytecode.
            out.write(Files.readAllBytes(new File(classesDir, "demo/Hello.class").toPath()));
            out.putNextEntry(new JarEntry("demo/Other.class"));
            out.write(Files.readAllBytes(new File(classesDir, "demo/Other.class").toPath()));
            out.putNextEntry(new JarEntry("demo/hello.txt"));
            out.write("text".getBytes());
        }
    }

    @Test
    void loadsAClassFromADirectory() throws Exception {
        DirHandle dir = Volume.openVolume(classesDir, null).getRootDir();
        DirHandleClassLoader cl = new DirHandleClassLoader(getClass().getClassLoader(), dir);
        Class c = cl.loadClass("demo.Hello");
        // The parent loader cannot see demo.Hello, so the class must be defined by cl itself.
        assertSame(cl, c.getClassLoader());
        assertEquals("hello", c.getDeclaredConstructor().newInstance().toString());
        assertEquals(1, cl.getDirs().length);
    }

    @Test
    void loadsAClassAndAResourceFromAJarOnTheClassPath() throws Exception {
        DirHandleClassLoader cl = new DirHandleClassLoader(getClass().getClassLoader());
        // The first path names a jar that does not exist; the class must still be found in the
        // second.
        cl.appendClasspath(new File(tmp, "missing.jar").getPath() + File.pathSeparator + jar.getPath());
        Class c = cl.loadClass("demo.Hello");
        assertEquals("hello", c.getDeclaredConstructor().newInstance().toString());
        assertNotNull(cl.getResource("demo/hello.txt"));
        assertEquals("text", new String(cl.getResourceAsStream("demo/hello.txt").readAllBytes()));

        // A stopped container's loader loads nothing more.
        cl.invalidate();
        // demo.Other was never loaded before invalidate, so this load cannot be answered from a
        // class that is already loaded.
        assertThrows(ClassNotFoundException.class, () -> cl.loadClass("demo.Other"));
    }
}
