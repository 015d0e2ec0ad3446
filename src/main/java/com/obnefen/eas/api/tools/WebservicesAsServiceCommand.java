/*
 * Gathers the settings for publishing an implementation class as a web service: endpoint
 * interface, binding, port type and service names, target namespace, package-to-namespace pairs,
 * output archive, context root and URL pattern. There are only setters, so values go into the
 * command and none are read back.
 */
package com.obnefen.eas.api.tools;

import java.io.File;

public interface WebservicesAsServiceCommand extends ManagementCommand
{
	public void addPkg2NsMapping(String newpkg, String newns);
	public void setTargetNamespace(String newtargetnamespace);
	public void setImplClassName(String newimplclassname);
	public void setSEIClassName(String newseiclassname);
	public void setOutputArchive(File newoutputarchive);
	public void setBindingName(String newbindingname);
	public void setPortTypeName(String newportypename);
	public void setServiceName (String newservicename);
	public void setContextRoot(String newcontextroot);
	public void setUrlPattern(String newurlPattern);

}
