/*
 * Response-side view over the same call and argument array as a request. The decoder writes values
 * through parts: OUT and INOUT values go into each holder's "value" field, IN values replace the
 * array slot, and the return value is stored in returnValue through ReturnPartInfo. The body and
 * header iterators append one return part after the parameters unless the return type is void. The
 * only public constructor takes the request info, which keeps both views on one argument array.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.client.WSCallParameter;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

public class ClientResponseOperationInfo
    extends ClientOperationInfo {
    private Object returnValue;
    private String returnPartName;
    private Class returnTypeClass;
    private QName returnPartElement;

    private ClientResponseOperationInfo(WSCall call, WSDLDefinition definition) {
        super(call, definition);
        returnPartName = call.getReturnMessagePartName();
        returnTypeClass = call.getReturnTypeClass();
        returnPartElement = call.getReturnPartElement();

        call.getExtendedSEIOperationDataLayer();

        // When the call gives no return class, it is derived from the XML return type; it stays
        // null if neither is known.
        if(returnTypeClass == null) {
            QName returnTypeQName = call.getReturnType();
            if(returnTypeQName != null) {
                returnTypeClass = typeRepository.getJavaClassFromXmlType(returnTypeQName);
            }
        }
    }

    public ClientResponseOperationInfo(ClientRequestOperationInfo request) {
        this(request.call, request.definition);
        // Shares the request's argument array reference, so response parts write into the same
        // holder objects the request parts read from.
        this.callArguments = request.callArguments;
    }

    /**
     * The found part may be the return part or a parameter part; both kinds are writers.
     */
    public void setPartValue(QName partName, Object object) {
        PartInfoWriter info = (PartInfoWriter)this.findPart(partName);
        info.setValue(object);
    }

    /**
     * True when the call's output use is "literal" ignoring case.
     */
    public boolean getPartUse() {
        if(call.getOutputPartUse().equalsIgnoreCase("literal")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one part for the return value unless it is void. With 2 arguments and an int return the
     * count is 3; with void it is 2. A null return class also counts the extra part.
     */
    public int getNrOfParts() {
        if(returnTypeClass == Void.TYPE) {
            return callArguments.length;
        } else {
            return callArguments.length + 1;
        }
    }

    /**
     * True if any parameter is OUT or INOUT, or if the return class is known and not void.
     */
    public boolean responseAvailable() {
        Iterator parameters = new ParameterIterator(ParameterIterator.ALL);

        while(parameters.hasNext()) {
            PartInfo element = (PartInfo)parameters.next();
            if(element.getParameterMode() != ParameterMode.IN) {
                return true;
            }
        }

        if(getReturnTypeClass() == null || getReturnTypeClass() == Void.TYPE) {
            return false;
        } else {
            return true;
        }
    }

    public QName getMessageQName() {
        return call.getReturnMessageQName();
    }
    
    public Class getReturnTypeClass() {
        return this.returnTypeClass;
    }

    /**
     * Callers get the NullValue singleton when no value was set or the decoder set null.
     */
    public Object getReturnValue() {
        if(returnValue == null) {
            return NullValue.getInstance();
        } else {
            return returnValue;
        }
    }

    private class ReturnPartInfo implements PartInfoWriter {
        ReturnPartInfo() {
        }

        public Class getClassType() {
            return returnTypeClass;
        }

        public Type getJavaType() {
            return typeRepository.getType(getXmlType());
        }

        /**
         * In rpc style the name comes from the return part name, or is an empty local name when
         * the call gives none.
         */
        public QName getName() {
            if(getOperationStyle() == false) {
                return returnPartElement;
            } else {
                if(returnPartName != null) {
                    return new QName(returnPartName);
                } else {
                    return new QName("");
                }
            }
        }

        public ParameterMode getParameterMode() {
            return ParameterMode.OUT;
        }

        public QName getXmlType() {
            return call.getReturnType();
        }

        public void setValue(Object value) {
            returnValue = value;
        }
    }

    private class ResponseParameterIterator
        implements Iterator {
        private ParameterIterator parameters;
        /**
         * Starts true for a void return, so the return part is never produced in that case.
         */
        private boolean didReturnPart;

        public ResponseParameterIterator(int type) {
            parameters = new ParameterIterator(type);
            if(returnTypeClass == Void.TYPE) {
                didReturnPart = true;
            } else {
                didReturnPart = false;
            }
        }

        public boolean hasNext() {
            if(parameters.hasNext()) {
                return true;
            }

            if(!didReturnPart) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * After the parameters run out, yields one new ReturnPartInfo, then null.
         */
        public Object next() {

            if(parameters.hasNext()) {
                return parameters.next();
            }

            if(!didReturnPart) {
                didReturnPart = true;
                return new ReturnPartInfo();
            } else {
                return null;
            }
        }

        public void remove() {}
    }

    public Iterator getBodyParts() {
        return new ResponseParameterIterator(ParameterIterator.BODYONLY);
    }

    public Iterator getHeaderParts() {
        return new ResponseParameterIterator(ParameterIterator.HEADERSONLY);
    }
    
    public boolean isRequest() {
        return false;
    }

    /**
     * The return part is checked first, so a parameter with the same name is never found through
     * this method.
     */
    public PartInfo findPart(QName partName) {
        PartInfo returnPartInfo = new ReturnPartInfo();
        if(this.getOperationStyle() == false) {
            if(partName.equals(returnPartInfo.getName())) {
                return returnPartInfo;
            }
        } else {
            if(partName.getLocalPart().equals(returnPartInfo.getName().getLocalPart())) {
                return returnPartInfo;
            }
        }

        return super.findPart(partName);
    }

    protected class ClientResponsePartInfo extends ClientPartInfo implements PartInfoWriter {
        public ClientResponsePartInfo(WSCallParameter callParameter, int index) {
            super(callParameter, index);
        }

        public void setValue(Object value) {
            // A null or NullValue result leaves the holder's current value unchanged.
            if(getParameterMode() != ParameterMode.IN) {
                Class holderClass = callArguments[index].getClass();
                Object holderObject = callArguments[index];
                try {
                    if(value != null && value != NullValue.getInstance()) {
                        Field valueField = holderClass.getField("value");
                        valueField.set(holderObject, value);
                    }
                } catch(Exception e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // An IN value replaces the argument slot directly.
                callArguments[index] = value;
            }
        }
    }

    protected PartInfo newClientPartInfo(WSCallParameter callParameter, int index) {
        return new ClientResponsePartInfo(callParameter, index);
    }

    public PartInfoWriter getReturnPart() {
        return new ReturnPartInfo();
    }

    private static final Category log = Category.getInstance(ClientResponseOperationInfo.class);
}
