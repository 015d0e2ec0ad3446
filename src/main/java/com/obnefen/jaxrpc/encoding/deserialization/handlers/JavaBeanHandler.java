/*
 * Fills a JavaBean from the child elements of one element. A child with an href is handed to an
 * HREFHandler aimed at the bean property of the same name. Any other child goes to the inherited
 * handleElement, and the factory methods below each build a child handler whose target is the bean
 * under construction plus a property name. Property names come from the XML local name mapped
 * through the WSDL bean type when there is one. getType finds a child's XML type from the bean's
 * type metadata in literal use, or from the element's attributes in encoded use. Character data
 * can be passed on to a single SimpleHandler instead.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaBeanClassImpl;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class JavaBeanHandler extends TypedHandler
{
	private static final Category log = Category.getInstance(JavaBeanHandler.class);

	/**
	 * The three constructors target a bean property, an array slot, or a message part named by an
	 * href id, in that order.
	 */
	public JavaBeanHandler(OperationInfo info, Object enclosingObject,
			String propertyName)
	{
		super(info, enclosingObject, propertyName);
	}

	public JavaBeanHandler(OperationInfo info, ArrayHandler enclosingArrayHandler, int index)
	{
		super(info, enclosingArrayHandler, index);
	}

	public JavaBeanHandler(QName partName, OperationInfo info, String hrefID)
	{
		super(partName, info, hrefID);
	}

	public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("JavaBeanHandler.startElement: " + name);

		// The superclass runs its own start handling first; only after that is the href decision
		// made.
		super.startElement(name, attributes, context);

		String href = attributes.getValue("href");

		if (href == null) // value is not a reference
		{
			handleElement(name, attributes, context);
		}
		else
		// the value IS a reference
		{
			// getDeserializedValue() is the bean being built here, so a forward reference later
			// sets the property named after the child on this bean.
			HREFHandler hrefHandler = new HREFHandler(getMessageInfo(), getDeserializedValue(),
					xmlName2JavaName(name.getLocalPart()), href, context);
			context.pushSOAPHandler(hrefHandler);
		}

	}

	/**
	 * Literal use reads the property type from the type repository. Example: child "amount" on a
	 * bean class mapped as a JavaBeanClass yields that property's XML type, and an array property
	 * with no XML type falls back to the mapping of its Java class.
	 */
	protected QName getType(QName name, Attributes attributes,
			SOAPDeserializationContext context)
	{
		if (context.getPartUse())
		{
			// Needs a non-null bean already, since getClass is called on it; the repository entry
			// for that class name must be a JavaBeanClass or the cast fails.
			Class enclosingClazz = getDeserializedValue().getClass();
			JavaBeanClass enclosingType = (JavaBeanClass) context.getTypeRepository().getType(
					enclosingClazz.getName());
			Type propertyType = enclosingType.getProperty(enclosingType.getPropertyJavaName(name
					.getLocalPart()));
			QName xmlType = null;
			if (propertyType instanceof ArrayType)
			{
				ArrayType arrayType = (ArrayType) propertyType;
				xmlType = arrayType.getXmlType();
				if (xmlType == null) // no xml type on the array, derive it from the Java class
				{
					xmlType = context.getXmlTypeFromJavaClass(arrayType.getClassType());
				}
			}
			else
				xmlType = propertyType.getXmlType();

			return xmlType;
		}

		else
			// Encoded use
			return getTypeFromAttributes(attributes, context);
	}

	/**
	 * Part use is read from the operation info here but from the context in getType;
	 * RPCBodyHandler copies one into the other before parts are read.
	 */
	protected TypedHandler newArrayHandler(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		ArrayDeserializationContextHelper arrayContext;

		if (messageInfo.getPartUse())
		{
			QName xmlType = getType(name, attributes, context);
			arrayContext = new ArrayDeserializationContextHelper(xmlType, context);
		}
		else
			// Encoded use
			arrayContext = new ArrayDeserializationContextHelper(attributes
					.getValue("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"), context);

		TypedHandler handler = null;

		if (messageInfo.getPartUse())
			handler = new ArrayHandlerLiteral(getMessageInfo(), getDeserializedValue(),
					xmlName2JavaName(name.getLocalPart()), arrayContext);
		else
			// Encoded use
			handler = new ArrayHandlerEncoded(getMessageInfo(), getDeserializedValue(),
					xmlName2JavaName(name.getLocalPart()), arrayContext);

		return handler;
	}

	protected TypedHandler newJavaBeanHandler(QName name, Attributes attributes,
			SOAPDeserializationContext context)
	{
		TypedHandler handler = new JavaBeanHandler(getMessageInfo(), getDeserializedValue(),
				xmlName2JavaName(name.getLocalPart()));

		return handler;
	}

	protected NILHandler newNILHandler(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		NILHandler handler = new NILHandler(getMessageInfo(), getDeserializedValue(),
				xmlName2JavaName(name.getLocalPart()));

		return handler;
	}

	protected SimpleTypeDeserializerInfo newSimpleTypeDeserializerInfo(QName name, Attributes attributes,
			SOAPDeserializationContext context)
	{
		// No handler is made for simple values, only a target of bean plus property name for the
		// simple-type deserializer.
		return new SimpleTypeDeserializerInfo(getDeserializedValue(), xmlName2JavaName(name
				.getLocalPart()));
	}

	protected TypedHandler newEnumerationHandler(QName name, Attributes attributes,
			SOAPDeserializationContext context)
	{
		return new EnumerationHandler(getMessageInfo(), getDeserializedValue(
				), xmlName2JavaName(name.getLocalPart()));
	}

	/**
	 * When set, all character data of this element goes here instead of to the superclass.
	 */
	private SimpleHandler simpleHandler = null;

	public void setSinglePropertyHandler(SimpleHandler javaBeanSimpleHandler)
	{
		// Character data is passed on to this handler instead of being handled here.
		simpleHandler = javaBeanSimpleHandler;
	}

	public void characters(char[] chars, SOAPDeserializationContext context)
	{
		if (simpleHandler != null)
		{
			// objectFinished follows every characters call, so text that arrives in several chunks
			// finishes the value once per chunk.
			simpleHandler.characters(chars, context);
			simpleHandler.objectFinished();
		}
		else
		{
			super.characters(chars, context);
		}
	}

	public void setWSDLType(Type wsdlType)
	{
		this.wsdlType = wsdlType;
	}

	/**
	 * Without a JavaBeanClassImpl WSDL type the XML local name is used unchanged, so setWSDLType
	 * must come before children are read for renamed properties to map.
	 */
	private String xmlName2JavaName(String name)
	{
		if (wsdlType instanceof JavaBeanClassImpl)
			return ((JavaBeanClassImpl) wsdlType).getPropertyJavaName(name);
		else
			return name;
	}

	public Type getWSDLType()
	{
		return wsdlType;
	}

	private Type wsdlType;
}
