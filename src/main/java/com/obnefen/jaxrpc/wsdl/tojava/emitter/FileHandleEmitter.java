/*
 * Same flow as the File-based emitter, but it writes through DirHandle and FileHandle objects
 * instead of java.io.File. Each valid queued class is written as its toString() text to Name.java
 * inside the package directory obtained from the output DirHandle. Invalid classes are logged and
 * skipped, and an IOException ends the loop early.
 */
package com.obnefen.jaxrpc.wsdl.tojava.emitter;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.log4j.Category;

public class FileHandleEmitter extends AbstractEmitter {
    protected DirHandle outputDir;

    private static final Category log = Category.getInstance(FileHandleEmitter.class);

    public FileHandleEmitter(DirHandle outputDir) throws IOException {
        setOutputDir(outputDir);
    }

    /**
     * Only null is rejected; nothing here checks that the directory exists or creates it.
     */
    public void setOutputDir(DirHandle outputDir) throws IOException {
        this.outputDir = outputDir;
        if (outputDir == null) {
            throw new IOException("Cannot use 'null' as output dir");
        }
    }

    public void emit() throws IOException {
        for (Iterator iter = getClassesToEmit().iterator(); iter.hasNext();) {
            ClassType element = (ClassType) iter.next();

            if (element.validate()) {
                DirHandle packageDir = prepareDirStructure(element.getPackage());

                FileHandle outputFile = packageDir.createFile(element.getName()
                        + ".java");

                OutputStream fos = null;
                PrintWriter pw = null;
                try {
                    fos = outputFile.getOutputStream();
                    pw = new PrintWriter(fos);
                    pw.println(element.toString());
                } finally {
                    // Both streams are closed even when writing fails; closing pw already closes
                    // fos.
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
     * Delegates entirely to DirHandle.createDir with the package's asDirStructure() path.
     */
    protected DirHandle prepareDirStructure(JavaPackage _package)
            throws IOException {
        return outputDir.createDir(_package.asDirStructure());
    }

}
