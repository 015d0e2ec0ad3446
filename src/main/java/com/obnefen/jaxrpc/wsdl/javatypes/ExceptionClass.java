/*
 * Generated exception class model that carries bean fields and name mappings.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

public interface ExceptionClass extends JavaBeanClass
{

}
