/*
 * Request metadata for document-style calls where the operation is not named up front.
 * Deserialization calls findPart with each element QName it meets, and this builds an ordered list
 * of ServerDocumentPartInfo parts that hold the values. getSEIOperationDataLayer later picks the
 * first operation whose parameter elements match that list in length and order. It binds that
 * operation and copies the collected values into parameterValues. Values are copied only at
 * binding, so parts must be found and set before the operation is resolved.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIOperationDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

public class ServerDocumentRequestOperationInfo extends ServerRequestOperationInfo {

    protected WSDLDefinition definiton;
    
    /**
     * Parts in the order findPart first saw them; compareSignatures matches against this order.
     */
    private LinkedList parameters = new LinkedList();

    public ServerDocumentRequestOperationInfo(ExtendedSEIDataLayer dataLayer,
        TypeRepository typeRepository, WSDLDefinition definition) {
        super(dataLayer,typeRepository);

        this.definiton = definition;
    }

    /**
     * A part keyed only by its element QName. Its type is looked up in the repository on each
     * call, so getClassType and getXmlType need the repository to know the element.
     */
    private class ServerDocumentPartInfo implements PartInfoWriter {

        private QName   element;
        private Object  value = null;

        public ServerDocumentPartInfo(QName element)
        {
            this.element = element;
        }

        public void setValue(Object value)
        {
            this.value = value;
        }

        public Class getClassType()
        {
            return getJavaType().getClassType();
        }

        public Type getJavaType()
        {
            Type result = typeRepository.getType(element);

            return result;
        }

        public QName getName()
        {
            return element;
        }

        /**
         * A part collected before any operation is bound has no known mode, so this returns null.
         */
        public ParameterMode getParameterMode()
        {
            return null;
        }

        public QName getXmlType()
        {
            return getJavaType().getXmlType();
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer();

            result.append(
                new StringBuffer("[")
                    .append(getName())
                    .append(" ] xmlType: <")
                    .append(getXmlType())
                    .append("> javaType: <")
                    .append(getJavaType())
                    .append("> value <")
                    .append(value)
                    .append(">")
                    .toString());

            return result.toString();
        }

        public Object getValue()
        {
            return value;
        }

        public QName getElement()
        {
            return element;
        }

    }

    /**
     * Find-or-create: an unknown name is appended, so each new QName lengthens the candidate
     * signature. A repeated name returns the existing part and does not change the order.
     */
    public PartInfo findPart(QName partName)
    {
        Iterator iter = parameters.iterator();

        while (iter.hasNext()) {
            ServerDocumentPartInfo element = (ServerDocumentPartInfo) iter.next();

            if (element.getName().equals(partName)) {
                return element;
            }
        }

        ServerDocumentPartInfo result = new ServerDocumentPartInfo(partName);
        parameters.addLast(result);

        return result;
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append(this.getClass().getName());
        result.append(":\n");

        Iterator iter = parameters.iterator();
        while (iter.hasNext()) {
            PartInfo element = (PartInfo) iter.next();

            result.append("   ");
            result.append(element.toString());
            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Binding happens once: after a match, seiOperationDataLayer is non-null and later calls skip
     * the search. Operations are tried in data-layer order and the first match wins. If none
     * match, nothing is bound and null is returned.
     */
    public ExtendedSEIOperationDataLayer getSEIOperationDataLayer()
    {
        if ( seiOperationDataLayer == null ) {
            Iterator iter = getSEIDataLayer().getSEIOperationDataLayers();

            while (iter.hasNext()) {
                ExtendedSEIOperationDataLayer element = (ExtendedSEIOperationDataLayer) iter.next();

                if (compareSignatures(element.getParameters(), parameters.iterator())) {
                    // Binds with an unqualified QName built from the operation name; this also
                    // sizes parameterValues to that operation's parameter count.
                    setSEIOperationDataLayer(element, new QName("", element.getName()));

                    // Let's fix parameter values while we're at it.
                    // Assume that length of parameterValues is correct

                    int i = 0;
                    // Copies values by position, and the equal lengths checked in
                    // compareSignatures give one value per slot. Example: parts [a, b] matched to
                    // a two-parameter operation fill slots 0 and 1.
                    Iterator arguments = parameters.iterator();
                    while (arguments.hasNext()) {
                        ServerDocumentPartInfo value = (ServerDocumentPartInfo) arguments.next();
                        parameterValues.set(i, value.getValue());
                        i++;
                    }

                    break;
                }
            }
        }

        return super.getSEIOperationDataLayer();
    }

    /**
     * A match needs equal length and equal element QNames in the same order. An operation with [x,
     * y] does not match parts [y, x]. An operation with no parameters matches when no parts were
     * found, since both arrays are empty.
     */
    private boolean compareSignatures(Iterator parameterInfo, Iterator serverDocumentPartInfo)
    {
        Object[] xs = toArray(parameterInfo);
        Object[] ys = toArray(serverDocumentPartInfo);

        boolean useNames = true;

        boolean equal = true;

        if (xs.length == ys.length) {
            for (int i = 0; i < xs.length; i++) {
                if (useNames) {
                    QName t1 = ((ParameterInfo) xs[i]).getElement();
                    QName t2 = ((ServerDocumentPartInfo) ys[i]).getElement();

                    if (!t1.equals(t2)) {
                        equal = false;
                        break;
                    }
                } else {
                    // Class-names for lookup
                    Class t1 = ((ParameterInfo) xs[i]).getType().getClassType();
                    Class t2 = ((ServerDocumentPartInfo) ys[i]).getClassType();

                    if (t1 != t2) {
                        equal = false;
                        break;
                    }
                }
            }
        } else {
            equal = false;
        }

        return equal;
    }

    /**
     * Drains the iterator into an array so that both sides can be indexed by position.
     */
    private Object[] toArray(Iterator iter)
    {
        LinkedList a = new LinkedList();

        while (iter.hasNext()) {
            Object element = iter.next();

            a.addLast(element);
        }

        Object[] result = a.toArray();

        return result;
    }

}
