package com.obnefen.eas.nodemanager;

/**
 * An instance element of the node manager configuration file that lacks a required value.
 */
public class InvalidConfigurationException extends Exception {
	public InvalidConfigurationException(String s) {
		super(s);
	}
}
