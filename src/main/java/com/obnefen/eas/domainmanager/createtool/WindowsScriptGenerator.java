/*
 * Generates the Windows .cmd counterparts of the domain scripts, using the base class's
 * openOutput, println and closeOutput without setting any file permissions. Scripts find sibling
 * scripts through %~d0%~p0, the drive and directory of the script being run. This is how the
 * launcher and the start scripts find setDomainEnv.cmd, and how the per-server wrappers find the
 * generic start scripts. Each script except setDomainEnv.cmd begins with setlocal, so variables it
 * sets do not leak back to the caller's console.
 */
package com.obnefen.eas.domainmanager.createtool;

import java.io.File;
import java.io.IOException;

public class WindowsScriptGenerator extends BinScriptGenerator {

	protected void generateSetEnvScript() throws IOException {

		File f = new File(scriptDir, "setDomainEnv.cmd");
		openOutput(f);

		println("@echo off");
		println();
		println("rem This script defines common settings for a Obnefen J2EE Domain");
		println();
		println("set OBNEFEN_DOMAIN_NAME=" + domainName);
		if (!isClusterDomain() && serverNames != null && serverNames.length != 0)
			println("set OBNEFEN_SERVER_NAME=" + serverNames[0]);
		println("set OBNEFEN_DOMAIN_DIR=" + domainDir);
		println("set OBNEFEN_INSTALL_DIR=" + installDir);
		// The domain and install bin directories are put in front of PATH so their commands are
		// found before any others.
		println("set PATH=%OBNEFEN_DOMAIN_DIR%\\bin;%OBNEFEN_INSTALL_DIR%\\bin;%PATH%");

		// The parent of the install directory is scanned for the first entry whose name starts
		// with "jdk-". File.list gives no order, so with several such entries any one of them may
		// be picked.
		File baseDir = new File(installDir + "/..");
		String[] jdks = baseDir.list();
		String jdk = null;
		for (int index = 0; index < jdks.length; index++) {
		    if (jdks[index].startsWith("jdk-")) {
		        jdk = jdks[index];
		        break;
		    }
		}
		// A matching entry named, for example, jdk-a gives JAVA_HOME=<installDir>\..\jdk-a with
		// its bin put first on PATH. With no match, JAVA_HOME is not written and keeps whatever
		// value the environment had.
		if (jdk != null) {
		    println("set JAVA_HOME=" + installDir + "\\..\\" + jdk);
		    println("set PATH=%JAVA_HOME%\\bin;%PATH%");
		}
		println();

		closeOutput();
	}

	protected void generateObnefenScript() throws IOException {
		File f = new File(scriptDir, "obnefen.cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("rem source common domain settings");
		println("call \"%~d0%~p0setDomainEnv.cmd\"");
		println();
		// %* forwards every argument of this script to eas.cmd unchanged.
		println("\"%OBNEFEN_INSTALL_DIR%\\bin\\eas.cmd\" %*");
		closeOutput();		
	}
	
	/**
	 * Label flow: with a first argument, it sets the server name and jumps to RUN. Without one,
	 * NOARG checks the environment and goes to USAGE, which exits with -1, if the name is empty.
	 * The brackets keep the comparison valid when a value is empty.
	 */
	protected void generateStartProductionServerScript() throws IOException {
		File f = new File(scriptDir, "startProductionServer.cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("rem source common domain settings");
		println("call \"%~d0%~p0setDomainEnv.cmd\"");
		println();
		println("if [\"%1\"]==[\"\"] goto NOARG");
		println("set OBNEFEN_SERVER_NAME=%1");
		println("goto RUN");
		println();
		println(":NOARG");
		println("if [\"%OBNEFEN_SERVER_NAME%\"]==[\"\"] goto USAGE");
		println("goto RUN");
		println("");
		println(":USAGE");
		println("echo Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:");
		println("echo Usage: startProductionServer.cmd [OBNEFEN_SERVER_NAME]");
		println("echo e.g. startProductionServer.cmd myserver");
		println("exit /b -1");
		println("");
		println();
		println(":RUN");
		// call returns control here after the launcher finishes, so the pause below keeps the
		// console window open.
		println("call \"%OBNEFEN_DOMAIN_DIR%\\bin\\obnefen\" server start");
		println("pause");
		closeOutput();
	}

	/**
	 * Same flow as the production script, starting the server with -devel.
	 */
	protected void generateStartDevelServerScript() throws IOException {
		File f = new File(scriptDir, "startDevelServer.cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("rem source common domain settings");
		println("call \"%~d0%~p0setDomainEnv.cmd\"");
		println();
		println("if [\"%1\"]==[\"\"] goto NOARG");
		println("set OBNEFEN_SERVER_NAME=%1");
		println("goto RUN");
		println();
		println(":NOARG");
		println("if [\"%OBNEFEN_SERVER_NAME%\"]==[\"\"] goto USAGE");
		println("goto RUN");
		println("");
		println(":USAGE");
		println("echo Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:");
		println("echo Usage: startDevelServer.cmd [OBNEFEN_SERVER_NAME]");
		println("echo e.g. startDevelServer.cmd myserver");
		println("exit /b -1");
		println("");
		println();
		println(":RUN");
		println("call \"%OBNEFEN_DOMAIN_DIR%\\bin\\obnefen\" server start -devel");
		println("pause");
		closeOutput();
	}

	/**
	 * Same flow again, starting the server with -devel -profile.
	 */
	protected void generateStartDevelServerProfileScript() throws IOException {
		File f = new File(scriptDir, "startDevelServer-profile.cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("rem source common domain settings");
		println("call \"%~d0%~p0setDomainEnv.cmd\"");
		println();
		println("if [\"%1\"]==[\"\"] goto NOARG");
		println("set OBNEFEN_SERVER_NAME=%1");
		println("goto RUN");
		println();
		println(":NOARG");
		println("if [\"%OBNEFEN_SERVER_NAME%\"]==[\"\"] goto USAGE");
		println("goto RUN");
		println("");
		println(":USAGE");
		println("echo Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:");
		println("echo Usage: startDevelServer-profile.cmd [OBNEFEN_SERVER_NAME]");
		println("echo e.g. startDevelServer-profile.cmd myserver");
		println("exit /b -1");
		println("");
		println();
		println(":RUN");
		println("call \"%OBNEFEN_DOMAIN_DIR%\\bin\\obnefen\" server start -devel -profile");
		println("pause");
		closeOutput();
	}

	/**
	 * Sets the fixed server name and calls the generic production script in the same directory
	 * with no argument, so that script takes its NOARG path.
	 */
	protected void generateStartProductionServerXXXScript(String serverName) throws IOException {

		File f = new File(scriptDir,
				"startProductionServer-" + serverName + ".cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("set OBNEFEN_SERVER_NAME=" + serverName);
		println();
		println("call \"%~d0%~p0startProductionServer.cmd\"");
		closeOutput();

	}

	/**
	 * Development counterpart of the per-server wrapper, calling startDevelServer.cmd.
	 */
	protected void generateStartDevelServerXXXScript(String serverName) throws IOException {
		File f = new File(scriptDir,
				"startDevelServer-" + serverName + ".cmd");
		openOutput(f);
		println("@echo off");
		println("setlocal");
		println();
		println("set OBNEFEN_SERVER_NAME=" + serverName);
		println();
		println("call \"%~d0%~p0startDevelServer.cmd\"");
		closeOutput();
	}

}
