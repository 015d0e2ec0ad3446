package com.obnefen.eas.naming.protocol.ior;

import com.obnefen.eas.naming.CORBAURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler returns a CORBA connection based on an IOR URL.
 */
public class Handler extends URLStreamHandler {
	/**
	 * Each URL handled here gets a new CORBAURLConnection wrapping that URL.
	 */
	protected URLConnection openConnection(URL u) throws IOException {
		return new CORBAURLConnection(u);
	}
}
