/*
 * Describes a fault as an operation whose only part is the exception. The type comes from
 * FaultInfo when one is given; otherwise an ExceptionClassImpl is built from the exception's class
 * name and the fault QName. The body iterator yields one BodyFaultPart. The header iterator yields
 * one HeaderFaultPart only when FaultInfo marks a header fault. The operation style is always
 * document, and the part use is fixed when the object is built.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.metamodel.datalayer.FaultInfo;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ExceptionClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.UserExceptionClassImpl;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

public class ExceptionOperationInfo
    extends OperationInfo {
    private Exception ex;
    private QName faultMessageQName;
    private FaultInfo faultInfo;
    private Type exceptionType;
    private boolean opertationPartUse;

    public ExceptionOperationInfo(
        FaultInfo faultInfo,
        Exception ex,
        QName faultMessageQName,
        boolean opertationPartUse) {
        this.ex = ex;
        this.faultMessageQName = faultMessageQName;
        this.faultInfo = faultInfo;
        this.opertationPartUse = opertationPartUse;

        if (faultInfo != null) {
            this.exceptionType = faultInfo.getFaultType();

            // Passes the header flag on to user-defined exception types so their handling can tell
            // header faults from body faults.
            if (exceptionType instanceof UserExceptionClassImpl) {
                ((UserExceptionClassImpl) exceptionType).setHeaderFault(
                    faultInfo.isFaultHeader());
            }

        } else {
            // Without FaultInfo, ex must be non-null because its class name is read here.
            exceptionType = new ExceptionClassImpl(ex.getClass().getName(),
                    faultMessageQName);
        }
    }

    /**
     * Uses the Fault element of the SOAP 1.2 envelope namespace and literal part use.
     */
    public ExceptionOperationInfo(Exception ex) {
        this(null,
            ex,
            new QName("http://www.w3.org/2003/05/soap-envelope", "Fault"),
            true);
    }

    public boolean getPartUse() {
        return opertationPartUse;
    }

    public boolean isRequest() {
        return false;
    }

    public boolean getOperationStyle() {
        return false;
    }

    /**
     * Matches on local part only and always answers with a body part.
     */
    public PartInfo findPart(QName partName) {
        if (partName.getLocalPart().equals(faultMessageQName.getLocalPart())) {
            return new BodyFaultPart();
        } else {
            return null;
        }
    }

    protected abstract class FaultPart implements PartInfoReader {
        /**
         * The part value is the exception object itself.
         */
        public Object getValue() {
            return ex;
        }

        public QName getName() {
            return faultMessageQName;
        }

        public Class getClassType() {
            return ex.getClass();
        }

        public ParameterMode getParameterMode() {
            return ParameterMode.OUT;
        }

        public abstract QName getXmlType();

        public Type getJavaType() {
            return exceptionType;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(new StringBuffer("Fault [").append(ex.getClass().getName()).append("] \"").append(ex.getMessage()).append("\"").toString());

            return buffer.toString();
        }
    }

    protected class BodyFaultPart
        extends FaultPart {
        public BodyFaultPart() {
            super();
        }

        /**
         * Uses the fault type's XML type when FaultInfo exists, and falls back to the fault
         * message QName otherwise.
         */
        public QName getXmlType() {
            if (faultInfo != null) {
                return faultInfo.getFaultType().getXmlType();
            } else {
                return faultMessageQName;
            }
        }
    }

    protected class HeaderFaultPart
        extends FaultPart {
        public HeaderFaultPart() {
            super();
        }

        public QName getXmlType() {
            if (faultInfo != null) {
                return faultInfo.getFaultType().getXmlType();
            } else {
                return faultMessageQName;
            }
        }
    }

    private abstract class FaultIterator
        implements Iterator {
        /**
         * Set by the first call to next, so each fault iterator yields at most one part.
         */
        protected boolean oneTime = false;
        public void remove() {
        }

        public boolean hasNext() {
            if (!oneTime) {
                return true;
            } else {
                return false;
            }
        }

        public abstract Object next();
    }

    private class HeaderFaultsIterator
        extends FaultIterator {
        /**
         * Yields a part only when FaultInfo exists and marks the fault as a header fault.
         */
        public boolean hasNext() {
            if (faultInfo != null) {

                if (super.hasNext() && faultInfo.isFaultHeader()) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        public Object next() {
            if (!oneTime) {
                oneTime = true;
                return new HeaderFaultPart();
            } else {
                return null;
            }
        }

    }

    private class BodyFaultsIterator
        extends FaultIterator {
        public boolean hasNext() {
            return super.hasNext();
                    }

        public Object next() {
            if (!oneTime) {
                oneTime = true;
                return new BodyFaultPart();
            } else {
                return null;
            }
        }
    }

    public Iterator getBodyParts() {
        return new BodyFaultsIterator();
    }

    public Iterator getHeaderParts() {
        return new HeaderFaultsIterator();
    }

    /**
     * A fault always has exactly one part.
     */
    public int getNrOfParts() {
        return 1;
    }

    public QName getMessageQName() {
        return faultMessageQName;
    }

    public QName getOperationQName() {
        return faultMessageQName;
    }

    public Object getReturnValue() {
        return ex;
    }

}
