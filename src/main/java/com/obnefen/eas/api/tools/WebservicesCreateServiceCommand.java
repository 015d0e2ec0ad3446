package com.obnefen.eas.api.tools;

import java.io.File;

/**
 * Command line command for generating web services classes.
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="4">WebservicesCreateService</td>
 * <td>-EJB</td>
 * <td>Generate web services for an ejb class.</td>
 * </tr>
 * <tr>
 * <td>-SEIName</td>
 * <td>Service Endpoint Interface to be published.</td>
 * </tr>
 * <tr>
 * <td>-classPath</td>
 * <td>Optional class path.</td>
 * </tr>
 * <tr>
 * <td>-targetNamespace</td>
 * <td>Namespace for generated delegate classes.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface WebservicesCreateServiceCommand extends ManagementCommand
{
	
	/**
	 * Package first and namespace second, the same order as the other Webservices create commands.
	 */
	public void addPkg2NsMapping(String newpkg, String newns);
	public void setClasspath(String newclasspath);
	public void setTargetNamespace(String newtargetnamespace);
	/**
	 * The Service Endpoint Interface to publish. The class path is optional.
	 */
	public void setInputSEIName(String newseiname);
	public void setOutputArchive(File newoutputarchive);
	public void setBindingName(String newbindingname);
	public void setPortTypeName(String newportypename);
	public void setServiceName(String newservicename);
	/**
	 * Selects generation for an EJB class instead of a plain implementation class.
	 */
	public void setEJB(boolean neweb);
	public void setImplClassName(String newimplclassname);
	public void setContextRoot(String newcontextroot);
	public void setUrlPattern(String newurlpattern);
}
