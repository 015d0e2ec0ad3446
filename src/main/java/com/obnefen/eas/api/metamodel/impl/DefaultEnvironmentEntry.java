/*
 * Holds an environment entry whose type is one of nine wrapper classes (Boolean, String,
 * Character, Integer, Double, Byte, Short, Long, Float) and whose value is parsed from text into
 * an object of that type. setType matches the trimmed class name against LEGAL_TYPES and, if a
 * value is already stored, parses it again through setValue, so type and value may be set in
 * either order. Until a type is set, setValue keeps the raw string. Static Class fields cache the
 * wrapper classes; the static initializer fills them and setValue compares against them.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEnvironmentEntry extends AbstractModelElement implements EnvironmentEntry {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
    }
    /*
     * Type and value.
     */
    protected Class type;
    /**
     * Holds the raw String while no type is set, otherwise the parsed wrapper object.
     */
    protected Object value;

    public void setType(String type) {

        // Trimming lets " java.lang.Integer " match; the argument must not be null.
        type = type.trim();
        for (int n = 0; n < DefaultEnvironmentEntry.LEGAL_TYPES.length; n++) {
            if (DefaultEnvironmentEntry.LEGAL_TYPES[n].getName().equals(type)) {
                this.type = DefaultEnvironmentEntry.LEGAL_TYPES[n];
                if (this.value != null) {
                    // The old value is turned back into text and parsed as the new type, e.g.
                    // Integer 5 followed by setType("java.lang.Boolean") gives "5", and new
                    // Boolean("5") is false. A value that does not parse as the new type raises
                    // the parse exception from setValue.
                    this.setValue(String.valueOf(this.value)); // re-calculate primitive value
                }

                return;
            }
        }
        // Only fully qualified names match, so "Integer" on its own ends here.
        throw new IllegalArgumentException(new StringBuffer().append("type must be one of the simple java type wrappers; was ").append(type).toString());
    }

    public String getType() {

        return this.type.getName();
    }

    public Class getTypeAsClass() {

        return this.type;
    }

    public void setValue(String value) {

        // The raw text is stored first so the no-type branch below can return with the string
        // kept.
        this.value = value;
        if (this.type == null) {
            return; // assume string
        }

        // Every cache field is already filled by the static initializer, so each null test here
        // falls through to the cached Class and the comparison is by identity.
        if (this.type == (DefaultEnvironmentEntry.booleanClass == null ? (DefaultEnvironmentEntry.booleanClass = DefaultEnvironmentEntry.classForName("java.lang.Boolean")) : DefaultEnvironmentEntry.booleanClass)) {
            // new Boolean gives true only for "true" in any letter case; every other text gives
            // false.
            this.value = new Boolean(value);
        } else if (this.type == (DefaultEnvironmentEntry.stringClass == null ? (DefaultEnvironmentEntry.stringClass = DefaultEnvironmentEntry.classForName("java.lang.String")) : DefaultEnvironmentEntry.stringClass)) {
            this.value = value;
        } else if (this.type == (DefaultEnvironmentEntry.characterClass == null ? (DefaultEnvironmentEntry.characterClass = DefaultEnvironmentEntry.classForName("java.lang.Character")) : DefaultEnvironmentEntry.characterClass)) {
            // Both "" and "ab" fail here; exactly one character is accepted.
            if (value.length() != 1) {
                throw new IllegalArgumentException("Character values can only be 1 character wide");
            }

            this.value = new Character(value.charAt(0));
        } else if (this.type == (DefaultEnvironmentEntry.integerClass == null ? (DefaultEnvironmentEntry.integerClass = DefaultEnvironmentEntry.classForName("java.lang.Integer")) : DefaultEnvironmentEntry.integerClass)) {
            // Integer parsing rejects decimals, e.g. "12" works but "12.0" raises
            // NumberFormatException.
            this.value = new Integer(value);
        } else if (this.type == (DefaultEnvironmentEntry.doubleClass == null ? (DefaultEnvironmentEntry.doubleClass = DefaultEnvironmentEntry.classForName("java.lang.Double")) : DefaultEnvironmentEntry.doubleClass)) {
            this.value = new Double(value);
        } else if (this.type == (DefaultEnvironmentEntry.shortClass == null ? (DefaultEnvironmentEntry.shortClass = DefaultEnvironmentEntry.classForName("java.lang.Short")) : DefaultEnvironmentEntry.shortClass)) {
            this.value = new Short(value);
        } else if (this.type == (DefaultEnvironmentEntry.byteClass == null ? (DefaultEnvironmentEntry.byteClass = DefaultEnvironmentEntry.classForName("java.lang.Byte")) : DefaultEnvironmentEntry.byteClass)) {
            this.value = new Byte(value);
        } else if (this.type == (DefaultEnvironmentEntry.longClass == null ? (DefaultEnvironmentEntry.longClass = DefaultEnvironmentEntry.classForName("java.lang.Long")) : DefaultEnvironmentEntry.longClass)) {
            this.value = new Long(value);
        } else if (this.type == (DefaultEnvironmentEntry.floatClass == null ? (DefaultEnvironmentEntry.floatClass = DefaultEnvironmentEntry.classForName("java.lang.Float")) : DefaultEnvironmentEntry.floatClass)) {
            this.value = new Float(value);
        } else {
            // Reached only when type holds a class outside the nine handled here, which setType
            // never stores.
            throw new IllegalStateException(new StringBuffer().append("Type is not one of the primitive types; was ").append(this.type).toString());
        }
    }

    public String getValue() {

        // Appending the object to a StringBuffer turns a null value into the text "null".
        return new StringBuffer().append(this.getValueAsObject()).toString();
    }

    public Object getValueAsObject() {

        return this.value;
    }
    /*
     * Simple propertyBinding.
     */
    protected String propertyBinding;

    public void setPropertyBinding(String propertyBinding) {

        this.propertyBinding = propertyBinding;
    }

    public String getPropertyBinding() {

        return this.propertyBinding;
    }
    /*
     * Static members.
     */
    static Class[] LEGAL_TYPES;

    static {
        {
            // Nine wrapper classes; setType searches them in this order, and only these names are
            // accepted.
            Class[] classArray = new Class[9];

            classArray[0] = DefaultEnvironmentEntry.booleanClass == null ? (DefaultEnvironmentEntry.booleanClass = DefaultEnvironmentEntry.classForName("java.lang.Boolean")) : DefaultEnvironmentEntry.booleanClass;
            classArray[1] = DefaultEnvironmentEntry.stringClass == null ? (DefaultEnvironmentEntry.stringClass = DefaultEnvironmentEntry.classForName("java.lang.String")) : DefaultEnvironmentEntry.stringClass;
            classArray[2] = DefaultEnvironmentEntry.characterClass == null ? (DefaultEnvironmentEntry.characterClass = DefaultEnvironmentEntry.classForName("java.lang.Character")) : DefaultEnvironmentEntry.characterClass;
            classArray[3] = DefaultEnvironmentEntry.integerClass == null ? (DefaultEnvironmentEntry.integerClass = DefaultEnvironmentEntry.classForName("java.lang.Integer")) : DefaultEnvironmentEntry.integerClass;
            classArray[4] = DefaultEnvironmentEntry.doubleClass == null ? (DefaultEnvironmentEntry.doubleClass = DefaultEnvironmentEntry.classForName("java.lang.Double")) : DefaultEnvironmentEntry.doubleClass;
            classArray[5] = DefaultEnvironmentEntry.byteClass == null ? (DefaultEnvironmentEntry.byteClass = DefaultEnvironmentEntry.classForName("java.lang.Byte")) : DefaultEnvironmentEntry.byteClass;
            classArray[6] = DefaultEnvironmentEntry.shortClass == null ? (DefaultEnvironmentEntry.shortClass = DefaultEnvironmentEntry.classForName("java.lang.Short")) : DefaultEnvironmentEntry.shortClass;
            classArray[7] = DefaultEnvironmentEntry.longClass == null ? (DefaultEnvironmentEntry.longClass = DefaultEnvironmentEntry.classForName("java.lang.Long")) : DefaultEnvironmentEntry.longClass;
            classArray[8] = DefaultEnvironmentEntry.floatClass == null ? (DefaultEnvironmentEntry.floatClass = DefaultEnvironmentEntry.classForName("java.lang.Float")) : DefaultEnvironmentEntry.floatClass;
            DefaultEnvironmentEntry.LEGAL_TYPES = classArray;
        }
    }

    /**
     * The cache fields are declared without initializers, so the values the static block stored in
     * them are not overwritten.
     */
    static Class booleanClass;

    static Class stringClass;

    static Class characterClass;

    static Class integerClass;

    static Class doubleClass;

    static Class byteClass;

    static Class shortClass;

    static Class longClass;

    static Class floatClass;

    // Loads a class by name; a missing class is reported as NoClassDefFoundError.
    static Class classForName(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
