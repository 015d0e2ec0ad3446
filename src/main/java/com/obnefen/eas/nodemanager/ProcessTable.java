/*
 * Persistent map from instance name to pid string, kept as one shared instance and mirrored in a
 * .ProcessTable file in the directory given on first use. The file is read once when the table is
 * created, and each overridden mutator rewrites the whole file after changing the map, one
 * "name,pid" line per entry.
 */
package com.obnefen.eas.nodemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessTable extends HashMap {
	
	private static ProcessTable pt;
	private File outputFile;
	
	private ProcessTable(File outputDir) {
		outputFile = new File(outputDir, ".ProcessTable");
		load();
	}
	
	/**
	 * Only the first call's directory counts; later calls return the same table whatever directory
	 * they pass.
	 */
	public static ProcessTable getProcessTable(File outputDir) {
		if (pt == null) {
			pt = new ProcessTable(outputDir);
		}
		return pt;
	}
	
	private void load() {
		// super.clear and super.put are used so that loading does not trigger store(), which would
		// overwrite the file before it is read.
		super.clear();
		BufferedReader reader = null;
		String line = null;
		String[] splitted = null;
		try {
			reader = new BufferedReader(new FileReader(outputFile));
			while (reader != null && (line = reader.readLine()) != null) {
				splitted = line.split(",");
				super.put(splitted[0], splitted[1]);
			}
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) {}
			}
		}
	}
	
	private void store() {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(outputFile));
			for (Iterator iterator = keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String value = (String) get(key);
				pw.println(key + "," + value);
			}
		} catch (IOException e) {
			// do nothing
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
	
	public void clear() {
		super.clear();
		store();
	}
	
	public Object put(Object key, Object value) {
		Object obj = super.put(key, value);
		store();
		return obj;
	}
	
	public void putAll(Map t) {
		super.putAll(t);
		store();
	}
	
	public Object remove(Object key) {
		Object obj = super.remove(key);
		store();
		return obj;
	}
	
	public Object clone() {
		return null; // dont do that!
	}
	
}
