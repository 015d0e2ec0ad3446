/*
 * Reads the SOAP body of an RPC-style message. The first element is the wrapper: a local name of
 * "fault" in any case switches to fault mode, and any other name selects the operation, with an
 * unknown name turned into a Client fault. Each element inside the wrapper is a part, read through
 * an HREFHandler, a NILHandler or the complex-type path. Elements after the wrapper are multi-ref
 * values keyed by id: their types go to waiting listeners, and they are read as fault details or
 * as complex types. At the end of the body, pending forward references are resolved before the
 * handler pops itself.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.NonExistentOperationException;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.mail.MessagingException;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class RPCBodyHandler extends BodyHandler
{
	/**
	 * Null until the first start event; RPCHeaderHandler presets it so that the first element is
	 * read as a part.
	 */
	private QName wrapperQName;
	private static final Category log = Category.getInstance(RPCBodyHandler.class);
    /**
     * Becomes true at the end of the wrapper, after which every element is an independent value
     * instead of a part.
     */
    private boolean extraSoapElements;
    private boolean faultMessage = false;

	public RPCBodyHandler(OperationInfo messageInfo)
	{
		super(messageInfo);
		wrapperQName = null;
		extraSoapElements = false;
		faultMessage = false;
        if( log.isDebugEnabled() )
            log.debug( "RPCBodyHandler created" );
	}

	public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("RPCBodyHandler.startElement: " + name);

		super.startElement(name, attributes, context);

		if (wrapperQName == null) // Expect method
		{
			// Matches only on the local name, ignoring case and namespace.
			if (name.getLocalPart().toLowerCase().equals("fault"))
			{
				wrapperQName = name;
				faultMessage = true;
				handleFault(name, attributes, context);
			}
			else
			{
				wrapperQName = name;
				wrapperQName.getLocalPart();

				try
				{
					// Throws NonExistentOperationException for a name the operation info does not
					// know, which handleException turns into a fault.
					messageInfo.setOperationQName(wrapperQName);
				}
				catch (NonExistentOperationException e)
				{
					handleException(e);
				}
			}
		}
		else
		{
            if( extraSoapElements ) // elements following the wrapper element
            {
            	String id = AbstractSOAPHandler.getAttributeValue(attributes, "id");
	            QName typeQName = getTypeFromAttributes(attributes, context);

	            // Passes this element's declared type to the listener waiting on its id, before
	            // the value itself is read.
	            context.insertTypeInListener(id, typeQName);

	            if (faultMessage)
	            {
	            	try
		            {

						// Any failure here, the cast to JavaBeanClass included, is wrapped with
						// the fault type's name.
						Type faulttype = context.getTypeRepository().getType(typeQName);
		            	context.pushSOAPHandler(new ExceptionPropertiesHandler(messageInfo, (JavaBeanClass) faulttype, null));

		            }
		            catch (Exception e)
		            {
		                throw new JAXRPCException("Cannot read fault details of type " + typeQName, e);
		            }
	           }
	           else{
		            handleComplexType(id, name, typeQName, attributes, context, null);
	           }
           }
           else
           {			// an element inside the wrapper element
            
	            // Copied into the context so child handlers that consult the context, such as
	            // JavaBeanHandler.getType, see the operation's literal or encoded use.
	            context.setPartUse(messageInfo.getPartUse());
	            
				String href = AbstractSOAPHandler.getAttributeValue(attributes, "href");

				if (href == null) // value is not a reference
				{
					// The XML Schema 2001 instance namespace is checked first, then the 1999 one.
					String nilValue = attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
					if (nilValue == null)
						nilValue = attributes.getValue("http://www.w3.org/1999/XMLSchema-instance", "nil");

					if (nilValue == null)
					{
						QName typeQName = getPartType(name, attributes, context);

						handleComplexType(name, typeQName, attributes, context, name);
					}
					else // are we dealing with NIL?
					{
						if (log.isDebugEnabled())
							log.debug("Nil attribute found");

						NILHandler nilHandler = new NILHandler(name, getMessageInfo());
						context.pushSOAPHandler(nilHandler);

						getTypeFromAttributes(attributes, context);
					}
				}
				else
				// the value IS a reference
				{
					// The element is named as the part, so a late value is stored as that part.
					HREFHandler hrefHandler = new HREFHandler(name, getMessageInfo(), href, context);
					context.pushSOAPHandler(hrefHandler);
				}
			}
        }
	}

	public void endElement(QName name, SOAPDeserializationContext context)
	{

		if (log.isDebugEnabled())
		    log.debug("RPCBodyHandler.endElement: " + name);

		// The superclass sees the end first; the branches below then decide between switching mode
		// and popping.
		super.endElement(name, context);

		// Closing the wrapper leaves this handler on the stack and switches it to reading
		// multi-ref values.
		if (wrapperQName != null && name.equals(wrapperQName))
		{
			extraSoapElements = true;
		}
		else if (Constants.SOAP_BODY.equals(name))
		{
			/**
			 * See if we have any forward references.
			 * No more xml events so maybe we should resolve forward references.
			 */
			if (!context.moreListenersRegistered())
			{
				popSOAPHandler(context);
			}
			else
			{
				// After resolving, endElement is entered again so the listener check runs once
				// more; popping happens only in the branch where no listeners remain.
				try
				{
					context.resolvePendingReferences();
				}
				catch (MessagingException e)
				{
					throw new JAXRPCException("Messaging exception", e);
				}
				endElement(name, context);
			}
		}
		else if ("Fault".equals(name.getLocalPart()))
		{
			popSOAPHandler(context);
		}
		else
		{
			log.error("Unexpected endElement in body [" + name.toString() + "]");
		}
	}

	private void handleComplexType(QName name, QName typeQName, Attributes attributes,
			SOAPDeserializationContext context, QName partName)
	{
		// Parts carry no id, so null is passed where multi-ref values pass their id.
		handleComplexType(null, name, typeQName, attributes, context, partName);
	}

	private void handleException(NonExistentOperationException e)
	{
		QName faultcode = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");

		SOAPFaultException ex = new SOAPFaultException(faultcode, "No such method ["
				+ e.getMessage() + "]", "", null);

		// The SOAP fault is kept on the operation info, while the thrown JAXRPCException carries
		// only the fault code text.
		messageInfo.setOperationException(ex);

		throw new JAXRPCException("Client");
	}

	/**
	 * Setting this before the first start event skips the operation lookup and reads the first
	 * element as a part.
	 */
	public void setWrapperQName(QName qname)
	{
		wrapperQName = qname;
	}
}
