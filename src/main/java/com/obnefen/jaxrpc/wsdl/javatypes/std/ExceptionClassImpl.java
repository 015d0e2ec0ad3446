/*
 * Code-model class for an exception type. It takes its bean-style structure from
 * `JavaBeanClassImpl` and only passes name, optional package and XML type through its
 * constructors.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ExceptionClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;

import javax.xml.namespace.QName;

public class ExceptionClassImpl extends JavaBeanClassImpl implements ExceptionClass {

    public ExceptionClassImpl(String name, QName xmlType) {
        super(name, xmlType);
        setName(name);
    }

    public ExceptionClassImpl(String name, JavaPackage _package, QName xmlType) {
        super(name, _package, xmlType);
    }
    
}
