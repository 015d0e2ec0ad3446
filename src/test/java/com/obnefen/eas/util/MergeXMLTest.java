/*
 * Calls MergeXML's main on two application descriptors written to a temporary directory, both
 * validated against a DTD. It captures what main prints to System.out and parses that text back
 * with JDOM. It then checks which top-level sections the merged root holds, in what order, and
 * that the same-named sections of both files were combined. Two small helpers turn JDOM's raw
 * element lists into plain lists of names or child texts for the assertions.
 */
package com.obnefen.eas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main merges application configuration descriptors, validated against their DTD, and
 * prints the result.
 */
class MergeXMLTest
{
	@TempDir
	File tmp;

	@Test
	void mainMergesTwoDescriptors() throws Exception
	{
		// The DTD is given as an absolute file URI built from install/lib/dtd under the working
		// directory. This lets validation find it no matter where the temporary files are.
		String doctype = "<!DOCTYPE obnefen-app-conf SYSTEM \""
				+ new File("install/lib/dtd/obnefen-app-conf_2_0.dtd").getAbsoluteFile().toURI() + "\">";
		File first = new File(tmp, "first.xml");
		Files.write(first.toPath(), (doctype + "<obnefen-app-conf>"
				+ "<enterprise-beans><ejb><ejb-name>A</ejb-name></ejb></enterprise-beans>"
				+ "<role-mapping><role name=\"admin\"><principal>bob</principal></role></role-mapping>"
				+ "</obnefen-app-conf>").getBytes());
		File second = new File(tmp, "second.xml");
		Files.write(second.toPath(), (doctype + "<obnefen-app-conf>"
				+ "<enterprise-beans><ejb><ejb-name>B</ejb-name></ejb></enterprise-beans>"
				+ "<web-app/>"
				+ "<role-mapping><role name=\"user\"><principal>ann</principal></role></role-mapping>"
				+ "</obnefen-app-conf>").getBytes());

		PrintStream stdOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped out for the whole run, because main prints its result there rather
		// than returning it.
		System.setOut(new PrintStream(out, true));
		try
		{
			MergeXML.main(new String[] { first.getPath(), second.getPath() });
		}
		finally
		{
			System.setOut(stdOut);
			// LogManager.resetConfiguration clears any log4j appenders and levels configured
			// during the run. This keeps them from carrying over to other tests in the same VM.
			LogManager.resetConfiguration();
		}
		String printed = out.toString();
		assertTrue(printed.contains("<?xml"), printed);
		// Parsing starts at "<?xml", so anything printed before the document, such as log lines,
		// is skipped.
		Element root = new SAXBuilder().build(new StringReader(printed.substring(printed.indexOf("<?xml")))).getRootElement();
		// The expected order is role-mapping, web-app, then enterprise-beans. This is the reverse
		// of the order in which the sections first appear in the two files.
		assertEquals(List.of("role-mapping", "web-app", "enterprise-beans"), names(root.getChildren()));
		// The ejb elements of both enterprise-beans sections end up under a single section, first
		// file first: A, then B.
		assertEquals(List.of("A", "B"), texts(root.getChild("enterprise-beans").getChildren("ejb"), "ejb-name"));
		assertEquals(List.of("bob", "ann"), texts(root.getChild("role-mapping").getChildren("role"), "principal"));
	}

	/**
	 * Returns the names of a raw JDOM element list in its order. The list must hold only Elements,
	 * or the cast fails.
	 */
	private static List names(List elements)
	{
		List names = new ArrayList();
		for (Iterator i = elements.iterator(); i.hasNext();)
		{
			names.add(((Element) i.next()).getName());
		}
		return names;
	}

	private static List texts(List elements, String child)
	{
		List texts = new ArrayList();
		for (Iterator i = elements.iterator(); i.hasNext();)
		{
			texts.add(((Element) i.next()).getChildText(child));
		}
		return texts;
	}
}
