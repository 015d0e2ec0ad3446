/*
 * Writes the contents of an archive, opened as a directory tree through Volume, into a new zip
 * file at the output path. execute passes the configured files to export, which opens the input's
 * root directory and hands it to zip. validate should run first, since export dereferences the
 * input file. zip walks directories recursively; nested archives, recognized by name suffix, are
 * written as zip streams embedded in a single parent entry, so the output keeps the nesting of the
 * input.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.tools.ArchiveExportCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.StreamUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Handle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveExportCommandImpl extends AbstractManagementCommand implements ArchiveExportCommand {

	/**
	 * Suffixes, compared case-sensitively, whose directories are written back as nested archives
	 * rather than as plain folders.
	 */
	private final static HashSet zipSuffixes = new HashSet();

	/**
	 * Subset of zipSuffixes that is written with JarOutputStream instead of a plain
	 * ZipOutputStream.
	 */
	private final static HashSet jarSuffixes;

	static {

		zipSuffixes.add("zip");
		zipSuffixes.add("war");
		zipSuffixes.add("jar");
		zipSuffixes.add("rar");
		zipSuffixes.add("ear");

		jarSuffixes = new HashSet();
		jarSuffixes.add("jar");
		jarSuffixes.add("rar");
		jarSuffixes.add("ear");
	}

	/**
	 * File name of the file to export
	 */
	protected File inputFile;

	/**
	 * Name of the file to be output
	 */
	protected File outputFile;

	public ArchiveExportCommandImpl() {

		super();
	}

	public void execute() throws Exception {

		export(inputFile, outputFile);
	}

	public boolean validate() {

		if (getInputFile() == null) {

			commandLog.error("Input file not specified");
			return false;
		}

		if (getOutputFile() == null) {

			commandLog.error("Output file not specified");
			return false;
		}
		
		return true;
	}
	
	/**
	 * I/O failures are logged, not rethrown, so the caller sees a normal return even when the
	 * export failed.
	 */
	protected void export(File inputFile, File outputFile) {

		DirHandle root = null;

		ZipOutputStream zout = null;

		try {

			inputFile = inputFile.getAbsoluteFile();

			if (!inputFile.exists()) {

				commandLog.error("Archive \"" + inputFile + "\" does not exist");
				return;
			}

			root = Volume.openVolume(inputFile, null).getRootDir();

			// now zip the file out

			if (inputFile != null) {

				zout = new ZipOutputStream(new FileOutputStream(outputFile));

				zip(zout, root, "");
			}

			else
				commandLog.error("No archive specified");
		}

		catch (IOException e) {

			commandLog.error("archive export failed", e);
		}

		finally {

			// Closing writes the zip central directory; without it the output file cannot be read
			// as a zip.
			if (zout != null) {

				try {
					zout.close();
				}

				catch (IOException e) {
					commandLog.error("archive export failed", e);
				}

			}
		}
	}

	private boolean isZip(DirHandle d) {

		String name = d.getName();

		// The suffix is the text after the last dot: "app.war" gives idx 3 and "war", which is
		// listed; a name with no dot gives -1 and false.
		int idx = name.lastIndexOf('.');

		if (idx == -1 || idx >= name.length()) return false;

		return zipSuffixes.contains(name.substring(idx + 1));
	}

	private boolean isJar(DirHandle d) {

		String name = d.getName();

		int idx = name.lastIndexOf('.');

		if (idx == -1 || idx >= name.length()) return false;

		return jarSuffixes.contains(name.substring(idx + 1));
	}

	/**
	 * curPrefix is the entry path of dh inside the current zip: empty at an archive root,
	 * otherwise ending in '/'.
	 */
	protected void zip(ZipOutputStream zout, DirHandle dh, String curPrefix) throws IOException {

		String[] entries = dh.list();

		for (int i = 0; i < entries.length; i++) {

			Handle h = dh.open(entries[i]);

			if (h.isDirectory()) {

				DirHandle dh2 = (DirHandle) h;

				// if dh2 is a zip, add it as a zip file to the current zip

				if (isZip(dh2)) {

					// The nested archive becomes one entry of its parent, whose bytes are the
					// inner zip stream built below.
					ZipEntry ze = new ZipEntry(curPrefix + entries[i]);

					zout.putNextEntry(ze);
					ZipOutputStream zout2 = null;

					if (isJar(dh2)) {

						FileHandle manifest = dh2.openFile("META-INF/MANIFEST.MF");

						manifest = null; // the archived manifest is not used

						if (manifest != null) {

							Manifest man = new Manifest(manifest.getInputStream());

							zout2 = new JarOutputStream(zout, man);
						}

						else {

							zout2 = new JarOutputStream(zout);
						}
					}

					else {

						zout2 = new ZipOutputStream(zout);
					}

					try {

						// Entries of the nested archive start again from an empty prefix, because
						// paths inside it are relative to its own root.
						zip(zout2, dh2, "");
					}

					finally {

						// finish writes the inner central directory into the parent entry without
						// closing the parent stream, which close would do.
						zout2.finish();
					}
				}

				else {

					// A trailing slash marks a directory entry; for example, "lib" under prefix
					// "WEB-INF/" gives "WEB-INF/lib/", which also prefixes everything below it.
					String thisPrefix = curPrefix + entries[i] + '/';

					ZipEntry ze = new ZipEntry(thisPrefix);

					zout.putNextEntry(ze);
					zip(zout, dh2, thisPrefix);
				}
			}

			else {

				FileHandle fh = (FileHandle) h;

				ZipEntry ze = new ZipEntry(curPrefix + entries[i]);
				ze.setTime(fh.getLastModified());

				zout.putNextEntry(ze);

				InputStream fin = fh.getInputStream();

				try {
					StreamUtil.copyStream(fin, zout);
				}

				finally {
					fin.close();
				}
			}
		}
	}

	public File getInputFile() {
		
		return inputFile;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Export reads and writes local files only, so no management bean is needed.
	 */
	public boolean requiresManagementEJB() {
		
		return false;
	}
}
