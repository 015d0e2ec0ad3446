/*
 * Builds the model of a generated type-safe enumeration class whose constants wrap values of a
 * given base type. The constructor upper-cases the first letter of the name and records package,
 * base type and XML type. `createBase` then adds the shared skeleton: a value field, a static
 * value-to-instance map, a registering constructor, and `getValue`, `fromValue`, `fromString`,
 * `equals`, `hashCode` and `toString`. `addLabel` is then called per enumeration value to add a
 * raw constant and an instance constant. Subclasses supply the snippets that wrap, cast, decorate
 * and stringify values of their base type.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.metamodel.xsd.XSDEnumeration;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.EnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.generator.StdTypes;

import java.io.File;

import javax.xml.namespace.QName;

public abstract class AbstractEnumerationClass extends JavaClassImpl
        implements EnumerationClass {

    protected Type type;

    public AbstractEnumerationClass(String name, final JavaPackage _package, final Type enumType, final QName xmlType) {
        super(name);
        
        // Only the first character is upper-cased, so `colorType` becomes `ColorType`. An empty
        // name makes `substring(0, 1)` throw `StringIndexOutOfBoundsException`.
        final String firstLetter = name.substring(0, 1).toUpperCase();
        final String newName = firstLetter + name.substring(1);
        if(!newName.equals(name)) {            
            setName(newName);
        }
        
        setPackage(_package);
        type = enumType;
        setXmlType(xmlType);
        // `createBase` calls the abstract hooks, so subclass overrides run here, before any
        // subclass field initializer or constructor body. They must not rely on subclass instance
        // state.
        createBase();
    }
    
    public void addLabel(XSDEnumeration xsdEnumeration) {
        // The label names both added constants. The literal stored in the raw constant is the
        // original value when the enumeration reports its value as overwritten, and the current
        // value otherwise.
        final String label = xsdEnumeration.getValue();
        String value;
        if(xsdEnumeration.isValueOverwritten()) {
            value = xsdEnumeration.getOriginalValue();
        } else {
            value = xsdEnumeration.getValue();
        }
        
        value = decorateValue(value);
        
        Field labelField = null;
        // A `String` base type needs the value quoted in the generated source. For label `RED` and
        // decorated value `red`, the field `_RED` gets the initializer `"red"`; other types use
        // the decorated value unquoted.
        if ("java.lang.String".equals(type.asFullyQualifiedName()))
            labelField = TypeFactory.createField("_" + label, type, "\"" + value + "\"");
        else
            labelField = TypeFactory.createField("_" + label, type, value);
        labelField.setModifier(TypeFactory.createModifier("public"));
        labelField.setStatic(true);
        labelField.setFinal(true);
        addField(labelField);
        
        // The instance constant's initializer passes `_RED` to the generated constructor, which
        // stores it and registers the new instance in `enumMap`. The raw constant is therefore
        // added first.
        Field enumField = TypeFactory.createField(label, this, " new " + asFullyQualifiedName() + "(_" + label + ")");
        enumField.setModifier(TypeFactory.createModifier("public"));
        enumField.setStatic(true);
        enumField.setFinal(true);
        addField(enumField);
    }

    protected void createBase() {
        Field valueField = 
            TypeFactory.createField("enumValue", type, type.getDefaultValue());
        valueField.setModifier(TypeFactory.createModifier("protected"));
        addField(valueField);

        // The map type's default value is the `HashMap` creation expression, so the field
        // declaration initializes it. It is added before any label constant, whose constructor
        // will put into it.
        ClassType mapType = 
                TypeFactory.createClassType("Map", StdTypes.javaUtilPackage, "new java.util.HashMap()", null);
        Field mapField = 
            TypeFactory.createField("enumMap", mapType, mapType.getDefaultValue());
        mapField.setModifier(TypeFactory.createModifier("protected"));
        mapField.setStatic(true);
        addField(mapField);

        Method constructor = 
            TypeFactory.createConstructor(name);
        constructor.setModifier(TypeFactory.createModifier("public"));
        Parameter constructorParameter = 
            TypeFactory.createParameter("enumValue", type);
        constructor.addParameter(constructorParameter);   
        constructor.setConstructor(true);
        // The generated constructor stores the value and registers this instance under the key
        // expression from `getNewWrappedValue`. `fromValue` must build its key with the same hook
        // for lookups to match.
        StringBuffer sb = new StringBuffer();
        sb.append("this.enumValue = enumValue;");
        sb.append("\n");
        sb.append("enumMap.put(");
        sb.append(getNewWrappedValue("enumValue"));
        sb.append(", this);");
        constructor.setBody(sb.toString());
        addMethod(constructor);

        Method getValue = 
            TypeFactory.createMethod("getValue");
        getValue.setModifier(TypeFactory.createModifier("public"));
        getValue.setReturnType(type);
        getValue.setBody("return enumValue;");
        addMethod(getValue);

        Method fromValue = 
            TypeFactory.createMethod("fromValue");
        fromValue.setModifier(TypeFactory.createModifier("public"));
        fromValue.setStatic(true);
        fromValue.setReturnType(this);
        Parameter fromValueParam = 
            TypeFactory.createParameter("value", type);
        fromValue.addParameter(fromValueParam);
        // `fromValue` throws `IllegalStateException` for a value with no registered instance, so
        // callers never receive null.
        sb = new StringBuffer();
        sb.append(asFullyQualifiedName());
        sb.append(" enumObject = (");
        sb.append(asFullyQualifiedName());
        sb.append(") enumMap.get(");
        sb.append(getNewWrappedValue("value"));
        sb.append(");");
        sb.append("\n");
        sb.append("if (enumObject == null) throw new java.lang.IllegalStateException();");
        sb.append("\n");
        sb.append("return enumObject;");
        fromValue.setBody(sb.toString());
        addMethod(fromValue);

        Method fromString = 
            TypeFactory.createMethod("fromString");
        fromString.setModifier(TypeFactory.createModifier("public"));
        fromString.setStatic(true);
        fromString.setReturnType(this);
        Parameter fromStringParam = 
            TypeFactory.createParameter("value", StdTypes.javaLangString);
        fromString.addParameter(fromStringParam);
        sb = new StringBuffer();
        
        // `fromString` scans every map key and compares its `toString` with the input. On a match,
        // the subclass cast and wrap snippets turn the key back into a base value for `fromValue`.
        // No match throws `IllegalStateException`.
        sb.append("java.util.Iterator iter = enumMap.keySet().iterator();");
        sb.append("\n");
        sb.append("while (iter.hasNext()) {");
        sb.append("\n");
        sb.append("Object");
        sb.append(" element = (");
        sb.append("Object");
        sb.append(") iter.next();");
        sb.append("\n");
        sb.append("if(element.toString().equals(value)) {");
        sb.append("\n");
        sb.append(getCast("element"));
        sb.append("return fromValue(");
        sb.append(getWrappedValue());
        sb.append(");");
        sb.append("\n");
        sb.append("}");
        sb.append("\n");
        sb.append("}");
        sb.append("\n");
        sb.append("throw new java.lang.IllegalStateException();");
        fromString.setBody(sb.toString());
        addMethod(fromString);
        
        Method equals = 
            TypeFactory.createMethod("equals");
        equals.setModifier(TypeFactory.createModifier("public"));
        equals.setReturnType(TypeFactory.createPrimitiveType("boolean", "true", null));
        Parameter equalsParam = 
            TypeFactory.createParameter("obj", StdTypes.javaLangObject);
        equals.addParameter(equalsParam);
        // Identity is used because each registered value has one instance. `hashCode` uses
        // `toString`, which is derived from `enumValue`.
        equals.setBody("return (obj == this);");
        addMethod(equals);

        Method hashCode = 
            TypeFactory.createMethod("hashCode");
        hashCode.setModifier(TypeFactory.createModifier("public"));
        hashCode.setReturnType(TypeFactory.createPrimitiveType("int", "0", null));
        hashCode.setBody("return toString().hashCode();");
        addMethod(hashCode);

        Method toString = 
            TypeFactory.createMethod("toString");
        toString.setModifier(TypeFactory.createModifier("public"));
        toString.setReturnType(StdTypes.javaLangString);
        toString.setBody("return " + asString("enumValue") + ";");
        addMethod(toString);
    }
        
    protected abstract String getNewWrappedValue(String str);

    protected abstract String decorateValue(String str);

    protected abstract String getCast(String str);
    
    protected abstract String getWrappedValue();
    
    protected abstract String asString(String str);

    public Type getType() {
        return type;
    }

    /**
     * Requires a package; with none set, this throws `NullPointerException`. The result is the
     * package directory path, the separator, then the class name plus `.java`.
     */
    public String asFileSystemPath() {
        return _package.asDirStructure() + File.separator + getName() + ".java";
    }

}
