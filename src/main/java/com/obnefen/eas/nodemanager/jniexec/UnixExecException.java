package com.obnefen.eas.nodemanager.jniexec;

/**
 * A failed native call, named by the errno it left.
 */
public class UnixExecException extends ExecException {
	public UnixExecException(int errno) {
		super("errno " + errno);
	}
}
