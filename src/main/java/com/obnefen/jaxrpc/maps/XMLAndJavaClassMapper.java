/*
 * Holds one shared set of lookup tables that translate between XML schema type names (QNames) and
 * Java classes, in both directions. The private constructor runs once, when the static instance is
 * created. It first fills the XML-to-Java table and a class-name-to-XML table, then the
 * Class-to-XML table; after that, the three public getters only read them. Each table is a plain
 * HashMap, so when a key is put twice the later put wins, and put order decides which XML type a
 * Java type maps back to. Lookups match keys exactly and yield null when nothing is mapped.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.Constants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Exposes the mappings between XML types and Java classes so that other code
 * can refer to these mappings.
 */
public class XMLAndJavaClassMapper {
	/**
	 * Created eagerly during class initialization, so all three maps are filled before any caller
	 * can reach getInstance.
	 */
	protected static XMLAndJavaClassMapper instance = new XMLAndJavaClassMapper();

	/**
	 * Keys are QNames and values are Class objects, including primitive classes such as int.class
	 * and array classes. Several XML types share one Java class, so this map is many-to-one.
	 */
	protected Map xml2JavaTypeMap = new HashMap();
	/**
	 * Keys are Class objects and values are QNames. Only initializeJavaType2XMLMappings fills it,
	 * and lookups match the exact class, never a superclass or interface.
	 */
	protected Map javaType2XmlMap = new HashMap();
	/**
	 * Keys are Class.getName() strings, so primitives appear as "int", "long" and so on, not as
	 * wrapper names. Only putSimpleType fills it.
	 */
	protected Map simpleJavaType2XmlMap = new HashMap();

	/**
	 * Returns the single eagerly built instance; the static field is set during class
	 * initialization, so no lazy creation or locking is needed.
	 */
	public static XMLAndJavaClassMapper getInstance() {
		return instance;
	}

	/**
	 * Private, so the static field holds the only instance this class builds.
	 */
	private XMLAndJavaClassMapper() {
		// The XML-to-Java step also fills simpleJavaType2XmlMap through putSimpleType. Apart from
		// that, the two steps write separate maps, so their order does not change any lookup
		// result.
		initializeXML2JavaTypeMappings();
		initializeJavaType2XMLMappings();
	}

