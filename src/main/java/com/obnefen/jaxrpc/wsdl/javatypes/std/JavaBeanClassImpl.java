package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The JavaBeanClass type.
 * Adds support for setter and getter methods
 */

public class JavaBeanClassImpl extends JavaClassImpl implements JavaBeanClass
{
	// Map from property name to property type
	protected Map					propertyMap;

	// Map from XML element names to Java bean property names
	protected Map					xmlName2JavaNameMap;

	// Map from Java property names to XML element names
	protected Map					javaName2XmlNameMap;

	// List of getter method names. LinkedList to maintain order.
	protected LinkedList			getterMethodNames;

	/**
	 * Parameters added through addBeanAttributeField, kept in insertion order for isAttributeField
	 * and attributeFields().
	 */
	protected LinkedList 			attributeFields;

	private Parameter				extensionField;

	private int						numberOfBeanFields;
	

	/**
	 * Makes a new object that shares every map, list and parameter of the source by reference.
	 * Adding a field, method or mapping to either object changes both.
	 */
	public JavaBeanClassImpl(JavaBeanClassImpl javaBeanClass)
	{
		super(javaBeanClass.name);
		
		setXmlType(javaBeanClass.xmlType);
		propertyMap = javaBeanClass.propertyMap;
		xmlName2JavaNameMap = javaBeanClass.xmlName2JavaNameMap;
		javaName2XmlNameMap = javaBeanClass.javaName2XmlNameMap;
		getterMethodNames = javaBeanClass.getterMethodNames;
		attributeFields = javaBeanClass.attributeFields;
		numberOfBeanFields = javaBeanClass.numberOfBeanFields;
		extensionField = javaBeanClass.extensionField;
		_package = javaBeanClass._package;
		_extends = javaBeanClass._extends;
		methods = javaBeanClass.methods;
		modifier = javaBeanClass.modifier;
		defaultValue = javaBeanClass.defaultValue;
		fields = javaBeanClass.fields;
		_implements = javaBeanClass._implements;
	}
	
	/**
	 * Constructor for JavaBeanClassImpl.
	 * @param name the name of this type
	 */
	public JavaBeanClassImpl (String name, QName xmlType)
	{
		super(name);

		// Capitalises the first letter, so "order" becomes "Order". An empty name throws
		// StringIndexOutOfBoundsException.
		String firstLetter = name.substring(0, 1);
		firstLetter = firstLetter.toUpperCase();
		String newName = firstLetter + name.substring(1);
		if(!newName.equals(name)){
			this.setName(newName);
		}
		setXmlType(xmlType);
		
		this.getterMethodNames = new LinkedList ();
		this.attributeFields = new LinkedList();
		this.numberOfBeanFields = 0;
		this.extensionField = null;
		propertyMap = new HashMap ();
		xmlName2JavaNameMap = new HashMap ();
		javaName2XmlNameMap = new HashMap ();
	}

	/**
	 * Constructor for JavaBeanClassImpl.
	 * @param name the name of this type
	 * @param _package the java package for this class
	 */
	public JavaBeanClassImpl (String name, JavaPackage _package, QName xmlType)
	{
		this (name, xmlType);
		setPackage (_package);
	}

	/**
	 * Adds a field to the class.
	 * Will add the field and setter and getter methods for the field
	 * @param parameter - the field to add
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass#addBeanField(Parameter)
	 */
	public void addBeanField (Parameter parameter)
	{
		// Only this path and addBeanExtensionField increase numberOfBeanFields; attribute fields
		// are not counted.
		addField (parameter);
		numberOfBeanFields++;
	}

	/**
	 * Adds the property to the class as a field together with setter and getter methods.
	 * Use addBeanField() if the field should also be counted as a bean field
	 * 
	 * @param parameter - the field to add
	 */
	protected void addField (Parameter parameter)
	{
		// Order matters for output. The field is appended first, then the setter, then the getter,
		// so each setter is rendered before its getter.
		addProperty(parameter);
		addSetterMethod (parameter);
		addGetterMethod (parameter);
	}

	/**
	 * Adds a property to the class
	 * @param parameter - the field to add
	 * @throws NullPointerException if parameter is null
	 */
	protected void addProperty (Parameter parameter)
	{
		// The field starts with the default value of its type and gets protected access, so
		// subclasses can read it.
		Field field 
				= TypeFactory.createField (parameter.getName (), 
										   parameter.getType (), 
										   parameter.getType().getDefaultValue());
		field.setNilable(parameter.isNilable());
		field.setModifier (TypeFactory.createModifier ("protected"));
		// The argument's static type is Field, so this calls the JavaClassImpl overload that
		// appends to the field list. It does not call back into addField(Parameter).
		addField (field);

		propertyMap.put (parameter.getName (), parameter.getType ());
	}

