/*
 * Builds and serves a lookup table from XML schema and SOAP-encoding type names, held as QName
 * objects, to the Java type descriptions that TypeFactory creates. The constructor runs init,
 * which allocates the HashMap, adds a few entries of its own, then calls initTable41, initTable44
 * and initTable42 in that order, then adds the language entries once more. Because HashMap.put
 * replaces any earlier value for an equal key, a later step wins when two steps register the same
 * QName. After construction, getType(QName) answers by a direct hash lookup. getType(String)
 * answers by scanning every entry for a matching fully qualified Java name.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.generator.StdTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class XMLAndTypeMapper {
  /**
   * Used only by getType(QName), to report a QName that has no entry, and only at debug level.
   */
  private static final Category log = Category.getInstance(XMLAndTypeMapper.class);
  
    /**
     * Raw map whose keys are QName and whose values are Type, cast back on every read. It stays
     * null until init runs. It is protected, so a subclass can add or replace entries after
     * super.init() has filled it.
     */
    protected Map qname2JavaType;
    
    /**
     * Every instance is fully populated once construction finishes, so the lookups never see an
     * empty table. Because init and the initTable methods are protected, a subclass can override
     * them. An override is called from this constructor before the subclass's own field
     * initializers have run, so it must not depend on those fields.
     */
    public XMLAndTypeMapper() {
        super();
        this.init();
    }
    
    /**
     * Looks the QName up with containsKey and then get, and logs the miss before returning null.
     * Entries are matched by QName equality, so a caller must use a QName equal to one of the
     * Constants values. Callers must handle a null result for any type that is not registered.
     */
    public Type getType(QName key) {
        if(this.qname2JavaType.containsKey(key)) {
            return (Type)this.qname2JavaType.get(key);
        }
        
        // The guard skips building the concatenated message string when debug output is off.
        if(log.isDebugEnabled()) {
            log.debug("Unsupported simple type: " + key);
        }
        
        return null;
    }
    
    /**
     * Reverse lookup by Java name: walks every QName key and returns the first Type whose
     * asFullyQualifiedName() equals javaName. The result is null when none matches. The cost grows
     * with the size of the table, unlike the hashed getType(QName). HashMap iteration order is
     * unspecified. Many entries are built from the same class name and package, for example String
     * in StdTypes.javaLangPackage under XSD_STRING, XSD_TOKEN and XSD_NAME. If such entries give
     * the same fully qualified name, which one's Type, carrying its own QName, comes back is not
     * fixed. A null javaName throws NullPointerException on the first comparison, because the
     * table is never empty after init.
     */
    public Type getType(String javaName) {
        Type type;
        Iterator iter = this.qname2JavaType.keySet().iterator();
        // The do-while checks for exhaustion first and returns null from inside the loop. The
        // while condition then tests the Type just fetched, so the loop ends holding the matching
        // type.
        do {
            if(!iter.hasNext()) {
                return null;
            }

            // The value is fetched through the key rather than by iterating entrySet, which costs
            // one extra hash lookup per entry.
            QName key = (QName)iter.next();
            type = (Type)this.qname2JavaType.get(key);
        }
        while(!javaName.equals(type.asFullyQualifiedName()));
        
        return type;
    }
    
    /**
     * Allocates a fresh HashMap, so calling init again discards any entries that a subclass or
     * caller added earlier. The entries put here before the table calls can be replaced by a table
     * method that puts the same key.
     */
    protected void init() {
        this.qname2JavaType = new HashMap();
        // void is registered as a primitive type with an empty default string, under both the
        // plain and the 1999 constant.
        this.qname2JavaType.put(Constants.XSD_VOID, TypeFactory.createPrimitiveType("void", "", Constants.XSD_VOID));
        this.qname2JavaType.put(Constants.XSD_1999_VOID, TypeFactory.createPrimitiveType("void", "", Constants.XSD_1999_VOID));
        // Generic object types map to java.lang.Object as a class type, not a primitive.
        this.qname2JavaType.put(Constants.XSD_OBJECT, TypeFactory.createClassType("Object", StdTypes.javaLangPackage, Constants.XSD_OBJECT));
        this.qname2JavaType.put(Constants.XSD_1999_OBJECT, TypeFactory.createClassType("Object", StdTypes.javaLangPackage, Constants.XSD_1999_OBJECT));
        // Each array entry wraps a newly built element type that carries the scalar QName,
        // XSD_OBJECT here, while the array itself carries the array QName.
        this.qname2JavaType.put(Constants.XSD_OBJECT_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Object", StdTypes.javaLangPackage, Constants.XSD_OBJECT), Constants.XSD_OBJECT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_OBJECT_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Object", StdTypes.javaLangPackage, Constants.XSD_1999_OBJECT), Constants.XSD_1999_OBJECT_ARRAY));
        // The SOAP-encoded long maps to the wrapper class Long, unlike the schema long in
        // initTable41, which maps to the primitive long.
        this.qname2JavaType.put(Constants.SOAPENC_LONG, TypeFactory.createClassType("Long", StdTypes.javaLangPackage, Constants.SOAPENC_LONG));
        this.qname2JavaType.put(Constants.SOAPENC_LONG_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Long", StdTypes.javaLangPackage, Constants.SOAPENC_LONG), Constants.SOAPENC_LONG_ARRAY));

        // The order matters only for keys that appear in more than one step: a later put replaces
        // the earlier value. XSD_LANGUAGE and its 1999 form are put in initTable42 and again just
        // below.
        this.initTable41();
        this.initTable44();
        this.initTable42();

        // These three puts run after all the tables, so the language mappings exist even if a
        // subclass overrides initTable42 without them. XSD_LANGUAGE_ARRAY is registered only
        // inside initTable42.
        this.qname2JavaType.put(Constants.XSD_LANGUAGE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_LANGUAGE));
        this.qname2JavaType.put(Constants.XSD_1999_LANGUAGE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_LANGUAGE));
        this.qname2JavaType.put(Constants.XSD_1999_LANGUAGE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_LANGUAGE), Constants.XSD_1999_LANGUAGE_ARRAY));
    }
    
    /**
     * Registers derived and calendar-fragment schema types. Most map to String; NMTOKENS maps to
     * java.util.List, and the unbounded integer subtypes map to java.math.BigInteger. Each type
     * gets four entries: plain, 1999, plain array and 1999 array. Each array's element type is
     * built with the matching scalar QName, so the 1999 array wraps a 1999 element.
     */
    protected void initTable42() {
        // Duration values are kept as String, so no parsing into a time amount happens through
        // this mapping.
        this.qname2JavaType.put(Constants.XSD_DURATION, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_DURATION));
        this.qname2JavaType.put(Constants.XSD_1999_DURATION, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_DURATION));
        this.qname2JavaType.put(Constants.XSD_DURATION_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_DURATION), Constants.XSD_DURATION_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_DURATION_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_DURATION), Constants.XSD_1999_DURATION_ARRAY));
        // The gYearMonth, gYear, gMonthDay and gMonth fragments all map to String, unlike
        // dateTime, date and time, which initTable41 maps to Calendar.
        this.qname2JavaType.put(Constants.XSD_G_YEAR_MONTH, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_YEAR_MONTH));
        this.qname2JavaType.put(Constants.XSD_1999_G_YEAR_MONTH, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_YEAR_MONTH));
        this.qname2JavaType.put(Constants.XSD_G_YEAR_MONTH_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_YEAR_MONTH), Constants.XSD_G_YEAR_MONTH_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_G_YEAR_MONTH_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_YEAR_MONTH), Constants.XSD_1999_G_YEAR_MONTH_ARRAY));
        this.qname2JavaType.put(Constants.XSD_G_YEAR, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_YEAR));
        this.qname2JavaType.put(Constants.XSD_1999_G_YEAR, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_YEAR));
        this.qname2JavaType.put(Constants.XSD_G_YEAR_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_YEAR), Constants.XSD_G_YEAR_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_G_YEAR_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_YEAR), Constants.XSD_1999_G_YEAR_ARRAY));
        this.qname2JavaType.put(Constants.XSD_G_MONTH_DAY, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_MONTH_DAY));
        this.qname2JavaType.put(Constants.XSD_1999_G_MONTH_DAY, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_MONTH_DAY));
        this.qname2JavaType.put(Constants.XSD_G_MONTH_DAY_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_MONTH_DAY), Constants.XSD_G_MONTH_DAY_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_G_MONTH_DAY_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_MONTH_DAY), Constants.XSD_1999_G_MONTH_DAY_ARRAY));
        this.qname2JavaType.put(Constants.XSD_G_MONTH, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_MONTH));
        this.qname2JavaType.put(Constants.XSD_1999_G_MONTH, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_MONTH));
        this.qname2JavaType.put(Constants.XSD_G_MONTH_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_G_MONTH), Constants.XSD_G_MONTH_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_G_MONTH_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_G_MONTH), Constants.XSD_1999_G_MONTH_ARRAY));
        // normalizedString and token map to the same String class as xsd string. Whitespace rules
        // for these types are therefore not reflected in the Java type.
        this.qname2JavaType.put(Constants.XSD_NORMALIZED_STRING, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NORMALIZED_STRING));
        this.qname2JavaType.put(Constants.XSD_1999_NORMALIZED_STRING, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NORMALIZED_STRING));
        this.qname2JavaType.put(Constants.XSD_NORMALIZED_STRING_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NORMALIZED_STRING), Constants.XSD_NORMALIZED_STRING_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NORMALIZED_STRING_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NORMALIZED_STRING), Constants.XSD_1999_NORMALIZED_STRING_ARRAY));
        this.qname2JavaType.put(Constants.XSD_TOKEN, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_TOKEN));
        this.qname2JavaType.put(Constants.XSD_1999_TOKEN, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_TOKEN));
        this.qname2JavaType.put(Constants.XSD_TOKEN_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_TOKEN), Constants.XSD_TOKEN_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_TOKEN_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_TOKEN), Constants.XSD_1999_TOKEN_ARRAY));
        // Same keys and values as the puts at the end of init; those later puts replace these two
        // entries.
        this.qname2JavaType.put(Constants.XSD_LANGUAGE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_LANGUAGE));
        this.qname2JavaType.put(Constants.XSD_1999_LANGUAGE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_LANGUAGE));
        this.qname2JavaType.put(Constants.XSD_LANGUAGE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_LANGUAGE), Constants.XSD_LANGUAGE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_LANGUAGE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_LANGUAGE), Constants.XSD_1999_LANGUAGE_ARRAY));
        // Name, NCName, ID and NMTOKEN are all plain String in Java. Lexical limits on these names
        // are not encoded in the type.
        this.qname2JavaType.put(Constants.XSD_NAME, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NAME));
        this.qname2JavaType.put(Constants.XSD_1999_NAME, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NAME));
        this.qname2JavaType.put(Constants.XSD_NAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NAME), Constants.XSD_NAME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NAME), Constants.XSD_1999_NAME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_NCNAME, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NCNAME));
        this.qname2JavaType.put(Constants.XSD_1999_NCNAME, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NCNAME));
        this.qname2JavaType.put(Constants.XSD_NCNAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NCNAME), Constants.XSD_NCNAME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NCNAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NCNAME), Constants.XSD_1999_NCNAME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_ID, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_ID));
        this.qname2JavaType.put(Constants.XSD_1999_ID, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_ID));
        this.qname2JavaType.put(Constants.XSD_ID_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_ID), Constants.XSD_ID_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_ID_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_ID), Constants.XSD_1999_ID_ARRAY));
        this.qname2JavaType.put(Constants.XSD_NMTOKEN, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NMTOKEN));
        this.qname2JavaType.put(Constants.XSD_1999_NMTOKEN, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NMTOKEN));
        this.qname2JavaType.put(Constants.XSD_NMTOKEN_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_NMTOKEN), Constants.XSD_NMTOKEN_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NMTOKEN_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_NMTOKEN), Constants.XSD_1999_NMTOKEN_ARRAY));
        // NMTOKENS, a list type, maps to java.util.List. Each entry calls
        // TypeFactory.createPackage with the package name instead of using a StdTypes constant.
        this.qname2JavaType.put(Constants.XSD_NMTOKENS, TypeFactory.createClassType("List", TypeFactory.createPackage("java.util"), Constants.XSD_NMTOKENS));
        this.qname2JavaType.put(Constants.XSD_1999_NMTOKENS, TypeFactory.createClassType("List", TypeFactory.createPackage("java.util"), Constants.XSD_1999_NMTOKENS));
        this.qname2JavaType.put(Constants.XSD_NMTOKENS_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("List", TypeFactory.createPackage("java.util"), Constants.XSD_NMTOKENS), Constants.XSD_NMTOKENS_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NMTOKENS_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("List", TypeFactory.createPackage("java.util"), Constants.XSD_1999_NMTOKENS), Constants.XSD_1999_NMTOKENS_ARRAY));
        // The integer subtypes without a fixed range, nonPositiveInteger, negativeInteger,
        // nonNegativeInteger and positiveInteger, use BigInteger just as xsd integer does in
        // initTable41.
        this.qname2JavaType.put(Constants.XSD_NONPOSITIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NONPOSITIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_1999_NONPOSITIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NONPOSITIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_NONPOSITIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NONPOSITIVE_INTEGER), Constants.XSD_NONPOSITIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NONPOSITIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NONPOSITIVE_INTEGER), Constants.XSD_1999_NONPOSITIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_NEGATIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NEGATIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_1999_NEGATIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NEGATIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_NEGATIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NEGATIVE_INTEGER), Constants.XSD_NEGATIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NEGATIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NEGATIVE_INTEGER), Constants.XSD_1999_NEGATIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_NONNEGATIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NONNEGATIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_1999_NONNEGATIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NONNEGATIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_NONNEGATIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_NONNEGATIVE_INTEGER), Constants.XSD_NONNEGATIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_NONNEGATIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_NONNEGATIVE_INTEGER), Constants.XSD_1999_NONNEGATIVE_INTEGER_ARRAY));
        // unsignedLong also maps to BigInteger, because its maximum value 18446744073709551615
        // exceeds Java's Long.MAX_VALUE 9223372036854775807. A primitive long could not hold the
        // upper half of the range.
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_LONG, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_UNSIGNED_LONG));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_LONG, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_UNSIGNED_LONG));
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_LONG_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_UNSIGNED_LONG), Constants.XSD_UNSIGNED_LONG_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_LONG_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_UNSIGNED_LONG), Constants.XSD_1999_UNSIGNED_LONG_ARRAY));
        this.qname2JavaType.put(Constants.XSD_POSITIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_POSITIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_1999_POSITIVE_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_POSITIVE_INTEGER));
        this.qname2JavaType.put(Constants.XSD_POSITIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_POSITIVE_INTEGER), Constants.XSD_POSITIVE_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_POSITIVE_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_POSITIVE_INTEGER), Constants.XSD_1999_POSITIVE_INTEGER_ARRAY));
    }
    
    /**
     * Registers SOAP-encoding types, mostly as java.lang wrapper classes rather than primitives.
     * Each has one scalar entry and one array entry, and there is no 1999 variant. BigDecimal here
     * comes from StdTypes.javaMathPackage, while initTable41 builds java.math with createPackage.
     */
    protected void initTable44() {
        this.qname2JavaType.put(Constants.SOAPENC_STRING, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.SOAPENC_STRING));
        this.qname2JavaType.put(Constants.SOAPENC_STRING_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.SOAPENC_STRING), Constants.SOAPENC_STRING_ARRAY));
        // Boolean, Float, Double, Integer, Short and Byte are wrapper classes, in contrast to the
        // primitive boolean, float, double, int, short and byte used for the matching schema types
        // in initTable41.
        this.qname2JavaType.put(Constants.SOAPENC_BOOLEAN, TypeFactory.createClassType("Boolean", StdTypes.javaLangPackage, Constants.SOAPENC_BOOLEAN));
        this.qname2JavaType.put(Constants.SOAPENC_BOOLEAN_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Boolean", StdTypes.javaLangPackage, Constants.SOAPENC_BOOLEAN), Constants.SOAPENC_BOOLEAN_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_FLOAT, TypeFactory.createClassType("Float", StdTypes.javaLangPackage, Constants.SOAPENC_FLOAT));
        this.qname2JavaType.put(Constants.SOAPENC_FLOAT_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Float", StdTypes.javaLangPackage, Constants.SOAPENC_FLOAT), Constants.SOAPENC_FLOAT_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_DOUBLE, TypeFactory.createClassType("Double", StdTypes.javaLangPackage, Constants.SOAPENC_DOUBLE));
        this.qname2JavaType.put(Constants.SOAPENC_DOUBLE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Double", StdTypes.javaLangPackage, Constants.SOAPENC_DOUBLE), Constants.SOAPENC_DOUBLE_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_DECIMAL, TypeFactory.createClassType("BigDecimal", StdTypes.javaMathPackage, Constants.SOAPENC_DECIMAL));
        this.qname2JavaType.put(Constants.SOAPENC_DECIMAL_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigDecimal", StdTypes.javaMathPackage, Constants.SOAPENC_DECIMAL), Constants.SOAPENC_DECIMAL_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_INT, TypeFactory.createClassType("Integer", StdTypes.javaLangPackage, Constants.SOAPENC_INT));
        this.qname2JavaType.put(Constants.SOAPENC_INT_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Integer", StdTypes.javaLangPackage, Constants.SOAPENC_INT), Constants.SOAPENC_INT_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_SHORT, TypeFactory.createClassType("Short", StdTypes.javaLangPackage, Constants.SOAPENC_SHORT));
        this.qname2JavaType.put(Constants.SOAPENC_SHORT_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Short", StdTypes.javaLangPackage, Constants.SOAPENC_SHORT), Constants.SOAPENC_SHORT_ARRAY));
        this.qname2JavaType.put(Constants.SOAPENC_BYTE, TypeFactory.createClassType("Byte", StdTypes.javaLangPackage, Constants.SOAPENC_BYTE));
        this.qname2JavaType.put(Constants.SOAPENC_BYTE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Byte", StdTypes.javaLangPackage, Constants.SOAPENC_BYTE), Constants.SOAPENC_BYTE_ARRAY));
        // base64 maps to a byte array. Its element is a primitive byte carrying the schema
        // XSD_BYTE QName, not a SOAP-encoding one, and the string "null" as its default.
        this.qname2JavaType.put(Constants.SOAPENC_BASE64, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.SOAPENC_BASE64));
        // The base64 array is an array of byte arrays, two levels deep. The inner array reuses the
        // SOAPENC_BASE64 QName.
        this.qname2JavaType.put(Constants.SOAPENC_BASE64_ARRAY, TypeFactory.createArrayType(TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.SOAPENC_BASE64), Constants.SOAPENC_BASE64_ARRAY));

    }
    
    /**
     * Registers the core schema types. Numeric and boolean scalars become Java primitives with a
     * default literal string ("0", "0l" or "false"), which can be written as Java source for that
     * primitive's zero value. Element types built inside array entries get the string "null"
     * instead. String, integer, decimal, QName, date, URI and binary types become class or
     * byte-array types. Every type has plain, 1999, array and 1999 array entries.
     */
    protected void initTable41() {
        this.qname2JavaType.put(Constants.XSD_STRING, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_STRING));
        this.qname2JavaType.put(Constants.XSD_1999_STRING, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_STRING));
        this.qname2JavaType.put(Constants.XSD_STRING_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_STRING), Constants.XSD_STRING_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_STRING_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_STRING), Constants.XSD_1999_STRING_ARRAY));
        // xsd integer has no bounds, so it maps to BigInteger rather than a primitive.
        this.qname2JavaType.put(Constants.XSD_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_INTEGER));
        this.qname2JavaType.put(Constants.XSD_1999_INTEGER, TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_INTEGER));
        this.qname2JavaType.put(Constants.XSD_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_INTEGER), Constants.XSD_INTEGER_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_INTEGER_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigInteger", TypeFactory.createPackage("java.math"), Constants.XSD_1999_INTEGER), Constants.XSD_1999_INTEGER_ARRAY));
        // The scalar int gets default "0". The array's element int gets "null", so the default
        // text depends on whether the type is used alone or inside an array.
        this.qname2JavaType.put(Constants.XSD_INT, TypeFactory.createPrimitiveType("int", "0", Constants.XSD_INT));
        this.qname2JavaType.put(Constants.XSD_1999_INT, TypeFactory.createPrimitiveType("int", "0", Constants.XSD_1999_INT));
        this.qname2JavaType.put(Constants.XSD_INT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("int", "null", Constants.XSD_INT), Constants.XSD_INT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_INT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("int", "null", Constants.XSD_1999_INT), Constants.XSD_1999_INT_ARRAY));
        // "0l" carries the long suffix, so the literal is a long constant when written into Java
        // source.
        this.qname2JavaType.put(Constants.XSD_LONG, TypeFactory.createPrimitiveType("long", "0l", Constants.XSD_LONG));
        this.qname2JavaType.put(Constants.XSD_1999_LONG, TypeFactory.createPrimitiveType("long", "0l", Constants.XSD_1999_LONG));
        this.qname2JavaType.put(Constants.XSD_LONG_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("long", "null", Constants.XSD_LONG), Constants.XSD_LONG_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_LONG_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("long", "null", Constants.XSD_1999_LONG), Constants.XSD_1999_LONG_ARRAY));
        this.qname2JavaType.put(Constants.XSD_SHORT, TypeFactory.createPrimitiveType("short", "0", Constants.XSD_SHORT));
        this.qname2JavaType.put(Constants.XSD_1999_SHORT, TypeFactory.createPrimitiveType("short", "0", Constants.XSD_1999_SHORT));
        this.qname2JavaType.put(Constants.XSD_SHORT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("short", "null", Constants.XSD_SHORT), Constants.XSD_SHORT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_SHORT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("short", "null", Constants.XSD_1999_SHORT), Constants.XSD_1999_SHORT_ARRAY));
        // xsd decimal maps to BigDecimal, keeping arbitrary precision; float and double below map
        // to the primitives.
        this.qname2JavaType.put(Constants.XSD_DECIMAL, TypeFactory.createClassType("BigDecimal", TypeFactory.createPackage("java.math"), Constants.XSD_DECIMAL));
        this.qname2JavaType.put(Constants.XSD_1999_DECIMAL, TypeFactory.createClassType("BigDecimal", TypeFactory.createPackage("java.math"), Constants.XSD_1999_DECIMAL));
        this.qname2JavaType.put(Constants.XSD_DECIMAL_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigDecimal", TypeFactory.createPackage("java.math"), Constants.XSD_DECIMAL), Constants.XSD_DECIMAL_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_DECIMAL_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("BigDecimal", TypeFactory.createPackage("java.math"), Constants.XSD_1999_DECIMAL), Constants.XSD_1999_DECIMAL_ARRAY));
        // Float and double reuse the plain "0" default; an int literal 0 can be assigned to float
        // and double in Java without a cast.
        this.qname2JavaType.put(Constants.XSD_FLOAT, TypeFactory.createPrimitiveType("float", "0", Constants.XSD_FLOAT));
        this.qname2JavaType.put(Constants.XSD_1999_FLOAT, TypeFactory.createPrimitiveType("float", "0", Constants.XSD_1999_FLOAT));
        this.qname2JavaType.put(Constants.XSD_FLOAT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("float", "null", Constants.XSD_FLOAT), Constants.XSD_FLOAT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_FLOAT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("float", "null", Constants.XSD_1999_FLOAT), Constants.XSD_1999_FLOAT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_DOUBLE, TypeFactory.createPrimitiveType("double", "0", Constants.XSD_DOUBLE));
        this.qname2JavaType.put(Constants.XSD_1999_DOUBLE, TypeFactory.createPrimitiveType("double", "0", Constants.XSD_1999_DOUBLE));
        this.qname2JavaType.put(Constants.XSD_DOUBLE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("double", "null", Constants.XSD_DOUBLE), Constants.XSD_DOUBLE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_DOUBLE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("double", "null", Constants.XSD_1999_DOUBLE), Constants.XSD_1999_DOUBLE_ARRAY));
        // boolean is the only primitive here whose default literal is "false" rather than a
        // number.
        this.qname2JavaType.put(Constants.XSD_BOOLEAN, TypeFactory.createPrimitiveType("boolean", "false", Constants.XSD_BOOLEAN));
        this.qname2JavaType.put(Constants.XSD_1999_BOOLEAN, TypeFactory.createPrimitiveType("boolean", "false", Constants.XSD_1999_BOOLEAN));
        this.qname2JavaType.put(Constants.XSD_BOOLEAN_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("boolean", "null", Constants.XSD_BOOLEAN), Constants.XSD_BOOLEAN_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_BOOLEAN_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("boolean", "null", Constants.XSD_1999_BOOLEAN), Constants.XSD_1999_BOOLEAN_ARRAY));
        this.qname2JavaType.put(Constants.XSD_BYTE, TypeFactory.createPrimitiveType("byte", "0", Constants.XSD_BYTE));
        this.qname2JavaType.put(Constants.XSD_1999_BYTE, TypeFactory.createPrimitiveType("byte", "0", Constants.XSD_1999_BYTE));
        this.qname2JavaType.put(Constants.XSD_BYTE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.XSD_BYTE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_BYTE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_1999_BYTE), Constants.XSD_1999_BYTE_ARRAY));
        // unsignedInt is widened to long because its range 0 to 4294967295 exceeds int's maximum
        // 2147483647.
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_INT, TypeFactory.createPrimitiveType("long", "0l", Constants.XSD_UNSIGNED_INT));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_INT, TypeFactory.createPrimitiveType("long", "0l", Constants.XSD_1999_UNSIGNED_INT));
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_INT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("long", "null", Constants.XSD_UNSIGNED_INT), Constants.XSD_UNSIGNED_INT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_INT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("long", "null", Constants.XSD_1999_UNSIGNED_INT), Constants.XSD_1999_UNSIGNED_INT_ARRAY));
        // unsignedShort is widened to int: its maximum 65535 exceeds short's maximum 32767.
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_SHORT, TypeFactory.createPrimitiveType("int", "0", Constants.XSD_UNSIGNED_SHORT));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_SHORT, TypeFactory.createPrimitiveType("int", "0", Constants.XSD_1999_UNSIGNED_SHORT));
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_SHORT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("int", "null", Constants.XSD_UNSIGNED_SHORT), Constants.XSD_UNSIGNED_SHORT_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_SHORT_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("int", "null", Constants.XSD_1999_UNSIGNED_SHORT), Constants.XSD_1999_UNSIGNED_SHORT_ARRAY));
        // unsignedByte is widened to short: its maximum 255 exceeds byte's maximum 127.
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_BYTE, TypeFactory.createPrimitiveType("short", "0", Constants.XSD_UNSIGNED_BYTE));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_BYTE, TypeFactory.createPrimitiveType("short", "0", Constants.XSD_1999_UNSIGNED_BYTE));
        this.qname2JavaType.put(Constants.XSD_UNSIGNED_BYTE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("short", "null", Constants.XSD_UNSIGNED_BYTE), Constants.XSD_UNSIGNED_BYTE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_UNSIGNED_BYTE_ARRAY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("short", "null", Constants.XSD_1999_UNSIGNED_BYTE), Constants.XSD_1999_UNSIGNED_BYTE_ARRAY));
        // QName maps to javax.xml.namespace.QName, the same class this table uses for its keys.
        this.qname2JavaType.put(Constants.XSD_QNAME, TypeFactory.createClassType("QName", TypeFactory.createPackage("javax.xml.namespace"), Constants.XSD_QNAME));
        this.qname2JavaType.put(Constants.XSD_1999_QNAME, TypeFactory.createClassType("QName", TypeFactory.createPackage("javax.xml.namespace"), Constants.XSD_1999_QNAME));
        this.qname2JavaType.put(Constants.XSD_QNAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("QName", TypeFactory.createPackage("javax.xml.namespace"), Constants.XSD_QNAME), Constants.XSD_QNAME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_QNAME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("QName", TypeFactory.createPackage("javax.xml.namespace"), Constants.XSD_1999_QNAME), Constants.XSD_1999_QNAME_ARRAY));
        // dateTime, date and time all map to java.util.Calendar. A Java type found through
        // getType(String) for Calendar may therefore come from any of these keys.
        this.qname2JavaType.put(Constants.XSD_DATETIME, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_DATETIME));
        this.qname2JavaType.put(Constants.XSD_1999_DATETIME, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_DATETIME));
        this.qname2JavaType.put(Constants.XSD_DATETIME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_DATETIME), Constants.XSD_DATETIME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_DATETIME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_DATETIME), Constants.XSD_1999_DATETIME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_DATE, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_DATE));
        this.qname2JavaType.put(Constants.XSD_1999_DATE, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_DATE));
        this.qname2JavaType.put(Constants.XSD_DATE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_DATE), Constants.XSD_DATE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_DATE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_DATE), Constants.XSD_1999_DATE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_TIME, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_TIME));
        this.qname2JavaType.put(Constants.XSD_1999_TIME, TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_TIME));
        this.qname2JavaType.put(Constants.XSD_TIME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_TIME), Constants.XSD_TIME_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_TIME_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("Calendar", TypeFactory.createPackage("java.util"), Constants.XSD_1999_TIME), Constants.XSD_1999_TIME_ARRAY));
        // anyURI maps to java.net.URI, so values must be parseable as a URI to be converted to
        // this type.
        this.qname2JavaType.put(Constants.XSD_ANYURI, TypeFactory.createClassType("URI", TypeFactory.createPackage("java.net"), Constants.XSD_ANYURI));
        this.qname2JavaType.put(Constants.XSD_1999_ANYURI, TypeFactory.createClassType("URI", TypeFactory.createPackage("java.net"), Constants.XSD_1999_ANYURI));
        this.qname2JavaType.put(Constants.XSD_ANYURI_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("URI", TypeFactory.createPackage("java.net"), Constants.XSD_ANYURI), Constants.XSD_ANYURI_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_ANYURI_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("URI", TypeFactory.createPackage("java.net"), Constants.XSD_1999_ANYURI), Constants.XSD_1999_ANYURI_ARRAY));
        // base64Binary and hexBinary both map to byte arrays. The plain entries use an XSD_BYTE
        // element, and the 1999 entries use an XSD_1999_BYTE element.
        this.qname2JavaType.put(Constants.XSD_BASE64BINARY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.XSD_BASE64BINARY));
        this.qname2JavaType.put(Constants.XSD_1999_BASE64BINARY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_1999_BYTE), Constants.XSD_1999_BASE64BINARY));
        // The binary array entries nest two createArrayType calls, giving byte[][]. The inner
        // array carries the scalar binary QName.
        this.qname2JavaType.put(Constants.XSD_BASE64BINARY_ARRAY, TypeFactory.createArrayType(TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.XSD_BASE64BINARY), Constants.XSD_BASE64BINARY_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_BASE64BINARY_ARRAY, TypeFactory.createArrayType(TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_1999_BYTE), Constants.XSD_1999_BASE64BINARY), Constants.XSD_1999_BASE64BINARY_ARRAY));
        this.qname2JavaType.put(Constants.XSD_HEXBINARY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.XSD_HEXBINARY));
        this.qname2JavaType.put(Constants.XSD_1999_HEXBINARY, TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_1999_BYTE), Constants.XSD_1999_HEXBINARY));
        this.qname2JavaType.put(Constants.XSD_HEXBINARY_ARRAY, TypeFactory.createArrayType(TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_BYTE), Constants.XSD_HEXBINARY), Constants.XSD_HEXBINARY_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_HEXBINARY_ARRAY, TypeFactory.createArrayType(TypeFactory.createArrayType(TypeFactory.createPrimitiveType("byte", "null", Constants.XSD_1999_BYTE), Constants.XSD_1999_HEXBINARY), Constants.XSD_1999_HEXBINARY_ARRAY));
        // anySimpleType is kept as String. Any simple value can therefore be carried as text
        // without knowing its actual schema type.
        this.qname2JavaType.put(Constants.XSD_ANYSIMPLETYPE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_ANYSIMPLETYPE));
        this.qname2JavaType.put(Constants.XSD_1999_ANYSIMPLETYPE, TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_ANYSIMPLETYPE));
        this.qname2JavaType.put(Constants.XSD_ANYSIMPLETYPE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_ANYSIMPLETYPE), Constants.XSD_ANYSIMPLETYPE_ARRAY));
        this.qname2JavaType.put(Constants.XSD_1999_ANYSIMPLETYPE_ARRAY, TypeFactory.createArrayType(TypeFactory.createClassType("String", StdTypes.javaLangPackage, Constants.XSD_1999_ANYSIMPLETYPE), Constants.XSD_1999_ANYSIMPLETYPE_ARRAY));
    }    
  }
