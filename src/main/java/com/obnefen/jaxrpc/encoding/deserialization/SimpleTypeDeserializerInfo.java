/*
 * Carries where a simple-typed value belongs once it is deserialized. Each constructor fills one
 * group of fields: a bean and property name, a document-style part name with OperationInfo and
 * href id, or an enclosing ArrayHandler and index. Fields a constructor does not set stay null, or
 * 0 for index, and setters can fill the other groups later. The href id is set only through the
 * document-style constructor.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.ArrayHandler;

import javax.xml.namespace.QName;

public class SimpleTypeDeserializerInfo {
	
	/**
	 * Set only by the document-style constructor; no setter exists.
	 */
	private String hrefID;
	// Java bean deserialization.
	private Object enclosingObject;
	private String propertyName;

	// Document style.
	private QName partName;
	private OperationInfo map;
	
	// Array deserialization.
	private int index;
	private ArrayHandler enclosingArrayHandler;
	
	
	/**
	 * Default constructor.
	 */	
	public SimpleTypeDeserializerInfo() {
	}
	
	/**
	 * Constructor used for bean deserialization.
	 */
	public SimpleTypeDeserializerInfo(Object enclosingObject, String propertyName) {
		this.enclosingObject = enclosingObject;
		this.propertyName = propertyName;
	}
	
	/**
	 * Constructor used for document style.
	 */
	public SimpleTypeDeserializerInfo(QName partName, OperationInfo map, String hrefID) {
		this.partName = partName;
		this.map = map;
		this.hrefID = hrefID; 
	}
	
	/**
	 * Constructor used for array deserialization.
	 */
	public SimpleTypeDeserializerInfo(ArrayHandler enclosingArrayHandler, int index) {
		// The index is the position in the array of the ArrayHandler; it is 0 for objects built by
		// the other constructors.
		this.index = index;
		this.enclosingArrayHandler = enclosingArrayHandler;
	}
	
	public Object getEnclosingObject() {
		return this.enclosingObject;
	}

	public String getPropertyName() {
		return this.propertyName;
	}
	
	public QName getPartName() {
		return this.partName;
	}
	
	public void setEnclosingObject(Object enclosingObject) {
		this.enclosingObject = enclosingObject;
	}
	
	public void setPartName(QName partName) {
		this.partName = partName;
	}
	
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	
	public OperationInfo getMessageInfo() {
		return this.map;
	}
	
	public void setMessageInfo(OperationInfo map) {
		this.map = map;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public ArrayHandler getEnclosingArrayHandler() {
		return this.enclosingArrayHandler;
	}
	
	public void setEnclosingArray(ArrayHandler enclosingArrayHandler) {
		this.enclosingArrayHandler = enclosingArrayHandler;
	}
	public String getHrefID() {
		return this.hrefID;
	}
}
