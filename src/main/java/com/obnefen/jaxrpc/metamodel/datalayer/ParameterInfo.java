package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

/**
 * Interface for retrieving parameter information for operations on the SEI datalayer.
 */
public interface ParameterInfo {

   /**
    * For JAX-RPC mapped parameters, this holds the WSDL message part name.
    */
   String getName();
   
   void setName(String name);

   /**
    * Returns the Java type for this parameter.
    */
   Type getType();

   /**
    * Sets the Java type of this parameter.
    */
   void setType(Type type);

   /**
    * Sets the QName of the element defining this parameter.
    */
   void setElement(QName qName);
   
   /**
    * Returns the QName of the element defining this parameter in the WSDL.
    */
   QName getElement();

   /**
    * One of IN, INOUT or OUT. For INOUT and OUT, getType() may return a holder type instead of the
    * plain parameter type.
    */
   ParameterMode getParameterMode();
   
   /**
    * Sets the parameter mode of this parameter.
    */
   void setParameterMode(ParameterMode parameterMode);

   /**
    * Returns an indication of whether this parameter is specified as a header or not.
    */
   boolean isHeader();
   
   /**
    * Sets an indication of whether this parameter is specified as a header or not.
    */
   void setHeader(boolean header);
   
   /**
    * Returns the <code>QName</code> of the header message.
    */
   QName getHeaderMessageQName();
   
   /**
    * Sets the <code>QName</code> of the header message.
    */
   void setHeaderMessageQName(QName qName);

   /**
    * Returns the name of the part of the header message which defines this parameter.
    */
   String getHeaderPartName();

   /**
    * Sets the name of the part of the header message which defines this parameter.
    */
   void setHeaderPartName(String partName);
}
