package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.modelbuilder.visitors.RARVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Builds the metamodel for an Obnefen RAR
 */

public class RARModelBuilder extends ModelBuilder {
	private static final Category log = Category.getInstance(RARModelBuilder.class.getName());

	/**
	 * visit methods for the elements of the connector descriptor
	 */
	protected RARVisitMethods rarVisitMethods;

	public RARModelBuilder(Namespace parentTop, DirHandle topDir, String uri, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor) {
		super(parentTop, topDir, uri, factory, xmlValidating, obnefenDescriptor);

		rarVisitMethods = new RARVisitMethods(factory, this);
		addVisitMethodObject(rarVisitMethods);
	}

	protected void preBuild() {
		// Each top-level entry ending in ".jar" is added to the connector class path with "!"
		// appended; other entries are skipped.
		String[] l = topDir.list();
		for (int i = 0; i < l.length; i++)
			if (l[i].endsWith(".jar"))
				((Connector) getTop()).expandClassPath(l[i] + "!"); // expand as
		// jar by
		// adding "!"
	}

	protected void postBuild() { // called after top element has been built
		// top holds the Connector from createRootElement(), so the cast holds.
		Connector connector = (Connector) top;

		// The conf builder works on this connector and receives the same external descriptor file
		// given to the constructor.
		if (uri == null) // only scan for conf if top level
		new ObnefenAppConfModelBuilder(topDir, connector, factory, xmlValidating, obnefenDescriptor).build();
	}

	protected String getDescriptorPath() {
		return "META-INF" + File.separator + "ra.xml";
	}

	public Namespace createRootElement() {
		return factory.createConnector();
	}
}