	/**
	 * Add the getter method usually named get[PropertyName] or is[PropertyName] for boolean props
	 * @param parameter - the field to add
	 */
	protected void addGetterMethod (Parameter parameter)
	{
		// Only a type named exactly "boolean" gets the "is" prefix; any other type name, including
		// a wrapper class, gets "get".
		String			methodPrefix;
		
		/* Boolean getters are generated with the is prefix;
		   the get name is recorded as well.
		*/
		if (parameter.getType().getName().equals ("boolean"))
			methodPrefix = "is";
		else
			methodPrefix = "get";

		//Generate method:
		Method getterMethod = TypeFactory.createMethod (methodPrefix + this.convertToMethodPartName(parameter.getName()), parameter);
		// The getter reuses the property parameter as its return parameter, so the return type and
		// nilability match the field.
		getterMethod.setModifier (TypeFactory.createModifier ("public"));
		
		StringBuffer getterMethodBody = new StringBuffer();
		
		getterMethodBody.append("return ");
		getterMethodBody.append(parameter.getName());
		getterMethodBody.append(";");
		
		getterMethod.setBody(getterMethodBody.toString());
		
		addMethod (getterMethod);
		
		//Record the getter method name:
		getterMethodNames.addLast (methodPrefix + this.convertToMethodPartName(parameter.getName()));
		// For a boolean property "active", the only method generated is isActive, but both
		// "isActive" and "getActive" are recorded as getter names.
		if ("is".equals(methodPrefix)) 
			getterMethodNames.addLast ("get" + this.convertToMethodPartName(parameter.getName()));
	}
	
	/**
	 *Generate the setter method usually named set[PropertyName].
	 * 
	 * @param parameter - the field to add
	 */
	protected void addSetterMethod (Parameter parameter)
	{
		// Setters return void. The empty name marks the return parameter as unnamed.
		Type voidType = TypeFactory.createPrimitiveType ("void", "", null);
		Parameter returnParameter = TypeFactory.createParameter("", voidType);
		Method setterMethod = TypeFactory.createMethod ("set" + convertToMethodPartName(parameter.getName()), returnParameter);
		setterMethod.addParameter (parameter);
		setterMethod.setModifier (TypeFactory.createModifier ("public"));
		
		StringBuffer setterMethodBody = new StringBuffer();
		// The "this." prefix is needed because the setter parameter has the same name as the field
		// and would otherwise shadow it.
		setterMethodBody.append("this.");
		setterMethodBody.append(parameter.getName());
		setterMethodBody.append(" = ");
		setterMethodBody.append(parameter.getName());
		setterMethodBody.append(";");
		
		setterMethod.setBody(setterMethodBody.toString());
		
		addMethod (setterMethod);
	}

	/**
	 * Upper-cases only the first character and keeps the rest unchanged, so "xmlName" becomes
	 * "XmlName". An empty name throws StringIndexOutOfBoundsException.
	 */
	protected String convertToMethodPartName(String name)
	{
		String firstLetter = name.substring(0, 1);
		String rest = name.substring(1);
		
		return firstLetter.toUpperCase() + rest;
	}
	
	/**
	 * Returns an iterator with java.lang.String instances of all getter methods names.
	 * 
	 * @return - an iterator over the getter method names, empty if there are none
	 */
	public Iterator getGetterMethodNames ()
	{
		return getterMethodNames.iterator ();
	}

	/**
	 * @see com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass#getProperty(String)
	 */
	public Type getProperty (String name)
	{
		// A property declared on this class wins over one with the same name in a supertype.
		Type type = (Type) propertyMap.get (name);

		if (type != null)
		{
			return type;
		}

		// Supertypes are searched in the order of the extends list, recursively through their own
		// getProperty. The first match is returned, and supertypes that are not JavaBeanClass are
		// skipped.
		for (Iterator iter = getExtends ().iterator (); iter.hasNext ();)
		{
			ClassType superClass = (ClassType) iter.next ();

			if (superClass instanceof JavaBeanClass)
			{
				JavaBeanClass superJavaBeanClass = (JavaBeanClass) superClass;
				type = superJavaBeanClass.getProperty (name);

				if (type != null)
				{
					return type;
				}
			}
		}

		return null;
	}

	public void addBeanAttributeField(Parameter parameter) {
		attributeFields.add(parameter);
		// The parameter is also registered as an ordinary field with a setter and getter, but it
		// is not counted in numberOfBeanFields.
		addField (parameter);
	}

