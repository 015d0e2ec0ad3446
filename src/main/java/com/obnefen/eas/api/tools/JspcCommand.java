package com.obnefen.eas.api.tools;

public interface JspcCommand extends ManagementCommand
{
	/**
	 * Returns the input file.
	 */
	public abstract String getInputFile();
	/**
	 * Returns the input type.
	 */
	public abstract String getInputType();
	/**
	 * Returns the output file.
	 */
	public abstract String getOutputFile();
	/**
	 * Sets the input file.
	 */
	public abstract void setInputFile(String input);
	/**
	 * Sets the type of filename input (war-name, system-name).
	 */
	public abstract void setInputType(String input);
	/**
	 * Sets the output file.
	 */
	public abstract void setOutputFile(String output);
	
	public abstract void setPipe(boolean pipe);
	
	public abstract boolean isPipe();

	public abstract void setStage(String newstage);
	
	public abstract String getStage();

	/**
	 * These are getClasspath/setClasspath with a lower-case p, not the getClassPath form used in
	 * JavacCommand.
	 */
	public abstract void setClasspath(String newclasspath);
	
	public abstract String getClasspath();	

	/**
	 * The WAR root is set apart from the input file, whose kind (war-name or system-name) is
	 * chosen by setInputType.
	 */
	public abstract void setWARRoot(String newwarroot);
	
	public abstract String getWARRoot();	
}
