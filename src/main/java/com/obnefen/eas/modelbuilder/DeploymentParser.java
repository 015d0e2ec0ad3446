package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelDump;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Builds the meta model of an archive, either from its deployment descriptors or by running the
 * Model class that JavaDumpVisitor wrote for it. Each archive's directory becomes the root dir
 * of the factory.
 */
public class DeploymentParser
{
	private static final Category log = Category.getInstance(DeploymentParser.class.getName());

	protected MetaModelFactory factory = new DefaultMetaModelFactory();

	public void setModelFactory(MetaModelFactory factory)
	{
		this.factory = factory;
	}

	public Namespace webJar2Model(DirHandle rootDir, boolean xmlValidating, File obnefenDescriptor)
	{
		factory.setRootDir(rootDir);
		return new WARModelBuilder(null, rootDir, null, factory, xmlValidating, obnefenDescriptor).build();
	}

	public Namespace ejbJar2Model(DirHandle rootDir, boolean xmlValidating, File obnefenDescriptor)
	{
		factory.setRootDir(rootDir);
		return new EjbJarModelBuilder(null, rootDir, null, factory, xmlValidating, obnefenDescriptor).build();
	}

	public Namespace earJar2Model(DirHandle rootDir, boolean xmlValidating, File obnefenDescriptor)
	{
		factory.setRootDir(rootDir);
		return new EARModelBuilder(null, rootDir, null, factory, xmlValidating, obnefenDescriptor).build();
	}

	public Namespace rar2Model(DirHandle rootDir, boolean xmlValidating, File obnefenDescriptor)
	{
		factory.setRootDir(rootDir);
		return new RARModelBuilder(null, rootDir, null, factory, xmlValidating, obnefenDescriptor).build();
	}

	public Namespace clientJar2Model(DirHandle rootDir, boolean xmlValidating)
	{
		factory.setRootDir(rootDir);
		return new ClientJarModelBuilder(null, rootDir, null, factory, xmlValidating).build();
	}

	/**
	 * Builds the model of the module at uri in rootDir (rootDir itself if uri is null), whose kind
	 * is told by the descriptor it holds: application.xml, ejb-jar.xml, web.xml,
	 * application-client.xml or ra.xml, looked for in that order.
	 *
	 * @return null when the module has none of them or could not be built.
	 */
	public Namespace buildModel(DirHandle rootDir, String uri, boolean xmlValidating, File obnefenDescriptor,
			Namespace parentTop)
	{
		DirHandle dir = rootDir;
		if (uri != null) {
			try {
				Volume volume = rootDir.openVolume(uri);
				dir = volume == null ? null : volume.getRootDir();
			} catch (IOException ex) {
				dir = null;
			}
			if (dir == null) {
				log.error("Could not open " + uri + " in " + rootDir);
				return null;
			}
		} else {
			factory.setRootDir(rootDir);
		}

		ModelBuilder builder;
		if (dir.openFile("META-INF/application.xml") != null) {
			builder = new EARModelBuilder(parentTop, rootDir, uri, factory, xmlValidating, obnefenDescriptor);
		} else if (dir.openFile("META-INF/ejb-jar.xml") != null) {
			builder = new EjbJarModelBuilder(parentTop, rootDir, uri, factory, xmlValidating, obnefenDescriptor);
		} else if (dir.openFile("WEB-INF/web.xml") != null) {
			builder = new WARModelBuilder(parentTop, rootDir, uri, factory, xmlValidating, obnefenDescriptor);
		} else if (dir.openFile("META-INF/application-client.xml") != null) {
			builder = new ClientJarModelBuilder(parentTop, rootDir, uri, factory, xmlValidating);
		} else if (dir.openFile("META-INF/ra.xml") != null) {
			builder = new RARModelBuilder(parentTop, rootDir, uri, factory, xmlValidating, obnefenDescriptor);
		} else {
			log.error("No deployment descriptor found in " + dir);
			return null;
		}
		return builder.build();
	}

	/**
	 * Loads the model from the compiled Model class: the class is defined by a loader over its
	 * directory, below the context class loader, made with the factory and its load() run.
	 *
	 * @return null when the class cannot be loaded or run (which is logged).
	 */
	public Namespace java2Model(DirHandle rootDir, File modelClassFile) throws IOException
	{
		factory.setRootDir(rootDir);

		DirHandle classDir = Volume.openVolume(modelClassFile.getAbsoluteFile().getParentFile(), null).getRootDir();
		DirHandleClassLoader loader = new DirHandleClassLoader(Thread.currentThread().getContextClassLoader(), classDir);
		String className = modelClassFile.getName().substring(0, modelClassFile.getName().lastIndexOf('.'));
		try {
			Class modelClass = loader.loadClass(className);
			ModelDump model = (ModelDump) modelClass.getConstructor(new Class[] { MetaModelFactory.class })
					.newInstance(new Object[] { factory });
			return model.load();
		} catch (Exception ex) {
			log.error("Could not load the model from " + modelClassFile, ex);
			return null;
		}
	}
}
