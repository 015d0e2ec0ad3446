/*
 * Declares read access to an SEI: its Java name and package, its port type QName, and its
 * operation data layers, either all at once or looked up by Java method name.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Interface;

import java.util.Iterator;

import javax.xml.namespace.QName;

public interface SEIDataLayer {
   String getSEIName();
   String getSEIPackage();
   QName getPortTypeQName();
   Iterator getSEIOperationDataLayers();
   SEIOperationDataLayer getSEIOperationDataLayer(String javaMethodName);

   /**
    * Sets the interface associated with this datalayer.
    */
   void setInterface(Interface _interface);

}
