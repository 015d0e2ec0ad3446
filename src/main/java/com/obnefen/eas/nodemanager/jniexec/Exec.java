/*
 * Wraps a native library in static calls that start a process and send signals, turning a -1
 * return from the native side into a UnixExecException built from the native errno. Every kill
 * helper goes through killProcess and differs only in the pid it passes: a process id, a negated
 * group id, 0 for the caller's own group, or -1 for all processes. main starts the command named
 * on its command line, waits 20 seconds, then sends SIGKILL to the group whose id is the started
 * pid.
 */
package com.obnefen.eas.nodemanager.jniexec;

public class Exec {
	static {
		// Runs once when the class initializes; if the library cannot be loaded, the first use of
		// Exec fails with an UnsatisfiedLinkError.
		System.loadLibrary("exec");
	}
	
	public static final int SIGHUP = 1;
	public static final int SIGINT = 2;
	public static final int SIGQUIT = 3;
	public static final int SIGILL = 4;
	public static final int SIGABRT = 6;
	public static final int SIGFPE = 8;
	public static final int SIGKILL = 9;
	public static final int SIGSEGV = 11;
	public static final int SIGPIPE = 13;
	public static final int SIGALRM = 14;
	public static final int SIGTERM = 15;
	
	private static final native int nativeExecProcess(String path, String[] args);
	private static final native int nativeKillProcess(int pid, int signal);
	private static final native int nativeGetErrno();

	public static final int execProcess(String path, String[] args) throws ExecException {
		int pid = nativeExecProcess(path, args);
		// Reads errno straight after the failing call, before any other native work can change it.
		if (pid == -1) throw new UnixExecException(nativeGetErrno());
		return pid;
	}
	
	public static final void killProcess(int pid, int signal) throws ExecException {
		int retval = nativeKillProcess(pid, signal);
		if (retval == -1) throw new UnixExecException(nativeGetErrno());
	}
	
	public static final void killGroup(int grpid, int signal) throws ExecException {
		// A positive id is negated so killProcess addresses the group; 0 or a negative value
		// passes unchanged, so 0 still means the caller's group and -1 all processes.
		if (grpid > 0) grpid = -grpid;
		killProcess(grpid, signal);
	}
	
	public static final void killCurrentGroup(int signal) throws ExecException {
		killProcess(0, signal);
	}
	
	public static final void killAllProcesses(int signal) throws ExecException {
		killProcess(-1, signal);
	}
	
	public static final void killNice(int pid) throws ExecException {
		killProcess(pid, SIGTERM);
	}
	
	public static final void killKill(int pid) throws ExecException {
		killProcess(pid, SIGKILL);
	}

	public static void main(String[] args) {
		try {
			if (args.length == 0) {
				System.out.println("Java: Missing command.");
				System.exit(1);
			}
			// The first argument is the program path and the rest, possibly none, are its
			// arguments; for example {"/bin/sleep", "30"} runs /bin/sleep with {"30"}.
			String[] strippedargs = new String[args.length - 1];
			System.arraycopy(args, 1, strippedargs, 0, strippedargs.length);
			int pid=Exec.execProcess(args[0], strippedargs);
			System.out.println("Java: Pid:"+pid);
			try {
				Thread.sleep(20*1000); // 20s
			}catch(InterruptedException ie) {	
			}	
			System.out.println("Java: Killing parent "+pid);
			// Uses the started pid as a group id, so the signal goes to the group with that id,
			// not just to the one process.
			Exec.killGroup(pid, Exec.SIGKILL);
			System.out.println("Java: Done!");
		} catch (ExecException e) {
			e.printStackTrace();
		}
	}
}
