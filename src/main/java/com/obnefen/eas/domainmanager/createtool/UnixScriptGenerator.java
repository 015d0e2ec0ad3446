/*
 * Generates the Unix shell scripts for a domain: a shared environment script, an `obnefen`
 * launcher, generic start scripts and per-server wrappers. Each generate method opens a file under
 * scriptDir with the inherited openOutput, writes it through the println overrides below, closes
 * it and then marks it executable. The scripts chain together: the launcher and the generic start
 * scripts source setDomainEnv.sh from bin under the domain directory. The generic start scripts
 * run the launcher, and the per-server wrappers run a generic start script. The setters rewrite
 * Windows separators so paths written into the scripts use '/'.
 */
package com.obnefen.eas.domainmanager.createtool;

import java.io.File;
import java.io.IOException;

public class UnixScriptGenerator extends BinScriptGenerator {

	/**
	 * The base setter stores the directory as a string; on a host whose separator is a backslash,
	 * each backslash is replaced by '/', e.g. C:\dom\d1 becomes C:/dom/d1. The Java literal "\\\\"
	 * is the regex \\, which matches a single backslash.
	 */
	public void setDomainDir(File domainDir) {
		super.setDomainDir(domainDir);
		if (File.separatorChar == '\\') {
			this.domainDir = this.domainDir.replaceAll("\\\\", "/");
		}
	}

	/**
	 * Same backslash-to-slash rewrite as setDomainDir, applied to the install directory string.
	 */
	public void setInstallDir(File installDir) {
		super.setInstallDir(installDir);
		if (File.separatorChar == '\\') {
			this.installDir = this.installDir.replaceAll("\\\\", "/");
		}
	}

