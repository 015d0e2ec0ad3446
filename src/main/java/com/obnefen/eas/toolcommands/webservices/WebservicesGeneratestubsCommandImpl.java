package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.tools.WebservicesGeneratestubsCommand;

import java.io.File;

/**
 * The stubs of an archive's service-refs, built as WebservicesGenClientFilesCommandImpl builds
 * them for a bundle: one wsstubs jar, by default in the current working directory; WSDL files
 * named by an http wsdl-override are cached in the temp directory.
 */
public class WebservicesGeneratestubsCommandImpl extends
		WebservicesGenClientFilesCommandImpl implements
		WebservicesGeneratestubsCommand {

	public WebservicesGeneratestubsCommandImpl() {
		setOutputJarDir(new File(System.getProperty("user.dir")));
		setDownloadedWsdlDir(new File(System.getProperty("java.io.tmpdir")));
	}

	public boolean requiresManagementEJB() {
		return false;
	}
}
