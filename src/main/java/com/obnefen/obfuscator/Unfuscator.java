package com.obnefen.obfuscator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Restores the names in a file written by obfuscated code, such as a log with stack traces. The
 * map is a properties file, obfuscated name = original name. A name in the file is replaced when
 * the map lists it, or when the map lists it without its last part (a method after its class:
 * "a.b.c" mapped gives "a.b.c.d" its original class and keeps "d"). Without a map the file is
 * copied unchanged. Constructing the object does the whole job.
 */
public class Unfuscator {
	protected Properties map = new Properties();

	/**
	 * @param encoding the encoding of input and output; null for the platform default
	 */
	public Unfuscator(String inputFile, String outputFile, String encoding, String mapFile) throws IOException {
		if (mapFile != null) {
			FileInputStream in = new FileInputStream(mapFile);
			try {
				map.load(in);
			} finally {
				in.close();
			}
		}
		BufferedReader reader = new BufferedReader(encoding == null ? new InputStreamReader(new FileInputStream(inputFile))
				: new InputStreamReader(new FileInputStream(inputFile), encoding));
		try {
			PrintWriter writer = new PrintWriter(encoding == null ? new OutputStreamWriter(new FileOutputStream(outputFile))
					: new OutputStreamWriter(new FileOutputStream(outputFile), encoding));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					writer.println(unfuscate(line));
				}
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Replaces each dotted Java name in the line.
	 */
	protected String unfuscate(String line) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < line.length()) {
			if (!Character.isJavaIdentifierStart(line.charAt(i))) {
				result.append(line.charAt(i++));
				continue;
			}
			int start = i;
			while (i < line.length() && (Character.isJavaIdentifierPart(line.charAt(i)) || line.charAt(i) == '.')) {
				i++;
			}
			result.append(unfuscateName(line.substring(start, i)));
		}
		return result.toString();
	}

	protected String unfuscateName(String name) {
		String original = map.getProperty(name);
		if (original != null) {
			return original;
		}
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			original = map.getProperty(name.substring(0, dot));
			if (original != null) {
				return original + name.substring(dot);
			}
		}
		return name;
	}
}
