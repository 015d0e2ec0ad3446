package com.obnefen.jaxrpc.util.locator;

import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;

/**
 * Reads a WSDL document from an http(s) URL, and its imports relative to it. Each document is
 * downloaded into the cache directory (cacheDir/host_port/path) and read from there; when a
 * download fails, a copy cached earlier is used.
 */
public class HTTPCacheLocator extends AbstractLocator {
    private static final Category log = Category.getInstance(HTTPCacheLocator.class.getName());

    protected File cacheDir;

    protected String url;

    /**
     * When false, the downloaded files are removed when the VM exits.
     */
    protected boolean keepFiles;

    public HTTPCacheLocator(File cacheDir, String url, boolean keepFiles) {
        this.cacheDir = cacheDir;
        this.url = url;
        this.keepFiles = keepFiles;
    }

    /**
     * Caches in the directory of the handle (e.g. an application root) and keeps the files.
     */
    public HTTPCacheLocator(DirHandle cacheDirHandle, String url) {
        this(getDir(cacheDirHandle), url, true);
    }

    public InputSource getBaseInputSource() {
        return open(url);
    }

    public String getBaseURI() {
        return url;
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        try {
            String location = new URL(new URL(parentLocation), importLocation).toString();
            latestImportURI = location;
            return open(location);
        } catch (IOException e) {
            log.error("Could not resolve " + importLocation + " against " + parentLocation + ": " + e);
            return null;
        }
    }

    public boolean baseInputSourceExists() {
        return fetch(url) != null;
    }

    protected InputSource open(String location) {
        File cached = fetch(location);
        if (cached == null)
            return null;
        try {
            return createInputSource(new FileInputStream(cached), location);
        } catch (IOException e) {
            log.error("Could not read cached copy " + cached + ": " + e);
            return null;
        }
    }

    /**
     * Downloads the document into the cache. Returns the cache file, or null when there is
     * neither a download nor an earlier copy.
     */
    protected File fetch(String location) {
        File cached;
        try {
            URL u = new URL(location);
            if ("file".equals(u.getProtocol()))
                return new File(u.getPath());
            String path = u.getPath();
            if (path.length() == 0 || path.endsWith("/"))
                path = path + "index.wsdl";
            if (u.getQuery() != null)
                path = path + "_" + u.getQuery().replace('/', '_').replace('=', '_').replace('&', '_');
            String hostDir = u.getPort() == -1 ? u.getHost() : u.getHost() + "_" + u.getPort();
            cached = new File(new File(cacheDir, hostDir), path);
            String root = cacheDir.getCanonicalPath() + File.separator;
            if (!cached.getCanonicalPath().startsWith(root)) {
                log.error("Location maps outside the cache directory: " + location);
                return null;
            }
        } catch (IOException e) {
            log.error("Not a URL: " + location);
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(location).openStream();
            File tmp = new File(cached.getPath() + ".part");
            tmp.getParentFile().mkdirs();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
            out = null;
            cached.delete();
            tmp.renameTo(cached);
            if (!keepFiles)
                cached.deleteOnExit();
        } catch (IOException e) {
            log.warn("Could not download " + location + ": " + e);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        return cached.isFile() ? cached : null;
    }

    private static File getDir(DirHandle dirHandle) {
        try {
            return dirHandle.getFile();
        } catch (IOException e) {
            log.warn("No directory for " + dirHandle + ", caching in java.io.tmpdir: " + e);
            return new File(System.getProperty("java.io.tmpdir"));
        }
    }
}
