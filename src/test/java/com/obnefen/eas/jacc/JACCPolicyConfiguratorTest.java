/*
 * Runs the configurator's main on four URL patterns with System.out captured, then checks the
 * qualified pattern printed for each. Each line lists, after colons, the given patterns that fall
 * under it. A line for "/" is also expected, although "/" was not given.
 */
package com.obnefen.eas.jacc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The main prints the JACC qualified pattern of each URL pattern it is given.
 */
class JACCPolicyConfiguratorTest
{
	@Test
	void mainPrintsTheQualifiedUrlPatterns() throws Exception
	{
		String provider = "javax.security.jacc.PolicyConfigurationFactory.provider";
		// The factory property and System.out are restored in finally, even when main throws.
		System.setProperty(provider, ObnefenPolicyConfigurationFactory.class.getName());
		PrintStream stdOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			JACCPolicyConfigurator.main(new String[] { "/x/*", "/x/y/*", "/x/y/z.jsp", "*.jsp" });
		}
		finally
		{
			System.setOut(stdOut);
			System.clearProperty(provider);
		}
		String printed = out.toString();
		assertTrue(printed.contains("/x/* -> /x/*:/x/y/*:/x/y/z.jsp\n"), printed);
		assertTrue(printed.contains("/x/y/* -> /x/y/*:/x/y/z.jsp\n"), printed);
		assertTrue(printed.contains("*.jsp -> *.jsp:/x/*:/x/y/*:/x/y/z.jsp\n"), printed);
		assertTrue(printed.contains("/ -> /:/x/*:/x/y/*:/x/y/z.jsp:*.jsp\n"), printed);
	}
}
