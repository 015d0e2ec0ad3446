package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.modelbuilder.visitors.EARVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

/**
 * Builds the metamodel for an enterprise archive from its META-INF/application.xml. The visit
 * methods build each module with its own builder; the Obnefen descriptor of a top level ear
 * configures them all.
 */
public class EARModelBuilder extends ModelBuilder
{
	protected EARVisitMethods earVisitMethods;

	public EARModelBuilder(Namespace parentTop, DirHandle topDir, String uri, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor)
	{
		super(parentTop, topDir, uri, factory, xmlValidating, obnefenDescriptor);

		earVisitMethods = new EARVisitMethods(factory, this);
		addVisitMethodObject(earVisitMethods);
	}

	protected void postBuild()
	{
		if (uri == null) {
			new ObnefenAppConfModelBuilder(topDir, (EnterpriseArchive) top, factory, xmlValidating, obnefenDescriptor)
					.build();
		}
	}

	protected String getDescriptorPath()
	{
		return "META-INF" + File.separator + "application.xml";
	}

	public Namespace createRootElement()
	{
		return factory.createEnterpriseArchive();
	}
}
