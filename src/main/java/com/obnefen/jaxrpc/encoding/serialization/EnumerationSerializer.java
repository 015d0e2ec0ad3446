package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegate;
import com.obnefen.jaxrpc.maps.JavaTypeAndSimpleTypeDelegateMapper;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.AbstractEnumerationClass;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * The base class for enumeration type serializers for both SOAP/Encoded and SOAP/Literal
 * enumeration types. <p>
 * 
 * The underlying value for the enumeration e is retrieved by calling
 * e.getValue(). The simple type delegate associated with the underlying
 * value type is then used to write this value.
 * 
 */
public abstract class EnumerationSerializer extends SOAPSerializer {
	
	/**
	 * Log4J Category.
	 */
	private static final Category log =
		Category.getInstance(EnumerationSerializer.class.getName());

	/**
	 * Constructor.
	 * 
	 * @param classType
	 * @param xmlType
	 */
	public EnumerationSerializer(Class classType, QName xmlType) {
  super(classType, xmlType);
  
 }

	/**
	 * {@inheritDoc}
	 */
	public void serialize(
		String paramName,
		String namespace,
		Object value,
		XMLWriter xmlWriter,
		SOAPSerializationContext serializationContext,
		Type wsdlType) {
			
		// wsdlType must be non-null even for this log line. It is also cast to
		// AbstractEnumerationClass below.
		log.debug("Serializing enumeration: ["+wsdlType.toString()+"]");

		Object ret = null;
		BeanInfo bi;
		try {

			// value must be non-null. The methods are taken from its runtime class.
			bi = Introspector.getBeanInfo(value.getClass());
			MethodDescriptor[] mds = bi.getMethodDescriptors();

			for (int i = 0; i < mds.length; i++) {
				MethodDescriptor md = mds[i];
				String name = md.getName();
				// The first public method named getValue is invoked with no arguments.
				if (name.equals("getValue")) {
				  Method method = md.getMethod();

					ret = method.invoke(value, null);
					
				  AbstractEnumerationClass enumerationType = (AbstractEnumerationClass) wsdlType;
				  Type type = enumerationType.getType();
				  
					// A non-empty namespace qualifies the element with the namespace of the
					// enumeration's XML type, not with the namespace argument. A null or empty
					// namespace gives an unqualified element.
					if (namespace != null && namespace.length() > 0) {
						xmlWriter.startElement(getURI(wsdlType.getXmlType()), paramName);
					} else {
						xmlWriter.startElement("", paramName);
					}
					// Type attributes must follow startElement before any character data is
					// written.
					writeType(xmlWriter, value.getClass(), serializationContext);
					        
					// The delegate is chosen by the runtime class of the underlying value, so
					// getValue must not return null.
					SimpleTypeDelegate std =
					  JavaTypeAndSimpleTypeDelegateMapper.getInstance().getTypeDelegate(
					          ret.getClass(), type.getXmlType());
							
					
					xmlWriter.writeCData(std.getValueOf(ret));
                    xmlWriter.endElement();
					
					// Stops after the first getValue. If the class has no such method, nothing is
					// written.
					return;
					
				}
			}

		} catch (IntrospectionException e) {
  			// Reflection failures are printed and not rethrown, so the caller sees no exception.
  			e.printStackTrace();
  		 } catch (IllegalArgumentException e) {
  			e.printStackTrace();
  		} catch (IllegalAccessException e) {
  			e.printStackTrace();
  		} catch (InvocationTargetException e) {
  			e.printStackTrace();
  		}
	}

	/**
	 * Abstract method to be overridden by the subclasses.
	 * 
	 * @param xmlWriter
	 * @param objectClass
	 * @param serializationContext
	 */
	protected abstract void writeType(
		XMLWriter xmlWriter,
		Class objectClass,
		SOAPSerializationContext serializationContext);

 /**
  * {@inheritDoc}
  */
 public void finishSerialization(
   Object value,
   XMLWriter xmlWriter,
   SOAPSerializationContext serializationContext,
   Type javaType) {
  log.debug("finishSerialization should never be called on EnumerationSerializer");
 }

}
