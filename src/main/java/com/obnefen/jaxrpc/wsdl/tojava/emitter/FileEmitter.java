/*
 * Writes each queued class to its own file under a local output directory. The constructor needs
 * the directory and creates it if it is absent. emit() then walks the queue in insertion order,
 * gets a package subdirectory for each class from prepareDirStructure, and writes the class's
 * toString() text into Name.java there. Classes that fail validate() are logged as errors and
 * skipped.
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.log4j.Category;

public class FileEmitter extends AbstractEmitter {
    protected File outputDir;

    private static final Category log = Category.getInstance(FileEmitter.class);

    public FileEmitter(File outputDir) throws IOException {
        setOutputDir(outputDir);
    }

    /**
     * A null directory is rejected with IOException. A missing one is created along with its
     * parents, and if that fails an IOException is raised too.
     */
    public void setOutputDir(File outputDir) throws IOException {
        this.outputDir = outputDir;
        if (outputDir == null) {
            throw new IOException("Cannot use 'null' as output dir");
        } else if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new IOException("The output dir: " + outputDir.getName()
                        + " does not exist and cannot be created");
            }
        }
    }

    public void emit() throws IOException {
        for (Iterator iter = getClassesToEmit().iterator(); iter.hasNext();) {
            ClassType element = (ClassType) iter.next();

            // An IOException for one class propagates out of the loop, so the classes after it are
            // not written; invalid classes do not stop the loop.
            if (element.validate()) {
                File packageDir = prepareDirStructure(element.getPackage());

                File outputFile = new File(packageDir, element.getName()
                        + ".java");

                FileOutputStream fos = null;
                PrintWriter pw = null;
                // PrintWriter keeps write errors for checkError() instead of throwing them; the
                // finally block closes both streams even if writing fails, and closing pw also
                // closes fos.
                try {
                    fos = new FileOutputStream(outputFile);
                    pw = new PrintWriter(fos);
                    pw.println(element.toString());
                } finally {
                    if (pw != null)
                        pw.close();
                    if (fos != null)
                        fos.close();
                }
            } else {
                log.error(element.getValidateErrorMessage());
            }
        }
    }

    /**
     * Resolves the package's asDirStructure() path under outputDir and creates any missing
     * directories, raising IOException if they cannot be made.
     */
    protected File prepareDirStructure(JavaPackage _package) throws IOException {
        File packageDir = new File(outputDir, _package.asDirStructure());
        if (!packageDir.exists()) {
            if (!packageDir.mkdirs()) {
                throw new IOException("Could not create directory: "
                        + packageDir.getAbsolutePath());
            }
        }
        return packageDir;
    }

}
