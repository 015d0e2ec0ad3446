/*
 * Resolves '!'-separated volume URIs, such as an archive nested in another archive. Starting from
 * rootVolume, each segment is opened from the root directory of the volume found for the previous
 * segment. Every intermediate URI is cached in uri2Volume, so later lookups of it, or of longer
 * URIs, reuse the volumes already opened.
 */
package com.obnefen.util.dir;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VolumeManager {

    Volume rootVolume;
    HashMap uri2Volume;

    public VolumeManager(Volume rootVolume) {

        uri2Volume = new HashMap();
        this.rootVolume = rootVolume;
    }

    public Volume openVolume(String uri, Properties prop) throws IOException {
        return openOrCreateVolume(uri, false, prop);
    }

    public Volume createVolume(String uri) throws IOException {
        return openOrCreateVolume(uri, true, null);
    }

    protected Volume openOrCreateVolume(String uri, boolean create, Properties prop) throws IOException {

        // A URI already in the cache is returned as is, even when create is true.
        Volume v  = getVolume(uri);
        DirHandle dir = rootVolume.getRootDir();

        if (v == null) {

            // Example: for "a.jar!b.jar", "a.jar" is opened from the root directory and cached
            // under "a.jar". Then "b.jar" is opened from that volume's root and cached under the
            // full URI. Empty segments are skipped, and an empty URI returns null.
            for (int lower = 0, upper = 0; lower < uri.length() && dir != null; lower = upper + 1) {

                upper = uri.indexOf('!', lower);

                if (upper == -1) {
                    upper = uri.length();
                }

                String jarPath = uri.substring(lower, upper);

                if (jarPath.length() > 0) {

                    String subPath = uri.substring(0, upper);

                    // Only the last segment is created; every earlier segment is opened or taken
                    // from the cache.
                    if (create && upper == uri.length()) {

                        v = dir.createVolume(jarPath, prop);
                        registerVolume(subPath, v);

                    } else {
                        v = getVolume(subPath);
                        if (v == null) {
                            v = dir.openVolume(jarPath);
                            registerVolume(subPath, v);
                        }
                    }

                    dir = v.getRootDir();
                }
            }
        }

        return(v);
    }

    public Volume getVolume(String uri) {
        return ((Volume) uri2Volume.get(uri));
    }

    public void registerVolume(String uri, Volume vol) {
        uri2Volume.put(uri, vol);
    }
    
    public void registerVolumes(Map uri2Volume) {
        this.uri2Volume.putAll(uri2Volume);
    }

    public void removeVolume(Volume vol) 
            throws IOException {

        // The entries are copied to an array first, because removeVolume(String) deletes keys from
        // the map during the loop.
        Map.Entry[] entries = new Map.Entry[uri2Volume.size()];

        uri2Volume.entrySet().toArray(entries);

        for (int i = 0; i < entries.length; i++) {
            if (vol.equals(entries[i].getValue())) {
                removeVolume((String) entries[i].getKey());
            }
        }
    }

    public void removeVolume(String uri) 
            throws IOException {

        // The volume is resolved before its keys are dropped, so a cached instance is still found.
        // An uncached URI is opened here just so it can be removed.
        Volume v = openVolume(uri, null);

        String[] keys = new String[uri2Volume.size()];

        uri2Volume.keySet().toArray(keys);

        for (int i = 0; i < keys.length; i++) {
            // A prefix test that ends at a '!' boundary, so removing "a.jar" also drops every
            // nested "a.jar!..." entry.
            if (keys[i].startsWith(uri) && (keys[i].length() == uri.length() || uri.endsWith("!") || keys[i].charAt(uri.length()) == '!')) {
                // When removing "a.jar", a key such as "a.jar.bak" is kept, because the character
                // after the match is '.' rather than '!'.
                uri2Volume.remove(keys[i]);
            }
        }

        v.remove();
    }
}
