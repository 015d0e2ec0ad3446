/*
 * Applies the values of a META-INF/obnefen-web.xml descriptor to a WebApplication that already
 * exists. Each visit method reads a name from its element, looks up the matching reference in
 * webApp, and sets its JNDI name, or sets the context root directly.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.util.DOMVisitor;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Builds the metamodel for a web module from a Obnefen-WAR descriptor -
 * META-INF/obnefen-web.xml
 */

public class ObnefenWARModelBuilder extends ModelBuilder {

	/**
	 * Target of all visit methods; it must already contain the references named in the descriptor.
	 */
	protected WebApplication webApp;

	public ObnefenWARModelBuilder(DirHandle topDir, WebApplication webApp, MetaModelFactory factory,
			boolean xmlValidating) {
		// No root element is created; values from obnefen-web.xml are written into the existing
		// webApp.
		super(null, topDir, null, factory, xmlValidating, null);
		this.webApp = webApp;
	}

	protected String getDescriptorPath() {
		return "META-INF" + File.separator + "obnefen-web.xml";
	}

	public void visitResourceRef(Element elm) {
		// The lookup matches both the res-ref-name text and the ResourceReference type.
		ResourceReference resourceRef = (ResourceReference) webApp.selectModelElement(
				new NameTypePredicate(DOMVisitor.getTextChild(elm, "res-ref-name"), ResourceReference.class));
		resourceRef.setJndiName(DOMVisitor.getTextChild(elm, "jndi-name"));
	}

	public void visitEjbRef(Element elm) {
		EjbReference ejbRef = (EjbReference) webApp.selectModelElement(
				new NameTypePredicate(DOMVisitor.getTextChild(elm, "ejb-ref-name"), EjbReference.class));
		ejbRef.setJndiName(DOMVisitor.getTextChild(elm, "jndi-name"));
	}

	public void visitEjbEntityRef(Element elm) {
		// Entity references are handled exactly like visitEjbRef: both are looked up as
		// EjbReference by ejb-ref-name.
		EjbReference ejbRef = (EjbReference) webApp.selectModelElement(
				new NameTypePredicate(DOMVisitor.getTextChild(elm, "ejb-ref-name"), EjbReference.class));
		ejbRef.setJndiName(DOMVisitor.getTextChild(elm, "jndi-name"));
	}

	public void visitContextRoot(Element elm) {
		// The element's text is trimmed before it becomes the context root.
		this.webApp.setContextRoot(DOMVisitor.getTextTrim(elm));
	}

	public Namespace createRootElement() {
		return null;
	}
}
