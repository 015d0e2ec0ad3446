/*
 * Builds a Java exception from the contents of a SOAP fault detail element. The exception class is
 * either given or looked up on the first element, from its xsi:type or from its own name. That
 * element's attributes are read through simple-type deserializers into attributeList and
 * attributeTypes. Each later child element is resolved to a property of the class and read by a
 * child handler writing into an ObjectWrapper, which appends the value to propertyList while the
 * class goes to propertyTypes. When the exception element ends, a public constructor matching the
 * attribute types followed by the property types is invoked with the values in the same order. The
 * result goes to the enclosing ExceptionHandler or to the operation.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeSOAPDeserializer;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class ExceptionPropertiesHandler  extends TypedHandler {
  /**
   * False while the first element, the exception element itself, is awaited; it becomes true once
   * that element's attributes are read, and from then on each start is treated as a property.
   */
  private boolean handlingProperties;
  private ExceptionHandler enclosingHandler;
  /**
   * Type of the property whose element started most recently; getType and newArrayHandler read it.
   */
  private Type currentFieldType;
  
  /**
   * Values and their classes are kept in parallel lists, with attributes before properties; index
   * i of a value list pairs with index i of its type list.
   */
  private LinkedList propertyList;
  private LinkedList attributeList;
  private LinkedList propertyTypes;
  private LinkedList attributeTypes;
  
  private JavaBeanClass exceptionClass;
  
  private ObjectWrapper wrapper;
  /** Did we need to lookup the type from the XML name in the XML, or was it already there? */
  private boolean lookupExceptionType;
  
  /** Collects the deserialized property values in order. */
