package com.obnefen.eas.util.prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.prefs.PreferencesFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entry point to the preferences. The factory is named by the system property
 * <code>obnefen.prefs.factory</code> (read at each use, so a later setting takes effect) or set
 * with setPreferencesFactory; without either the file based factory is used.
 */
public class ObnefenPreferencesManager
{
	public static final String FACTORY_PROPERTY = "obnefen.prefs.factory";

	private static String factoryClassname;

	private static PreferencesFactory factory;

	public static synchronized void setPreferencesFactory(String classname)
	{
		try
		{
			factory = (PreferencesFactory) Class.forName(classname).newInstance();
			factoryClassname = classname;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot create preferences factory " + classname + ": " + e);
		}
	}

	static synchronized PreferencesFactory getFactory()
	{
		String classname = System.getProperty(FACTORY_PROPERTY);
		if (classname != null && !classname.equals(factoryClassname))
		{
			setPreferencesFactory(classname);
		}
		if (factory == null)
		{
			setPreferencesFactory(FileSystemBasedObnefenPreferencesFactory.class.getName());
		}
		return factory;
	}

	public static ObnefenPreferences systemRoot()
	{
		return (ObnefenPreferences) getFactory().systemRoot();
	}

	/**
	 * Imports a document in the <code>java.util.prefs</code> XML format (as written by
	 * exportSubtree) into the system root: nodes are created as needed and the document's keys
	 * are set, other keys are left as they are.
	 */
	public static void importPreferences(InputStream is) throws IOException, BackendStoreException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// The DOCTYPE names the DTD on java.sun.com; it is not needed to read the document.
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			doc = builder.parse(is);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Invalid preferences document: " + e.getMessage());
		}

		Element root = child(doc.getDocumentElement(), "root");
		if (root == null)
		{
			throw new IOException("Invalid preferences document: no root element");
		}
		importNode(systemRoot(), root);
		systemRoot().flush();
	}

	private static void importNode(ObnefenPreferences prefs, Element element)
	{
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			Element e = (Element) n;
			if ("map".equals(e.getTagName()))
			{
				for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling())
				{
					if (m instanceof Element && "entry".equals(((Element) m).getTagName()))
					{
						prefs.put(((Element) m).getAttribute("key"), ((Element) m).getAttribute("value"));
					}
				}
			}
			else if ("node".equals(e.getTagName()))
			{
				importNode(prefs.node(e.getAttribute("name")), e);
			}
		}
	}

	private static Element child(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
			{
				return (Element) n;
			}
		}
		return null;
	}
}
