/*
 * Describes the response side of a server operation. It copies the data layer, type repository,
 * operation and operation exception from the matching request, and it holds the value the method
 * returned. getBodyParts yields the parts from ParameterIterator first and then one return part,
 * unless the return class is void. newServerPartInfo is overridden so that parameter parts in OUT
 * and INOUT mode unwrap a holder object by reading its public value field. The values stored for
 * those modes are therefore expected to be holders.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

public class ServerResponseOperationInfo extends ServerOperationInfo {

	/**
	 * Null until setReturnValue is called, and read back by ReturnPartInfo.getValue.
	 */
	private Object returnValue;
    private static final Category log = Category.getInstance(ServerResponseOperationInfo.class);
	
	/**
	 * Takes the whole operation context from the request, so both objects describe the same
	 * operation, including its operation exception.
	 */
	public ServerResponseOperationInfo(ServerRequestOperationInfo request) {
		super(request.getSEIDataLayer(), request.getTypeRepository());
		
		setSEIOperationDataLayer(request.seiOperationDataLayer, request.operationQName);
		setOperationException(request.getOperationException());
	}

	/**
	 * Part view of the return value, always in OUT mode; its class and XML type come from the
	 * operation's declared return type.
	 */
	protected class ReturnPartInfo implements PartInfoReader {

		public Class getClassType() {
			return getReturnTypeClass();
		}

		public Type getJavaType() {
			return getSEIOperationDataLayer().getReturnType();
		}

		/**
		 * QName(String) sets only the local part, so in the rpc case the name has an empty
		 * namespace.
		 */
		public QName getName() {
            if (!getOperationStyle())
                return getSEIOperationDataLayer().getReturnPartElement(); // for literal
            else
                return new QName(getSEIOperationDataLayer().getReturnPartName()); // for rpc/enc
		}

		public ParameterMode getParameterMode() {
			return ParameterMode.OUT;
		}

		public Object getValue() {
			return returnValue;
		}

		/**
		 * Null when the operation declares no return type.
		 */
		public QName getXmlType() {
			Type returnType = getJavaType();
			if (returnType != null)
				return returnType.getXmlType();
			
			return null;
		}
	}

	/**
	 * True when there is anything to send back: either some part from the iterator is not IN, or
	 * the return class is not void. For example, one IN parameter with an int return gives true
	 * through the second test.
	 */
	public boolean responseAvailable() {
		ParameterIterator parameters = 
			new ParameterIterator(3);
		
		PartInfo element;
		while (parameters.hasNext()) {
			element = (PartInfo) parameters.next();
			if (element.getParameterMode() != ParameterMode.IN) {
				return true;
			}
		}

		if (getReturnTypeClass() != null && getReturnTypeClass() != void.class)
			return true;
		
		return false;
	}

	/**
	 * Iterates over the parameters in the Holder classes
	 *
	 */
	private class ResponseParameterIterator implements java.util.Iterator {

		/**
		 * didReturnPart turns true once the return part has been handed out, so that part is
		 * produced at most once.
		 */
		private ParameterIterator parameters;
		private boolean didReturnPart;

		public ResponseParameterIterator() {
			parameters = new ParameterIterator(3);
			// A void return is marked as already passed, so the iterator ends after the
			// parameters.
			if (getReturnTypeClass() == void.class)
				didReturnPart = true; // simulate return part already passed
			else
				didReturnPart = false;
		}

		public boolean hasNext() {
			if (parameters.hasNext())
				return true;
			
			if (!didReturnPart)
				return true;
				
			return false;
		}

		/**
		 * Parameters come first, then the single return part; after that, next returns null
		 * instead of throwing NoSuchElementException.
		 */
		public Object next() {
			if (parameters.hasNext())
				return parameters.next();

			if (!didReturnPart){
				didReturnPart = true;
				return new ReturnPartInfo();
			}

			return null;
		}

		/**
		 * Calls are ignored; nothing is removed.
		 */
		public void remove() {}
	}

	/**
	 * For example, two stored parameter values and a String return give 3, while a void return
	 * gives 2.
	 */
	public int getNrOfParts() {
            if (getReturnTypeClass() != void.class)
            	return parameterValues.size() + 1;
            else 
            	return parameterValues.size();
        }
    
	/**
	 * Since isRequest returns false here, the local part gets Response appended, e.g. {urn:x}add
	 * becomes {urn:x}addResponse.
	 */
	public QName getMessageQName() {
      if(isRequest() == false) {
          QName responseMessageQName = new QName(operationQName.getNamespaceURI(),operationQName.getLocalPart()+"Response");
          return responseMessageQName;
      }
      else {
            return operationQName;
      }
  }
	
	/**
	 * Maps both a missing return type and a type without a Java class to void.class, so callers
	 * compare against void.class rather than null.
	 */
	public Class getReturnTypeClass() {
		Type returnType = getSEIOperationDataLayer().getReturnType();
		if(returnType == null)
			return void.class;
		
		Class returnTypeClass = returnType.getClassType();
		if (returnTypeClass == null) 
			return void.class;
		
		return returnTypeClass;
	}
	
	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	public boolean isRequest() {
		return false;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public Iterator getBodyParts() {
		return new ResponseParameterIterator();
	}

    /**
     * Parameter part whose value is read from parameterValues at its index.
     */
    protected class ServerResponsePartInfo extends ServerPartInfo implements PartInfoReader {
		public ServerResponsePartInfo(ParameterInfo callParameter, int index) {
			super(callParameter, index);
		}

		public Object getValue() {
            // OUT and INOUT values are holder objects, so the public field named value is read
            // reflectively. On any of the caught reflection failures, the error is logged and null
            // becomes the part value.
            if (getParameterMode() != ParameterMode.IN) {
            	Object holderObject = parameterValues.get(index);
                // One should use the value property of the holder
                
                try {
                        Field field;
                        field = holderObject.getClass().getField("value");
                        return field.get(holderObject);
                        
                } catch (SecurityException e) {
                	log.error("SecurityException");
                        e.printStackTrace();
                } catch (NoSuchFieldException e) {
                	log.error("NoSuchFieldException");
                        e.printStackTrace();
                } catch (IllegalArgumentException e) {
                	log.error("IllegalArgumentException");
                        e.printStackTrace();
                } catch (IllegalAccessException e) {
                	log.error("IllegalAccessException");
                        e.printStackTrace();
                }

                return null;
            }
            else {
                // IN parameters are stored as plain values and returned unchanged.
                return parameterValues.get(index);
            }
		}
    }

	protected PartInfo newServerPartInfo(ParameterInfo callParameter, int index) {
		return new ServerResponsePartInfo(callParameter, index);
	}
    
    /**
     * Uses set, so entries are replaced by position in existing slots rather than added.
     */
    public void setParameterValues(Object[] arguments) {
        for (int i = 0; i < arguments.length; i++)
            parameterValues.set(i, arguments[i]);
    }    
}
