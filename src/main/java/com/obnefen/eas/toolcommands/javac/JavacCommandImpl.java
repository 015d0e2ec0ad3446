/*
 * Turns the fields set by the caller into a javac argument list: each option whose value is set,
 * then -proc:none, -nowarn if requested, then the source files. The list is handed to SunJavac,
 * whose messages are collected in a StringWriter. The compiler's boolean result decides whether
 * that text is logged as an error followed by an exception, or as a warning. execute reads
 * sourceFiles without a null check, so it relies on validate having passed.
 */
package com.obnefen.eas.toolcommands.javac;

import com.obnefen.eas.api.tools.JavacCommand;
import com.obnefen.eas.api.tools.ManagementCommandLog;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Log4jManagementCommandLog;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Compiles Java source files with the compiler of the running JDK. The compiler's messages go
 * to the command log (log4j when none is set): as errors if the compilation fails, else as
 * warnings. A failed compilation throws.
 */
public class JavacCommandImpl extends AbstractManagementCommand implements JavacCommand {

    /**
     * Used only when no command log has been set.
     */
    private static final Category log = Category.getInstance(JavacCommandImpl.class.getName());

    protected String classPath;
    protected String destDir;
    protected String encoding;
    protected String extDir;
    protected boolean noWarn;
    protected String sourcePath;
    /**
     * One value drives both -source and -target. It has a setter but no getter.
     */
    protected String sourceVersion;
    protected String[] sourceFiles;

    public void execute() throws Exception {
        // The fallback is built per call and is not stored, so commandLog stays null.
        ManagementCommandLog out = commandLog != null ? commandLog : new Log4jManagementCommandLog(log);
        List args = new ArrayList();
        addOption(args, "-classpath", classPath);
        addOption(args, "-d", destDir);
        addOption(args, "-encoding", encoding);
        addOption(args, "-extdirs", extDir);
        addOption(args, "-sourcepath", sourcePath);
        // With sourceVersion "1.4", both "-source 1.4" and "-target 1.4" are passed; when it is
        // unset, neither option appears.
        addOption(args, "-source", sourceVersion);
        addOption(args, "-target", sourceVersion);
        // No annotation processing: processors that jars on the class path bring are not run.
        args.add("-proc:none");
        if (noWarn) {
            args.add("-nowarn");
        }
        // Files come after all options. A null array throws NullPointerException here, which is
        // why validate rejects it.
        for (int i = 0; i < sourceFiles.length; i++) {
            args.add(sourceFiles[i]);
        }
        StringWriter messages = new StringWriter();
        boolean ok = new SunJavac(messages).compile((String[]) args.toArray(new String[0]));
        // Trimming makes output that is only whitespace count as empty, so a clean compilation
        // logs nothing.
        String text = messages.toString().trim();
        if (!ok) {
            out.error(text);
            // The compiler's text has already gone to the log. The exception carries only the file
            // count: 3 files give "Compilation failed: 3 source file(s)".
            throw new Exception("Compilation failed: " + sourceFiles.length + " source file(s)");
        }
        // A successful compilation that still printed something is logged as a warning.
        if (text.length() > 0) {
            out.warn(text);
        }
    }

    /**
     * The pair is added only when the value is non-null and non-empty: an encoding of "" adds
     * neither "-encoding" nor a value.
     */
    private static void addOption(List args, String option, String value) {
        if (value != null && value.length() > 0) {
            args.add(option);
            args.add(value);
        }
    }

    /**
     * An empty array is rejected as well as null, so a compilation always has at least one source
     * file.
     */
    public boolean validate() {
        return sourceFiles != null && sourceFiles.length > 0;
    }

    public boolean requiresManagementEJB() {
        return false;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getExtDir() {
        return extDir;
    }

    public void setExtDir(String extDir) {
        this.extDir = extDir;
    }

    public boolean isNoWarn() {
        return noWarn;
    }

    public void setNoWarn(boolean noWarn) {
        this.noWarn = noWarn;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String[] getSourceFiles() {
        return sourceFiles;
    }

    public void setSourceFiles(String[] sourceFiles) {
        this.sourceFiles = sourceFiles;
    }
}
