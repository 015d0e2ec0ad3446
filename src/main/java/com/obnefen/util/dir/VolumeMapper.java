package com.obnefen.util.dir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A utility class that contains methods to load XML-files describing the
 * layout of a Volume. The Volume can be mounted from objects representing
 * the mapped XML-file.
 */
public class VolumeMapper {
	private static final Category log = Category.getInstance(VolumeMapper.class);

	/**
	 * Mount a Volume from the XML-descriptor provided in the
	 * <code>String</code>. The descriptor itself is used as map file name.
	 * @param xmlDescriptor The XML-descriptor of the Volume mapping.
	 * @param refDir The directory to use as reference point for all paths in
	 * the mapping.
	 * @return The Volume mounted according to the descriptor.
	 */
	public static Volume mount(String xmlDescriptor, DirHandle refDir) throws IOException {
		Reader reader = new StringReader(xmlDescriptor);
		return mount(xmlDescriptor, reader, refDir);
	}

	/**
	 * Mount a Volume from the XML-descriptor provided in an
	 * <code>InputStream</code>
	 * @param mapFileName The name of the file that was handled
	 * @param xmlDescriptor The XML-descriptor of the Volume mapping.
	 * @param refDir The directory to use as reference point for all paths in
	 * the mapping.
	 * @return The Volume mounted according to the descriptor.
	 */
	public static Volume mount(String mapFileName, InputStream xmlDescriptor,
														 DirHandle refDir) throws IOException {
		Reader reader = new InputStreamReader(xmlDescriptor);
		return mount(mapFileName, reader, refDir);
	}

	/**
	 * Mount a Volume from the XML-descriptor provided in a
	 * <code>Reader</code>
	 * @param mapFileName The name of the file that was handled
	 * @param xmlDescriptor The XML-descriptor of the Volume mapping.
	 * @param refDir The directory to use as reference point for all paths in
	 * the mapping.
	 * @return The Volume mounted according to the descriptor, or
	 * <code>null</code> if the descriptor could not be parsed.
	 */
	public static Volume mount(String mapFileName, Reader xmlDescriptor,
														 DirHandle refDir) throws IOException {
		Document doc = parseDocument(xmlDescriptor);
		MappedVolume result = null;
		if (doc != null) {
			// The root element is handled as a jar with no parent, so it becomes the top-level
			// volume and is not mounted anywhere.
			result = handleJar(doc.getRootElement(), null, refDir);
			if (result != null) result.setMapFileName(mapFileName);
		}
		return result;
	}

	/**
	 * Parse the XML, returning <code>null</code> on parse errors.
	 */
	protected static Document parseDocument(Reader xmlDescriptor) {
		SAXBuilder builder = new SAXBuilder(null);
		builder.setValidation(false);
		// do not resolve external entities in the descriptor
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		if (log.isDebugEnabled()) {
			log.debug("Loading ...");
		}
		Document doc = null;
		try {
			doc = builder.build(xmlDescriptor);
		} catch (JDOMException | IOException ex) {
			log.error("Error parsing volume map descriptor",ex);
		}

		return doc;
	}

	protected static MappedVolume handleJar(Element element, AbstractVolume volume,
																					DirHandle refDir) throws IOException {
		String jarName = element.getAttributeValue("name");
		if ( jarName == null ) {
			log.error("The name attribute must be specified for the jar element");
			return null;
		}
		// Only one leading slash is removed, so "/lib" is mounted as "lib" relative to the parent
		// volume.
		if ( jarName.startsWith("/") ) {
			jarName = jarName.substring(1);
		}

		Properties p = new Properties();
		p.setProperty("volume.mappedName", jarName);
		MappedVolume subVolume = Volume.createVolume(p, volume,jarName);
		// Only nested jars are mounted into their parent, under their stripped name.
		if (volume != null) volume.mount(subVolume.getRootDir(), jarName);

		Element[] fileElements = (Element[]) element.getChildren("file")
			.toArray( new Element[0] );
		Element[] dirElements = (Element[]) element.getChildren("dir")
			.toArray( new Element[0] );
		Element[] jarElements = (Element[]) element.getChildren("jar")
			.toArray( new Element[0] );

		// All file children are mounted before any dir children, and dirs before nested jars,
		// whatever their order in the XML.
		for( int i = 0; i < fileElements.length; ++i ) {
			handleFile( fileElements[i], subVolume, refDir );
		}

		for( int i = 0; i < dirElements.length; ++i ) {
			handleDir( dirElements[i], subVolume, refDir );
		}

		for( int i = 0; i < jarElements.length; ++i ) {
			handleJar( jarElements[i], subVolume, refDir );
		}

		return subVolume;
	}

