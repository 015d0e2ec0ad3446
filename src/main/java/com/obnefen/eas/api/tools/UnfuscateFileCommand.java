package com.obnefen.eas.api.tools;

/**
 * Command line command for unfuscating an encrypted logfile.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">UnfuscateFile</td>
 * <td>-inputFile</td>
 * <td>File to be unfuscated.</td>
 * </tr>
 * <tr>
 * <td>-map</td>
 * <td>File with class mapping to restore.</td>
 * </tr>
 * <tr>
 * <td>-outputFile</td>
 * <td>The file to write the unfuscated data.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface UnfuscateFileCommand extends ManagementCommand {
	
	public String getInputFile ();
	/**
	 * The map is the file of class mappings used to restore names. Input, map and output are file
	 * name strings, not File objects.
	 */
	public String getMap ();
	public String getOutputFile ();
	public void setInputFile (String newinputfile);
	public void setMap (String newmap);
	public void setOutputFile(String newoutputfile); 
	
}
