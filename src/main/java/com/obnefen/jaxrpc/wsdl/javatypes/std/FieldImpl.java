/*
 * Models a field declaration and renders it as one line of Java source through `toString`.
 * `firstPart` writes the modifier, then the static, final and transient keywords in that order,
 * then the type and name. `toString` adds an initializer when `getDefaultValue` is non-null, then
 * a semicolon. For primitive types the nilable flag changes both parts: the type name comes from
 * the nilable-aware `asFullyQualifiedName`, and the initializer is dropped.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

public class FieldImpl extends Base implements Field {

    private boolean nilable;

    protected Type type;

    /**
     * Fields start as protected, with no static, final or transient keyword.
     */
    protected Modifier modifier = TypeFactory.createModifier("protected");

    protected boolean _static = false;

    protected boolean _final = false;

    protected boolean _transient = false;

    protected String defaultValue;

    public FieldImpl(String name) {
        super(name);
    }

    public FieldImpl(String name, Type type, String defaultValue) {
        this(name);
        setType(type);
        setDefaultValue(defaultValue);
    }

    public Modifier getModifier() {
        return modifier;
    }

    public Type getType() {
        return type;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isFinal() {
        return _final;
    }

    public boolean isStatic() {
        return _static;
    }

    public boolean isTransient() {
        return _transient;
    }

    public void setFinal(boolean _final) {
        this._final = _final;
    }

    public void setStatic(boolean _static) {
        this._static = _static;
    }

    public void setTransient(boolean _transient) {
        this._transient = _transient;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * For a `PrimitiveTypeImpl` with nilable set, null is returned whatever default is stored, so
     * `toString` writes no initializer. Other types return the stored value, which may itself be
     * null.
     */
    public String getDefaultValue() {
        if (type instanceof PrimitiveTypeImpl && nilable)
            return null;
        else
            return defaultValue;
    }

    protected StringBuffer firstPart() {
        StringBuffer stringBuffer = new StringBuffer();

        // No separator is added after the modifier text, so the line reads correctly only if the
        // modifier's `toString` ends with a space, as the keywords below do.
        stringBuffer.append(getModifier().toString());
        if (isStatic())
            stringBuffer.append("static ");
        if (isFinal())
            stringBuffer.append("final ");
        if (isTransient())
            stringBuffer.append("transient ");

        Type type = getType();
        if (type instanceof PrimitiveTypeImpl) {
            PrimitiveTypeImpl primType = (PrimitiveTypeImpl)type; 
            stringBuffer.append(primType.asFullyQualifiedName(isNilable()));
        } else {
            stringBuffer.append(type.asFullyQualifiedName());
        }
        stringBuffer.append(" ");
        stringBuffer.append(getName());

        return stringBuffer;
    }

    /**
     * A static final field `_RED` of type `java.lang.String` with default `"red"` renders as the
     * modifier text followed by `static final java.lang.String _RED = "red";`.
     */
    public String toString() {
        StringBuffer stringBuffer = firstPart();

        if (getDefaultValue() != null) {
            stringBuffer.append(" = ");
            stringBuffer.append(getDefaultValue());
        }
        
        stringBuffer.append(";");

        return stringBuffer.toString();
    }

    public boolean isNilable() {
        return nilable;
    }

    public void setNilable(boolean b) {
        nilable = b;
    }
}
