/*
 * Base class for SOAP header handlers: it acts only on direct children of the header and counts
 * how deep the nesting goes, so it knows when to pop itself. A conformance-claim child goes to its
 * own method. Any other child is passed through an actor filter to the subclass's handleElement,
 * but only while the operation has no exception or just a SOAPFaultException. With any other
 * exception, the child is read as exception properties instead. Subclasses call
 * handleNotUnderStoodHeader to turn an unknown header marked mustUnderstand into a MustUnderstand
 * fault.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public abstract class HeaderHandler extends MessageHandler implements SOAPHandler
{
	/**
	 * Nesting depth below this handler, where zero means the next start event is a direct child of
	 * the header.
	 */
	private int stack = 0;

	public HeaderHandler(OperationInfo messageInfo)
	{
		super(messageInfo);
	}

	public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".startElement: " + name);

		// Only handle the outermost elements
		if (stack == 0)
		{
			// The conformance-claim check comes before the exception check, so a claim element is
			// never read as exception data.
			if (Constants.SOAP_CONFORMANCECLAIM.equals(name))
			{
				handleConformanceClaim(name, attributes, context);
			}
			else
			{
				Exception operationException = messageInfo.getOperationException();

				// A SOAPFaultException already recorded does not stop normal header handling; any
				// other exception type diverts the element.
				if (operationException == null || operationException instanceof SOAPFaultException)
				{
					_handleElement(name, attributes, context);
				}
				else
				{
					handleHeaderException(name, attributes, context);
				}
			}

		}

		// Incremented for every start, the top-level ones included. Example: <h> start gives 1,
		// </h> brings it back to 0, and </Header> then pops.
		stack++;
	}

	private void _handleElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		// A header with no actor attribute, or with the SOAP 1.1 "next" actor, reaches
		// handleElement; any other actor value is dropped without error.
		String actor = AbstractSOAPHandler.getAttributeValue(attributes, "actor");

		if (actor == null)
		{
			handleElement(name, attributes, context);
		}
		else if ("http://schemas.xmlsoap.org/soap/actor/next".equals(actor))
		{
			handleElement(name, attributes, context);
		}
	}

	protected abstract void handleElement(QName name, Attributes attributes, SOAPDeserializationContext context);

	/**
	 * Only the exact values "1" and "true" raise the fault; a missing attribute or any other value
	 * returns normally.
	 */
	protected void handleNotUnderStoodHeader(Attributes attributes)
	{
		String mustUnderstand = AbstractSOAPHandler.getAttributeValue(attributes, "mustUnderstand");

		if (mustUnderstand != null)
		{
			if (mustUnderstand.equals("1") || (mustUnderstand.equals("true")))
			{
				QName faultcode = new QName("http://schemas.xmlsoap.org/soap/envelope/", "MustUnderstand");

				SOAPFaultException ex = new SOAPFaultException(faultcode, "", "", null);

				// The fault is stored on the operation info before the throw, so the caller can
				// still read the MustUnderstand code, while the JAXRPCException carries only a
				// short text.
				messageInfo.setOperationException(ex);

				throw new JAXRPCException("mustUnderstand");
			}
		}
	}

	private void handleConformanceClaim(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		// TODO: implement
	}

	/**
	 * Takes the place of a real exception target: whatever Exception the properties handler builds
	 * is stored as the operation's exception, and values that are not exceptions are ignored.
	 */
	private class DummyHandler extends ExceptionHandler
	{
		public DummyHandler(OperationInfo messageInfo)
		{
			super(messageInfo, null, null);

		}

		public void setException(Object value)
		{
			if (value instanceof Exception)
			{
				messageInfo.setOperationException((Exception) value);
			}
		}
	}

	/**
	 * The properties handler is pushed first and then given the current start event, so it also
	 * sees the opening element whose start has already been consumed here.
	 */
	private void handleHeaderException(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		messageInfo.getOperationException();

		ExceptionHandler dummy = new DummyHandler(messageInfo);

		ExceptionPropertiesHandler propHandler = new ExceptionPropertiesHandler(messageInfo, dummy);

		context.pushSOAPHandler(propHandler);

		propHandler.startElement(name, attributes, context);
	}

	public void endElement(QName name, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("HeaderHandler.endElement: " + name);

		// The end of the header pops this handler whatever the depth; other ends either pop it at
		// depth zero or step the depth down.
		if (headerQName.equals(name))
		{
			context.popSOAPHandler();
		}
		else if (stack == 0)
		{
			// no open child elements: the enclosing element ends here
			context.popSOAPHandler();
		}
		else
		{
			stack--;
		}
	}

	/**
	 * The SOAP 1.1 envelope Header element, matched by both namespace and local name.
	 */
	private static QName headerQName = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header");
	private static final Category log = Category.getInstance(HeaderHandler.class);
}
