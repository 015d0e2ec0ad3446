package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;

/**
 * Class for describing a purly mime typed part.
 * No metadata available for this part.
 * Only information kept, is the type and it's instance value.
 */
public class MimePartInfo {

    private MimeType type;
    private Object   value;

    /**
     * Keeps the mime type and the value exactly as given; neither is checked, so either may be
     * null.
     */
    public MimePartInfo(MimeType type, Object value)
    {
	this.type = type;
	this.value = value;
    }

    public MimeType getType()
    {
	return type;
    }

    public Object getValue()
    {
	return value;
    }
}
