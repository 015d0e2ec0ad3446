/*
 * Checks that a JAXRPC handler declares a handler name and a handler class, and that the class
 * implements javax.xml.rpc.handler.Handler. The class check runs only when the verifier holds no
 * errors, which also keeps a null class away from it.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;

import java.util.ArrayList;
import java.util.List;

/** Verifies the general settings of a JAXRPC handler.
*/
public class WebServiceHandlerVerifier extends Verifier {
 
  protected JAXRPCHandler handler;
  protected String handlerName;
  protected Class implClass;

  protected List knownHandlerNames = new ArrayList();

  //-----------------------------------------------------------------------
  public void verifyGeneralSettings(JAXRPCHandler handler)
  //-----------------------------------------------------------------------
  {
    this.handler = handler;
    handlerName = handler.getName();
    implClass = handler.getHandlerClass();
        
    // When both the name and the class are missing, two errors are added, one from each block.
    if (handlerName == null) {
      if (implClass == null) {
        addError(ModelErrorConstant.MissingJAXRPCHandlerName, "Unknown JAXRPC handler defines no handler-name ", handler);
      } else {
        addError(ModelErrorConstant.MissingJAXRPCHandlerName, "JAXRPC handler with handler class: \"" + implClass.getName() + "\" does not define <handler-name>", handler);
      }
    }
      
    
    if (implClass == null) {
      if (handlerName == null) {
        addError(ModelErrorConstant.MissingJAXRPCHandlerClass, "Unknown JAXRPC handler defines no handler-class ", handler);
      } else {
        addError(ModelErrorConstant.MissingJAXRPCHandlerClass, "JAXRPC handler: \"" + handlerName + "\" does not define <handler-class>", handler);
      }
    }
    // hasErrors looks at every error collected since the last flush, not only this handler's, so
    // an earlier error also skips the class check. Returning here also keeps a null implClass away
    // from isAssignableFrom.
    if (hasErrors()) return;
      
    verifyImplClass();
    if (hasErrors()) return;
  }

  //-----------------------------------------------------------------------
  private void verifyImplClass()
    //-----------------------------------------------------------------------
  {
    // must extend javax.xml.rpc.handler.Handler
    if (!javax.xml.rpc.handler.Handler.class.isAssignableFrom(implClass)) {
      // isAssignableFrom accepts any class implementing Handler, directly or through a superclass
      // or subinterface.
      addError(ModelErrorConstant.JAXRPCHandlerDoesNotExtendHandler, "JAXRPC handler \"" + handlerName + "\": Handler class does not extend javax.xml.rpc.handler.Handler.", handler);
    }
  }
}
