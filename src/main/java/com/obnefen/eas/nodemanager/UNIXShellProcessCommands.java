/*
 * Tells whether a pid is alive by running "ps -e" and scanning its output.
 */
package com.obnefen.eas.nodemanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class UNIXShellProcessCommands extends ProcessCommands 
{
	/**
	 * Compares the first token of each output line with pid. Lines whose first token is not a
	 * number, such as the header, are skipped. Returns true on the first match, and false when the
	 * output ends or a read fails. The ps process is destroyed in every case.
	 */
	public static boolean isPidRunning(int pid)
	{
		Process process = null;
		Runtime currentRuntime = Runtime.getRuntime();
		// ony works with unix-ish ps out
		try {
			process = currentRuntime.exec("ps -e");
		} catch (IOException e1) {
		}
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = null;
		StringTokenizer tokenizer = null;
		try {
			while (reader != null && (line = reader.readLine()) != null) {
				tokenizer = new StringTokenizer(line);
				int tpid = -1;
				try {
					tpid = Integer.parseInt( tokenizer.nextToken().trim() );
				} catch(NumberFormatException nfe) {
					continue;
				}
				if (pid == tpid) {
					return true;
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
			process.destroy();
		}
		return false;
	}

}
