/*
 * Request-side view of a call. Each part reads its value from the shared argument array. For
 * parameters that are not IN, the argument is a holder and the value comes from its public "value"
 * field by reflection. Body and header iterators filter the call's parameters by their header
 * flag.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.client.WSCallParameter;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.log4j.Category;

public class ClientRequestOperationInfo
    extends ClientOperationInfo {

    public ClientRequestOperationInfo(WSCall call, WSDLDefinition definition) {
        super(call, definition);
    }

    /**
     * True when the call's input use is "literal" ignoring case, otherwise false.
     */
    public boolean getPartUse() {
        if(call.getInputPartUse().equalsIgnoreCase("literal")) {
            return true;
        } else {
            return false;
        }
    }

    public Iterator getBodyParts() {
        return new ParameterIterator(ParameterIterator.BODYONLY);
    }

    public Iterator getHeaderParts() {
        return new ParameterIterator(ParameterIterator.HEADERSONLY);
    }

    /**
     * Counts every argument, header and body parameters alike.
     */
    public int getNrOfParts() {
        return callArguments.length;
    }

    /**
     * Accepts only the call's own operation name; any other name throws.
     */
    public void setOperationQName(QName operationQName) throws NonExistentOperationException {
        if(!call.getOperationName().equals(operationQName)) {
            throw new NonExistentOperationException(operationQName.toString());
        }
    }
    
    /**
     * The request message is identified by the operation name itself.
     */
    public QName getMessageQName() {
        return call.getOperationName();
    }

    public boolean isRequest() {
        return true;
    }

    protected class ClientRequestPartInfo extends ClientPartInfo implements PartInfoReader {
        public ClientRequestPartInfo(WSCallParameter callParameter, int index) {
            super(callParameter, index);
        }

        public Object getValue() {
            // OUT and INOUT arguments are holder objects, and reflection reads their public
            // "value" field. Any reflection failure is logged and the method returns null.
            if(getParameterMode() != ParameterMode.IN) {
                Object holderObject = callArguments[index];
                try {
                    Field field = holderObject.getClass().getField("value");
                    return field.get(holderObject);
                } catch(SecurityException e) {
                    log.error("SecurityException");
                    e.printStackTrace();
                } catch(NoSuchFieldException e) {
                    log.error("NoSuchFieldException");
                    e.printStackTrace();
                } catch(IllegalArgumentException e) {
                    log.error("IllegalArgumentException");
                    e.printStackTrace();
                } catch(IllegalAccessException e) {
                    log.error("IllegalAccessException");
                    e.printStackTrace();
                }
                return null;
            } else {
                // IN arguments are returned as they are.
                return callArguments[index];
            }
        }
    }

    protected PartInfo newClientPartInfo(WSCallParameter callParameter, int index) {
        return new ClientRequestPartInfo(callParameter, index);
    }

    private static final Category log = Category.getInstance(ClientRequestOperationInfo.class);
}
