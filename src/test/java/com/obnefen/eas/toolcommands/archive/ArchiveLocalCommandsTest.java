/*
 * Runs the archive export and archive convert commands through Main.execute in this JVM, then
 * reads the zips they produce. Each test builds its input in a fresh temporary directory. write
 * puts loose files there and jar writes a zip of name and text pairs; entry reads one entry back
 * as UTF-8 text, or null if it is absent. Every eas call replaces the field out with that call's
 * combined output, which the assertions print on failure. The last test calls
 * ArchiveConvertCommandImpl directly so that assertThrows can see the exception that execute
 * throws.
 */
package com.obnefen.eas.toolcommands.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.cmdlinedrivers.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * archive export and archive convert, run through the command line driver.
 */
class ArchiveLocalCommandsTest
{
	/**
	 * The static initializer sets these properties before any test runs a command. new
	 * File("install") resolves against the working directory, so the install image is found only
	 * when the tests run from the repository root.
	 */
	static
	{
		// as the other tests of the package, which run remote commands against the MBean server
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		// the repository's install image, as bin/eas sets it
		System.setProperty("obnefen.install.dir", new File("install").getAbsolutePath());
	}

	/**
	 * JUnit injects a new empty directory for each test method, so the fixed names shop.zip,
	 * beans.jar and cmp.jar never clash between tests.
	 */
	@TempDir
	File dir;

	/**
	 * Holds the standard and error output of the most recent eas call, and is null before the
	 * first call.
	 */
	String out;

