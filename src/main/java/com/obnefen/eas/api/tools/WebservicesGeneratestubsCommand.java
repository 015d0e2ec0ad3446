/*
 * Carries the settings for generating web service stubs: a metamodel top node with its type
 * string, a source archive handle, the output jar directory and name, and a keep-generated-classes
 * flag.
 */
package com.obnefen.eas.api.tools;

import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

public interface WebservicesGeneratestubsCommand extends ManagementCommand {
	
	public void setMetaModelTopNode (Namespace mmtopnode);
	public void setTopNodeType (String newtopnodetype);
	public void setArchive (DirHandle newarchive);

	public File getOutputJarDir();
	public String getOutputJarName();
	public void setOutputJarDir(File newoutputdir);
	public void setOutputJarName (String newjarname);
	
	public boolean getKeepGeneratedClasses();
	public void setKeepGeneratedClasses(boolean newbool);
}
