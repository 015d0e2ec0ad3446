package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.encoding.ClientResponseOperationInfo;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfoWriter;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Holds one deserialized value. At its end element it delivers the value to a single target: a
 * bean property of the enclosing object, a message part, or an array slot.
 */
public abstract class ValueHandler extends AbstractSOAPHandler {

    private Object deserializedValue = null;
    private ArrayHandler enclosingArrayHandler; // this is the enclosing array handler if this value belongs to an array, otherwise it's null.
    private int index;
    private Object enclosingObject = null;
    private String propertyName = null;
    private QName partName = null;
    private String hrefID; // if this handler is part of a multiref this is the ID.

    private static final Category log = Category.getInstance(ValueHandler.class);

    /**
     * Creates a handler for an array item.
     *      
     * @param messageInfo
     * @param enclosingArrayHandler
     * @param index
     */
    protected ValueHandler(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler, int index) {
        super(messageInfo);
        this.enclosingArrayHandler = enclosingArrayHandler;
        this.index = index;
    }

    protected ValueHandler(OperationInfo messageInfo, Object enclosingObject, String propertyName) {
        super(messageInfo);
        this.enclosingObject = enclosingObject;
        this.propertyName = propertyName;
        enclosingArrayHandler = null;
        // An index of -1 marks a handler that is not an array item.
        index = -1;
    }

    /**
     * This constructor is used to create a handler for a top level value (i.e.
     * a value directly inside the part element).
     */
    protected ValueHandler(QName partName, OperationInfo messageInfo, String hrefID) {
        super(messageInfo);
        this.partName = partName;
        enclosingObject = null;
        propertyName = null;
        enclosingArrayHandler = null;
        index = -1;
        // hrefID is null unless this value is the target of a multiref.
        this.hrefID = hrefID;
    }
    
    /**
     * Returns the deserializedValue.
     * @return Object
     */
    public Object getDeserializedValue() {
        return deserializedValue;
    }
    
    /**
     * Returns the enclosingObject.
     * @return Object
     */
    public Object getEnclosingObject() {
        return enclosingObject;
    }
    
    /**
     * Sets the deserializedValue.
     * @param deserializedValue The deserializedValue to set
     */
    public void setDeserializedValue(Object deserializedValue) {
        this.deserializedValue = deserializedValue;
    }

    /**
     * The order of precedence is enclosing object, then part, then array. If none of them is set,
     * the value is delivered nowhere.
     */
    protected void objectFinished() {
        if (getEnclosingObject() != null)
            handleValueInEnclosingObject();
        else
            if (partName != null)
                handleValueInPart();
            else
                if (enclosingArrayHandler != null)
                    handleValueInEnclosingArray();
    }
    /**
     * Returns the propertyName.
     * @return String
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sets the enclosingObject.
     * @param enclosingObject The enclosingObject to set
     */
    public void setEnclosingObject(Object enclosingObject) {
        this.enclosingObject = enclosingObject;
    }

    /**
     * Sets the propertyName.
     * @param propertyName The propertyName to set
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void endElement(QName name, SOAPDeserializationContext ctx) {
        if (log.isDebugEnabled())
            log.debug("ValueHandler.endElement: " + name);
        // Delivers the value first, then registers it for multiref resolution, and pops last so
        // this handler stays on top while it finishes.
        objectFinished();
        if (hrefID != null)
        	ctx.idResolved(hrefID, getDeserializedValue());
        popSOAPHandler(ctx);
    }

    /**
     * Returns the partName.
     * @return QName
     */
    public QName getPartName() {
        return partName;
    }

    /**
     * Sets the partName.
     * @param partName The partName to set
     */
    public void setPartName(QName partName) {
        this.partName = partName;
    }

    /** Takes the deserialized value of this handler and puts it into the
     * enclosing array at this handler's index.
     */
    private void handleValueInEnclosingArray() {

        try {
            // Array.set unwraps values for primitive arrays. A null array, a null or mismatched
            // value for a primitive slot, or an index outside the array length is logged, and the
            // value is dropped.
            Array.set(getEnclosingArrayHandler().getDeserializedValue(), getIndex(), getDeserializedValue());
            return;
        } 
        catch (NullPointerException npe) {
            log.error("Could not set array item (deserialized value is null)");
            
        } 
        catch (IllegalArgumentException iae) {
            log.error("Could not set array item (illegal argument)");            
        } 
        catch (ArrayIndexOutOfBoundsException ioob) {
            log.error("Could not set array item (index out of bounds [" + getIndex() + " ]");            
        }
    }

    /** Handles the case when this handler handled a top level element (i.e.
     * the element is directly inside the part element).
     */
    private void handleValueInPart() {

        if (log.isDebugEnabled())
            log.debug(
                "partName: " + partName + " - " + getDeserializedValue());
        PartInfoWriter part = (PartInfoWriter)messageInfo.findPart(partName);
        // On a client response, a part name that is not found falls back to the return part.
        if ((part == null) && (messageInfo instanceof ClientResponseOperationInfo )){
            part = ((ClientResponseOperationInfo)messageInfo).getReturnPart();
        }
        if (part == null) {
            log.error("Could not set part value (part not found: " + partName + ")");
            return;
        }
        // A null result is stored as the NullValue instance rather than as null.
        if (getDeserializedValue() != null) {        	
            part.setValue(getDeserializedValue());
            
    	} else {
    		part.setValue(NullValue.getInstance());
    	}
        
    }

    /**
    * Takes the deserialized value of this handler and puts it into the
    * enclosing object through the setter of the named property.
    */
    private void handleValueInEnclosingObject() {
        // Finds the property with java.beans introspection, comparing names case-sensitively. A
        // getter getFooBar gives the name "fooBar". If no property matches, the value is dropped
        // without a log entry.
        Class javaBeanClass = getEnclosingObject().getClass();

        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(javaBeanClass);
        } 
        catch (IntrospectionException ex) {
            ex.printStackTrace();
        }
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

        for (int i = 0; i < propertyDescriptors.length; i++) {
            if (propertyName.equals(propertyDescriptors[i].getName())) {
                Method setterMethod = propertyDescriptors[i].getWriteMethod();
                if (setterMethod == null) {
                    log.error("No setter for property " + propertyName + " in " + javaBeanClass.getName());
                    return;
                }

                Object[] args = new Object[1];
                args[0] = getDeserializedValue();
                try {
                    // Reflection failures from the setter are printed, and the value is not set.
                    setterMethod.invoke(getEnclosingObject(), args);
                } 
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } 
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                } 
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Only the first descriptor with a matching name is used.
                break;
            }
        }
    }

    /**
     * Sets the index.
     * @param index The index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the enclosingArrayHandler.
     * @return ArrayHandler
     */
    public ArrayHandler getEnclosingArrayHandler() {
        return enclosingArrayHandler;
    }

    /**
     * Returns the index.
     * @return int
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the enclosingArrayHandler.
     * @param enclosingArrayHandler The enclosingArrayHandler to set.
     */
    public void setEnclosingArrayHandler(ArrayHandler enclosingArrayHandler) {
        this.enclosingArrayHandler = enclosingArrayHandler;
    }

    /**
     * Returns the ID (not null if this handler is part of a multiref).
     * @return String
     */
    public String getHrefID() {
        return this.hrefID;
    }
    
    /**
     * Sets the ID making this handler part of a multiref.
     * @param hrefID the hrefID value.
     */
    public void setHrefID(String hrefID) {
        this.hrefID = hrefID;
    }

}
