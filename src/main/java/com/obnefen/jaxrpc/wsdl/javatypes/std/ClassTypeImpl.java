/*
 * Represents a named class type in an optional package, with a supertype list, a method list, an
 * access modifier and an XML type. The modifier is public and the default-value expression is the
 * literal `null` unless changed. `asFullyQualifiedName` adds the package prefix only when the
 * package exists and validates. That name also drives class loading. `getClassType` resolves the
 * real class lazily through the thread context class loader and caches only a success.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ClassTypeImpl extends Base implements ClassType {

    protected JavaPackage _package;

    protected List _extends = new ArrayList();

    protected List methods = new ArrayList();

    protected Modifier modifier = TypeFactory.createModifier("public");

    protected String defaultValue = "null";

    protected QName xmlType;

    public ClassTypeImpl(String name, QName xmlType) {
        super(name);
        setXmlType(xmlType);
    }

    public ClassTypeImpl(String name, JavaPackage _package, QName xmlType) {
        this(name, xmlType);
        setPackage(_package);
    }

    public ClassTypeImpl(String name, JavaPackage _package, String defaultValue, QName xmlType) {
        this(name, xmlType);
        setPackage(_package);
        setDefaultValue(defaultValue);
    }

    public JavaPackage getPackage() {
        return _package;
    }

    public void setPackage(JavaPackage _package) {
        this._package = _package;
    }

    /**
     * Name `Foo` in package `com.x` gives `com.x.Foo`. With no package, or one whose `validate`
     * fails, the bare `Foo` is returned.
     */
    public String asFullyQualifiedName() {
        if (getPackage() != null && getPackage().validate())
            return getPackage().getName() + "." + getName();
        else
            return getName();
    }

    /**
     * The list is stored by reference, so later `addExtend` calls and outside changes to that list
     * affect each other; `setMethods` behaves the same way.
     */
    public void setExtends(List _extends) {
        this._extends = _extends;
    }

    public void addExtend(ClassType _extend) {
        _extends.add(_extend);
    }

    public List getExtends() {
        return _extends;
    }

    public void setMethods(List methods) {
        this.methods = methods;
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    public List getMethods() {
        return methods;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public String getName() {
        return super.getName();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public QName getXmlType() {
        return xmlType;
    }

    public void setXmlType(QName xmlType) {
        this.xmlType = xmlType;
    }

    private Class clazz = null;

    /**
     * A failed lookup leaves `clazz` null, so the next call tries again. Passing `true` to
     * `Class.forName` runs the class's static initializers on first load.
     */
    public Class getClassType() {
        if(clazz == null) {
            try {
                final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                clazz = Class.forName(asFullyQualifiedName(), true, classLoader);
            } catch (ClassNotFoundException e) {
                // class not loadable; null is returned
            }
        }
        return clazz;
            
    }
    
    /**
     * Throws `NullPointerException` when no package is set, whereas `asFullyQualifiedName` accepts
     * a missing package.
     */
    public String asFileSystemPath() {
        return _package.asDirStructure() + File.separator + getName() + ".java";
    }
}
