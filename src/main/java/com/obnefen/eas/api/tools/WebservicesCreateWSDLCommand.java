package com.obnefen.eas.api.tools;

import java.io.File;

/**
 * Command line command for creating a WSDL file.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="7">WebservicesCreateWSDL</td>
 * <td>-SEIName</td>
 * <td>Service Endpoint Interface to be described in generated WSDL.</td>
 * </tr>
 * <tr>
 * <td>-classPath</td>
 * <td>Optional class path.</td>
 * </tr>
 * <tr>
 * <td>-targetNamespace</td>
 * <td>Namespace for generated WSDL.</td>
 * </tr>
 * <tr>
 * <td>-location</td>
 * <td>Soap location.</td>
 * </tr>
 * <tr>
 * <td>-bindingName</td>
 * <td>WSDL binding name.</td>
 * </tr>
 * <tr>
 * <td>-serviceName</td>
 * <td>WSDL service name.</td>
 * </tr>
 * <tr>
 * <td>-portTypeName</td>
 * <td>WSDL portType name.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface WebservicesCreateWSDLCommand extends ManagementCommand
{
	
	/**
	 * Package-to-namespace mappings are added one pair per call, package first.
	 */
	public void addPkg2NsMapping(String newpkg, String newns);
	public void setClasspath(String newclasspath);
	public void setTargetNamespace(String newtargetnamespace);
	public void setInputSEIName(String newinputsename);
	/**
	 * Output is a File. Binding, service and port type names are plain strings for the WSDL
	 * elements of those names.
	 */
	public void setOutputWSDLFile(File newoutputwsdlfile);
	/**
	 * The SOAP location written into the generated WSDL.
	 */
	public void setLocation(String newlocation);
	public void setBindingName(String newbindingname);
	public void setPortTypeName(String newportypename);
	public void setServiceName(String newservicename);
}