	/**
	 * Passes a null MBean server, since these commands work only on local files. Both writers
	 * share one StringWriter, so normal and error lines keep their order in out. Returns the
	 * driver's exit code, which the tests expect to be 0.
	 */
	int eas(String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, null, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	static void write(File file, String text) throws Exception
	{
		// Creates any missing parent directories, so nested paths such as WEB-INF/web.xml can be
		// written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Creates or truncates the zip, so a test can rebuild the same jar between convert runs. Entry
	 * i gets names[i] and the UTF-8 bytes of texts[i], so both arrays must have the same length.
	 */
	static void jar(File jar, String[] names, String[] texts) throws Exception
	{
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		for (int i = 0; i < names.length; i++)
		{
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(texts[i].getBytes("UTF-8"));
		}
		// Closing writes the zip's central directory, and ZipFile needs that directory to read the
		// entries.
		zip.close();
	}

	static String entry(File zipFile, String name) throws Exception
	{
		ZipFile zip = new ZipFile(zipFile);
		try
		{
			ZipEntry entry = zip.getEntry(name);
			// A null result lets a test assert that convert wrote no descriptor.
			return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
		}
		finally
		{
			// Closes the zip in finally, so the file is released before a later step rewrites the
			// same jar.
			zip.close();
		}
	}

	@Test
	void exportTurnsADirectoryIntoAZip() throws Exception
	{
		File app = new File(dir, "shop");
		write(new File(app, "index.html"), "<html>shop</html>");
		write(new File(app, "WEB-INF/web.xml"), "<web-app/>");
		File zip = new File(dir, "shop.zip");

		// The arguments are the source directory, then the target zip. Entry names are relative to
		// that directory and use forward slashes, as the WEB-INF/web.xml lookup shows.
		assertEquals(0, eas("archive", "export", app.getPath(), zip.getPath()), out);

		assertEquals("<html>shop</html>", entry(zip, "index.html"));
		assertEquals("<web-app/>", entry(zip, "WEB-INF/web.xml"));
	}

	@Test
	void convertWritesTheServerDescriptorFromWeblogicDescriptorsOnce() throws Exception
	{
		File jar = new File(dir, "beans.jar");
		jar(jar, new String[] { "META-INF/weblogic-ejb-jar.xml" }, new String[] {
				"<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Cart</ejb-name>"
						+ "<jndi-name>shop/Cart</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>" });

		// Convert rewrites the jar in place, adding the server descriptor built from each bean's
		// ejb-name and jndi-name.
		assertEquals(0, eas("archive", "convert", jar.getPath()), out);
		String descriptor = entry(jar, "META-INF/obnefen-app-conf.xml");
		assertNotNull(descriptor, out);
		assertTrue(descriptor.contains("<ejb-name>Cart</ejb-name>"), descriptor);
		assertTrue(descriptor.contains("<jndi-name>shop/Cart</jndi-name>"), descriptor);

		// with its standard DOCTYPE (resolved to lib/dtd/jdbc-pool.dtd of the install) the same
		jar(jar, new String[] { "META-INF/weblogic-ejb-jar.xml" }, new String[] {
				"<!DOCTYPE weblogic-ejb-jar PUBLIC \"-//BEA Systems, Inc.//DTD WebLogic 5.1.0 EJB//EN\""
						+ " \"http://www.bea.com/servers/wls510/dtd/weblogic-ejb-jar.dtd\">\n<weblogic-ejb-jar><weblogic-enterprise-bean>"
						+ "<ejb-name>Cart</ejb-name><jndi-name>shop/Cart</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>" });
		assertEquals(0, eas("archive", "convert", jar.getPath()), out);
		// Compares the full text with the first result, which shows the DOCTYPE changes nothing in
		// the output.
		assertEquals(descriptor, entry(jar, "META-INF/obnefen-app-conf.xml"), out);

		// an archive with a server descriptor is converted again only with -overwrite
		jar(jar, new String[] { "META-INF/weblogic-ejb-jar.xml", "META-INF/obnefen-app-conf.xml" }, new String[] {
				"<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Cart</ejb-name>"
						+ "<jndi-name>shop/Cart</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>",
				"<obnefen-app-conf/>" });
		// Without -overwrite, the existing descriptor stays untouched and the command still exits
		// with 0.
		assertEquals(0, eas("archive", "convert", jar.getPath()), out);
		assertEquals("<obnefen-app-conf/>", entry(jar, "META-INF/obnefen-app-conf.xml"));
		assertEquals(0, eas("archive", "convert", "-overwrite", jar.getPath()), out);
		assertTrue(entry(jar, "META-INF/obnefen-app-conf.xml").contains("shop/Cart"));
	}

	/** A weblogic-ejb-jar.xml whose bean Item keeps its CMP descriptor in META-INF/cmp.xml. */
	static final String ITEM_WITH_CMP = "<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Item</ejb-name><jndi-name>shop/Item</jndi-name>"
			+ "<persistence-descriptor><persistence-type><type-storage>META-INF/cmp.xml</type-storage>"
			+ "</persistence-type></persistence-descriptor></weblogic-enterprise-bean></weblogic-ejb-jar>";

	@Test
	void convertEscapesTheLessThanOperatorsOfAFinderQuery() throws Exception
	{
		File jar = new File(dir, "cmp.jar");
		jar(jar, new String[] { "META-INF/weblogic-ejb-jar.xml", "META-INF/cmp.xml" }, new String[] {
				ITEM_WITH_CMP,
				"<weblogic-rdbms-bean><pool-name>Default</pool-name><table-name>ITEMS</table-name><attribute-map>"
						+ "<object-link><bean-field>id</bean-field><dbms-column>ID</dbms-column></object-link>"
						+ "<object-link><bean-field>price</bean-field><dbms-column>PRICE</dbms-column></object-link>"
						+ "</attribute-map><finder-list><finder><method-name>findCheap</method-name>"
						+ "<method-params><method-param>int</method-param><method-param>int</method-param></method-params>"
						+ "<finder-query><![CDATA[(& (< price $0) (<> price $1))]]></finder-query></finder></finder-list></weblogic-rdbms-bean>" });

		assertEquals(0, eas("archive", "convert", jar.getPath()), out);
		String descriptor = entry(jar, "META-INF/obnefen-app-conf.xml");
		// The attribute map turns field price into column PRICE and field id into ID. The
		// placeholders $0 and $1 become the one-based parameters ?1 and ?2. Each < is escaped as
		// &lt;, while > is left as is, which XML text allows.
		assertTrue(descriptor.contains("<sql>SELECT \"ID\" FROM \"ITEMS\" WHERE (PRICE &lt; ?1) and (PRICE &lt;> ?2)</sql>"), descriptor);
	}

	@Test
	void convertFailsAndLeavesNoDescriptorWhenAFinderLacksItsMethodParams() throws Exception
	{
		File jar = new File(dir, "cmp.jar");
		jar(jar, new String[] { "META-INF/weblogic-ejb-jar.xml", "META-INF/cmp.xml" }, new String[] {
				ITEM_WITH_CMP,
				"<weblogic-rdbms-bean><pool-name>Default</pool-name><table-name>ITEMS</table-name><attribute-map>"
						+ "<object-link><bean-field>id</bean-field><dbms-column>ID</dbms-column></object-link></attribute-map>"
						+ "<finder-list><finder><method-name>findAll</method-name><finder-query>(= id $0)</finder-query></finder>"
						+ "</finder-list></weblogic-rdbms-bean>" });

		// Calls the command directly, without the driver, so the exception itself reaches
		// assertThrows.
		ArchiveConvertCommandImpl convert = new ArchiveConvertCommandImpl();
		convert.setArchive(jar);
		convert.setSilent(true);
		// as archive deploy runs it: the failure reaches the caller, and no half-written descriptor passes as converted
		assertThrows(RuntimeException.class, convert::execute);
		// The jar is left on disk but has no server descriptor after the failed run.
		assertNull(entry(jar, "META-INF/obnefen-app-conf.xml"));
	}
}
