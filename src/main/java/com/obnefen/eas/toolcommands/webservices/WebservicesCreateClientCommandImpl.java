/*
 * Generates client Java sources for a WSDL file and packs them into an archive. execute runs
 * WebservicesWSDL2JavaCommandImpl into a scratch directory, gathering every .java file it wrote
 * and copying each into a volume created at outputArchive. The scratch directory is deleted in a
 * finally block, and both volumes are closed even when a step throws.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.tools.WebservicesCreateClientCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.FileUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WebservicesCreateClientCommandImpl extends AbstractManagementCommand implements WebservicesCreateClientCommand {
	
	protected Map pkg2NsMap = new HashMap();
	private File wsdlFile;
	private File mappingFile;
	private File outputArchive;
	private String targetNamespace;

	/**
	 * Generates the client classes of the WSDL file as "ws wsdl2java" does, in a scratch
	 * directory, and writes their Java sources to the output archive.
	 */
	public void execute() throws Exception {
		// createTempFile reserves a unique name; deleting the file and recreating it as a
		// directory turns that name into the scratch directory.
		File outputDir = File.createTempFile("wsclient", "");
		outputDir.delete();
		outputDir.mkdirs();
		try {
			WebservicesWSDL2JavaCommandImpl wsdl2java = new WebservicesWSDL2JavaCommandImpl();
			wsdl2java.setWSDLFile(wsdlFile);
			wsdl2java.setOutputDir(outputDir);
			for (Iterator i = pkg2NsMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				// The map is stored as package to namespace, while addNs2PkgMapping takes the
				// namespace first, so key and value swap here.
				wsdl2java.addNs2PkgMapping((String) entry.getValue(), (String) entry.getKey());
			}
			wsdl2java.executeWithWSDL();

			List sourceFiles = new ArrayList();
			FileUtil.listFilesRecursively(outputDir, new FileFilter() {
				public boolean accept(File f) {
					return f.isFile() && f.getName().endsWith(".java");
				}
			}, sourceFiles);
			Volume sourceVolume = Volume.openVolume(outputDir, null);
			try {
				DirHandle source = sourceVolume.getRootDir();
				Properties properties = new Properties();
				properties.setProperty("volume.jar.inflate.strategy", "EAGER");
				properties.setProperty("volume.jar.inflate.deflateOnClose", "true");
				Volume archive = Volume.createVolume(outputArchive, properties);
				try {
					for (Iterator i = sourceFiles.iterator(); i.hasNext();) {
						// Stripping the scratch directory prefix leaves a path relative to it,
						// with its leading separator, that source.copy resolves against the root.
						String path = ((File) i.next()).getAbsolutePath().substring(outputDir.getAbsolutePath().length());
						source.copy(path, archive.getRootDir());
					}
					// Flushed before the finally block closes the archive.
					archive.flush();
				} finally {
					archive.close();
				}
			} finally {
				sourceVolume.close();
			}
		} finally {
			FileUtil.deleteDir(outputDir);
		}
	}

	public boolean requiresManagementEJB() {
		return false;
	}

	public void addPkg2NsMapping(String _package, String namespaceURI) {
		pkg2NsMap.put(_package, namespaceURI);
	}

	public void setWSDLFile(File wsdlFile) {
		this.wsdlFile = wsdlFile;
	}

	public void setMappingFile(File mappingFile) {
		this.mappingFile = mappingFile;
	}

	public void setOutputArchive(File outputArchive) {
		this.outputArchive = outputArchive;
	}

	public void setTargetNamespace(String tns) {
		this.targetNamespace = tns;
	}

	/**
	 * Checks nothing, so wsdlFile and outputArchive must be set by the caller before execute.
	 */
	public boolean validate() {
		return true;
	}

	public File getWSDLFile() {
		return wsdlFile;
	}

	public File getMappingFile() {
		return mappingFile;
	}

	public File getOutputArchive() {
		return outputArchive;
	}

	public Map getPkg2NsMap() {
		return pkg2NsMap;
	}

	public String getTargetNamespace() {
		if (targetNamespace == null) {
			// Returned when no namespace was set; the default is not stored.
			return "urn:targetNamespace";
		} else {
			return targetNamespace;
		}
	}
}
