package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.util.EASEntityResolver;
import com.obnefen.util.DOMVisitor;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base class of the builders that turn one deployment descriptor into (a part of) the meta
 * model. A builder registers its visit method objects, and build() parses the descriptor and
 * walks it with them.
 */
public abstract class ModelBuilder extends DOMVisitor
{
	private static final Category log = Category.getInstance(ModelBuilder.class.getName());

	/**
	 * The element the visit methods fill in. Builders of a part of a module set it to that module.
	 */
	protected Namespace top;

	/**
	 * The model of the enclosing archive, or null at top level.
	 */
	protected Namespace parentTop;

	/**
	 * The directory the descriptor paths are relative to. With a uri, build() moves it into the
	 * archive the uri names.
	 */
	protected DirHandle topDir;

	/**
	 * The module inside topDir (e.g. "web.war" inside an ear), or null when topDir is the module.
	 */
	protected String uri;

	protected MetaModelFactory factory;

	protected boolean xmlValidating;

	/**
	 * A server descriptor outside the archive, or null.
	 */
	protected File obnefenDescriptor;

	/**
	 * The descriptor named by an alt-dd element, read instead of getDescriptorPath().
	 */
	protected FileHandle alternateDescriptor;

	public ModelBuilder(Namespace parentTop, DirHandle topDir, String uri, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor)
	{
		this.parentTop = parentTop;
		this.topDir = topDir;
		this.uri = uri;
		this.factory = factory;
		this.xmlValidating = xmlValidating;
		this.obnefenDescriptor = obnefenDescriptor;
	}

	/**
	 * Creates the element the descriptor describes, or returns null when the builder fills in an
	 * element it was given.
	 */
	public abstract Namespace createRootElement();

	/**
	 * The descriptor's path relative to topDir.
	 */
	protected abstract String getDescriptorPath();

	/**
	 * Called after the root element is made and before the descriptor is read.
	 */
	protected void preBuild()
	{
	}

	/**
	 * Called after the descriptor has been visited.
	 */
	protected void postBuild()
	{
	}

	/**
	 * Called with the main attributes of topDir's META-INF/MANIFEST.MF, if it has one, before the
	 * descriptor is read.
	 */
	protected void visitManifest(Attributes attr)
	{
		if (log.isDebugEnabled())
			log.debug("Manifest of " + topDir + ": " + attr.keySet());
	}

	/**
	 * The descriptor: the alternate one if set, else the one at getDescriptorPath(). Null (after
	 * an error is logged) when it cannot be opened.
	 */
	protected InputStream getInputStream()
	{
		try {
			if (alternateDescriptor != null)
				return alternateDescriptor.getInputStream();

			FileHandle descriptor = getDescriptorPath() == null ? null : topDir.openFile(getDescriptorPath());
			if (descriptor == null) {
				log.error("Descriptor " + getDescriptorPath() + " not found in " + topDir);
				return null;
			}
			return descriptor.getInputStream();
		} catch (IOException ex) {
			log.error("Could not read descriptor " + getDescriptorName() + " in " + topDir, ex);
			return null;
		}
	}

	/**
	 * Parses the descriptor and builds the model from it.
	 *
	 * @return the top element, or null when the module or its descriptor could not be read or the
	 * descriptor has an error (which is logged).
	 */
	public Namespace build()
	{
		if (uri != null) {
			Volume volume = null;
			try {
				volume = topDir.openVolume(uri);
			} catch (IOException ex) {
				log.error("Could not open " + uri + " in " + topDir, ex);
			}
			if (volume == null) {
				log.error("Could not open " + uri + " in " + topDir);
				return null;
			}
			topDir = volume.getRootDir();
		}

		Namespace root = createRootElement();
		if (root != null) {
			top = root;
			if (parentTop != null)
				root.setOwner(parentTop);
			if (uri != null && root instanceof J2EEModule) {
				((J2EEModule) root).setURI(uri);
				((J2EEModule) root).setRootDir(topDir);
			}
		}

		preBuild();

		FileHandle manifest = topDir.openFile("META-INF/MANIFEST.MF");
		if (manifest != null) {
			try {
				InputStream in = manifest.getInputStream();
				try {
					visitManifest(new Manifest(in).getMainAttributes());
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				log.warn("Could not read the manifest of " + topDir + ": " + ex);
			}
		}

		InputStream in = getInputStream();
		if (in == null)
			return null;

		try {
			try {
				setDocument(parse(in));
			} finally {
				in.close();
			}
		} catch (SAXParseException ex) {
			log.error("Error in " + getDescriptorName() + " of " + topDir + ", line " + ex.getLineNumber()
					+ ", column " + ex.getColumnNumber() + ": " + ex.getMessage());
			return null;
		} catch (Exception ex) {
			log.error("Could not parse " + getDescriptorName() + " of " + topDir, ex);
			return null;
		}

		visitDocument();
		postBuild();

		return top;
	}

	/**
	 * A namespace aware parse. Validating, against the DTD or the schema the document names, as
	 * EASEntityResolver finds them in the install directory; any error ends the parse. Not
	 * validating, no external DTD is read.
	 */
	protected Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(xmlValidating);
		if (xmlValidating)
			dbf.setFeature("http://apache.org/xml/features/validation/schema", true);
		else
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = dbf.newDocumentBuilder();
		builder.setEntityResolver(new EASEntityResolver());
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException ex) {
				log.warn(getDescriptorName() + ", line " + ex.getLineNumber() + ": " + ex.getMessage());
			}

			public void error(SAXParseException ex) throws SAXException {
				throw ex;
			}

			public void fatalError(SAXParseException ex) throws SAXException {
				throw ex;
			}
		});
		return builder.parse(in);
	}

	private String getDescriptorName()
	{
		return alternateDescriptor != null ? alternateDescriptor.getPath() : getDescriptorPath();
	}

	public Namespace getTop()
	{
		return top;
	}

	public void setTop(Namespace top)
	{
		this.top = top;
	}

	public DirHandle getTopDir()
	{
		return topDir;
	}

	public boolean getXmlValidating()
	{
		return xmlValidating;
	}

	public void setXmlValidating(boolean xmlValidating)
	{
		this.xmlValidating = xmlValidating;
	}

	public File getObnefenDescriptor()
	{
		return obnefenDescriptor;
	}

	public void setAlternateDescriptor(FileHandle alternateDescriptor)
	{
		this.alternateDescriptor = alternateDescriptor;
	}

	public void addModelElementToTop(ModelElement element)
	{
		top.addModelElement(element);
	}

	public ModelElement selectModelElement(Predicate p)
	{
		return top.selectModelElement(p);
	}

	/**
	 * The element of the given name and type directly under the top element, or null.
	 */
	public ModelElement modelLookup(String name, Class type)
	{
		return modelLookup(new NameTypePredicate(name, type), top);
	}

	/**
	 * The first element directly under namespace that p accepts, or null.
	 */
	public ModelElement modelLookup(Predicate p, Namespace namespace)
	{
		return namespace.selectModelElement(p);
	}
}
