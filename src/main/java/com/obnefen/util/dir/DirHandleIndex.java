/*
 * Maps each path under a set of directory handles to the holder that first supplied it, so a
 * lookup by path tells which holder owns it. add lists a holder's directory recursively and stores
 * every entry in a TreeMap keyed by Path. Paths are compared element by element, and Path splits
 * names on both '/' and '\\', so "a/b" and "a\\b" find the same entry. Equal element strings are
 * shared through elementPool across all paths.
 */
package com.obnefen.util.dir;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Category;

public class DirHandleIndex {
	private static final Category log =
		Category.getInstance(DirHandleIndex.class);

    static interface DirHandleHolder {
    	public DirHandle getDirHandle(); 
    }

    class Path {
        final String[] elements;

        Path(String pathName) {
            // StringTokenizer drops empty tokens, so "/a//b/" gives {"a","b"} and "" gives an
            // empty array.
            StringTokenizer tokenizer = new StringTokenizer (pathName, "/\\");
            ArrayList pathElements = new ArrayList();
            while (tokenizer.hasMoreTokens()) {
                String pathElement = tokenizer.nextToken ();
                // Reuses the first String seen for each element name, so many paths built from the
                // same names share one instance per name.
                String pooledPathElement = (String) elementPool.get (pathElement);
                if (pooledPathElement == null) {
                    elementPool.put (pathElement, pathElement);
                    pooledPathElement = pathElement;
                }

                pathElements.add (pooledPathElement);
            }

            elements = new String[pathElements.size ()];
            pathElements.toArray (elements);
        }

        public String toString () {
            if (elements == null) return "null";

            StringBuilder buf = new StringBuilder ();
            for (int i = 0; i < elements.length; i++) {
                if (i > 0) buf.append ("/");
                buf.append (elements[i]);
            }

            return buf.toString ();
        }
    }

    TreeMap index = new TreeMap (pathComparator);
    HashMap elementPool = new HashMap ();

    static final Comparator pathComparator = new Comparator () {
        public int compare (Object o1, Object o2) {
            Path p1 = (Path) o1;
            Path p2 = (Path) o2;

            // Common elements decide first; then the shorter path sorts first. {"a"} against
            // {"a","b"} loops once with equal elements and returns 1 - 2 = -1.
            for (int i = 0; i < Math.min (p1.elements.length, p2.elements.length); i++) {
                int c = p1.elements[i].compareTo (p2.elements[i]);
                if (c != 0) return c;
            }

            return p1.elements.length - p2.elements.length;
        }
    };


    void add (DirHandleHolder dirHandleHolder) {
        try {
            String[] rlist = dirHandleHolder.getDirHandle().rlist ();
            for (int i = 0; i < rlist.length; i++) {
            	Path p = new Path (rlist[i]);
                // When two holders list the same path, the first one added keeps it.
                if (!index.containsKey (p)) {
                    index.put(p, dirHandleHolder);
                }
            }
        } catch (IOException e) {
        	log.error("Error indexing dirHandle " + dirHandleHolder.getDirHandle(), e);
        	// Entries indexed before the failure stay in the map.
        	throw new RuntimeException("Error indexing dirHandle " + dirHandleHolder.getDirHandle(), e);
        }
    }

    public void remove (DirHandleHolder dirHandleHolder) {
    }

    DirHandleHolder lookup (String pathName) {
        // Yields null when no added holder listed this path.
        return (DirHandleHolder) index.get (new Path(pathName));
    }
}
