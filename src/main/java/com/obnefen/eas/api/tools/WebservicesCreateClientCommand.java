package com.obnefen.eas.api.tools;

import java.io.File;

/**
 * Command line command for generating client bean classes from an existing WSDL
 * file.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="4">WebservicesCreateClient</td>
 * <td>-mappingFile</td>
 * <td>Mapping filename.</td>
 * </tr>
 * <tr>
 * <td>-targetNamespace</td>
 * <td>Namespace for generated delegate classes.</td>
 * </tr>
 * <tr>
 * <td>-wsdlFile</td>
 * <td>Input WSDL file.</td>
 * </tr>
 * <tr>
 * <td>-outputArchive</td>
 * <td>Create an archive file containing all generated Java sources.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface WebservicesCreateClientCommand extends ManagementCommand
{
	/**
	 * Package first, namespace second. WebservicesWSDL2JavaCommand.addNs2PkgMapping takes the same
	 * pair in the opposite order.
	 */
	public void addPkg2NsMapping(String newpkg, String newns);
	public void setWSDLFile(File newwsdlfile);
	public void setMappingFile(File newmappingfile);
	public void setTargetNamespace(String newtargetnamespace);
	/**
	 * The archive gathers all generated Java sources.
	 */
	public void setOutputArchive(File newarchive);
}