	public boolean isAttributeField(String name) {
		
		if (! this.hasAttributeFields()) {
			return false;
		}

		Iterator iter = attributeFields.iterator();

		for (; iter.hasNext(); ) {

			Parameter field = (Parameter) iter.next();

			if (field.getName().equals(name)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasAttributeFields()
	{
		if (this.attributeFields.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Iterator attributeFields() {

		return this.attributeFields.iterator();
	}

	/**
	 * @return Returns the numberOfBeanFields.
	 */
	public int getNumberOfBeanFields() {
		// Adds only the own count of each direct JavaBeanClassImpl supertype. Counts from that
		// supertype's own supertypes are not included.
		int sum = this.numberOfBeanFields;
		
		Iterator iter = getExtends().iterator();
		
		for (; iter.hasNext();) {
			
			ClassType type = (ClassType)iter.next();
			
			if (type instanceof JavaBeanClassImpl) {
				JavaBeanClassImpl clazz = (JavaBeanClassImpl)type;
				sum += clazz.numberOfBeanFields;
			}
		}
		
		return sum;
	}

	/**
	 * @return Returns the extentionField type.
	 */
	public Type getExtentionField() {
		if (extensionField != null) {
			// The type is resolved through getProperty, so it comes from the property map of this
			// class or of a supertype.
			return this.getProperty(extensionField.getName());
		} else {
			return null;
		}
	}

	/**
	 * @return Returns the extentionField name if class has any.
	 */
	public String getExtentionFieldName() {
		if (extensionField != null) {
			return this.extensionField.getName();
		}

		Iterator iter = this.getExtends().iterator();

		for (; iter.hasNext();) {

			ClassType clazz = (ClassType) iter.next();

			// Returns the answer of the first JavaBeanClassImpl in the extends list; later entries
			// are not consulted.
			if (clazz instanceof JavaBeanClassImpl) {

				JavaBeanClassImpl javaClass = (JavaBeanClassImpl) clazz;

				return javaClass.getExtentionFieldName();
			}
		}

		return null;
	}

	/**
	 * @param extensionField The extensionField to set.
	 */
	public void addBeanExtensionField(Parameter extensionField) {
		addBeanField(extensionField);
		// The extension field is also counted as a bean field and gets a field, setter and getter
		// like any other.
		this.extensionField = extensionField;
	}

	/**
	 * @return true if class or one of its superclasses has an extension field
	 */
	public boolean hasExtensionField() {

		if (extensionField != null) {
			return true;
		}

		Iterator iter = this.getExtends().iterator();

		for (; iter.hasNext();) {

			ClassType clazz = (ClassType) iter.next();

			// Like getExtentionFieldName, only the first JavaBeanClassImpl supertype is followed,
			// so both methods agree on which class supplies the extension field.
			if (clazz instanceof JavaBeanClassImpl) {

				JavaBeanClassImpl javaClass = (JavaBeanClassImpl) clazz;

				return javaClass.hasExtensionField();
			}
		}

		return false;
	}

	/**
	 * @return true if the field with name 'name' is the 
	 * extension field of this class
	 */
	public boolean isExtentionField(String fieldName) {
		
		if (this.hasExtensionField()) {
			// hasExtensionField and getExtentionFieldName follow the same path, so the name is
			// non-null here whenever the parameter has a name.
			return this.getExtentionFieldName().equals(fieldName);
		}
		
		return false;
	}
	
	public String getPropertyJavaName(String xmlName)
	{
		// When no mapping is recorded, the XML name is used unchanged as the Java name.
		if ( xmlName2JavaNameMap.containsKey(xmlName) )
			return (String)xmlName2JavaNameMap.get(xmlName);
		else
			return xmlName;
	}
	
	public String getPropertyXmlName(String javaName)
	{
		if ( javaName2XmlNameMap.containsKey(javaName) )
			return (String)javaName2XmlNameMap.get(javaName);
		else
			return javaName;
	}
	
	public void initializeNameMappings(VariableMapping[] variableMappings)
	{
		if ( variableMappings.length > 0 )
		{
			for (int i=0; i<variableMappings.length; i++)
			{
				String javaName = variableMappings[i].getJavaVariableName();
				String xmlName = variableMappings[i].getXMLElementName();
				// Entries whose names are identical are skipped, because the lookups fall back to
				// the unchanged name anyway. A later entry with the same key overwrites an earlier
				// one. A null array throws NullPointerException.
				if ( javaName != null && xmlName != null && !javaName.equals(xmlName) )
				{
					xmlName2JavaNameMap.put(xmlName, javaName);
					javaName2XmlNameMap.put(javaName, xmlName);
				}
			}
		}
	}
}
