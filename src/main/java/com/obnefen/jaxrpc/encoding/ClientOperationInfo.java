/*
 * Base class for client-side operation metadata built from a WSCall. It takes the call, its WSDL
 * definition and the call's argument array, and resolves types through a TypeRepository.
 * Subclasses provide newClientPartInfo, which ParameterIterator uses to wrap each WSCallParameter
 * in a request or response part view. The index the iterator assigns links each part to its slot
 * in callArguments. getOperationStyle reads the call property every time it is called; true means
 * rpc, and that choice decides whether parts are named by element QName or by parameter name.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.client.WSCallParameter;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

public abstract class ClientOperationInfo extends OperationInfo {
    protected WSCall call;

    protected WSDLDefinition definition;
    
    protected Object[] callArguments;
    
    protected TypeRepository typeRepository;

    private static final Category log = Category.getInstance(ClientOperationInfo.class);
    
    public ClientOperationInfo(WSCall call, WSDLDefinition definition) {
        super();
        this.call = call;
        this.definition = definition;
        
        // Read once here; every part reads or writes this array at its parameter position.
        callArguments = call.getCallArguments();
        
        if(definition != null) {
            typeRepository = definition.getTypeRepository();
        }

        // Falls back to a new TypeRepository when there is no definition or it has no repository,
        // so part type lookups never need a null check.
        if(typeRepository == null) {
            typeRepository = new TypeRepository();
        }
    }
    
    /**
     * True only when the style property equals "rpc" ignoring case; any other value, such as
     * "document", gives false.
     */
    public boolean getOperationStyle() {
        String operationStyle = (String) call.getProperty("javax.xml.rpc.soap.operation.style");

        if(operationStyle.equalsIgnoreCase("rpc")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Factory hook that lets each subclass choose whether parts are readers (request) or writers
     * (response).
     */
    protected abstract PartInfo newClientPartInfo(WSCallParameter callParameter, int index);

    protected abstract class ClientPartInfo implements PartInfo {
        protected WSCallParameter callParameter;
        /**
         * Position of the parameter in call.getParameters(), counting header and body parameters
         * alike.
         */
        protected int index;

        public ClientPartInfo(WSCallParameter callParameter, int index) {
            this.callParameter = callParameter;
            this.index = index;
        }

        public Class getClassType() {
            if(getJavaType() != null) {
                return getJavaType().getClassType();
            } else {
                return null;
            }
        }

        /**
         * The XML type takes precedence over the Java class; the result is null when neither is
         * set.
         */
        public Type getJavaType() {
            QName xmlType = callParameter.getXmlType();
            if(xmlType != null) {
                return typeRepository.getType(xmlType);
            }

            Class clazz = callParameter.getJavaType();
            if(clazz != null) {
                return typeRepository.getType(clazz);
            }

            return null;
        }

        /**
         * Document style uses the element QName; rpc style uses an unqualified QName built from
         * the parameter name.
         */
        public final QName getName() {
            if(getOperationStyle() == false) {
                return callParameter.getElement();
            } else {
                return new QName(callParameter.getParamName());
            }
        }

        /**
         * A parameter with no mode is treated as IN.
         */
        public ParameterMode getParameterMode() {
            if(callParameter.getParameterMode() != null) {
                return callParameter.getParameterMode();
            } else {
                return ParameterMode.IN;
            }
        }

        /**
         * In document style the element QName also serves as the XML type.
         */
        public QName getXmlType() {
            if(getOperationStyle() == false) {
                return callParameter.getElement();
            } else {
                return callParameter.getXmlType();
            }
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(
                new StringBuffer("[").append(getName()).append(
                    " ] xmlType: <").append(
                    getXmlType()).append(
                    "> javaType: <").append(getJavaType()).append("> value <").append(callArguments[index]).append(">").toString());

            return buffer.toString();
        }
    }

    /**
     * Prefetching iterator over the call's parameters, optionally limited to headers or to body
     * parameters.
     */
    protected class ParameterIterator implements Iterator {
        private Iterator parameterIterator;
        private int index;
        private PartInfo next;
        private int type;

        public static final int HEADERSONLY = 1;
        public static final int BODYONLY = 2;
        public static final int ALL = 3;

        public ParameterIterator(int type) {
            parameterIterator = call.getParameters().listIterator();
            this.type = type;
            // Counts every parameter, including skipped ones, so indexes match callArguments. For
            // example, with [header h, body b] and BODYONLY, h uses index 0 and b gets index 1.
            index = 0;
            next = null;
            // Prefetches the first match so hasNext only has to check next for null.
            this.getNext();
        }

        private void getNext() {
            if(parameterIterator.hasNext()) {
                WSCallParameter nextParameter = (WSCallParameter)parameterIterator.next();
                next = newClientPartInfo(nextParameter, index);
                index++;

                // A filtered-out parameter has its part discarded, and the search moves on to the
                // following parameter.
                if(type == BODYONLY) {
                    if(nextParameter.isHeader()) {
                        // Try next
                        next = null;
                        this.getNext();
                    }
                } else if(type == HEADERSONLY) {
                    if(!nextParameter.isHeader()) {
                        // Try next
                        next = null;
                        this.getNext();
                    }
                }
            } else {
                next = null;
            }
        }

        public boolean hasNext() {
            if(next != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the prefetched part and advances; returns null once the parameters are
         * exhausted.
         */
        public Object next() {
            PartInfo info = next;
            this.getNext();
            return info;
        }

        public void remove() {}
    }

    /**
     * Linear search over all parameters, headers included; returns null when nothing matches.
     */
    public PartInfo findPart(QName partName) {
        Iterator iter = new ParameterIterator(ParameterIterator.ALL);
        while(iter.hasNext()) {
            PartInfo element = (PartInfo)iter.next();
            // Document style compares full QNames; rpc style compares local parts only, so
            // namespaces are ignored.
            if(this.getOperationStyle() == false) {
                if(element.getName().equals(partName)) {
                    return element;
                }
            } else {
                if(element.getName().getLocalPart().equals(partName.getLocalPart())) {
                    return element;
                }
            }
        }
        return null;
    }

    public QName getOperationQName() {
        return call.getOperationName();
    }
}
