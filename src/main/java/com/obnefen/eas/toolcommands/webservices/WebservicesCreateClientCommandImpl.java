package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.tools.WebservicesCreateClientCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebservicesCreateClientCommandImpl extends AbstractManagementCommand implements WebservicesCreateClientCommand {
	
	protected Map pkg2NsMap = new HashMap();
	private File wsdlFile;
	private File mappingFile;
	private File outputArchive;
	private String targetNamespace;

	public void execute() throws Exception {
	}

	public boolean requiresManagementEJB() {
		return false;
	}

	/**
	 * A second mapping for the same package replaces the first.
	 */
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
	 * Accepts any configuration.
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

	/**
	 * Falls back to urn:targetNamespace when no namespace was set; the fallback is not stored.
	 */
	public String getTargetNamespace() {
		if (targetNamespace == null) {
			return "urn:targetNamespace";
		} else {
			return targetNamespace;
		}
	}
}
