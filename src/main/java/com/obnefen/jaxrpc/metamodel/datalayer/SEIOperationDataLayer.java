package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Common interface for all Service Endpoint Interface Operation DataLayers.
 * Provides read access to <code>WSDLSEIOperationDataLayer</code>, <code>JAXRPCSEIOperationDataLayer</code>
 * and <code>ExtendedWSDLSEIOperationDataLayer</code>.
 */
public interface SEIOperationDataLayer {

   /**
    * Returns the name of the operation.
    */
   String getName();

   /**
    * Returns the javatype of the return value for this operation.
    */
   Type getReturnType();

   /**
    * Returns the <code>QName</code> of the return message for this
    * operation.
    */
   QName getReturnMessageQName();
   
   /**
    * @return The <code>QName</code> of the element defining a result from this operation.
    * Return <code>null</code> if such a <code>QName</code> can not be found.
    */
   QName getReturnPartElement();
   
   /**
    * Returns an <code>Iterator</code> for all parameters associated with this operation.
    */
   Iterator getParameters();
   
   /**
    * Returns an <code>Iterator</code> for all faults associated with this operation.
    */
   Iterator getFaults();
   
   /**
    * Returns <code>true</code> if the operation has faults.
    */
   boolean hasFaults();
   
   /**
    * Name of the WSDL message part that carries the return value. May be null when no such part
    * can be determined.
    */
   String getReturnPartName();
   
   /**
    * Sets the return type of this operation.
    */
   void setReturnType(Type type);
}
