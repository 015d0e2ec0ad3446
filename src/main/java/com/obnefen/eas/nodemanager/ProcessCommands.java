package com.obnefen.eas.nodemanager;

public class ProcessCommands {

	private static String osName = System.getProperty("os.name");
	
	private static final int OS_WINDOWS = 0;
	private static final int OS_UNIX_SHELL = 1;
	private static final int OS_UNKNOWN = -1;

	/**
	 * Test if the specified pid is running.
	 * 
	 * @param pid the pid
	 * @return true if running 
	 */
	public static boolean isPidRunning(int pid) {
		// osTest never returns OS_UNKNOWN, so both operating-system cases use the UNIX shell check
		// and the default branch is never taken.
		switch (osTest()) {
			case OS_WINDOWS:
			case OS_UNIX_SHELL:
				return UNIXShellProcessCommands.isPidRunning(pid);
			default:
				return false;		
		}
	}

	private static int osTest() {
		if (osName.startsWith("Windows")) {
			return OS_WINDOWS;
		}
		return OS_UNIX_SHELL;
	}
}
