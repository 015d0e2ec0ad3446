/*
 * Persists a MemoryBasedEASRealm's users and groups in a properties file. load replaces the
 * in-memory maps with the file's contents; changed, which the parent calls after each
 * modification, rewrites the whole file from the maps. Both are synchronized on the realm, like
 * the parent's mutators, so a write sees one consistent state. The file comes from the constructor
 * or, after the no-argument constructor, is derived from the name in setName.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Category;

/**
 * The file based realm ("default"): a MemoryBasedEASRealm kept in the server's config directory
 * as &lt;realm name&gt;.realm, a properties file of
 *   user.&lt;name&gt;=&lt;MD5 of "user:realm:password"&gt;
 *   group.&lt;name&gt;=&lt;member&gt;,&lt;member&gt;,...
 * Every change is written back at once.
 */
public class FileBasedEASRealm extends MemoryBasedEASRealm {

    private static final Category log = Category.getInstance(FileBasedEASRealm.class);

    private static final String USER = "user.";
    private static final String GROUP = "group.";

    /**
     * The backing file; load and changed both use it, so it has to be set before either runs.
     */
    protected File file;

    public FileBasedEASRealm() {
    }

    public FileBasedEASRealm(String name, File file) {
        super(name);
        this.file = file;
        load();
    }

    /**
     * Loaded by class name, the realm takes its file from its name once that is set.
     */
    public void setName(String name) {
        super.setName(name);
        // A file already given is kept; every call reloads from the file, replacing whatever the
        // maps held.
        if (file == null) {
            file = new File(Util.getConfigDir(), name + ".realm");
        }
        load();
    }

    public File getFile() {
        return file;
    }

    protected synchronized void load() {
        // The maps are cleared first, so a missing file leaves an empty realm rather than stale
        // entries.
        users.clear();
        groups.clear();
        if (!file.exists()) {
            log.warn("Realm file " + file + " does not exist; the realm " + name + " is empty");
            return;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (IOException e) {
            log.error("Unable to read realm file " + file, e);
            // A read error ends with a RuntimeException after logging, and the maps stay empty.
            throw new RuntimeException("Unable to read realm file " + file, e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) { }
            }
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Values are trimmed; keys with neither prefix are ignored.
            String value = props.getProperty(key).trim();
            if (key.startsWith(USER)) {
                users.put(key.substring(USER.length()), value);
            } else if (key.startsWith(GROUP)) {
                // Example: group.admins= bob, ,alice becomes the sorted set {alice, bob}; blank
                // entries are dropped and duplicates collapse.
                Set members = new TreeSet();
                for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();) {
                    String member = st.nextToken().trim();
                    if (member.length() > 0) {
                        members.add(member);
                    }
                }
                groups.put(key.substring(GROUP.length()), members);
            }
        }
    }

    protected synchronized void changed() {
        Properties props = new Properties();
        for (Iterator i = users.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            props.setProperty(USER + e.getKey(), (String) e.getValue());
        }
        for (Iterator i = groups.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Members are joined with bare commas, the form load splits again.
            StringBuffer sb = new StringBuffer();
            for (Iterator m = ((Set) e.getValue()).iterator(); m.hasNext();) {
                sb.append(m.next());
                if (m.hasNext()) {
                    sb.append(',');
                }
            }
            props.setProperty(GROUP + e.getKey(), sb.toString());
        }
        OutputStream out = null;
        try {
            // The whole file is rewritten from the maps each time; on a write failure it logs and
            // throws, while the in-memory change already made stays in place.
            out = new FileOutputStream(file);
            props.store(out, "The \"" + name + "\" realm of a server (FileBasedEASRealm): its users and groups.\n"
                + "  user.<name>=<password digest>\n  group.<name>=<member>,<member>,...");
        } catch (IOException e) {
            log.error("Unable to write realm file " + file, e);
            throw new RuntimeException("Unable to write realm file " + file, e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignore) { }
            }
        }
    }
}
