/*
 * Fills a Java array from a sequence of SOAP child elements, one element per slot, using a running
 * index that each item start advances (or each token, for an xsd:list). Items go through the
 * inherited element handling, whose factory hooks here create bean, nil, simple and enumeration
 * handlers bound to this array and the current index. Items with an href get a reference handler
 * instead. The array doubles whenever the index reaches its length and is trimmed to the item
 * count when the array element ends, and the subclasses shown supply newArrayHandler for nested
 * arrays.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ArrayTypeImpl;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public abstract class ArrayHandler extends TypedHandler {

    private static final Category log = Category.getInstance(ArrayHandler.class);
    public final static int INITIALLENGTH = 5;

    /**
     * Slot of the item being started, which is passed to each child handler created during
     * handleElement. It is advanced after each item, so once the array ends it equals the item
     * count.
     */
    protected int currentArrayIndex;
    protected ArrayDeserializationContextHelper arrayHelper;
    private Type wsdlType;
    /**
     * Set only by start, and only for xsd:list arrays; while it is non-null, text content is split
     * into items instead of being read from child elements.
     */
    private SimpleHandler simpleHandler;

    public ArrayHandler(OperationInfo messageInfo, Object enclosingObject, String propertyName, ArrayDeserializationContextHelper arrayHelper) {
        super(messageInfo, enclosingObject, propertyName);
        this.arrayHelper = arrayHelper;
        this.currentArrayIndex = 0;
	this.simpleHandler = null;
    }

    public ArrayHandler(QName partName, ArrayDeserializationContextHelper arrayHelper, OperationInfo partsMap, String href) {
        super(partName, partsMap, href);
        this.arrayHelper = arrayHelper;
        this.currentArrayIndex = 0;
	this.simpleHandler = null;
    }

    public ArrayHandler(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler, int arrayIndexElement, ArrayDeserializationContextHelper arrayHelper) {
        super(messageInfo, enclosingArrayHandler, arrayIndexElement);
        this.arrayHelper = arrayHelper;
        this.currentArrayIndex = 0;
	this.simpleHandler = null;
    }

    public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context) {
        super.startElement(name, attributes, context);
        if (log.isDebugEnabled()) {
            log.debug("ArrayHandler.startElement: " + name);
        }
        // An item carrying an href is filled through a reference handler pushed on the context,
        // bound to this array and the current slot.
        String href = attributes.getValue("href");
        if (href == null) {
            handleElement(name, attributes, context);
        } else {
            HREFHandler hrefHandler = new HREFHandler(getMessageInfo(), this, currentArrayIndex, href, context);
            context.pushSOAPHandler(hrefHandler);
        }
        // Internal resize: grow the array when the current index does not fit
        Object arr = this.getDeserializedValue();
        int length = Array.getLength(arr);
        // Example: with a length of 4 and the index at 4, the array grows to 8 and the index then
        // moves to 5.
        if (currentArrayIndex >= length) {
            extendArray();
        }
        currentArrayIndex++;
    }

    private void extendArray() {
        Object oldArr = this.getDeserializedValue();
        int oldSize = Array.getLength(oldArr);
        // Elements are copied one by one through reflection, which works for primitive and object
        // element classes alike.
        Object newArr = Array.newInstance(arrayHelper.getArrayElementClass(), oldSize * 2);
        for (int i = 0; i < oldSize; i++) {
            Array.set(newArr, i, Array.get(oldArr, i));
        }
        this.setDeserializedValue(newArr);
    }

    public void endElement(QName name, SOAPDeserializationContext context) {
        if (log.isDebugEnabled()) {
            log.debug("ArrayHandler.endElement: " + name);
        }
        //Resizing
        Object arr = getDeserializedValue();
        int length = Array.getLength(arr);
        // Trims the grown array down to the items actually read, so 5 items in a length-8 array
        // give a new length-5 array. This happens before super.endElement, so the value present
        // when it runs has the exact size; with no items the result is an empty array.
        if (currentArrayIndex < length) {
            Object newArray = Array.newInstance(arrayHelper.getArrayElementClass(), currentArrayIndex);
            for (int i = 0; i < currentArrayIndex; i++) {
                Array.set(newArray, i, Array.get(arr, i));
            }
            setDeserializedValue(newArray);
        }
        super.endElement(name, context);
    }

    /**
     * Every item is typed by the array's element type, whatever attributes the item carries.
     */
    protected QName getType(QName name, Attributes attributes, SOAPDeserializationContext context) {
        return arrayHelper.getArrayElementQName();
    }
    /**
     * @param name
     * @param attributes
     * @param context
     */
    protected TypedHandler newJavaBeanHandler(QName name, Attributes attributes, SOAPDeserializationContext context) {
        return new JavaBeanHandler(getMessageInfo(), this, currentArrayIndex);
    }

    /**
     * @param name
     * @param attributes
     * @param context
     */
    protected NILHandler newNILHandler(QName name, Attributes attributes, SOAPDeserializationContext context) {
        return new NILHandler(getMessageInfo(), this, currentArrayIndex);
    }

    /**
     * @param name
     * @param attributes
     * @param context
     */
    protected SimpleTypeDeserializerInfo newSimpleTypeDeserializerInfo(QName name, Attributes attributes, SOAPDeserializationContext context) {
        return new SimpleTypeDeserializerInfo(this, currentArrayIndex);
    }

    public ArrayDeserializationContextHelper getArrayHelper() {
        return arrayHelper;
    }

    /**
     * @param name
     * @param attributes
     * @param context
     */
    protected TypedHandler newEnumerationHandler(QName name, Attributes attributes, SOAPDeserializationContext context) {
        return new EnumerationHandler(getMessageInfo(), this, currentArrayIndex);
    }
    /**
     * @param oldObject
     */
    public static void extendArray(Object oldObject) {
        Array.getLength(oldObject);
    }
    
    public void start(QName elementType, Attributes attributes, SOAPDeserializationContext context){

      // Looks up the element's schema type; only an array type marked as xsd:list switches this
      // handler to text mode, and otherwise nothing is set up here.
      this.wsdlType = context.getTypeRepository().getType(elementType);
      if ((this.wsdlType instanceof ArrayTypeImpl) && (((ArrayTypeImpl)this.wsdlType).isXSDList())){
        this.handleXSDList(elementType, attributes, context);
      }

    }
    
    private void handleXSDList(QName elementType, Attributes attributes, SOAPDeserializationContext context){
      QName simpleType = this.arrayHelper.getArrayElementQName();
      // The simple handler for the element type writes each list token into this array at the
      // index set before each call.
      this.simpleHandler = SimpleTypeSOAPDeserializer.getHandler(simpleType);
      this.simpleHandler.setEnclosingArrayHandler(this);
    }
    
    protected boolean isXSDList(){
      if (this.simpleHandler != null) return true;
      else return false;
    }
    
    public void characters(char[] ch, SOAPDeserializationContext context) { 
      if (this.simpleHandler != null){
        // The whole char array becomes the text; no offset or length is applied.
        String text = new String(ch);
        
        // xsd:list items are whitespace separated
        StringTokenizer st = new StringTokenizer(text, " \t\n");
        // Each token becomes one item: "1 2 3" fills slots 0, 1 and 2 and leaves the index at 3,
        // and repeated separators yield no empty items.
        while (st.hasMoreTokens()) {
          String touse = st.nextToken();
          this.simpleHandler.setIndex(this.currentArrayIndex);
          this.simpleHandler.characters(touse.toCharArray(), context);
          this.simpleHandler.objectFinished();
          this.currentArrayIndex++;
        }
      }
        
    }   
    
    public Type getWsdlType(){
      return this.wsdlType;
    }  
}
