/*
 * Models an array of another type. Name, validation and error message are delegated to the element
 * type, and `[]` is appended to names. The default value is always `"null"`. Setting a default
 * value or error message, or adding an output line, throws `UnsupportedOperationException`, and
 * `setName` does nothing. The `xSDList` flag is a marker set and read by callers.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

public class ArrayTypeImpl implements ArrayType {

    protected Type baseType;

    protected QName xmlType;

    public ArrayTypeImpl(Type type, QName xmlType) {
        this.baseType = type;
        setXmlType(xmlType);
    }

    public String asFullyQualifiedName() {
        return baseType.asFullyQualifiedName() + "[]";
    }

    public void setDefaultValue(String defaultValue) {
        throw new java.lang.UnsupportedOperationException();
    }

    public String getDefaultValue() {
        return "null";
    }

    public boolean validate() {
        return baseType.validate();
    }

    public void setValidateErrorMessage(String message) {
        throw new java.lang.UnsupportedOperationException();
    }

    public String getValidateErrorMessage() {
        return baseType.getValidateErrorMessage();
    }

    public void addOutputLine(String outputLine) {
        throw new java.lang.UnsupportedOperationException();
    }

    public String getName() {
        return baseType.getName() + "[]";
    }

    public void setName(String name) {}

    public QName getXmlType() {
        return xmlType;
    }

    public void setXmlType(QName xmlType) {
        this.xmlType = xmlType;
    }

    /**
     * Builds a zero-length array of the element class to get its array class, so `String` gives
     * `String[].class`. If the element's `getClassType` returns null, `Array.newInstance` throws
     * `NullPointerException`.
     */
    public Class getClassType() {
        Object array = Array.newInstance(baseType.getClassType(), 0);
        return array.getClass();
    }

    public Type getBaseType() {
        return baseType;
    }

    private boolean xSDList;

    public void setXSDList(boolean b) {
        xSDList = b;
    }

    public boolean isXSDList() {
        return xSDList;
    }

}
