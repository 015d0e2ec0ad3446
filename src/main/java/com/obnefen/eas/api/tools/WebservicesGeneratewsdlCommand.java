package com.obnefen.eas.api.tools;

import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.util.dir.DirHandle;

public interface WebservicesGeneratewsdlCommand extends ManagementCommand {


	public void setMetaModelTopNode (Namespace mmtopnode);
	public void setTopNodeType (String newtopnodetype);
	public void setArchive (DirHandle newarchive);
	
	/**
	 * The WSDL output directory is a path string here, not a File as in the stub commands.
	 */
	public void setWsdlOutputDir(String newwsdldir);
	public String getWsdlOutputDir();

	/**
	 * Host and port of the service addresses written into the WSDL files.
	 */
	public void setHost(String newhost);
	public void setPort(String newport);
}
