/*
 * Builds the model of a JAX-RPC holder class for a class or array type. The holder is a public
 * final class named after the base type plus `Holder`, placed in a `holders` subpackage and
 * implementing `javax.xml.rpc.holders.Holder`. It has a public value field and two constructors.
 * Both constructors upper-case the first letter of the name, set the package and then call
 * `addBody`. That order matters because `addBody` needs `baseType` and the final name.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.HolderClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

public class HolderClassImpl extends JavaClassImpl implements HolderClass {

    protected Type baseType;

    public HolderClassImpl(ClassType baseType) {
        // Base class `address` gives `addressHolder`, which becomes `AddressHolder` after the
        // first letter is upper-cased.
        super(baseType.getName() + "Holder");

        final String firstLetter = name.substring(0, 1).toUpperCase();
        final String newName = firstLetter + name.substring(1);
        if(!newName.equals(name)) {
            setName(newName);
        }
        
        this.baseType = baseType;
        // Package `com.x` becomes `com.x.holders`. A base class with no package throws
        // `NullPointerException` here.
        String basePackage = baseType.getPackage().toString();
        JavaPackage _package = TypeFactory.createPackage(basePackage + ".holders");
        setPackage(_package);
        addBody();
    }

    /**
     * An array type's name ends in `[]`, which cannot appear in a class name, so the caller
     * supplies both the holder name prefix and the base package.
     */
    public HolderClassImpl(ArrayType baseType, String arrayName, String basePackage) {
        super(arrayName + "Holder");

        final String firstLetter = name.substring(0, 1).toUpperCase();
        final String newName = firstLetter + name.substring(1);
        if(!newName.equals(name)) {
            setName(newName);
        }

        this.baseType = baseType;
        JavaPackage _package = TypeFactory.createPackage(basePackage + ".holders");
        setPackage(_package);
        addBody();
    }

    protected void addBody() {
        addImplement(TypeFactory.createInterface("Holder", TypeFactory.createPackage("javax.xml.rpc.holders")));

        setModifier(TypeFactory.createModifier("public"));
        setFinal(true);

        Field valueField = TypeFactory.createField("value", baseType, "null");
        valueField.setModifier(TypeFactory.createModifier("public"));
        addField(valueField);

        // Both constructors use `getName()` after the first letter is upper-cased, so they match
        // the class name.
        Method defaultConstructor = TypeFactory.createConstructor(getName());
        defaultConstructor.setBody("this.value = null;");
        addMethod(defaultConstructor);

        Method secondConstructor = TypeFactory.createConstructor(getName());
        Parameter valueParam = TypeFactory.createParameter("value", baseType);
        secondConstructor.addParameter(valueParam);
        secondConstructor.setBody("this.value = value;");
        addMethod(secondConstructor);
    }

    /**
     * Does nothing; the holders package chosen in the constructor stays in effect.
     */
    public void setBasePackage(JavaPackage basePackage) {
    }

    public Type getBaseType() {
        return baseType;
    }

}
