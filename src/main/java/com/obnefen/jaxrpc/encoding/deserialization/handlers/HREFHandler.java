/*
 * Resolves a SOAP href reference for one of three targets: a message part, a JavaBean property, or
 * a slot in an array. Each constructor asks the deserialization context for the value already
 * bound to the referenced id. If one is found, it becomes this handler's deserialized value at
 * once. Otherwise a listener matching the target kind is registered with the context, carrying the
 * id, so the value can be delivered once the referenced element has been read.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.listeners.ArrayInsertDeserializationListener;
import com.obnefen.jaxrpc.encoding.deserialization.listeners.JavaBeanSetPropertyDeserializationListener;
import com.obnefen.jaxrpc.encoding.deserialization.listeners.PartDeserializationListener;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Each constructor pairs with one UntypedHandler constructor, and the matching listener type
 * mirrors that target.
 */
public class HREFHandler extends UntypedHandler
{
	private static final Category log = Category.getInstance(HREFHandler.class);

	public HREFHandler(QName partName, OperationInfo messageInfo,
			String hrefID, SOAPDeserializationContext context)
	{
		super(partName, messageInfo);

		// If the id is already resolved we use its value directly,
		// otherwise we register a PartDeserializationListener for the id.

		Object resolvedID = context.getResolvedID(hrefID);
		// A null from getResolvedID counts as not yet resolved, so an id bound to null also takes
		// the listener path.
		if (resolvedID != null)
			setDeserializedValue(resolvedID);
		else
		{
			// The listener gets the same part name and operation info as this handler, so the late
			// value ends up in the same part.
			PartDeserializationListener listener = new PartDeserializationListener(partName, messageInfo);
			listener.setID(hrefID);
			// setID must run before registering, because the id is what lets the context match
			// this listener to the referenced element.
			context.registerDeserializationListener(listener);
		}
	}

	public HREFHandler(OperationInfo messageInfo, Object enclosingObject,
			String propertyName, String hrefID, SOAPDeserializationContext context)
	{
		super(messageInfo, enclosingObject, propertyName);

		Object resolvedID = context.getResolvedID(hrefID);
		if (resolvedID != null)
			setDeserializedValue(resolvedID);
		else
		{
			// The listener holds the property name and the bean object, so the referenced value is
			// later set as that property of that bean.
			JavaBeanSetPropertyDeserializationListener listener = new JavaBeanSetPropertyDeserializationListener(propertyName, enclosingObject);
			listener.setID(hrefID);
			context.registerDeserializationListener(listener);
		}
	}

	/**
	 * Protected, so array slots are created only from this package or subclasses, which hold the
	 * ArrayHandler and index.
	 */
	protected HREFHandler(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler,
			int index, String hrefID, SOAPDeserializationContext context)
	{
		super(messageInfo, enclosingArrayHandler, index);

		Object resolvedID = context.getResolvedID(hrefID);
		if (resolvedID != null)
			setDeserializedValue(resolvedID);
		else
		{
			// The listener remembers the index and the array handler, so a forward reference still
			// fills the right slot, such as index 2 of the array.
			ArrayInsertDeserializationListener listener = new ArrayInsertDeserializationListener(index, enclosingArrayHandler);
			listener.setID(hrefID);
			context.registerDeserializationListener(listener);
		}
	}
}
