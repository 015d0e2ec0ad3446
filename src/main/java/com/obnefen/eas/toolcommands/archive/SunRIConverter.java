package com.obnefen.eas.toolcommands.archive;

import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Converts an archive carrying Sun Reference Implementation 1.4 deployment
 * descriptors by generating a Obnefen application descriptor for it.
 */
public class SunRIConverter extends AbstractStylesheetConverter {
	
	private static final Category log = Category.getInstance(SunRIConverter.class);

	protected boolean xmlValidate = false;
	// The list of sun-xxx.xml deployment descriptor files will be built as
	// we drill down the directory/file hierarchy looking for it.
	protected List sunDescriptorList = new ArrayList();
	
	public String getName() {
		return "Sun Reference Implementation 1.4 converter";
	}
	
	/**
	 * Detection by descriptor search fills sunDescriptorList as a side effect, and process reuses
	 * it. Any exception is logged and counts as not detected.
	 */
	public boolean detect(DirHandle archive) {
		try {
			// Sun RI v/1.4
			FileHandle sunApplicationXml = archive.openFile("META-INF/sun-application.xml");
			if (sunApplicationXml != null) {
				log.info("Sun Enterprise archive v/1.4 detected");
				return true;
			}
			else {
				// There might be a combination of Sun proprietary deployment 
				// descriptors for various packaging and deployment types, so we
				// assume true if at least one Sun specific deployment descriptor
				// file is found by the recursive folder/file browsing below:
				findSunDescriptors(archive);
				if (sunDescriptorList.size() > 0) {
					log.info("Sun Enterprise archive v/1.4 detected");
					return true;
				}
			}
		}
		catch (Exception e) {
			log.error("detect", e);
		}
		return false;
	}
	
	public void process(DirHandle archive) {
		// Descriptors found during detect are reused. The search runs again only when none were
		// found.
		if (sunDescriptorList.size() == 0) {
			findSunDescriptors(archive);
		}
		FileHandle[] ddFiles = new FileHandle[sunDescriptorList.size()];
		sunDescriptorList.toArray(ddFiles);
		SunRIConverterHelper converterHelper = new SunRIConverterHelper();
		String dd = null;
		try {
			// The archive's toString value is passed as its name for the generated descriptor.
			dd = converterHelper.generateObnefenDescriptor(ddFiles, archive.toString());
		}
		catch (Exception e) {
			log.error("process", e);
			throw new RuntimeException("Generating META-INF/obnefen-app-conf.xml failed", e);
		}
		try {
			// The generated descriptor is written into the archive itself at
			// META-INF/obnefen-app-conf.xml.
			out = new PrintWriter(archive.createFile("META-INF/obnefen-app-conf.xml").getOutputStream());
			out.write(dd);
			if (out.checkError()) {
				throw new IOException("Writing META-INF/obnefen-app-conf.xml failed");
			}
		}
		catch (Exception e) {
			log.error("process", e);
			throw new RuntimeException("Storing META-INF/obnefen-app-conf.xml failed", e);
		}
		finally {
			// Closing the PrintWriter also flushes the written descriptor to the archive file.
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Hook called with each META-INF and WEB-INF directory found. Here it adds nothing, so
	 * sunDescriptorList grows only through overrides.
	 */
	protected void updateSunDescriptorList(DirHandle dirHandle) {	
	}
	
	/**
	 * Sub-modules are followed only when this directory has a META-INF. WEB-INF is checked either
	 * way.
	 */
	protected void findSunDescriptors(DirHandle dirHandle) {
		DirHandle metaInfDir = dirHandle.openDir("META-INF");
		if (metaInfDir != null) {
			updateSunDescriptorList(metaInfDir);
			// Look for descriptors in sub modules:
			List subArchives = findSubArchives(dirHandle);
			Iterator iter = subArchives.iterator();
			while (iter.hasNext()) {
				DirHandle dh = (DirHandle)iter.next();
				findSunDescriptors(dh);
			}
		}
		DirHandle webInfDir = dirHandle.openDir("WEB-INF");
		if (webInfDir != null) {
			updateSunDescriptorList(webInfDir);
		}
	}
	
	/**
	 * Returns the root directories of the ejb, java and web modules named in
	 * META-INF/application.xml. The list is empty when that file is absent or an IOException
	 * occurs, and other module types are printed and skipped.
	 */
	private List findSubArchives(DirHandle dirHandle) {
		List returnList = new ArrayList();
		FileHandle ddFile = dirHandle.openFile("META-INF/application.xml");
		if (ddFile != null) {
			try {
				// Collect the module archives listed in application.xml
				Document appDoc = parseDocument(ddFile.getInputStream());
				List children = appDoc.getRootElement().getChildren();
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					Element element = (Element)iter.next();
					if ("module".equals(element.getName())) {
						List moduleChildren = element.getChildren();
						Iterator iter2 = moduleChildren.iterator();
						while (iter2.hasNext()) {
							Element childElement = (Element)iter2.next();
							if ("ejb".equals(childElement.getName()) || "java".equals(childElement.getName())) {
								String jarURI = childElement.getTextTrim();
								// The trimmed module URI is opened as a volume relative to this
								// directory.
								DirHandle jarDirHandle = dirHandle.openVolume(jarURI, null).getRootDir();
								returnList.add(jarDirHandle);
							}
							else if ("web".equals(childElement.getName())) {
								List webListElements = childElement.getChildren();
								Iterator webIter = webListElements.iterator();
								while (webIter.hasNext()) {
									Element webElement = (Element)webIter.next();
									if ("web-uri".equals(webElement.getName())) {
										String webURI = webElement.getTextTrim();
										DirHandle warDirHandle = dirHandle.openVolume(webURI, null).getRootDir();
										returnList.add(warDirHandle);
									}
								}
							}
							else {
								System.out.println("Unhandled module type: " + childElement.getName());
							}
						}
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnList;
	}

}
