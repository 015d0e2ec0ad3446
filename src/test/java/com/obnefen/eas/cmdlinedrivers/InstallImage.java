package com.obnefen.eas.cmdlinedrivers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * An install image for tests, laid out as the build lays out target/install: the repository's
 * install/ folder, the keystore templates and empty license/ and config/templates/lib/ the build
 * makes, and a lib/launcher.jar whose manifest puts the test's own class path behind the
 * launcher. The predeployed system-app bundles are empty files. Commands run as a user runs
 * them: bin/eas, or a domain's generated scripts, in a separate process.
 */
class InstallImage
{
	final File dir;

	InstallImage(File dir) throws Exception
	{
		this.dir = dir;
		copy(new File("install").toPath(), dir.toPath());
		new File(dir, "bin/eas").setExecutable(true);
		new File(dir, "license").mkdirs();
		new File(dir, "lib").mkdirs();
		new File(dir, "config/templates/lib").mkdirs();
		emptyKeyStore(new File(dir, "config/templates/config/keystore.jks"));
		emptyKeyStore(new File(dir, "config/templates/config/cacerts.jks"));
		String[] bundles = { "jsr77.tda", "httpmejb.tda", "public.tda" };
		for (int i = 0; i < bundles.length; i++)
		{
			new File(dir, "lib/" + bundles[i]).createNewFile();
		}
		launcherJar(new File(dir, "lib/launcher.jar"));
	}

	/** Runs bin/eas with the arguments, without any domain in the environment. */
	Result eas(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(dir, "bin/eas").getPath());
		command.addAll(Arrays.asList(args));
		return run(command);
	}

	/** Runs a command (e.g. a domain script) with no OBNEFEN_* variables set; at most 120 s. */
	static Result run(List<String> command) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		Map<String, String> env = pb.environment();
		env.keySet().removeIf(k -> k.startsWith("OBNEFEN_"));
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream())
			{
				in.transferTo(out);
			}
			catch (IOException e)
			{
			}
		});
		reader.start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor();
			reader.join(5000);
			throw new AssertionError("Timed out: " + command + "\n" + out);
		}
		reader.join(5000);
		return new Result(p.exitValue(), out.toString());
	}

	static class Result
	{
		final int exit;
		final String out;

		Result(int exit, String out)
		{
			this.exit = exit;
			this.out = out;
		}

		public String toString()
		{
			return "exit " + exit + ":\n" + out;
		}
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void emptyKeyStore(File file) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		try (OutputStream out = new FileOutputStream(file))
		{
			ks.store(out, "changeit".toCharArray());
		}
	}

	/** A jar holding only a manifest whose Class-Path is this JVM's class path. */
	private static void launcherJar(File jar) throws Exception
	{
		List<URL> urls = new ArrayList<URL>();
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
		{
			urls.add(new File(st.nextToken()).getAbsoluteFile().toURI().toURL());
		}
		// Test runners that load the tests through a class loader of their own
		for (ClassLoader l = InstallImage.class.getClassLoader(); l != null; l = l.getParent())
		{
			if (l instanceof URLClassLoader)
			{
				urls.addAll(Arrays.asList(((URLClassLoader) l).getURLs()));
			}
		}
		StringBuilder classPath = new StringBuilder();
		for (URL url : urls)
		{
			classPath.append(url.toExternalForm()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
	}
}
