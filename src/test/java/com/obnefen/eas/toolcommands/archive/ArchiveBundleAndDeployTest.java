/*
 * Runs the archive bundle command on a WAR and on an EJB jar and checks the entries of the bundle
 * it writes. Before all tests, it points the domain and install properties at temp directories. It
 * also makes an install whose lib/kernel.jar is empty except for a manifest Class-Path listing
 * this test's class path. After all tests, it puts back the install directory it found.
 */
package com.obnefen.eas.toolcommands.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.cmdlinedrivers.WebservicesCommandLineTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * archive bundle of a WAR and of an EJB jar (archive deploy, update, list and undeploy against a booted server:
 * ArchiveDeployOnServerTest).
 */
class ArchiveBundleAndDeployTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File dir;

	/** The server's domain; Util keeps the paths of the first domain it sees, so it is set first. */
	@TempDir
	static File domainDir;

	static String installDir;

	@BeforeAll
	static void install() throws Exception
	{
		// Kept so that restoreInstall can give the caller's value back.
		installDir = System.getProperty("obnefen.install.dir");
		System.setProperty("obnefen.domain.dir", domainDir.getPath());
		System.setProperty("obnefen.domain.name", "d1");
		System.setProperty("obnefen.server.name", "s1");
		// the bundle tool compiles the model against lib/kernel.jar of the install: here a jar whose
		// manifest names this test's class path
		File lib = new File(domainDir, "install/lib");
		lib.mkdirs();
		StringBuilder classPath = new StringBuilder();
		// Walks the loader chain up to the bootstrap loader, adding every URL of each
		// URLClassLoader on the way.
		for (ClassLoader l = ArchiveBundleAndDeployTest.class.getClassLoader(); l != null; l = l.getParent())
		{
			if (l instanceof URLClassLoader)
			{
				URL[] urls = ((URLClassLoader) l).getURLs();
				for (int i = 0; i < urls.length; i++)
				{
					classPath.append(urls[i].toExternalForm()).append(' ');
				}
			}
		}
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
		{
			// Each class path entry becomes a file URL. File.toURI escapes spaces, which matters
			// because the Class-Path attribute separates its URLs by spaces.
			classPath.append(new File(st.nextToken()).toURI().toURL().toExternalForm()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds no entries, only the manifest.
		new JarOutputStream(new FileOutputStream(new File(lib, "kernel.jar")), manifest).close();
		System.setProperty("obnefen.install.dir", new File(domainDir, "install").getPath());
	}

	@AfterAll
	static void restoreInstall()
	{
		if (installDir == null)
		{
			// setProperty rejects a null value, so an absent property is cleared instead.
			System.clearProperty("obnefen.install.dir");
		}
		else
		{
			System.setProperty("obnefen.install.dir", installDir);
		}
	}

	String out;

	/**
	 * Runs one command with stdout and stderr in one writer and keeps the text in out for failure
	 * messages; the tests here pass a null MBeanServer.
	 */
	int eas(MBeanServer mbeanServer, String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	File war() throws Exception
	{
		File war = new File(dir, "hello.war");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
		zip.write(("<web-app><display-name>hello</display-name></web-app>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.write("hello".getBytes("UTF-8"));
		// close writes the zip's central directory, without which the file cannot be opened as a
		// zip.
		zip.close();
		return war;
	}

	@Test
	void bundleOfAWarWritesAServerBundle() throws Exception
	{
		File tda = new File(dir, "hello.tda");
		assertEquals(0, eas(null, "archive", "bundle", "-noxmlvalidation", war().getPath(), tda.getPath()), out);
		ZipFile zip = new ZipFile(tda);
		try
		{
			// The bundle holds the compiled classes Model and Deploy, an id entry and the input
			// archive under its own file name.
			assertNotNull(zip.getEntry("Model.class"), out);
			assertNotNull(zip.getEntry("Deploy.class"), out);
			assertNotNull(zip.getEntry("id"), out);
			assertNotNull(zip.getEntry("hello.war"), out);
		}
		finally
		{
			zip.close();
		}
	}

	@Test
	void bundleOfAnEjbJarBuildsTheStubsOfTheServiceRefOfItsFirstSessionBean() throws Exception
	{
		File jar = new File(dir, "twobeans.jar");
		assertEquals(0, eas(null, "ws", "createservice", "-type", "ejb", "-implclass", "com.obnefen.jaxrpc.sample.CalcBean",
				"com.obnefen.jaxrpc.sample.Calc", jar.getPath()), out);
		// Adds a service-ref and a second session bean to the jar the tool wrote, so the bundle
		// must take the first bean's ref.
		WebservicesCommandLineTest.addAServiceRefAndASecondBean(jar);
		File tda = new File(dir, "twobeans.tda");
		assertEquals(0, eas(null, "archive", "bundle", "-noxmlvalidation", jar.getPath(), tda.getPath()), out);
		ZipFile zip = new ZipFile(tda);
		try
		{
			// The stub jar's name is wsstubs_ followed by the module's file name and .jar.
			assertNotNull(zip.getEntry("wsstubs/wsstubs_twobeans.jar.jar"), out);
		}
		finally
		{
			zip.close();
		}
	}
}
