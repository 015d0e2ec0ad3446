/*
 * Checked exception with a message, the type that every Exec method declares it throws.
 */
package com.obnefen.eas.nodemanager.jniexec;

public class ExecException extends java.lang.Exception {
	public ExecException(String s) {
		super(s);
	}
}