	protected static void handleFile(Element element, Volume volume,
																	 DirHandle refDir)
		throws IOException {
		String fromPath = element.getAttributeValue("from");
		// One trailing separator is dropped so getName() and getParentFile() see the last real
		// component: "conf/app.xml/" becomes "conf/app.xml".
		if ( fromPath.endsWith("/") || fromPath.endsWith("\\") ) {
			fromPath = fromPath.substring(0, fromPath.length()-1);
		}

		File from = new File(fromPath);
		String path = element.getAttributeValue("path");
		if ( path == null ) {
			log.error("The name attribute must be specified for the file element");
			return ;
		}
		if ( path.startsWith("/") ) {
			path = path.substring(1);
		}

		Handle handle;
		// An absolute source opens a volume on its parent directory and looks up the last
		// component there: "/etc/app.xml" opens "/etc", then "app.xml".
		if (from.isAbsolute()) {
			handle = Volume.openVolume( from.getParentFile(), null).
				getRootDir().open(from.getName());
		} else {
			handle = refDir.open(from.getPath());
		}

		// A missing source is only logged; nothing is mounted and the remaining elements are still
		// processed.
		if (handle == null) {
			log.error(new StringBuffer("Could not read mapped file \"")
								.append(path).append("\" from \"")
								.append(from.getPath()).append("\"").toString());
		} else {
			// If the source is a directory, the file is looked up in it by the last segment of the
			// target path: "conf/app.xml" gives "app.xml". A path without a slash is used whole.
			if ( handle.isDirectory() ) {
				String fileName = path.substring(path.lastIndexOf("/")+1);
				FileHandle fileHandle = ((DirHandle)handle).openFile(fileName);
				if (fileHandle == null) {
					log.error(new StringBuffer("Could not read mapped file \"")
										.append(fileName)
										.append("\" from directory \"")
										.append(handle).append("\"")
										.toString());
					return ;
				} else {
					handle = fileHandle;
				}
			}

			volume.mount(handle, path);
		}
	}

	protected static void handleDir( Element element, Volume volume,
																	 DirHandle refDir ) throws IOException {
		String fromPath = element.getAttributeValue("from");
		if ( fromPath.endsWith("/") || fromPath.endsWith("\\") ) {
			fromPath = fromPath.substring(0, fromPath.length()-1);
		}

		File from = new File(fromPath);
		String path = element.getAttributeValue("path");
		if ( path == null ) {
			log.error("The path attribute must be specified for the dir element");
			return ;
		}
		if ( path.startsWith("/") ) {
			path = path.substring(1);
		}

		DirHandle handle;
		if (from.isAbsolute()) {
			// An absolute directory is opened as its own volume, and its root is mounted. A
			// relative one is resolved against refDir.
			handle = Volume.openVolume(from, null).getRootDir();
		} else {
			handle = refDir.openDir(from.getPath());
		}

		if (handle == null) {
			log.error(new StringBuffer("Could not read mapped directory \"")
								.append(path).append("\" from \"").append(from)
								.append("\"").toString());
		} else {
			volume.mount(handle, path);
		}
	}

}