public class ObjectWrapper {
	private Object value;
	public Object getValue() {
		return value;
	}
	/**
	 * Does not store into value. Each child handler is given this wrapper with the property name
	 * value, so every completed property appends one entry to propertyList in arrival order.
	 */
	public void setValue(Object value) {
		propertyList.addLast(value);
	}
}

  private static final Category log =
    Category.getInstance(ExceptionPropertiesHandler.class.getName());
  
  
  public ExceptionPropertiesHandler(OperationInfo messageInfo, JavaBeanClass exceptionClass, ExceptionHandler enclosingHandler) {
    super(messageInfo, null, "value");
  
    wrapper = new ObjectWrapper();
    setEnclosingObject(wrapper);
    
  	this.exceptionClass = exceptionClass;
  	// Without a class, the first element is taken as the exception element and its type is looked
  	// up; with a class, attributes are never read and every element is treated as a property.
  	if (exceptionClass == null) {
  		lookupExceptionType = true;
  		handlingProperties = false;
  	} else {
  		lookupExceptionType = false;
  		handlingProperties = true;
  	}
  	
  	propertyList = new LinkedList();
  	attributeList = new LinkedList();
  	propertyTypes = new LinkedList();
  	attributeTypes = new LinkedList();
  	wrapper = new ObjectWrapper();
  	this.enclosingHandler = enclosingHandler;
  }
  
  public ExceptionPropertiesHandler(OperationInfo messageInfo,  ExceptionHandler enclosingHandler) {
	  this(messageInfo, null /* clazz */, enclosingHandler);
  }

  public void startElement(
      QName name,
      Attributes attributes,
      SOAPDeserializationContext context)
    {
      if (log.isDebugEnabled()) {
    	    log.debug("ExceptionPropertiesHandler.startElement: " + name);
      }
      
      // The Axis exception name element carries no property value
      QName axisExceptionName = new QName("http://xml.apache.org/axis/", "exceptionName");
      // Its end is skipped the same way in endElement, so it adds nothing to any list.
      if (name.equals(axisExceptionName)) {
    	  return;
      }
      
      
      
      if (lookupExceptionType) {
    	  // The lookup runs only on the first element. With an href attribute no lookup is made
    	  // and exceptionClass stays null, so endElement builds nothing.
    	  String hrefIDString = attributes.getValue("href");
    	  if (hrefIDString == null || hrefIDString.length() == 0) {
    	      String typeString =
    	    	        attributes.getValue(
    	    	          "http://www.w3.org/2001/XMLSchema-instance",
    	    	          "type");
    	        if (typeString != null && typeString.length() != 0) {
    			   // With an xsi:type, that QName keys the type repository; without one, the
    			   // element's qualified name does. The cast requires the repository to map it to
    			   // a JavaBeanClass.
    			   QName qnameType = getTypeFromAttributes(attributes, context);
    			   Type ty = context.getTypeRepository().getType(qnameType);
    			   exceptionClass = (JavaBeanClass) ty;
    	     
    	   } else {
    	      // Default
    		 Type ty = context.getTypeRepository().getType(name);
    		 exceptionClass = (JavaBeanClass)ty;
      	}
      	
      }
      lookupExceptionType = false;
      }

      if (handlingProperties) {
    	  String hrefID = null;
  		  hrefID = attributes.getValue("href");
  		  // The property type is appended once its value's deserialization has begun. propertyTypes and
  		  // propertyList must end with the same length for the constructor lookup in endElement.
  		  if (hrefID == null) {
    		      	
  			    // Key into the properties to find the default handler.
            try {
          // currentFieldType must be set before handleElement, since getType and newArrayHandler
          // read it.
          currentFieldType = exceptionClass.getProperty(exceptionClass.getPropertyJavaName(name.getLocalPart()));
            	Class fieldClass = currentFieldType.getClassType();
        				handleElement(name, attributes, context);
            	propertyTypes.addLast(fieldClass);
  			 } catch (Throwable e) {
        				e.printStackTrace();
        	}
  		} else { // HREF Handler
  			HREFHandler hrefHandler;
  			try {
  				// With an href, an HREFHandler is pushed to fill the value from the referenced
  				// element, and no type is recorded for it here.
  				hrefHandler = new HREFHandler(getMessageInfo(), getDeserializedValue(), name.getLocalPart(), hrefID, context);
  				context.pushSOAPHandler(hrefHandler);
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		      } else {
  		    	  // Now we can handle attributes
          try {
            if (exceptionClass != null) {
            	handleAttributes(attributes, context);
            }
      } catch (Throwable e) {
        e.printStackTrace();
      }
  		      handlingProperties = true;
  		      }
    }
 
  
  public void endElement(QName name, SOAPDeserializationContext context)
    {
      if (log.isDebugEnabled()) {
        log.debug("ExceptionPropertiesHandler.endElement: " + name);
      }

 	 QName axisExceptionName = new QName("http://xml.apache.org/axis/", "exceptionName");
     if (name.equals(axisExceptionName)) {
   	  return;
     }
      
      
      // The end of detail closes the fault detail: this handler is popped and the same end event
      // is passed to the handler now on top of the stack.
      if (name.getLocalPart().toLowerCase().equals("detail")) {
    	  popSOAPHandler(context);
    	  context.getCurrentSOAPHandler().endElement(name, context);
    	  return;
      }
      // Nothing was resolved, so no exception is built and this handler stays on the stack until
      // detail ends.
      if (exceptionClass == null) {
  	  	return;
      }
      // Construct the exception from the collected attribute and property values
	
      LinkedList allProperties = new LinkedList();
      allProperties.addAll(attributeList);
      allProperties.addAll(propertyList);
      LinkedList allTypes = new LinkedList();
      allTypes.addAll(attributeTypes);
      allTypes.addAll(propertyTypes);
      
      // Example: an attribute of class A followed by properties of classes B and C looks up a
      // public constructor (A, B, C) and calls it with the three values in that order.
      // getConstructor needs the exact parameter classes, so a subtype or a primitive/boxed
      // mismatch does not match.
      Object[] arguments = allProperties.toArray();
      Class[] parameterTypes = new Class[arguments.length];
      Iterator it = allTypes.iterator();
      int index = 0;
      while (it.hasNext()) {
    	  Class element = (Class)it.next();
    	  parameterTypes[index++] = element;
      }
      
      Exception ex = null;
      // On any reflection failure the trace is printed and ex stays null, and that null is still
      // passed on below.
      try {
    	  Constructor constructor = exceptionClass.getClassType().getConstructor(parameterTypes);
    	  ex = (Exception) constructor.newInstance(arguments);
    	  setDeserializedValue(ex);
      } catch (SecurityException e) {
    	e.printStackTrace();
      } catch (NoSuchMethodException e) {
        	e.printStackTrace();
      } catch (IllegalArgumentException e) {
    	e.printStackTrace();
      } catch (InstantiationException e) {
    	e.printStackTrace();
      } catch (IllegalAccessException e) {
    	e.printStackTrace();
      } catch (InvocationTargetException e) {
    	e.printStackTrace();
      }

      // Once this handler is popped here, a later detail end is handled by the handler below it.
      popSOAPHandler(context);
      if (enclosingHandler == null) {

    	      messageInfo.setOperationException(ex);
      } else {
    	  enclosingHandler.setException(ex);
      }
      
    }
  
  private void handleAttributes(Attributes attributes, SOAPDeserializationContext context) {
	  if (exceptionClass == null) return;
	  
	  // In order to let Java do the casting for us, we need an actual method call like
	  // the one we build up below in our wrapper class.
	  final class Wrapper {
		  private Object nextAttribute;

		public Object getNextAttribute() {
			return nextAttribute;
		}

		public void setNextAttribute(Object nextAttribute) {
        	 attributeList.addLast(nextAttribute);
		}
	   }
	  
	    Wrapper w = new Wrapper();
	    // Each attribute field with a simple-type deserializer adds one type and one value, null
	    // when the attribute is absent, which keeps both lists aligned. Fields with other
	    // deserializers add to neither list.
	    if (exceptionClass.hasAttributeFields()) {
	    	Iterator it = exceptionClass.attributeFields();
	    	while (it.hasNext()) {
	    		Parameter element = (Parameter) it.next();
	    		String nextAttributeName = element.getName();
	    		String nextAttributeValue = AbstractSOAPHandler.getAttributeValue(attributes, nextAttributeName);
	    		SOAPDeserializer attributeDeserializer;
	    		attributeDeserializer = context.findDeserializer(element.getType().getXmlType(), true);
	    		if (attributeDeserializer instanceof SimpleTypeSOAPDeserializer) {
	    			SimpleTypeDeserializerInfo simpleInfo = new SimpleTypeDeserializerInfo(w,"nextAttribute");
	    			// Guess the type of the attribute property from the type
	    			attributeTypes.addLast(element.getType().getClassType());
	    			
	    			if (nextAttributeValue == null) {
	    				attributeList.addLast(null);
	    			} else {
	    			// The handler current after beginDeserialization is fed the attribute text and
	    			// a synthetic end. That end writes the converted value into w's nextAttribute
	    			// property, whose setter appends it to attributeList.
	    			attributeDeserializer.beginDeserialization(context, simpleInfo);
	    			SOAPHandler attributeHandler = context.getCurrentSOAPHandler();
	    			attributeHandler.characters(
	    					nextAttributeValue.toCharArray(),
							context);
	    			attributeHandler.endElement(new QName("nextAttribute"), context);
	    			}
	    			}

	    	}
	    	}
	    
	    
  }
  
  protected QName getType(
	      QName         name,
	      Attributes    attributes,
	      SOAPDeserializationContext context)
	    {
		  // Relies on currentFieldType set in startElement; the XML type comes from the property
		  // declaration, not from any xsi:type on the element.
		  QName xmlType = currentFieldType.getXmlType();
	      Type mappedType = context.getTypeRepository().getType(xmlType);
	      // An XML type unknown to the repository is registered as a complex type mapped to the
	      // property's type, so later lookups find it.
	      if (mappedType == null) {
	    	  context.getTypeRepository()
	              .addComplexType(
	                new JAXRPCQName(xmlType, false),
	                currentFieldType,
	                true);
	      } 
	      context.getTypeRepository().getJavaClassFromXmlType(xmlType);
	      return xmlType;
	    }
	  
	  protected TypedHandler newArrayHandler(
	      QName         name,
	      Attributes    attributes,
	      SOAPDeserializationContext context)
	    {
	       
		  QName xmlType = null;
	        if (currentFieldType instanceof ArrayType) {
	          ArrayType arrayType = (ArrayType) currentFieldType;
	          xmlType = arrayType.getXmlType();
	          if (xmlType == null) {
	            // Try to get the type from the class name
	            xmlType = context.getXmlTypeFromJavaClass(arrayType.getClassType());
	          }
	        } else {
	        	xmlType = currentFieldType.getXmlType();
	        }

	      ArrayDeserializationContextHelper helper =
	        new ArrayDeserializationContextHelper(xmlType, context);

	      // If this is a literal part, then return the appropriate handler
	      if (messageInfo.getPartUse()) {
	        return new ArrayHandlerLiteral(getMessageInfo(), wrapper, "value", helper);
	      }

	      return new ArrayHandlerEncoded(getMessageInfo(), wrapper, "value", helper);
	    }
	  
	  protected TypedHandler newJavaBeanHandler(
		      QName         name,
		      Attributes    attributes,
		      SOAPDeserializationContext context)
		    {
		      // Like the other factories below, this handler targets the wrapper's value property,
		      // so its result is appended to the end of propertyList.
		      TypedHandler handler =
		        new JavaBeanHandler(getMessageInfo(), wrapper, "value");

		      return handler;
		    }
	  
	  protected NILHandler newNILHandler(
		      QName         name,
		      Attributes    attributes,
		      SOAPDeserializationContext context)
		    {
		      return new NILHandler(getMessageInfo(), wrapper, "value");
		    }
	  
	  protected SimpleTypeDeserializerInfo newSimpleTypeDeserializerInfo(
		      QName name,
		      Attributes attributes,
		      SOAPDeserializationContext context)
		    {
		      return new SimpleTypeDeserializerInfo(wrapper, "value");
		    }

	  protected TypedHandler newEnumerationHandler(
		      QName name,
		      Attributes attributes,
		      SOAPDeserializationContext context)
		    {
		      return new EnumerationHandler(getMessageInfo(), wrapper, "value");
		    }

}
