/*
 * Java class model for a bean. Its properties are looked up by name and kept in three sets: plain,
 * attribute and extension fields, with one extension field per bean. XML and Java property names
 * map both ways, and initializeNameMappings sets up that mapping from an array of VariableMapping.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

import com.obnefen.eas.api.metamodel.VariableMapping;

import java.util.Iterator;

public interface JavaBeanClass extends JavaClass
{ 
  
	/**
	 * Returns an Iterator of the Strings names of available input properties 
	 * on this bean class. 
	 * @return - Iterator
	 */
	public Iterator getGetterMethodNames();
  public Type getProperty (String property);
	
	
  public int getNumberOfBeanFields ();
  public void addBeanAttributeField(Parameter p);
  public void addBeanExtensionField(Parameter p);
  public void addBeanField(Parameter p);

  public boolean isAttributeField(String field);
  public boolean hasAttributeFields();
  public Iterator attributeFields();
  
  public boolean isExtentionField( String name);
  public boolean hasExtensionField();
  public Type getExtentionField ();
  public String getExtentionFieldName ();
  
  public String getPropertyJavaName (String xmlName);
  public String getPropertyXmlName (String javaName);
  public void initializeNameMappings(VariableMapping[] variables);
	
	
	
}
