package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegate;
import com.obnefen.jaxrpc.maps.JavaTypeAndSimpleTypeDelegateMapper;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * The base implementation of the array serializers of SOAP/Encoded and SOAP/Literal
 * array types.
 */
public abstract class ArrayTypeSOAPSerializer extends SOAPSerializer {

	/**
	 * Log4J category.
	 */
	private static final Category log =
		Category.getInstance(ArrayTypeSOAPSerializer.class.getName());

	/**
	 * Constructor
	 * 
	 * @param objectType
	 * @param xmlType
	 */
	public ArrayTypeSOAPSerializer(Class objectType, QName xmlType) {
		super(objectType, xmlType);
	}

	/**
	 * Abstract method to be implemented by the subclasses.
	 * Writes the type attributes for SOAP/Encoded and nothing for SOAP/Literal.
	 * 
	 * @param writer
	 * @param arrayType
	 * @param xmlType2
	 * @param length
	 */
	protected abstract void writeType(
		XMLWriter writer,
		QName arrayType,
		QName xmlType2,
		int length);

	/**
	 * {@inheritDoc}
	 */
	public void serialize(
		String paramName,
        String namespace,
		Object value,
		XMLWriter xmlWriter,
		SOAPSerializationContext serializationContext,
		Type javaType) {

		// javaType must be an ArrayType, or this cast throws ClassCastException.
		ArrayType at = (ArrayType) javaType;

        ((SerializationDeserializationContext) serializationContext).getTypeRepository();

		QName baseArrayType = at.getBaseType().getXmlType();

        // Serializers are always stored with the ComponentType.
		Class ct =  super.javaType.getComponentType();
		// A null array writes nothing, not even an empty element.
		if (value != null) {
			int length = Array.getLength(value);

			// Only the encoded form wraps the items in one element that carries the type and
			// arrayType attributes with the length.
			if (!isLiteral()) {
                xmlWriter.startElement(namespace, paramName);
                writeType(xmlWriter, baseArrayType, xmlType, length);
            }


            // Pick the code path based of wether the array is on the special
            // XSD "list" "form".

			if (!at.isXSDList()) {
                Type baseType = at.getBaseType();

                // One serializer is looked up for the component class and reused for every item.
                // Every item element is named paramName.
                SOAPSerializer serializer = serializationContext.findSerializer(ct, baseArrayType, at.getBaseType(), isLiteral());
                for (int i = 0; i < length; i++) {
                    serializer.serialize(paramName,SOAPSerializer.getURI(baseArrayType), Array.get(value, i), xmlWriter, serializationContext, baseType);
                }
            } else {
                // The list form always opens its own element. In encoded mode this puts an element
                // of the same name inside the wrapper.
                serializeXSDList(paramName, namespace, value, length, baseArrayType, ct, xmlWriter, serializationContext);
            }

			// This must test the same condition as the startElement above, so that the wrapper is
			// closed exactly when it was opened.
			if (!isLiteral()) {
				xmlWriter.endElement();
			}
		} 
  }

  /**
   * Helper method for serializing arrays in the XSD list format, as space separated
   * values in a single element.
   */
  private void serializeXSDList(
      String paramName,
      String namespace,
      Object value,
      int length,
      QName baseArrayType,
      Class ct,
      XMLWriter xmlWriter,
      SOAPSerializationContext serializationContext) {

      xmlWriter.startElement(namespace, paramName);

      // Items are converted to text through a simple type delegate, not through a serializer, so
      // the components must be simple types.
      SimpleTypeDelegate delegate =
          JavaTypeAndSimpleTypeDelegateMapper.getInstance().getTypeDelegate(ct, baseArrayType);
      for (int i = 0; i < length; i++) {

          Object tmpValue = Array.get(value, i);
          xmlWriter.writeCData(delegate.getValueOf(tmpValue));
          // The space goes only between items. Values 1, 2, 3 give "1 2 3". An empty array gives
          // an empty element.
          if (i < (length - 1)) {
              xmlWriter.writeCData(" ");
          }
      }

      xmlWriter.endElement();
  }

  /**
	 * Not called for array's since they are on one element forms in the XML.
	 * {@inheritDoc}
	 */
  public void finishSerialization(
    Object value,
    XMLWriter xmlWriter,
    SOAPSerializationContext serializationContext,
    Type javaType) {
    // Arrays are complete after serialize, so a call here only logs and writes nothing.
    log.error("finishSerialization called on Array");
  }

}