	/**
	 * Initialize the set of known XML to Java mappings.
	 */
	@SuppressWarnings("unchecked")
	protected void initializeXML2JavaTypeMappings() {
		// Every Class.forName call here can throw the checked ClassNotFoundException, so the whole
		// table is built inside one try. A failure partway through aborts construction.
		try {
			// "[B" is the JVM name of byte[]. The other bracketed names below follow the same
			// scheme: "[I" is int[], "[J" long[], "[S" short[], "[F" float[], "[D" double[], "[Z"
			// boolean[], and "[Ljava.lang.String;" is String[].
			xml2JavaTypeMap.put(Constants.SOAPENC_BASE64, Class.forName("[B"));
			// The 1999-namespace simple types are registered first. The later XSD_* calls for the
			// same classes overwrite their simpleJavaType2XmlMap entries, so "java.lang.String"
			// ends up mapped to XSD_STRING, not XSD_1999_STRING. Both QNames keep their own
			// xml2JavaTypeMap entries because their keys differ.
			putSimpleType(Constants.XSD_1999_STRING, Class.forName("java.lang.String"));
			putSimpleType(Constants.XSD_1999_INTEGER, Class.forName("java.math.BigInteger"));
			// Uses the primitive class, not Integer.class, so getJavaType returns int.class for
			// this type and putSimpleType records the name "int".
			putSimpleType(Constants.XSD_1999_INT, Integer.TYPE);
			putSimpleType(Constants.XSD_1999_LONG, Long.TYPE);
			putSimpleType(Constants.XSD_1999_SHORT, Short.TYPE);
			putSimpleType(Constants.XSD_1999_DECIMAL, Class.forName("java.math.BigDecimal"));
			putSimpleType(Constants.XSD_1999_FLOAT, Float.TYPE);
			putSimpleType(Constants.XSD_1999_DOUBLE, Double.TYPE);
			putSimpleType(Constants.XSD_1999_BOOLEAN, Boolean.TYPE);
			putSimpleType(Constants.XSD_1999_BYTE, Byte.TYPE);
			// Unsigned types go to the next wider signed primitive because the unsigned range does
			// not fit the same-width Java type. For example, unsignedInt reaches 4294967295, above
			// Integer.MAX_VALUE of 2147483647, so long is used. These entries bypass
			// putSimpleType, so "long", "int" and "short" still map back to the signed types.
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_INT, Long.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_SHORT, Integer.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_BYTE, Short.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_1999_QNAME, Class.forName("javax.xml.namespace.QName"));
			// dateTime, date and time all decode to Calendar. The reverse map sends Calendar only
			// to XSD_DATETIME, so getXMLType cannot recover date or time from the class.
			xml2JavaTypeMap.put(Constants.XSD_1999_DATETIME, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DATE, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_1999_TIME, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ANYURI, Class.forName("java.net.URI"));
			// base64Binary and hexBinary both yield byte[]. The text encoding is not kept in the
			// Java type, so the reverse lookup from byte[] cannot tell them apart.
			xml2JavaTypeMap.put(Constants.XSD_1999_BASE64BINARY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_1999_HEXBINARY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ANYSIMPLETYPE, Class.forName("java.lang.String"));
			// Array-type QNames map to Java arrays of the element's class, with primitive elements
			// kept primitive. For example, the int array type maps to int[] ("[I") and the QName
			// array type to QName[].
			xml2JavaTypeMap.put(Constants.XSD_1999_STRING_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_INT_ARRAY, Class.forName("[I"));
			xml2JavaTypeMap.put(Constants.XSD_1999_LONG_ARRAY, Class.forName("[J"));
			xml2JavaTypeMap.put(Constants.XSD_1999_SHORT_ARRAY, Class.forName("[S"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DECIMAL_ARRAY, Class.forName("[Ljava.math.BigDecimal;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_FLOAT_ARRAY, Class.forName("[F"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DOUBLE_ARRAY, Class.forName("[D"));
			xml2JavaTypeMap.put(Constants.XSD_1999_BOOLEAN_ARRAY, Class.forName("[Z"));
			xml2JavaTypeMap.put(Constants.XSD_1999_BYTE_ARRAY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_INT_ARRAY, Class.forName("[J"));
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_SHORT_ARRAY, Class.forName("[I"));
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_BYTE_ARRAY, Class.forName("[S"));
			xml2JavaTypeMap.put(Constants.XSD_1999_QNAME_ARRAY, Class.forName("[Ljavax.xml.namespace.QName;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DATETIME_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DATE_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_TIME_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ANYURI_ARRAY, Class.forName("[Ljava.net.URI;"));
			// Binary arrays become byte[][] ("[[B") because each element is already a byte[].
			xml2JavaTypeMap.put(Constants.XSD_1999_BASE64BINARY_ARRAY, Class.forName("[[B"));
			xml2JavaTypeMap.put(Constants.XSD_1999_HEXBINARY_ARRAY, Class.forName("[[B"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ANYSIMPLETYPE_ARRAY, Class.forName("[Ljava.lang.String;"));
			// These date-part and name-like types have no dedicated Java class here and are kept
			// as String.
			xml2JavaTypeMap.put(Constants.XSD_1999_DURATION, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_YEAR_MONTH, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_YEAR, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_MONTH_DAY, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_DAY, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_MONTH, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NORMALIZED_STRING, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_TOKEN, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_LANGUAGE, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NAME, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NCNAME, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ID, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NMTOKEN, Class.forName("java.lang.String"));
			// NMTOKENS maps to java.util.List rather than String. A Class object carries no
			// element type, so the list's contents are not described here.
			xml2JavaTypeMap.put(Constants.XSD_1999_NMTOKENS, Class.forName("java.util.List"));
			// All constrained integer types, including unsignedLong, map to BigInteger, which has
			// no fixed range. A value such as 18446744073709551615 for unsignedLong therefore fits
			// where long would overflow.
			xml2JavaTypeMap.put(Constants.XSD_1999_NONPOSITIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NEGATIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NONNEGATIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_LONG, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_1999_POSITIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_1999_DURATION_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_YEAR_MONTH_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_YEAR_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_MONTH_DAY_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_DAY_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_G_MONTH_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NORMALIZED_STRING_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_TOKEN_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_LANGUAGE_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NAME_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NCNAME_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_ID_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NMTOKEN_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NMTOKENS_ARRAY, Class.forName("[Ljava.util.List;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NONPOSITIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NEGATIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_NONNEGATIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_UNSIGNED_LONG_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_1999_POSITIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			// The same simple types again for the XSD_* constants. Because these run after the
			// 1999 block, their QNames are the ones left in simpleJavaType2XmlMap.
			putSimpleType(Constants.XSD_STRING, Class.forName("java.lang.String"));
			putSimpleType(Constants.XSD_INTEGER, Class.forName("java.math.BigInteger"));
			putSimpleType(Constants.XSD_INT, Integer.TYPE);
			putSimpleType(Constants.XSD_LONG, Long.TYPE);
			putSimpleType(Constants.XSD_SHORT, Short.TYPE);
			putSimpleType(Constants.XSD_DECIMAL, Class.forName("java.math.BigDecimal"));
			putSimpleType(Constants.XSD_FLOAT, Float.TYPE);
			putSimpleType(Constants.XSD_DOUBLE, Double.TYPE);
			putSimpleType(Constants.XSD_BOOLEAN, Boolean.TYPE);
			putSimpleType(Constants.XSD_BYTE, Byte.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_INT, Long.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_SHORT, Integer.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_BYTE, Short.TYPE);
			xml2JavaTypeMap.put(Constants.XSD_QNAME, Class.forName("javax.xml.namespace.QName"));
			xml2JavaTypeMap.put(Constants.XSD_DATETIME, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_DATE, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_TIME, Class.forName("java.util.Calendar"));
			xml2JavaTypeMap.put(Constants.XSD_ANYURI, Class.forName("java.net.URI"));
			xml2JavaTypeMap.put(Constants.XSD_BASE64BINARY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_HEXBINARY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_ANYSIMPLETYPE, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_STRING_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_INT_ARRAY, Class.forName("[I"));
			xml2JavaTypeMap.put(Constants.XSD_LONG_ARRAY, Class.forName("[J"));
			xml2JavaTypeMap.put(Constants.XSD_SHORT_ARRAY, Class.forName("[S"));
			xml2JavaTypeMap.put(Constants.XSD_DECIMAL_ARRAY, Class.forName("[Ljava.math.BigDecimal;"));
			xml2JavaTypeMap.put(Constants.XSD_FLOAT_ARRAY, Class.forName("[F"));
			xml2JavaTypeMap.put(Constants.XSD_DOUBLE_ARRAY, Class.forName("[D"));
			xml2JavaTypeMap.put(Constants.XSD_BOOLEAN_ARRAY, Class.forName("[Z"));
			xml2JavaTypeMap.put(Constants.XSD_BYTE_ARRAY, Class.forName("[B"));
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_INT_ARRAY, Class.forName("[J"));
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_SHORT_ARRAY, Class.forName("[I"));
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_BYTE_ARRAY, Class.forName("[S"));
			xml2JavaTypeMap.put(Constants.XSD_QNAME_ARRAY, Class.forName("[Ljavax.xml.namespace.QName;"));
			xml2JavaTypeMap.put(Constants.XSD_DATETIME_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_DATE_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_TIME_ARRAY, Class.forName("[Ljava.util.Calendar;"));
			xml2JavaTypeMap.put(Constants.XSD_ANYURI_ARRAY, Class.forName("[Ljava.net.URI;"));
			xml2JavaTypeMap.put(Constants.XSD_BASE64BINARY_ARRAY, Class.forName("[[B"));
			xml2JavaTypeMap.put(Constants.XSD_HEXBINARY_ARRAY, Class.forName("[[B"));
			xml2JavaTypeMap.put(Constants.XSD_ANYSIMPLETYPE_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_DURATION, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_G_YEAR_MONTH, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_G_YEAR, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_G_MONTH_DAY, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_G_DAY, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_G_MONTH, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_NORMALIZED_STRING, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_TOKEN, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_LANGUAGE, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_NAME, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_NCNAME, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_ID, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_NMTOKEN, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.XSD_NMTOKENS, Class.forName("java.util.List"));
			xml2JavaTypeMap.put(Constants.XSD_NONPOSITIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_NEGATIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_NONNEGATIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_LONG, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_POSITIVE_INTEGER, Class.forName("java.math.BigInteger"));
			xml2JavaTypeMap.put(Constants.XSD_DURATION_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_G_YEAR_MONTH_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_G_YEAR_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_G_MONTH_DAY_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_G_DAY_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_G_MONTH_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_NORMALIZED_STRING_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_TOKEN_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_LANGUAGE_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_NAME_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_NCNAME_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_ID_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_NMTOKEN_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.XSD_NMTOKENS_ARRAY, Class.forName("[Ljava.util.List;"));
			xml2JavaTypeMap.put(Constants.XSD_NONPOSITIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_NEGATIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_NONNEGATIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_UNSIGNED_LONG_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			xml2JavaTypeMap.put(Constants.XSD_POSITIVE_INTEGER_ARRAY, Class.forName("[Ljava.math.BigInteger;"));
			// SOAP-encoded numeric and boolean types map to wrapper classes, which can hold null,
			// rather than to primitives. The matching XSD types above map to primitives.
			xml2JavaTypeMap.put(Constants.SOAPENC_STRING, Class.forName("java.lang.String"));
			xml2JavaTypeMap.put(Constants.SOAPENC_BOOLEAN, Class.forName("java.lang.Boolean"));
			xml2JavaTypeMap.put(Constants.SOAPENC_FLOAT, Class.forName("java.lang.Float"));
			xml2JavaTypeMap.put(Constants.SOAPENC_DOUBLE, Class.forName("java.lang.Double"));
			xml2JavaTypeMap.put(Constants.SOAPENC_DECIMAL, Class.forName("java.math.BigDecimal"));
			xml2JavaTypeMap.put(Constants.SOAPENC_LONG, Class.forName("java.lang.Long"));
			xml2JavaTypeMap.put(Constants.SOAPENC_INT, Class.forName("java.lang.Integer"));
			xml2JavaTypeMap.put(Constants.SOAPENC_SHORT, Class.forName("java.lang.Short"));
			xml2JavaTypeMap.put(Constants.SOAPENC_BYTE, Class.forName("java.lang.Byte"));
			// SOAP-encoded arrays likewise use arrays of wrappers. For example,
			// "[Ljava.lang.Integer;" is Integer[], distinct from the int[] used for XSD_INT_ARRAY.
			xml2JavaTypeMap.put(Constants.SOAPENC_STRING_ARRAY, Class.forName("[Ljava.lang.String;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_BOOLEAN_ARRAY, Class.forName("[Ljava.lang.Boolean;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_FLOAT_ARRAY, Class.forName("[Ljava.lang.Float;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_DOUBLE_ARRAY, Class.forName("[Ljava.lang.Double;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_DECIMAL_ARRAY, Class.forName("[Ljava.math.BigDecimal;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_INT_ARRAY, Class.forName("[Ljava.lang.Integer;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_SHORT_ARRAY, Class.forName("[Ljava.lang.Short;"));
			xml2JavaTypeMap.put(Constants.SOAPENC_BYTE_ARRAY, Class.forName("[Ljava.lang.Byte;"));
		} catch (java.lang.ClassNotFoundException e) {
			// Turns the checked exception into an Error so the method needs no throws clause.
			// Because this runs while the static instance is created, the Error propagates out of
			// class initialization and the class cannot be used afterwards.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Utility method to map both the XML type to the Java class AND the Java class
	 * name to the XML type. If using different mappings, these must be put directly.
	 */
	private void putSimpleType(QName qname, Class clazz) {
		// Class.getName gives "int" for a primitive and "java.lang.String"-style names for
		// classes, which is the key form getSimpleXMLType expects.
		String fullyQualifiedName = clazz.getName();
		// A plain put, so a later call with the same class replaces the QName; this is how XSD_*
		// entries displace XSD_1999_* ones.
		simpleJavaType2XmlMap.put(fullyQualifiedName, qname);
		// The forward entry is keyed by QName, so each call adds its own entry even when the class
		// repeats.
		xml2JavaTypeMap.put(qname, clazz);
	}

	/**
	 * Initialize the set of known Java to XML mappings.
	 */
	@SuppressWarnings("unchecked")
	protected void initializeJavaType2XMLMappings() {
		try {
			// Primitives below use their TYPE constants, so int.class and Integer.class get
			// different XML types: XSD_INT here and SOAPENC_INT further down.
			javaType2XmlMap.put(Class.forName("java.lang.String"), Constants.XSD_STRING);
			javaType2XmlMap.put(Class.forName("java.math.BigInteger"), Constants.XSD_INTEGER);
			javaType2XmlMap.put(Integer.TYPE, Constants.XSD_INT);
			javaType2XmlMap.put(Long.TYPE, Constants.XSD_LONG);
			javaType2XmlMap.put(Short.TYPE, Constants.XSD_SHORT);
			javaType2XmlMap.put(Class.forName("java.math.BigDecimal"), Constants.XSD_DECIMAL);
			javaType2XmlMap.put(Float.TYPE, Constants.XSD_FLOAT);
			javaType2XmlMap.put(Double.TYPE, Constants.XSD_DOUBLE);
			javaType2XmlMap.put(Boolean.TYPE, Constants.XSD_BOOLEAN);
			javaType2XmlMap.put(Byte.TYPE, Constants.XSD_BYTE);
			javaType2XmlMap.put(Class.forName("javax.xml.namespace.QName"), Constants.XSD_QNAME);
			// Calendar maps only to dateTime, and lookups match the exact key, so getXMLType given
			// GregorianCalendar.class finds nothing.
			javaType2XmlMap.put(Class.forName("java.util.Calendar"), Constants.XSD_DATETIME);
			javaType2XmlMap.put(Class.forName("java.net.URI"), Constants.XSD_ANYURI);

			// Wrapper classes map to the SOAP-encoded QNames, the reverse of the forward table,
			// where those QNames decode to wrappers.
			javaType2XmlMap.put(Class.forName("java.lang.Boolean"), Constants.SOAPENC_BOOLEAN);
			javaType2XmlMap.put(Class.forName("java.lang.Float"), Constants.SOAPENC_FLOAT);
			javaType2XmlMap.put(Class.forName("java.lang.Double"), Constants.SOAPENC_DOUBLE);
			// BigDecimal.class was already put with XSD_DECIMAL above. This put replaces it, so
			// getXMLType(BigDecimal.class) returns SOAPENC_DECIMAL.
			javaType2XmlMap.put(Class.forName("java.math.BigDecimal"), Constants.SOAPENC_DECIMAL);
			javaType2XmlMap.put(Class.forName("java.lang.Integer"), Constants.SOAPENC_INT);
			javaType2XmlMap.put(Class.forName("java.lang.Long"), Constants.SOAPENC_LONG);
			javaType2XmlMap.put(Class.forName("java.lang.Short"), Constants.SOAPENC_SHORT);
			javaType2XmlMap.put(Class.forName("java.lang.Byte"), Constants.SOAPENC_BYTE);

			// Class.forName resolves these descriptor names to the same Class objects as
			// String[].class, int[].class and so on, so callers can pass either form.
			javaType2XmlMap.put(Class.forName("[Ljava.lang.String;"), Constants.XSD_STRING_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.math.BigInteger;"), Constants.XSD_INTEGER_ARRAY);
			javaType2XmlMap.put(Class.forName("[I"), Constants.XSD_INT_ARRAY);
			javaType2XmlMap.put(Class.forName("[J"), Constants.XSD_LONG_ARRAY);
			javaType2XmlMap.put(Class.forName("[S"), Constants.XSD_SHORT_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.math.BigDecimal;"), Constants.XSD_DECIMAL_ARRAY);
			javaType2XmlMap.put(Class.forName("[F"), Constants.XSD_FLOAT_ARRAY);
			javaType2XmlMap.put(Class.forName("[D"), Constants.XSD_DOUBLE_ARRAY);
			javaType2XmlMap.put(Class.forName("[Z"), Constants.XSD_BOOLEAN_ARRAY);
			// byte[] maps to the byte array QName, not to base64Binary or hexBinary, even though
			// those also decode to byte[].
			javaType2XmlMap.put(Class.forName("[B"), Constants.XSD_BYTE_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljavax.xml.namespace.QName;"), Constants.XSD_QNAME_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.util.Calendar;"), Constants.XSD_DATETIME_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.net.URI;"), Constants.XSD_ANYURI_ARRAY);

			// Wrapper arrays map to the SOAP-encoded array QNames, matching the forward table.
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Boolean;"), Constants.SOAPENC_BOOLEAN_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Float;"), Constants.SOAPENC_FLOAT_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Double;"), Constants.SOAPENC_DOUBLE_ARRAY);
			// Replaces the earlier entry for BigDecimal[] in the same way as for BigDecimal, so it
			// ends on SOAPENC_DECIMAL_ARRAY rather than XSD_DECIMAL_ARRAY.
			javaType2XmlMap.put(Class.forName("[Ljava.math.BigDecimal;"), Constants.SOAPENC_DECIMAL_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Integer;"), Constants.SOAPENC_INT_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Short;"), Constants.SOAPENC_SHORT_ARRAY);
			javaType2XmlMap.put(Class.forName("[Ljava.lang.Byte;"), Constants.SOAPENC_BYTE_ARRAY);
		} catch (java.lang.ClassNotFoundException e) {
			// Same conversion to an Error as in the XML-to-Java table, with the same effect on
			// class initialization.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Get the XML type that is mapped to the specified java type.
	 */
	public QName getXMLType(Class javaType) {
		// An exact-key HashMap lookup that returns null for an unmapped class, for a subclass of a
		// mapped class, and for null. For example, int.class gives XSD_INT and Integer.class gives
		// SOAPENC_INT.
		return (QName) javaType2XmlMap.get(javaType);
	}

	/**
	 * Get the XML type that is mapped to the specified java type.
	 * 
	 * @param fullyQualifiedName
	 *          Something like "java.lang.String", the fully qualified class name.
	 *
	 * @return QName The XML Qualified Name corresponding to the Java name.
	 */
	public QName getSimpleXMLType(String fullyQualifiedName) {
		// Only the ten names registered through putSimpleType resolve, each to its XSD_* QName
		// because those were put last. For example, "int" gives XSD_INT, while "java.lang.Integer"
		// or "java.net.URI" returns null.
		return (QName) simpleJavaType2XmlMap.get(fullyQualifiedName);
	}

	/**
	 * Get the Java type that is mapped to the specified XML type.
	 */
	public Class getJavaType(QName xmlType) {
		// QName equality compares namespace URI and local part but ignores the prefix, so any
		// QName equal to a registered constant resolves. XSD_1999_INT and XSD_INT both give
		// int.class, and unknown names give null.
		return (Class) xml2JavaTypeMap.get(xmlType);
	}

}
