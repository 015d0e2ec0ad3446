package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.modelbuilder.visitors.TagLibVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Builds the metamodel for a tag library in a Obnefen web application, by
 * parsing a taglib.tld.
 */

public class TagLibModelBuilder extends ModelBuilder {
	private static final Category log = Category.getInstance(TagLibModelBuilder.class);

	/**
	 * visit methods for the "taglib" tags
	 */
	protected TagLibVisitMethods tagLibVisitMethods;

	protected String descriptorPath; // may not be "META-INF/taglib.tld" as we
	// did expect

	public TagLibModelBuilder(DirHandle topDir, String uri, WebApplication webApp, MetaModelFactory factory,
			String tldPath, boolean xmlValidating) {
		// There is no parent namespace and no external descriptor; the library reaches webApp only
		// through the visit methods.
		super(null, topDir, uri, factory, xmlValidating, null);

		tagLibVisitMethods = new TagLibVisitMethods(webApp, factory, this);
		addVisitMethodObject(tagLibVisitMethods);

		descriptorPath = tldPath;
	}

	/**
	 * A null tldPath falls back to the default, e.g. "META-INF/taglib.tld" with "/" as separator.
	 */
	protected String getDescriptorPath() {
		if (descriptorPath != null)
			return descriptorPath; // if constructor was specified a path at
		// creation, use that
		// otherwise:
		return "META-INF" + File.separator + "taglib.tld";
	}

	public Namespace createRootElement() {
		return factory.createTagLibrary();
	}
}
