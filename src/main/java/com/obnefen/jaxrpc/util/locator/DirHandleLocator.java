/*
 * Supplies parser input for a WSDL base file and its imports out of a DirHandle. Relative import
 * locations are resolved against the importer's directory and normalized, while absolute locations
 * are either kept or resolved by URI rules. Each resolved location is recorded as the latest
 * import URI before it is opened. open chooses between reading a URL and looking the path up in
 * the directory, and it registers every stream it hands out with the base class so close() can
 * close it.
 */
package com.obnefen.jaxrpc.util.locator;

import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;

/**
 * Reads a WSDL file from an archive or module directory. The URIs are paths relative to the
 * directory (e.g. WEB-INF/wsdl/Calc.wsdl), so relative imports stay inside it; absolute URLs are
 * read directly.
 */
public class DirHandleLocator extends AbstractLocator {
    private static final Category log = Category.getInstance(DirHandleLocator.class.getName());

    protected DirHandle dirHandle;

    protected String wsdlFile;

    public DirHandleLocator(DirHandle dirHandle, String wsdlFile) {
        this.dirHandle = dirHandle;
        this.wsdlFile = wsdlFile;
    }

    public InputSource getBaseInputSource() {
        return open(wsdlFile);
    }

    public String getBaseURI() {
        return wsdlFile;
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        String location = importLocation;
        if (!isAbsoluteURL(importLocation)) {
            // "WEB-INF/wsdl/a.wsdl" and "../xsd/b.xsd" give "WEB-INF/xsd/b.xsd"
            String parentDir = parentLocation == null ? "" : parentLocation.substring(0, parentLocation.lastIndexOf('/') + 1);
            try {
                // A parent without a slash, such as Calc.wsdl, gives an empty directory because
                // lastIndexOf returns -1. With an absolute parent, URI.resolve handles the import.
                // Otherwise normalize drops dot segments, so a/b/../c.xsd becomes a/c.xsd.
                location = parentLocation != null && isAbsoluteURL(parentLocation)
                        ? new URI(parentLocation).resolve(new URI(importLocation)).toString()
                        : new URI(null, null, parentDir + importLocation, null).normalize().getPath();
            } catch (URISyntaxException e) {
                // When the combined string is not a valid URI, it is used as plain concatenation
                // without normalizing.
                location = parentDir + importLocation;
            }
        }
        // Recorded even when the open below fails, so getLatestImportURI reports the last location
        // attempted.
        latestImportURI = location;
        return open(location);
    }

    public boolean baseInputSourceExists() {
        // True only when a handle is set and that handle finds the base file.
        return dirHandle != null && dirHandle.openFile(wsdlFile) != null;
    }

    protected InputSource open(String location) {
        if (isAbsoluteURL(location))
            return createInputSource(openURL(location), location);
        // This needs a non-null dirHandle; unlike baseInputSourceExists, no null check is made
        // here for relative locations.
        FileHandle fileHandle = dirHandle.openFile(location);
        if (fileHandle == null) {
            log.error("Could not find " + location + " in " + dirHandle);
            // The error is only logged; the null return tells the caller that the document is
            // unavailable.
            return null;
        }
        try {
            return createInputSource(fileHandle.getInputStream(), location);
        } catch (IOException e) {
            log.error("Could not read " + location + " in " + dirHandle + ": " + e);
            return null;
        }
    }
}
