/*
 * Holds one process-wide set of model errors and warnings, merged from individual verifiers. init
 * must be called before getInstance returns a non-null object.
 */
package com.obnefen.eas.modelbuilder.newverifier;

public class ErrorCollector extends Verifier {
	private static ErrorCollector instance = null;

	private ErrorCollector() { }
	
	public static boolean initialized() {
		if (instance != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Calling init again replaces the instance and drops everything collected so far.
	 */
	public static void init() {
		instance = new ErrorCollector();
	}
	
	public static ErrorCollector getInstance() {
		return instance;
	}
	
	/**
	 * Bulk collection of all errors/warning from specified verifier. 
	 */
	public void collect(Verifier v) {
		// Entries are appended, so collecting the same verifier twice duplicates its findings.
		errors.addAll(v.errors);
		warnings.addAll(v.warnings);
	}
	
	public ModelError[] getAllErrors() {
		ModelError[] ret = new ModelError[errors.size()];
		errors.toArray(ret);
		return ret;
	}
	
	public ModelWarning[] getAllWarnings() {
		ModelWarning[] ret = new ModelWarning[warnings.size()];
		warnings.toArray(ret);
		return ret;
	}
	
}
