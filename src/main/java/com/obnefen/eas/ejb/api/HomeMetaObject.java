package com.obnefen.eas.ejb.api;

/**
 * Type of metaobject (for bean homes) used in connection to the ejb interceptor mechanism.
 */
public interface HomeMetaObject extends MetaObject
{
}
