/*
 * Runs the unfuscate file command through the command-line driver, the way a shell would call it,
 * and checks that a stack-trace log is rewritten using the names in a map file. Names that appear
 * in the map are replaced in the output file, and text that is not mapped is copied unchanged.
 */
package com.obnefen.eas.toolcommands.unfuscate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnefen.eas.cmdlinedrivers.Main;

/**
 * "unfuscate file [-map map] in out", run through the command-line driver.
 */
class UnfuscateFileCommandImplTest
{
	@TempDir
	File tmp;

	@Test
	void restoresTheMappedNamesOfALog() throws Exception
	{
		File in = new File(tmp, "server.log");
		Files.write(in.toPath(), ("java.lang.NullPointerException\n"
				+ "\tat a.b.c(Unknown Source)\n"
				+ "\tat a.b.d.e(Unknown Source)\n").getBytes());
		File map = new File(tmp, "obfuscate.map");
		// Each map line has the form shortName=fullName. For "a.b.c", only the class part "a.b" is
		// mapped, so it becomes "com.obnefen.eas.server.EASKernel.c". The whole method "a.b.d.e"
		// has its own entry, and the expected output uses that entry rather than the shorter "a.b"
		// prefix.
		Files.write(map.toPath(), "a.b=com.obnefen.eas.server.EASKernel\na.b.d.e=com.obnefen.kernlet.AbstractKernlet.start\n".getBytes());
		File out = new File(tmp, "restored.log");

		StringWriter stdOut = new StringWriter();
		// No MBean server is passed, so the command runs entirely in this VM. Both output streams
		// write to one buffer, so a non-zero result shows everything the tool printed.
		int result = Main.execute(new String[] { "unfuscate", "file", "-map", map.getPath(), in.getPath(), out.getPath() },
				null, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));

		assertEquals(0, result, stdOut.toString());
		assertEquals("java.lang.NullPointerException\n"
				+ "\tat com.obnefen.eas.server.EASKernel.c(Unknown Source)\n"
				+ "\tat com.obnefen.kernlet.AbstractKernlet.start(Unknown Source)\n",
				new String(Files.readAllBytes(out.toPath())));
	}
}
