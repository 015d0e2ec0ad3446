package com.obnefen.jaxrpc.encoding.deserialization.listeners;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfoWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * PartDeserializationListeners set a resolved value on a part of an operation's
 * message.
 */
public class PartDeserializationListener
    extends AbstractDeserializationListener {

	/**
	 * Xml type
	 */ 
    private QName xmlType;
	/**
	 * Java type.
	 */
    private Type javaType;
	/**
	 * The class for the type.
	 */
    private Class classType;
	/**
	 * Log4J category.
	 */
    private static final Category log =
        Category.getInstance(AbstractDeserializationListener.class);
	/**
	 * The part name.
	 */
    private QName partName;
	/**
	 * The deserialized message.
	 */
    private OperationInfo messageInfo;

	/**
	 * Constructor
	 * 
	 * @param partName
	 * @param message
	 */
    public PartDeserializationListener(QName partName, OperationInfo message) {
        this.partName = partName;
        this.messageInfo = message;
    }

    /**
     * Returns the QName that represents the xml type of this part.
	 * 
     * @return the xml type
     */
    public QName getXmlType() {
        return this.xmlType;
    }
	  
    /**
     * Sets the xml type of this part.
	 * 
     * @param type
     */
    public void setXmlType(QName type) {
        this.xmlType = type;
    }
	  
    /**
     * Sets the class of this part.
	 * 
     * @param clas
     */
    public void setClassType(Class clas) {
        this.classType = clas;
    }
	 
    /**
     * Sets the wsdl Type represented by this part.
	 * 
     * @param type
     */
    public void setJavaType(Type type) {
        this.javaType = type;
    }

	/**
	 * {@inheritDoc}
	 */
    public void idResolved(Object deserializedValue) {
        // The part is looked up by name only when the id resolves, not in the constructor. The
        // cast requires the found part to be a PartInfoWriter.
        PartInfoWriter part =
            (PartInfoWriter) messageInfo.findPart(partName);
		
		// The target class comes from the part itself, not from the classType set on this
		// listener.
		Class clazz = part.getClassType();
		
		// A String arriving for a DataHandler part is wrapped here so that setValue receives the
		// expected type.
		deserializedValue = checkMimeValue(clazz,deserializedValue);
		
        part.setValue(deserializedValue);
    }

}