	/**
	 * The two directories are written inside double quotes so paths with spaces survive, while the
	 * domain name is written unquoted.
	 */
	protected void generateSetEnvScript() throws IOException {
		File f = new File(scriptDir, "setDomainEnv.sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("#######################################################");
		println("#");
		println("# This script defines common settings for");
		println("# a Obnefen J2EE Domain");
		println("#");
		println();
		println("OBNEFEN_DOMAIN_NAME=" + domainName);
		// The server name is written only for a non-cluster domain that has at least one server,
		// and only the first one is used. Otherwise OBNEFEN_SERVER_NAME is left unset here even
		// though the export line below lists it.
		if (!isClusterDomain() && serverNames != null && serverNames.length != 0)
			println("OBNEFEN_SERVER_NAME=" + serverNames[0]);
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println("OBNEFEN_INSTALL_DIR=\"" + installDir + "\"");
		println();
		// Exporting makes these values visible to processes started by the scripts that source
		// this file, such as eas run from the launcher.
		println("export OBNEFEN_DOMAIN_NAME OBNEFEN_SERVER_NAME OBNEFEN_DOMAIN_DIR OBNEFEN_INSTALL_DIR");
		closeOutput();
		setExecutable(f);
	}

	/**
	 * The launcher only needs the domain directory written in; everything else comes from the
	 * sourced environment script.
	 */
	protected void generateObnefenScript() throws IOException {
		File f = new File(scriptDir, "obnefen");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println();
		println("# source common domain settings");
		// Sourcing this file is what defines OBNEFEN_INSTALL_DIR for the next line. The path
		// expects setDomainEnv.sh in bin under OBNEFEN_DOMAIN_DIR.
		println(". \"${OBNEFEN_DOMAIN_DIR}/bin/setDomainEnv.sh\"");
		println();
		// exec replaces the shell with eas, and "$@" passes every argument through unchanged,
		// including ones containing spaces.
		println("exec \"$OBNEFEN_INSTALL_DIR/bin/eas\" \"$@\" ");
		closeOutput();
		setExecutable(f);
	}
	/**
	 * The server name is taken from the only argument or, with no arguments, from the environment;
	 * the script stops with status 1 if it has none.
	 */
	protected void generateStartProductionServerScript() throws IOException {
		File f = new File(scriptDir, "startProductionServer.sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println();
		println("# source common domain settings");
		println(". \"${OBNEFEN_DOMAIN_DIR}/bin/setDomainEnv.sh\"");
		println();
		println("usage()");
		println("{");
		println("  echo \"Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:\"");
		println("  echo \"Usage: startProductionServer.sh [OBNEFEN_SERVER_NAME]\"");
		println("\t echo \"e.g. startProductionServer.sh myserver\"");
		println("  exit 1");
		println("}");
		println();
		// With zero arguments an empty OBNEFEN_SERVER_NAME triggers usage; the "x" prefix keeps
		// the test valid when the value is empty. One argument overrides the name, and two or more
		// print usage. The sourced script already exported the name, so a later assignment from $1
		// still reaches the launcher.
		println("if [ ${#} = 0 ]; then");
		println("  if [ \"x${OBNEFEN_SERVER_NAME}\" = \"x\" ]; then");
		println("    usage");
		println("  fi");
		println("elif [ ${#} = 1 ]; then");
		println("    OBNEFEN_SERVER_NAME=$1");
		println("else");
		println("  usage");
		println("fi");
		println();
		println();
		println();
		println("\"${OBNEFEN_DOMAIN_DIR}/bin/obnefen\" server start");
		closeOutput();
		setExecutable(f);
	}

	/**
	 * Same argument handling as the production script, but the server is started with -devel.
	 */
	protected void generateStartDevelServerScript() throws IOException {
		File f = new File(scriptDir, "startDevelServer.sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println();
		println("# source common domain settings");
		println(". \"${OBNEFEN_DOMAIN_DIR}/bin/setDomainEnv.sh\"");
		println();
		println("usage()");
		println("{");
		println("  echo \"Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:\"");
		println("  echo \"Usage: startDevelServer.sh [OBNEFEN_SERVER_NAME]\"");
		println("\t echo \"e.g. startDevelServer.sh myserver\"");
		println("  exit 1");
		println("}");
		println();
		println("if [ ${#} = 0 ]; then");
		println("  if [ \"x${OBNEFEN_SERVER_NAME}\" = \"x\" ]; then");
		println("    usage");
		println("  fi");
		println("elif [ ${#} = 1 ]; then");
		println("    OBNEFEN_SERVER_NAME=$1");
		println("else");
		println("  usage");
		println("fi");
		println();
		println();
		println();
		println("\"${OBNEFEN_DOMAIN_DIR}/bin/obnefen\" server start -devel");
		closeOutput();
		setExecutable(f);
	}
	
	/**
	 * Same argument handling again; the server is started with both -devel and -profile.
	 */
	protected void generateStartDevelServerProfileScript() throws IOException {
		File f = new File(scriptDir, "startDevelServer-profile.sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println();
		println("# source common domain settings");
		println(". \"${OBNEFEN_DOMAIN_DIR}/bin/setDomainEnv.sh\"");
		println();
		println("usage()");
		println("{");
		println("  echo \"Need to specify OBNEFEN_SERVER_NAME on the command line or as an environment variable:\"");
		println("  echo \"Usage: startDevelServer-profile.sh [OBNEFEN_SERVER_NAME]\"");
		println("    echo \"e.g. startDevelServer-profile.sh myserver\"");
		println("  exit 1");
		println("}");
		println();
		println("if [ ${#} = 0 ]; then");
		println("  if [ \"x${OBNEFEN_SERVER_NAME}\" = \"x\" ]; then");
		println("    usage");
		println("  fi");
		println("elif [ ${#} = 1 ]; then");
		println("    OBNEFEN_SERVER_NAME=$1");
		println("else");
		println("  usage");
		println("fi");
		println();
		println();
		println();
		println("\"${OBNEFEN_DOMAIN_DIR}/bin/obnefen\" server start -devel -profile");
		closeOutput();
		setExecutable(f);
	}

	/**
	 * Wrapper that fixes the server name in its file name and body, exports it, and runs the
	 * generic production script with no arguments so that script takes its zero-argument branch.
	 */
	protected void generateStartProductionServerXXXScript(String serverName)	throws IOException {
		File f = new File(scriptDir,
				"startProductionServer-" + serverName + ".sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println("OBNEFEN_SERVER_NAME=" + serverName);
		println("export OBNEFEN_SERVER_NAME");
		println();
		println("\"${OBNEFEN_DOMAIN_DIR}/bin/startProductionServer.sh\"");
		closeOutput();
		setExecutable(f);
	}

	/**
	 * Development counterpart of the per-server wrapper, delegating to startDevelServer.sh.
	 */
	protected void generateStartDevelServerXXXScript(String serverName) throws IOException {
		File f = new File(scriptDir, "startDevelServer-" + serverName + ".sh");
		openOutput(f);
		println("#!/bin/sh");
		println();
		println("OBNEFEN_DOMAIN_DIR=\"" + domainDir + "\"");
		println("OBNEFEN_SERVER_NAME=" + serverName);
		println("export OBNEFEN_SERVER_NAME");
		println();
		println("\"${OBNEFEN_DOMAIN_DIR}/bin/startDevelServer.sh\"");
		closeOutput();
		setExecutable(f);
	}

	protected void setExecutable(File f) {
		// mark the generated script executable using chmod

		Runtime r = Runtime.getRuntime();
		try {
			// Runtime.exec starts chmod without waiting for it, so the mode may change after this
			// method returns. Any failure, such as a missing /bin/chmod, is swallowed and leaves
			// the file as it was.
			r.exec(new String[] { "/bin/chmod", "+x", f.getCanonicalPath() });
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * Lines always end with '\n' rather than the platform separator, so scripts generated on
	 * Windows still have Unix line endings.
	 */
	protected void println(String s) throws IOException {
		printWriter.print(s);
		println();
	}

	protected void println() throws IOException {
		printWriter.print('\n');
	}

}
