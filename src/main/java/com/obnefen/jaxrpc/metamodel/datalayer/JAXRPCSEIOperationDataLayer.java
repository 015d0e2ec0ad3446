/*
 * Builds the operation view of one SEI method from a JAX-RPC method mapping. The constructor
 * stores the mapping, the type repository and the WSDL operation and binding, then init() resolves
 * the return type and fills a parameter array ordered by each parameter's declared position. Most
 * accessors only read the mapping or these precomputed fields, and getParameters walks the array
 * in position order. getReturnPartElement and getReturnPartName can also look at the WSDL
 * operation layer, but only after setWSDLSEIOperationDataLayer has been called. Faults are never
 * reported.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;
import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

/**
 * This class represents a single operation declared on an SEI.
 */
public class JAXRPCSEIOperationDataLayer  implements SEIOperationDataLayer {
   /**
    * Used only for debug tracing in the ParamIterator inner class.
    */
   private static final Category log  = Category.getInstance(JAXRPCSEIOperationDataLayer.class);

   protected ServiceEndpointMethodMapping seiMethodMapping;
   protected TypeRepository typeRepos;
   /**
    * Indexed by the declared parameter position, not by mapping order, so positions must lie in
    * 0..length-1; a repeated position overwrites the earlier entry.
    */
   protected ParameterInfo[] paramInfoArray;
   protected Type returnType;
   /**
    * True only when a return-value mapping exists and the repository resolved a type for it.
    */
   protected boolean returnTypeSpecified;
   protected boolean parametersSpecified;
   /**
    * Null until the setter is called; while it is null, the return-part lookups cannot use the
    * WSDL output message.
    */
   protected WSDLSEIOperationDataLayer wsdlSEIOperationDataLayer;

   protected WSDLOperation wsdlOperation;
   protected WSDLBindingOperation bindingOperation;

   public JAXRPCSEIOperationDataLayer(WSDLOperation wsdlOperation, WSDLBindingOperation bindingOperation, ServiceEndpointMethodMapping seiMethodMapping, TypeRepository typeRepos) {
      this.seiMethodMapping = seiMethodMapping;
      this.typeRepos = typeRepos;
      this.wsdlOperation = wsdlOperation;
      this.bindingOperation = bindingOperation;
      // init() reads seiMethodMapping and typeRepos, so it must run after those fields are
      // assigned.
      init();
   }

   /**
    * Returns true if the return type was defined in the JAXRPC mapping.
    */
   public boolean isReturnTypeSpecified() {
     return returnTypeSpecified;
   }

   /**
    * Returns true if the parameters were defined in the JAXRPC mapping.
    */
   public boolean isParametersSpecified() {
     return parametersSpecified;
   }

   /**
    * Returns the name of the java method associated with this
    * operation.
    */
   public String getName() {
      return seiMethodMapping.getJavaMethodName();
   }

   /**
    * Returns the name of the wsdl operation associated with this operation.
    */
   public String getWSDLName() {
      return seiMethodMapping.getWsdlOperation();
   }

   public Type getReturnType() {
      return returnType;
   }

   public QName getReturnMessageQName() {
     return seiMethodMapping.getWSDLReturnValueMapping().getWSDLMessage().asQName();
   }

   public Iterator getParameters() {
      // Each call returns a fresh iterator over the same array, so the ParameterInfo objects it
      // yields are the ones this layer holds.
      return new ParameterInfoIterator(paramInfoArray);
   }

   public Iterator getFaults() {
      // Faults are not modelled here, so this is always an empty iterator, consistent with
      // hasFaults() returning false.
      return new ArrayList().iterator();
   }

   public boolean hasFaults() {
      return false;
   }
   
   public void setReturnType(Type returnType){
      // This datalayer does not support changing of the return type.
      // This method is not implemented.
   }

   /**
    * @return The <code>QName</code> of the element defining a result from this operation.
    * Return <code>null</code> if such a <code>QName</code> can not be found.
    */
   public QName getReturnPartElement(){
      // Yields an element only when a return-value mapping exists, the WSDL layer is set, the
      // mapped message QName equals the WSDL output message QName, and that message has exactly
      // one part; an output message with two parts gives null, because no single result part can
      // be chosen.
      QName returnPartElement = null;
      WSDLReturnValueMapping returnValueMapping = seiMethodMapping.getWSDLReturnValueMapping();
      if(returnValueMapping != null){
         if(wsdlSEIOperationDataLayer != null){
            WSDLMessage wsdlOutputMessage = wsdlSEIOperationDataLayer.getOutputMessage();
            if(wsdlOutputMessage != null){
               QName messageQName = returnValueMapping.getWSDLMessage().asQName();
               if(messageQName.equals(wsdlOutputMessage.getQName())){
                  WSDLPart[] wsdlParts = wsdlOutputMessage.getParts();
                  if(wsdlParts.length == 1){
                     returnPartElement = wsdlParts[0].getElementName();
                  }
               }
            }
         }
      }
      return returnPartElement;
   }

   /**
    * An explicit part name in the return-value mapping wins; otherwise it falls back to the name
    * of the only part of the matching WSDL output message, with the same conditions as
    * getReturnPartElement.
    */
   public String getReturnPartName(){
      String partName = null;
      WSDLReturnValueMapping returnValueMapping = seiMethodMapping.getWSDLReturnValueMapping();
      if(returnValueMapping != null){
         partName = returnValueMapping.getWSDLMessagePartName();
         if(partName == null){
            if(wsdlSEIOperationDataLayer != null){
               WSDLMessage wsdlOutputMessage = wsdlSEIOperationDataLayer.getOutputMessage();
               if(wsdlOutputMessage != null){
                  QName messageQName = returnValueMapping.getWSDLMessage().asQName();
                  if(messageQName.equals(wsdlOutputMessage.getQName())){
                     WSDLPart[] wsdlParts = wsdlOutputMessage.getParts();
                     if(wsdlParts.length == 1){
                        partName = wsdlParts[0].getName();
                     }
                  }
               }
            }
         }
      }
      return partName;
   }
   
