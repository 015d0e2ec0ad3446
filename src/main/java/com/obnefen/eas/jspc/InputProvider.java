/*
 * Opens an input stream for a URI relative to a base directory.
 */
package com.obnefen.eas.jspc;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface InputProvider {
	InputStream open(String uri, String baseDir) throws FileNotFoundException;
}
