/*
 * Collects a WSDL source, given as a file or as a URL string, together with an output directory
 * and archive.
 */
package com.obnefen.eas.api.tools;

import java.io.File;

public interface WebservicesWSDL2JavaCommand extends ManagementCommand
{
	/**
	 * The namespace comes first here, the reverse order of addPkg2NsMapping in the other web
	 * service commands.
	 */
	public void addNs2PkgMapping(String newns, String newpkg);
	public void setOutputDir(File newoutputdir);
	public void setArchive(File newarchive);
	public void setWSDLFile(File newwsdlfile);
	public void setWSDLURL(String newwsdlurl);

}
