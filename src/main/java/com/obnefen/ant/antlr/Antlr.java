/*
 * Ant task that runs the ANTLR tool on one grammar file in a separate JVM, but only when the
 * generated outputs look stale. Ant calls setGrammar, setOutputdir and addFileset from the build
 * file before execute. execute scans the fileset and compares each listed file's timestamp with
 * the grammar's. If a run is needed, it starts java with a jar found relative to the project base
 * directory, copies the child's stdout and stderr to this process, and fails the build on a
 * nonzero exit.
 */
package com.obnefen.ant.antlr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

import com.obnefen.util.StreamUtil;

public class Antlr extends Task {
     File grammarFile;
     File outputDir;
     FileSet generatedFiles;
	
	public void setGrammar(File f) {
		grammarFile = f;
	}
	
	public void setOutputdir(File f) {
		outputDir = f;
	}
	
	/**
	 * Only the last fileset is kept; each call replaces the one before.
	 */
	public void addFileset(FileSet fileSet) {
		this.generatedFiles = fileSet;
	}

	public void execute() throws BuildException {
		if(!grammarFile.exists()) {
			throw new BuildException("Input file \"" + grammarFile + "\" does not exist");
		} else {
	    	boolean mustRun = false;
	    	// With no fileset, mustRun stays false and the tool never runs; a fileset that
	    	// matches no files makes it run.
	    	if(generatedFiles != null) {
	    		DirectoryScanner dirScanner = generatedFiles.getDirectoryScanner(getProject());
	    		dirScanner.scan();
	    		String[] filenames = dirScanner.getIncludedFiles();
	    		System.out.println("# included files: " + filenames.length);
	    		if(filenames.length == 0) {
	    			mustRun = true;
	    		}
	    		for(int i=0; i < filenames.length; i++) {
	    			File generatedFile = new File(generatedFiles.getDir(getProject()), filenames[i]);
	    			System.out.println("Checking " + generatedFile);
	    			if(!generatedFile.exists()) {
	    				mustRun = true;
	    				break;
	    			}
	    			// A file older than the grammar is stale: one modified at 1000 ms, with the
	    			// grammar at 2000 ms, forces a run.
	    			if(generatedFile.lastModified() < grammarFile.lastModified()) {
	    				mustRun = true;
	    				break;
	    			}
	    		}
	    	}
	    	System.out.println("mustRun: " + mustRun);
	    	if(mustRun) {
				try {
					String java_binary = System.getProperty("java.home") + File.separator
					+ "bin" + File.separator + "java";
					String antlrJar = getProject().getBaseDir() + File.separator +
					".." + File.separator + ".." + File.separator + "lib" + File.separator + "antlr-tools.jar";
					// A missing jar is only reported on stderr, and the task returns without
					// failing the build.
					if(!new File(antlrJar).exists()) {
						System.err.println("antlr jar: " + antlrJar + " does not exist");
						return;
					}
					
					Process process = Runtime.getRuntime().exec(new String[]{
							java_binary, "-cp", antlrJar,
							"antlr.Tool",
							"-o", outputDir.getPath(), grammarFile.getPath()});
					final InputStream err = process.getErrorStream();
					InputStream out = process.getInputStream();
					byte[] buf = new byte[4096];
					int l;
					// Stderr is drained on its own thread while this thread reads stdout, so a
					// full pipe cannot stall the child process.
					Thread errPump = new Thread() {
						public void run() {
							try {
								StreamUtil.copyStream(err, System.err);
							} catch(IOException ignored) {
							}
						}
					};
					errPump.start();
					while((l = out.read(buf)) != -1) {
						System.out.write(buf, 0, l);
					}
					// Joining first makes sure all of stderr is copied before the exit status is
					// checked.
					errPump.join();
					process.waitFor();
					int status = process.exitValue();
					if(status != 0) {
						throw new BuildException("Antlr failed");
					}
				} catch(Error er) {
					er.printStackTrace();
					throw new BuildException(er);
				} catch(Exception e) {
					e.printStackTrace();
					throw new BuildException(e);
				}
	    	}
		}
    }

}
