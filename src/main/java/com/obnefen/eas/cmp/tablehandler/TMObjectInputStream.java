/*
 * Deserializes objects and resolves each class name through the supplied class loader when one is
 * given.
 */
package com.obnefen.eas.cmp.tablehandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.log4j.Category;

/**
 * Extends ObjectInputStream and overrides resolveClass to use the given class
 * loader, if any.
 */
class TMObjectInputStream extends ObjectInputStream {

	private static final Category log = Category.getInstance(TMObjectInputStream.class);

	protected ClassLoader classLoader;

	public TMObjectInputStream(final InputStream in, final ClassLoader loader)
			throws IOException {
		super(in);
		// Set after super(in) has read the stream header, before any object is read.
		classLoader = loader;
	}

	protected Class resolveClass(final ObjectStreamClass streamClass)
			throws IOException, ClassNotFoundException {
		if (log.isDebugEnabled())
			log.debug("resolveClass " + streamClass);
		// Without a loader, Class.forName uses this class's own loader; with one, the class is
		// loaded without being initialized.
		if (classLoader == null)
			return Class.forName(streamClass.getName());
		else
			return Class.forName(streamClass.getName(), false, classLoader);
	}
}
