/*
 * Feeds a parser with a WSDL file from disk and its imports. The base URI is the file's absolute
 * file: URL. Imports resolve by java.net.URL rules against the parent location the parser passes,
 * and each resolved location is remembered and then opened through the base class, which tracks
 * the streams for close().
 */
package com.obnefen.jaxrpc.util.locator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;

/**
 * Reads a WSDL file from the file system; relative imports are resolved against the file: URL of
 * the importing document.
 */
public class FileLocator extends AbstractLocator {
    private static final Category log = Category.getInstance(FileLocator.class.getName());

    protected File file;

    public FileLocator(File file) {
        this.file = file;
    }

    public InputSource getBaseInputSource() {
        try {
            // FileNotFoundException is an IOException, so a missing file is logged and gives null.
            return createInputSource(new FileInputStream(file), getBaseURI());
        } catch (IOException e) {
            log.error("Could not read WSDL file " + file + ": " + e);
            return null;
        }
    }

    public String getBaseURI() {
        return file.getAbsoluteFile().toURI().toString();
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        try {
            // For example, parent file:/w/a.wsdl with import ../x/b.xsd gives file:/x/b.xsd; an
            // absolute import URL replaces the parent entirely.
            String location = new URL(new URL(parentLocation), importLocation).toString();
            latestImportURI = location;
            // openURL returns null when it cannot read the location, and createInputSource passes
            // that null through.
            return createInputSource(openURL(location), location);
        } catch (IOException e) {
            log.error("Could not resolve " + importLocation + " against " + parentLocation + ": " + e);
            return null;
        }
    }

    public boolean baseInputSourceExists() {
        // False for a directory or a missing path, so only a regular file counts.
        return file.isFile();
    }
}
