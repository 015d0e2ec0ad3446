/*
 * Runs the Unfuscator on an input file, writing to an output file with an optional map value. All
 * the work happens in the constructor call inside execute. The management EJB is never used, and
 * requiresManagementEJB returns false accordingly. validate requires the input and output paths
 * but not the map.
 */
package com.obnefen.eas.toolcommands.unfuscate;

import com.obnefen.eas.api.tools.UnfuscateFileCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.obfuscator.Unfuscator;

public class UnfuscateFileCommandImpl extends AbstractManagementCommand
	implements UnfuscateFileCommand {
	
	protected String inputFile;
	protected String outputFile;
	protected String map;

	public void execute() throws Exception {
		// The constructed instance is discarded, since the constructor does the job. The third
		// argument is always null, and the map is passed through even when null.
		new Unfuscator(getInputFile(), getOutputFile(), null, getMap());
	}
	
	public boolean validate() {
		if (getInputFile() == null || getInputFile().length() == 0) {
			commandLog.error("Inputfile not specified");
			return false;
		}
		if(getOutputFile()==null || getOutputFile().length()==0) {
			commandLog.error("Outputfile not specified");
			return false;	
		}
		return true;
	}
	
	/**
	 * Returns false because execute never calls getManagementEJB.
	 */
	public boolean requiresManagementEJB() {
		return false;
	}
	
	public String getInputFile() {
		return inputFile;
	}
	
	public String getMap() {
		return map;
	}
	
	public String getOutputFile() {
		return outputFile;
	}
	
	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}
	
	public void setMap(String map) {
		this.map = map;
	}
	
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
}