   protected void init() {
      // Without a return-value mapping, the method is treated as returning the XSD void type, and
      // the return type counts as unspecified.
      WSDLReturnValueMapping wsdlReturnValueMapping = seiMethodMapping.getWSDLReturnValueMapping();
     if (wsdlReturnValueMapping != null) {
       returnType = calculateType(wsdlReturnValueMapping.getMethodReturnValue());
       // calculateType maps a missing return-value string to void, so null appears here only when
       // the repository lookup itself returns null.
       if (returnType==null) returnTypeSpecified=false; else returnTypeSpecified=true;
     } else {
        returnType = typeRepos.getType(Constants.XSD_VOID);
        returnTypeSpecified=false;
     }

      MethodParamPartsMapping[] mppMappings = seiMethodMapping.getMethodParamPartsMappings();
      // An empty parameter mapping leaves a zero-length array, so getParameters yields nothing.
      if (mppMappings.length==0) parametersSpecified=false; else parametersSpecified=true;

      // The array's runtime type is JAXRPCParameterInfo[], so storing any other ParameterInfo
      // implementation in it would throw ArrayStoreException.
      paramInfoArray = new JAXRPCParameterInfo[mppMappings.length];
      // Counts only parameters that have no WSDL message mapping, in mapping order; for example,
      // two such mappings at positions 2 and 0 become param0 and param1 respectively.
      int unnamedCounter = 0;
      for (int i = 0; i < mppMappings.length; i++) {
         // A position that is not a decimal integer makes parseInt throw NumberFormatException and
         // aborts construction.
         int paramPosition = Integer.parseInt(mppMappings[i].getParamPosition());
         
         WSDLMessageMapping wmm = mppMappings[i].getWSDLMessageMapping();
         ParameterInfo pi = new JAXRPCParameterInfo();
         
         if(wmm != null){
            pi.setHeader(wmm.isSOAPHeader());
            // The header message QName and the element are both taken from the mapped WSDL
            // message, and the part name doubles as the parameter name.
            pi.setHeaderMessageQName(wmm.getWSDLMessage().asQName());
            pi.setHeaderPartName(wmm.getWSDLMessagePartName());
            pi.setName(wmm.getWSDLMessagePartName());
            if(wmm.getWSDLMessage() != null){
            	pi.setElement(wmm.getWSDLMessage().asQName());
            }
            String paramMode = wmm.getParameterMode();
           // Mode strings are compared case-sensitively; any other value, including null, aborts
           // construction with a JAXRPCException.
           if("IN".equals(paramMode)){
              pi.setParameterMode(ParameterMode.IN);
           }else if ("INOUT".equals(paramMode)){
              pi.setParameterMode(ParameterMode.INOUT);
           }else if ("OUT".equals(paramMode)){
              pi.setParameterMode(ParameterMode.OUT);
           } else {
              throw new JAXRPCException("Unsupported parameter mode: " + paramMode + " for parameter: " + wmm.getWSDLMessagePartName() + " in operation: " + getName());
           }
         }else{
            // Parameters with no message mapping get a generated name and are always treated as
            // IN.
            pi.setName("param" + unnamedCounter++);
            pi.setParameterMode(ParameterMode.IN);
         }

         Type type = calculateType(mppMappings[i].getParamType());
         // For OUT and INOUT parameters, the repository is asked for a holder type keyed by the
         // Java name and XML type; if it has none, the plain type is kept.
         if(pi.getParameterMode() == ParameterMode.INOUT || pi.getParameterMode() == ParameterMode.OUT){
            // Set 'holder' type if necessary.
            Type holderType = typeRepos.getHolder(type.asFullyQualifiedName(), type.getXmlType());
            if(holderType != null){
               pi.setType(holderType);
            }else{
               pi.setType(type);
            }
         }else{
            pi.setType(type);
         }
         paramInfoArray[paramPosition] = pi;
      }
   }

   /**
    * A null type string resolves to the XSD void type rather than to null.
    */
   protected Type calculateType(String typeAsString) {
      if (typeAsString!=null) return typeRepos.getType(typeAsString);
      else return typeRepos.getType(Constants.XSD_VOID);
   }

   /**
    * Walks the array from index 0; calling next() past the end throws
    * ArrayIndexOutOfBoundsException, and remove() changes nothing.
    */
   class ParamIterator implements Iterator {
      protected ParameterInfo[] paramInfo;
      protected int count;

      public ParamIterator(ParameterInfo[] paramInfo) {
         this.paramInfo = paramInfo;
         count = 0;
      }

      public boolean hasNext() {
         if (log.isDebugEnabled()) log.debug("hasNext: " + (count < paramInfo.length));

         return (count < paramInfo.length);
      }

      public Object next() {
         ParameterInfo pi = paramInfo[count];
         count++;
         if (log.isDebugEnabled())
            log.debug("From iterator: " + pi.getName());
         return pi;
      }

      public void remove() {
         // Do nothing - method only to satisfy interface contract.
         // removal is not supported through an iterator.
      }
   }

  /**
   * This must be called before getReturnPartElement can return a value, or before
   * getReturnPartName can fall back to the WSDL output message.
   */
  public void setWSDLSEIOperationDataLayer(WSDLSEIOperationDataLayer wsdlSEIOperationDataLayer){
    this.wsdlSEIOperationDataLayer = wsdlSEIOperationDataLayer;
  }
}
