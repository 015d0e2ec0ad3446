/*
 * Serves files from the web application's root directory for direct, forwarded and included
 * requests. doGet builds a path from the servlet path and path info (or their include attributes)
 * and rejects paths holding "..", "//" or, where the platform separator is a backslash, any
 * backslash. It then streams the file through loadFile, or hands directories and missing files to
 * handleWelcomeFilelist. loadFile answers conditional requests with 304 using a DateInfo per
 * modification time, which yields both a quoted hex ETag and a GMT Last-Modified value. The date
 * format and the two DateInfo caches live on the servlet instance and are shared by all its
 * requests.
 */
package com.obnefen.eas.web.servlet;

import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.util.StreamUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Handle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * A servlet to serve static files from the WAR or other sources.
 *
 */
public class FileServlet
    extends HttpServlet
    implements SingleThreadModel
{
    private final static Category log = Category.getInstance(FileServlet.class);

    /**
     * Created lazily by getDateFormat and shared by every DateInfo; SimpleDateFormat keeps mutable
     * state, so this sharing depends on the container running one request at a time per instance,
     * as SingleThreadModel asks.
     */
    DateFormat dateFormat;

    public void doPost(HttpServletRequest req, HttpServletResponse res)
                        throws ServletException, IOException
    {
        // POST is served exactly like GET.
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        	throws ServletException, IOException
    {
        String uri;
        String pathInfo;
        String servletPath;

        String path = null;

        boolean preferWriter = false;

        // During an include the container describes the included target in javax.servlet.include.*
        // attributes, while getPathInfo and getServletPath still describe the including request,
        // so the file path comes from the attributes and the including path decides preferWriter.
        String include_uri = (String)req.getAttribute("javax.servlet.include.request_uri");
        if (include_uri != null)
        {
            pathInfo = (String)req.getAttribute("javax.servlet.include.path_info");
            servletPath = (String)req.getAttribute("javax.servlet.include.servlet_path");
            String sPath = req.getPathInfo();
            String sServlet = req.getServletPath();
            uri = include_uri;
            // A JSP includer writes through the response Writer, so the copy tries the Writer
            // first; only path info is checked when it is non-null, and the servlet path only when
            // path info is null.
            if (sPath != null)
            {
                if (sPath.endsWith(".jsp"))
                    preferWriter = true;
            }
            else if (sServlet != null)
            {
                if (sServlet.endsWith(".jsp"))
                    preferWriter = true;
            }
        }
        else
        {
            uri = req.getRequestURI();
            pathInfo = req.getPathInfo();
            servletPath = req.getServletPath();
        }

        // Without this, a null path info would be concatenated as the text "null".
        if (pathInfo == null) {
            pathInfo = "";
        }

        // Example: servlet path "/static" and path info "/a.css" give "/static/a.css".
        if (servletPath != null) {
            path = servletPath + pathInfo;
        }
        else {
            path = pathInfo;
        }

        if (log.isDebugEnabled()) {
            log.debug("doGet, uri: " + req.getRequestURI() + ", servletPath: " + servletPath + ", pathInfo: " + pathInfo + ", path: " + path);
        }

        // Prevent reading files outside this webapp
        if (!(path.indexOf("..") == -1
                && path.indexOf("//") == -1
                && (File.separatorChar != '\\' || path.indexOf('\\') == -1)))
        {
            // The check matches anywhere in the path, so a name such as "a..b" is also refused;
            // backslashes pass where the separator is '/'.
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The leading slash is removed so the path is relative to the root directory, e.g.
        // "/static/a.css" becomes "static/a.css".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        Handle handle;
        // A trailing slash names a directory, so no file is opened; a null from openFile also
        // falls through to the welcome-file handling.
        if (path.endsWith("/"))
            handle = null;
        else
            handle = ((WebConApplication)getServletContext()).getRootDir().openFile(path);

        if (handle != null)
            loadFile((FileHandle)handle, req, res, preferWriter);
        else
        {
            // true means a redirect, forward or include already answered the request; otherwise
            // the result is 404.
            boolean directedToWelcomeFile = handleWelcomeFilelist(path, req, res);
            if(!directedToWelcomeFile)
            {
            	res.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
        }
    }

    /**
     * Copies the file into the response, first answering 304 for matching conditional requests and
     * setting type, caching and length headers only when the response is not an include.
     */
    protected void loadFile(FileHandle file, HttpServletRequest req, HttpServletResponse res, boolean preferWriter)
        throws IOException
    {
        // Generate or retrieve ETag and Last-Modified info
        long lastModified = file.getLastModified();
        // DateInfo objects are cached per timestamp, so an unchanged file reuses its formatted
        // date and ETag across requests.
        DateInfo lastModifiedInfo = longToDateInfo(lastModified);

        // Returning HTTP 304 not allowed if the request gives us the file to be included in the current response (i.e. nested)
        boolean nestedRequest = isNestedRequest(req);
        if (!nestedRequest) {
	        // Check for a conditional GET request (i.e. request for a 304 response instead of the actual file)
	        String inmTag = req.getHeader("If-None-Match");
	        // When If-None-Match is present it alone decides, and If-Modified-Since is ignored
	        // even if the tag does not match.
	        if (inmTag != null ? eTagMatches(inmTag, lastModifiedInfo) : isUpToDate(req, lastModifiedInfo)) {
	            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	            return;
	        }
        }

        // Do not prepare the headers if they'll be ignored anyway (i.e. when included)
        boolean included = isIncludedRequest(req);
        // An included response's headers belong to the including resource, so none are set here.
        if (!included) {
            String mimetype = getServletContext().getMimeType(file.getName());
            if (mimetype != null) {
                res.setContentType(mimetype);
            }
            try {
            	if (!nestedRequest) {
	                // Set the caching headers
	                res.setHeader("ETag", lastModifiedInfo.getETag());
	                res.setHeader("Last-Modified", lastModifiedInfo.getHeaderDate());
            	}

            	if (log.isDebugEnabled())
            	{
            		log.debug("Setting content length: " + (int) file.getSize());
            	}
                // The size is cast to int; a size of zero leaves Content-Length unset and the body
                // length open.
                int contentLength = (int)file.getSize();
                if (contentLength != 0) {
                    res.setContentLength(contentLength);
                }
            }
            catch (IOException ex) {
                // A failure here only drops headers; the body is still copied below.
                log.warn("failed to call getLastModified", ex);
            }
        }

        InputStream is = null;
        OutputStream os = null;
        Reader reader = null;
        try
        {
            is = file.getInputStream();

            // A response gives either its Writer or its OutputStream, and asking for the other
            // throws IllegalStateException, so each branch falls back to the other one; the reader
            // uses the platform default charset.
            if (preferWriter)
            {
                try
                {
                    Writer writer = res.getWriter();
                    reader = new InputStreamReader(is);
                    StreamUtil.copyStream(reader, writer);
                }
                catch (IllegalStateException ise)
                {
                    os = res.getOutputStream();
                    StreamUtil.copyStream(is, os);
                }
            }
            else
            {
                try
                {
                    os = res.getOutputStream();
                    StreamUtil.copyStream(is, os);
                }
                catch (IllegalStateException e)
                {
                    Writer writer = res.getWriter();
                    reader = new InputStreamReader(is);
                    StreamUtil.copyStream(reader, writer);
                }
            }
        }
        catch (UnsupportedEncodingException uee)
        {
            log.error( "FileServlet", uee);
        }
        catch (IOException ioe)
        {
            // Copy failures are logged at debug level only and the response is left as written so
            // far.
            log.debug( "FileServlet", ioe);
        }
        finally
        {
            // Only the reader and input stream are closed; the response stream stays open for the
            // container.
            try { if (reader != null) reader.close(); }
            catch (IOException e) {}

            try { if (is != null) is.close(); }
            catch (IOException e) {}
        }
    }

    /**
     * True when If-Modified-Since is not before the file time; an unparsable header yields time 0
     * from DateInfo, which counts only for a file time of 0 or less.
     */
    private boolean isUpToDate(HttpServletRequest req, DateInfo lastModifiedInfo) {
    	long ifModifiedSince = getDateHeader(req, "If-Modified-Since");
        if (ifModifiedSince != -1) {
            // The header date has whole seconds only
            long lastModified = lastModifiedInfo.getTime() / 1000 * 1000;
            // Last modified time supplied by client is not before the last modified time on file
            if (ifModifiedSince >= lastModified) {
                if (log.isDebugEnabled()) {
                    log.debug("If-Modified-Since precondition failed - file not modified since " + new Date(ifModifiedSince));
                }
                return true;
            }
        }
		return false;
	}

	private boolean eTagMatches(String inmTag, DateInfo lastModifiedInfo) {
		// Matches a bare or quoted "*" or the exact quoted hex ETag; a header listing several tags
		// is compared as one string.
		if (inmTag.equals("*") || inmTag.equals("\"*\"") || inmTag.equals(lastModifiedInfo.getETag())) {
			if (log.isDebugEnabled()) {
				log.debug("If-None-Match precondition failed - found matching ETag \"" + inmTag + "\"");
			}
			return true;
		}
		return false;
	}

	/**
	 * A request is direct when path info is non-empty and ends the request URI, e.g. URI
	 * "/app/static/a.css" with path info "/a.css"; with null path info, as under an extension
	 * mapping, it is always treated as nested, so no 304 or caching headers are sent.
	 */
	protected boolean isNestedRequest(HttpServletRequest req)
	{
		String uri = req.getRequestURI();
		String pathInfo = req.getPathInfo();

		// When pathInfo is longer than 0 characters and is the suffix of the requestURI then this is a direct request. Not nested.
		if ((pathInfo != null) && (pathInfo.length() > 0) && (uri.endsWith(pathInfo))) {
			return false;
		} else {
			return true;
		}
	}

    protected boolean isIncludedRequest(HttpServletRequest req) {
        return req.getAttribute( "javax.servlet.include.request_uri") != null;
    }

    /**
     * Sorts the caller's array in place and appends a slash to uri so each link is uri followed by
     * the entry name.
     */
    protected void listDirectory( String[] list,
                                  String uri,
                                  HttpServletResponse res) throws IOException
    {
        res.setContentType("text/html");
        Arrays.sort( list );
        PrintWriter pw = res.getWriter();
        if (!uri.endsWith("/"))
        	uri = uri + "/";
        pw.println("<HTML><BODY><H1>Listing of " + uri + "</H1><P>");
        for (int n=0; n<list.length; n++)
        {
            pw.print("<A HREF=\"" + uri + list[n] + "\">");
            pw.print(list[n]);
            pw.print("</A><BR>");
        }
        pw.println("</BODY></HTML>");
    }

    /**
     * Returns true once the response is answered: a path without a trailing slash is redirected to
     * the slashed form (the empty path to the context root, a directory to its URI), and a slashed
     * path dispatches to the first existing welcome file in list order.
     */
    boolean handleWelcomeFilelist(String localURI, HttpServletRequest req, HttpServletResponse res) throws ServletException
    {
        if (log.isDebugEnabled())
            log.debug("handleWelcomeFilelist: [" + localURI + "]");

        try
        {
        	WebConApplication webApp = (WebConApplication)getServletContext();

            String[] welcomeFiles = webApp.getWelcomeFiles();
            DirHandle dir = webApp.getRootDir();

            // Example: "/app/docs" naming a directory redirects to "/app/docs/", so relative links
            // in the welcome page resolve inside it.
            if (!req.getRequestURI().endsWith("/"))
            {
                if ("".equals(localURI))
                {
                    res.sendRedirect(webApp.getContextRoot() + "/");
                    return true;
                }
                else
                {
                    Handle handle = dir.open(localURI);
                    if (handle != null && handle.isDirectory())
                    {
                        res.sendRedirect(req.getRequestURI() + "/");
                        return true;
                    }
                }
            }
            else
            {
                String uri = localURI;

                if (!uri.startsWith("/"))
                    uri = "/" + uri;

                if (!uri.endsWith("/"))
                    uri = uri + "/";

                // Example: local path "docs" and welcome file "index.html" try "/docs/index.html".
                for (int i = 0; i < welcomeFiles.length; i++)
                {
                    String welcomeFile = uri + welcomeFiles[i];

                    // getResource checks that the welcome file exists before a dispatcher is
                    // requested.
                    URL url = getServletContext().getResource(welcomeFile);

                    RequestDispatcher disp = null;

                    if (url != null)
                        disp = req.getRequestDispatcher(welcomeFile);

                    if (disp != null)
                    {
                        if (log.isDebugEnabled())
                            log.debug("Redirecting to welcome file: " + welcomeFile);

                        // forward/include the request targeting a welcome file.

                        String includedPath = (String)req.getAttribute("javax.servlet.include.request_uri");

                        // Within an include the welcome file is included as well, so it writes
                        // into the including response instead of replacing it.
                        if (includedPath == null)
                        	disp.forward(req, res);
                        else
                        	disp.include(req, res);

                        return true;
                    }
                    if (log.isDebugEnabled())
                        log.debug("Welcome file: " + welcomeFile + " does not exist");
                }
            }
        }
        catch(MalformedURLException mue)
        {
            // Errors are logged and false is returned, so doGet answers 404.
            log.error("Malformed URL", mue);
        }
        catch(IOException ioe)
        {
            log.error("Error redirecting to welcome file", ioe);
        }

        return false;
    }

    private DateFormat getDateFormat() {
    	if (dateFormat==null) {
	    	dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	}
    	return dateFormat;
    }

    /**
     * Built from either a millisecond time or a header string; the missing form, and the ETag, are
     * derived on first use and kept.
     */
    class DateInfo
    {
    	String header;
    	long time;
    	String etag;

    	DateInfo(long time) {
    		this.time = time;
    	}

		/**
		 * If parsing fails, time keeps its default of 0.
		 */
		DateInfo(String dateHeader) {
			this.header = dateHeader;
			try {
				Date date = getDateFormat().parse(dateHeader);
				this.time = date.getTime();
			} catch (Exception ex) {
				log.warn("Could not parse date header: \"" + dateHeader + "\"", ex);
			}
		}

		String getHeaderDate() {
			if (header==null) {
				header = getDateFormat().format(new Date(time));
			}
			return header;
		}

		/**
		 * The ETag is the time in hex between quotes, e.g. 255 ms gives "\"ff\"".
		 */
		String getETag() {
			if (etag==null) {
				StringBuffer sb = new StringBuffer();
				sb.append('"');
				sb.append(Long.toHexString(time));
				sb.append('"');
				this.etag = sb.toString();
			}
			return etag;
		}

		long getTime() {
			return time;
		}
    }

    /**
     * One entry is kept per distinct modification time for the life of the servlet instance.
     */
    DateInfo longToDateInfo(long time) {
    	Long longTime = new Long(time);
    	DateInfo di = (DateInfo)longToDateInfo.get(longTime);
    	if (di==null) {
    		di = new DateInfo(time);
    		longToDateInfo.put(longTime, di);
    	}
    	return di;
    }

    DateInfo stringToDateInfo(String dateHeader) {
    	DateInfo info = (DateInfo)stringToDateInfo.get(dateHeader);
    	if (info==null) {
    		info = new DateInfo(dateHeader);
    		// The map is cleared before each insert, so it holds only the most recent header
    		// string.
    		stringToDateInfo.clear();
    		stringToDateInfo.put(dateHeader, info);
    	}
    	return info;
    }

    final HashMap stringToDateInfo = new HashMap();
    final HashMap longToDateInfo = new HashMap();

	/**
	 * Returns -1 when the header is absent, otherwise the parsed time in milliseconds, or 0 if it
	 * could not be parsed.
	 */
	long getDateHeader(HttpServletRequest req, String name) {
		String headerVal = req.getHeader(name);
		if (headerVal==null)
			return -1;
		DateInfo info = stringToDateInfo(headerVal);
		return info.getTime();
	}
}
