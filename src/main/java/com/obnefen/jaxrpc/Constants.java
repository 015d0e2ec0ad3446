/*
 * Holds the fixed namespace URIs and qualified names shared by the SOAP runtime, in four families:
 * envelope-level element names, the 2001 schema types, the same local names under the 1999 schema
 * namespace, and ten SOAP encoding types, each simple-type group followed by its array names.
 * Every field is public static final and set once when the class is first initialized, in
 * declaration order, and the class holds no other state. QName equality compares only namespace
 * URI and local part, so a name read from a message matches one of these whatever prefix it
 * carried.
 */
package com.obnefen.jaxrpc;

import com.obnefen.jaxrpc.util.QNameUtil;

import javax.xml.namespace.QName;

/**
 * QNames of the XML Schema (2001 and 1999), SOAP encoding and SOAP envelope names the type maps,
 * the serializers and the SOAP handlers use. The QName of an array type is the QName of its
 * component with "[]" added to the local part, e.g. xsd:int[] (see QNameUtil.asArray); this is
 * the name the array deserializers build from soapenc:arrayType values.
 */
public class Constants {

    /**
     * A compile-time constant String, so the Java compiler copies its value into each class that
     * uses it; changing it means recompiling those classes, not just this one.
     */
    public static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Differs from the 2001 URI only in the year segment, yet QNames built on it never equal their
     * 2001 counterparts: XSD_1999_INT and XSD_INT share the local part int but compare unequal
     * because the namespace strings differ.
     */
    public static final String NS_URI_XSD_1999 = "http://www.w3.org/1999/XMLSchema";

    /**
     * The trailing slash is part of the URI and takes part in every exact string comparison, so an
     * encoding namespace written without it would match neither SOAPENC_ARRAY nor any SOAPENC_
     * type name below.
     */
    public static final String NS_URI_SOAPENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
     * Ends in a slash like the encoding URI; SOAP_ENVELOPE, SOAP_HEADER and SOAP_BODY are built on
     * it, while SOAP_CONFORMANCECLAIM is not.
     */
    public static final String NS_URI_SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Namespace of the WS-I conformance claim header.
     */
    public static final String NS_URI_WSI_CLAIM = "http://ws-i.org/schemas/conformanceClaim/";

    /**
     * Built with the two-argument constructor, so it carries an empty prefix; since the prefix
     * plays no part in QName.equals or hashCode, env:Envelope and soap:Envelope both match it when
     * bound to the same URI.
     */
    public static final QName SOAP_ENVELOPE = new QName(NS_URI_SOAPENV, "Envelope");

    public static final QName SOAP_HEADER = new QName(NS_URI_SOAPENV, "Header");

    public static final QName SOAP_BODY = new QName(NS_URI_SOAPENV, "Body");

    /**
     * Lives in the claim namespace, not the envelope one, so a Claim element is recognized only
     * when it is bound to that URI.
     */
    public static final QName SOAP_CONFORMANCECLAIM = new QName(NS_URI_WSI_CLAIM, "Claim");

    /**
     * Names the encoding's generic array type; SOAPENC_ARRAY_TYPE shares its namespace but has a
     * different local part, so the two never compare equal.
     */
    public static final QName SOAPENC_ARRAY = new QName(NS_URI_SOAPENC, "Array");

    /**
     * The soapenc:arrayType attribute.
     */
    public static final QName SOAPENC_ARRAY_TYPE = new QName(NS_URI_SOAPENC, "arrayType");

    /**
     * Opens 42 names in the 2001 namespace, each mirrored below by an XSD_1999_ field with the
     * same local part, except OBJECT.
     */
    public static final QName XSD_ANYSIMPLETYPE = new QName(NS_URI_XSD, "anySimpleType");
    public static final QName XSD_ANYURI = new QName(NS_URI_XSD, "anyURI");
    public static final QName XSD_BASE64BINARY = new QName(NS_URI_XSD, "base64Binary");
    public static final QName XSD_BOOLEAN = new QName(NS_URI_XSD, "boolean");
    public static final QName XSD_BYTE = new QName(NS_URI_XSD, "byte");
    public static final QName XSD_DATE = new QName(NS_URI_XSD, "date");
    public static final QName XSD_DATETIME = new QName(NS_URI_XSD, "dateTime");
    public static final QName XSD_DECIMAL = new QName(NS_URI_XSD, "decimal");
    public static final QName XSD_DOUBLE = new QName(NS_URI_XSD, "double");
    public static final QName XSD_DURATION = new QName(NS_URI_XSD, "duration");
    public static final QName XSD_FLOAT = new QName(NS_URI_XSD, "float");
    public static final QName XSD_G_DAY = new QName(NS_URI_XSD, "gDay");
    public static final QName XSD_G_MONTH = new QName(NS_URI_XSD, "gMonth");
    public static final QName XSD_G_MONTH_DAY = new QName(NS_URI_XSD, "gMonthDay");
    public static final QName XSD_G_YEAR = new QName(NS_URI_XSD, "gYear");
    public static final QName XSD_G_YEAR_MONTH = new QName(NS_URI_XSD, "gYearMonth");
    public static final QName XSD_HEXBINARY = new QName(NS_URI_XSD, "hexBinary");
    /**
     * Local parts are case-sensitive: this one is ID in capitals and XSD_NAME is Name with one
     * capital, so a type written as xsd:id or xsd:name matches neither.
     */
    public static final QName XSD_ID = new QName(NS_URI_XSD, "ID");
    public static final QName XSD_INT = new QName(NS_URI_XSD, "int");
    public static final QName XSD_INTEGER = new QName(NS_URI_XSD, "integer");
    public static final QName XSD_LANGUAGE = new QName(NS_URI_XSD, "language");
    public static final QName XSD_LONG = new QName(NS_URI_XSD, "long");
    public static final QName XSD_NAME = new QName(NS_URI_XSD, "Name");
    public static final QName XSD_NCNAME = new QName(NS_URI_XSD, "NCName");
    public static final QName XSD_NEGATIVE_INTEGER = new QName(NS_URI_XSD, "negativeInteger");
    public static final QName XSD_NMTOKEN = new QName(NS_URI_XSD, "NMTOKEN");
    public static final QName XSD_NMTOKENS = new QName(NS_URI_XSD, "NMTOKENS");
    public static final QName XSD_NONNEGATIVE_INTEGER = new QName(NS_URI_XSD, "nonNegativeInteger");
    public static final QName XSD_NONPOSITIVE_INTEGER = new QName(NS_URI_XSD, "nonPositiveInteger");
    public static final QName XSD_NORMALIZED_STRING = new QName(NS_URI_XSD, "normalizedString");
    /**
     * The field name OBJECT does not match its local part anyType, and there is no XSD_ANYTYPE
     * field, so the root type is reached only through this name.
     */
    public static final QName XSD_OBJECT = new QName(NS_URI_XSD, "anyType");
    public static final QName XSD_POSITIVE_INTEGER = new QName(NS_URI_XSD, "positiveInteger");
    public static final QName XSD_QNAME = new QName(NS_URI_XSD, "QName");
    public static final QName XSD_SHORT = new QName(NS_URI_XSD, "short");
    public static final QName XSD_STRING = new QName(NS_URI_XSD, "string");
    public static final QName XSD_TIME = new QName(NS_URI_XSD, "time");
    public static final QName XSD_TOKEN = new QName(NS_URI_XSD, "token");
    public static final QName XSD_UNSIGNED_BYTE = new QName(NS_URI_XSD, "unsignedByte");
    public static final QName XSD_UNSIGNED_INT = new QName(NS_URI_XSD, "unsignedInt");
    public static final QName XSD_UNSIGNED_LONG = new QName(NS_URI_XSD, "unsignedLong");
    public static final QName XSD_UNSIGNED_SHORT = new QName(NS_URI_XSD, "unsignedShort");
    /**
     * The last 2001 simple name and the only one in this group with no _ARRAY counterpart, so
     * there are 42 simple names but 41 array names.
     */
    public static final QName XSD_VOID = new QName(NS_URI_XSD, "void");

    /**
     * The array names are computed at class initialization from fields declared above; Java runs
     * static initializers in textual order and rejects a forward reference by simple name, so each
     * base QName must stay above its array line. If asArray throws here, initialization fails with
     * ExceptionInInitializerError and every later use of Constants fails with
     * NoClassDefFoundError.
     */
    public static final QName XSD_ANYSIMPLETYPE_ARRAY = QNameUtil.asArray(XSD_ANYSIMPLETYPE);
    public static final QName XSD_ANYURI_ARRAY = QNameUtil.asArray(XSD_ANYURI);
    public static final QName XSD_BASE64BINARY_ARRAY = QNameUtil.asArray(XSD_BASE64BINARY);
    public static final QName XSD_BOOLEAN_ARRAY = QNameUtil.asArray(XSD_BOOLEAN);
    public static final QName XSD_BYTE_ARRAY = QNameUtil.asArray(XSD_BYTE);
    public static final QName XSD_DATE_ARRAY = QNameUtil.asArray(XSD_DATE);
    public static final QName XSD_DATETIME_ARRAY = QNameUtil.asArray(XSD_DATETIME);
    public static final QName XSD_DECIMAL_ARRAY = QNameUtil.asArray(XSD_DECIMAL);
    public static final QName XSD_DOUBLE_ARRAY = QNameUtil.asArray(XSD_DOUBLE);
    public static final QName XSD_DURATION_ARRAY = QNameUtil.asArray(XSD_DURATION);
    public static final QName XSD_FLOAT_ARRAY = QNameUtil.asArray(XSD_FLOAT);
    public static final QName XSD_G_DAY_ARRAY = QNameUtil.asArray(XSD_G_DAY);
    public static final QName XSD_G_MONTH_ARRAY = QNameUtil.asArray(XSD_G_MONTH);
    public static final QName XSD_G_MONTH_DAY_ARRAY = QNameUtil.asArray(XSD_G_MONTH_DAY);
    public static final QName XSD_G_YEAR_ARRAY = QNameUtil.asArray(XSD_G_YEAR);
    public static final QName XSD_G_YEAR_MONTH_ARRAY = QNameUtil.asArray(XSD_G_YEAR_MONTH);
    public static final QName XSD_HEXBINARY_ARRAY = QNameUtil.asArray(XSD_HEXBINARY);
    public static final QName XSD_ID_ARRAY = QNameUtil.asArray(XSD_ID);
    public static final QName XSD_INT_ARRAY = QNameUtil.asArray(XSD_INT);
    public static final QName XSD_INTEGER_ARRAY = QNameUtil.asArray(XSD_INTEGER);
    public static final QName XSD_LANGUAGE_ARRAY = QNameUtil.asArray(XSD_LANGUAGE);
    public static final QName XSD_LONG_ARRAY = QNameUtil.asArray(XSD_LONG);
    public static final QName XSD_NAME_ARRAY = QNameUtil.asArray(XSD_NAME);
    public static final QName XSD_NCNAME_ARRAY = QNameUtil.asArray(XSD_NCNAME);
    public static final QName XSD_NEGATIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_NEGATIVE_INTEGER);
    public static final QName XSD_NMTOKEN_ARRAY = QNameUtil.asArray(XSD_NMTOKEN);
    public static final QName XSD_NMTOKENS_ARRAY = QNameUtil.asArray(XSD_NMTOKENS);
    public static final QName XSD_NONNEGATIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_NONNEGATIVE_INTEGER);
    public static final QName XSD_NONPOSITIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_NONPOSITIVE_INTEGER);
    public static final QName XSD_NORMALIZED_STRING_ARRAY = QNameUtil.asArray(XSD_NORMALIZED_STRING);
    /**
     * Derived from the base's local part, anyType, not from the field name OBJECT.
     */
    public static final QName XSD_OBJECT_ARRAY = QNameUtil.asArray(XSD_OBJECT);
    public static final QName XSD_POSITIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_POSITIVE_INTEGER);
    public static final QName XSD_QNAME_ARRAY = QNameUtil.asArray(XSD_QNAME);
    public static final QName XSD_SHORT_ARRAY = QNameUtil.asArray(XSD_SHORT);
    public static final QName XSD_STRING_ARRAY = QNameUtil.asArray(XSD_STRING);
    public static final QName XSD_TIME_ARRAY = QNameUtil.asArray(XSD_TIME);
    public static final QName XSD_TOKEN_ARRAY = QNameUtil.asArray(XSD_TOKEN);
    public static final QName XSD_UNSIGNED_BYTE_ARRAY = QNameUtil.asArray(XSD_UNSIGNED_BYTE);
    public static final QName XSD_UNSIGNED_INT_ARRAY = QNameUtil.asArray(XSD_UNSIGNED_INT);
    public static final QName XSD_UNSIGNED_LONG_ARRAY = QNameUtil.asArray(XSD_UNSIGNED_LONG);
    public static final QName XSD_UNSIGNED_SHORT_ARRAY = QNameUtil.asArray(XSD_UNSIGNED_SHORT);

    /**
     * Because namespaces differ, a map keyed by QName never finds a value stored under the 2001
     * twin of one of these names; accepting both namespaces takes one entry per type in each.
     */
    public static final QName XSD_1999_ANYSIMPLETYPE = new QName(NS_URI_XSD_1999, "anySimpleType");
    public static final QName XSD_1999_ANYURI = new QName(NS_URI_XSD_1999, "anyURI");
    public static final QName XSD_1999_BASE64BINARY = new QName(NS_URI_XSD_1999, "base64Binary");
    public static final QName XSD_1999_BOOLEAN = new QName(NS_URI_XSD_1999, "boolean");
    public static final QName XSD_1999_BYTE = new QName(NS_URI_XSD_1999, "byte");
    public static final QName XSD_1999_DATE = new QName(NS_URI_XSD_1999, "date");
    public static final QName XSD_1999_DATETIME = new QName(NS_URI_XSD_1999, "dateTime");
    public static final QName XSD_1999_DECIMAL = new QName(NS_URI_XSD_1999, "decimal");
    public static final QName XSD_1999_DOUBLE = new QName(NS_URI_XSD_1999, "double");
    public static final QName XSD_1999_DURATION = new QName(NS_URI_XSD_1999, "duration");
    public static final QName XSD_1999_FLOAT = new QName(NS_URI_XSD_1999, "float");
    public static final QName XSD_1999_G_DAY = new QName(NS_URI_XSD_1999, "gDay");
    public static final QName XSD_1999_G_MONTH = new QName(NS_URI_XSD_1999, "gMonth");
    public static final QName XSD_1999_G_MONTH_DAY = new QName(NS_URI_XSD_1999, "gMonthDay");
    public static final QName XSD_1999_G_YEAR = new QName(NS_URI_XSD_1999, "gYear");
    public static final QName XSD_1999_G_YEAR_MONTH = new QName(NS_URI_XSD_1999, "gYearMonth");
    public static final QName XSD_1999_HEXBINARY = new QName(NS_URI_XSD_1999, "hexBinary");
    public static final QName XSD_1999_ID = new QName(NS_URI_XSD_1999, "ID");
    public static final QName XSD_1999_INT = new QName(NS_URI_XSD_1999, "int");
    public static final QName XSD_1999_INTEGER = new QName(NS_URI_XSD_1999, "integer");
    public static final QName XSD_1999_LANGUAGE = new QName(NS_URI_XSD_1999, "language");
    public static final QName XSD_1999_LONG = new QName(NS_URI_XSD_1999, "long");
    public static final QName XSD_1999_NAME = new QName(NS_URI_XSD_1999, "Name");
    public static final QName XSD_1999_NCNAME = new QName(NS_URI_XSD_1999, "NCName");
    public static final QName XSD_1999_NEGATIVE_INTEGER = new QName(NS_URI_XSD_1999, "negativeInteger");
    public static final QName XSD_1999_NMTOKEN = new QName(NS_URI_XSD_1999, "NMTOKEN");
    public static final QName XSD_1999_NMTOKENS = new QName(NS_URI_XSD_1999, "NMTOKENS");
    public static final QName XSD_1999_NONNEGATIVE_INTEGER = new QName(NS_URI_XSD_1999, "nonNegativeInteger");
    public static final QName XSD_1999_NONPOSITIVE_INTEGER = new QName(NS_URI_XSD_1999, "nonPositiveInteger");
    public static final QName XSD_1999_NORMALIZED_STRING = new QName(NS_URI_XSD_1999, "normalizedString");
    /**
     * The one local part that differs from the 2001 group: ur-type here against anyType there, so
     * the two OBJECT constants differ in both namespace and local part.
     */
    public static final QName XSD_1999_OBJECT = new QName(NS_URI_XSD_1999, "ur-type");
    public static final QName XSD_1999_POSITIVE_INTEGER = new QName(NS_URI_XSD_1999, "positiveInteger");
    public static final QName XSD_1999_QNAME = new QName(NS_URI_XSD_1999, "QName");
    public static final QName XSD_1999_SHORT = new QName(NS_URI_XSD_1999, "short");
    public static final QName XSD_1999_STRING = new QName(NS_URI_XSD_1999, "string");
    public static final QName XSD_1999_TIME = new QName(NS_URI_XSD_1999, "time");
    public static final QName XSD_1999_TOKEN = new QName(NS_URI_XSD_1999, "token");
    public static final QName XSD_1999_UNSIGNED_BYTE = new QName(NS_URI_XSD_1999, "unsignedByte");
    public static final QName XSD_1999_UNSIGNED_INT = new QName(NS_URI_XSD_1999, "unsignedInt");
    public static final QName XSD_1999_UNSIGNED_LONG = new QName(NS_URI_XSD_1999, "unsignedLong");
    public static final QName XSD_1999_UNSIGNED_SHORT = new QName(NS_URI_XSD_1999, "unsignedShort");
    /**
     * As in the 2001 group, void has no array name.
     */
    public static final QName XSD_1999_VOID = new QName(NS_URI_XSD_1999, "void");

    /**
     * Each is derived from the 1999 base above it, so it keeps the 1999 namespace and never equals
     * the matching 2001 array name.
     */
    public static final QName XSD_1999_ANYSIMPLETYPE_ARRAY = QNameUtil.asArray(XSD_1999_ANYSIMPLETYPE);
    public static final QName XSD_1999_ANYURI_ARRAY = QNameUtil.asArray(XSD_1999_ANYURI);
    public static final QName XSD_1999_BASE64BINARY_ARRAY = QNameUtil.asArray(XSD_1999_BASE64BINARY);
    public static final QName XSD_1999_BOOLEAN_ARRAY = QNameUtil.asArray(XSD_1999_BOOLEAN);
    public static final QName XSD_1999_BYTE_ARRAY = QNameUtil.asArray(XSD_1999_BYTE);
    public static final QName XSD_1999_DATE_ARRAY = QNameUtil.asArray(XSD_1999_DATE);
    public static final QName XSD_1999_DATETIME_ARRAY = QNameUtil.asArray(XSD_1999_DATETIME);
    public static final QName XSD_1999_DECIMAL_ARRAY = QNameUtil.asArray(XSD_1999_DECIMAL);
    public static final QName XSD_1999_DOUBLE_ARRAY = QNameUtil.asArray(XSD_1999_DOUBLE);
    public static final QName XSD_1999_DURATION_ARRAY = QNameUtil.asArray(XSD_1999_DURATION);
    public static final QName XSD_1999_FLOAT_ARRAY = QNameUtil.asArray(XSD_1999_FLOAT);
    public static final QName XSD_1999_G_DAY_ARRAY = QNameUtil.asArray(XSD_1999_G_DAY);
    public static final QName XSD_1999_G_MONTH_ARRAY = QNameUtil.asArray(XSD_1999_G_MONTH);
    public static final QName XSD_1999_G_MONTH_DAY_ARRAY = QNameUtil.asArray(XSD_1999_G_MONTH_DAY);
    public static final QName XSD_1999_G_YEAR_ARRAY = QNameUtil.asArray(XSD_1999_G_YEAR);
    public static final QName XSD_1999_G_YEAR_MONTH_ARRAY = QNameUtil.asArray(XSD_1999_G_YEAR_MONTH);
    public static final QName XSD_1999_HEXBINARY_ARRAY = QNameUtil.asArray(XSD_1999_HEXBINARY);
    public static final QName XSD_1999_ID_ARRAY = QNameUtil.asArray(XSD_1999_ID);
    public static final QName XSD_1999_INT_ARRAY = QNameUtil.asArray(XSD_1999_INT);
    public static final QName XSD_1999_INTEGER_ARRAY = QNameUtil.asArray(XSD_1999_INTEGER);
    public static final QName XSD_1999_LANGUAGE_ARRAY = QNameUtil.asArray(XSD_1999_LANGUAGE);
    public static final QName XSD_1999_LONG_ARRAY = QNameUtil.asArray(XSD_1999_LONG);
    public static final QName XSD_1999_NAME_ARRAY = QNameUtil.asArray(XSD_1999_NAME);
    public static final QName XSD_1999_NCNAME_ARRAY = QNameUtil.asArray(XSD_1999_NCNAME);
    public static final QName XSD_1999_NEGATIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_1999_NEGATIVE_INTEGER);
    public static final QName XSD_1999_NMTOKEN_ARRAY = QNameUtil.asArray(XSD_1999_NMTOKEN);
    public static final QName XSD_1999_NMTOKENS_ARRAY = QNameUtil.asArray(XSD_1999_NMTOKENS);
    public static final QName XSD_1999_NONNEGATIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_1999_NONNEGATIVE_INTEGER);
    public static final QName XSD_1999_NONPOSITIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_1999_NONPOSITIVE_INTEGER);
    public static final QName XSD_1999_NORMALIZED_STRING_ARRAY = QNameUtil.asArray(XSD_1999_NORMALIZED_STRING);
    /**
     * Derived from ur-type, so its local part follows that name rather than anyType.
     */
    public static final QName XSD_1999_OBJECT_ARRAY = QNameUtil.asArray(XSD_1999_OBJECT);
    public static final QName XSD_1999_POSITIVE_INTEGER_ARRAY = QNameUtil.asArray(XSD_1999_POSITIVE_INTEGER);
    public static final QName XSD_1999_QNAME_ARRAY = QNameUtil.asArray(XSD_1999_QNAME);
    public static final QName XSD_1999_SHORT_ARRAY = QNameUtil.asArray(XSD_1999_SHORT);
    public static final QName XSD_1999_STRING_ARRAY = QNameUtil.asArray(XSD_1999_STRING);
    public static final QName XSD_1999_TIME_ARRAY = QNameUtil.asArray(XSD_1999_TIME);
    public static final QName XSD_1999_TOKEN_ARRAY = QNameUtil.asArray(XSD_1999_TOKEN);
    public static final QName XSD_1999_UNSIGNED_BYTE_ARRAY = QNameUtil.asArray(XSD_1999_UNSIGNED_BYTE);
    public static final QName XSD_1999_UNSIGNED_INT_ARRAY = QNameUtil.asArray(XSD_1999_UNSIGNED_INT);
    public static final QName XSD_1999_UNSIGNED_LONG_ARRAY = QNameUtil.asArray(XSD_1999_UNSIGNED_LONG);
    public static final QName XSD_1999_UNSIGNED_SHORT_ARRAY = QNameUtil.asArray(XSD_1999_UNSIGNED_SHORT);

    /**
     * Opens ten simple types in the encoding namespace; base64 here is a different local part from
     * the schema's base64Binary, so SOAPENC_BASE64 and XSD_BASE64BINARY never compare equal even
     * apart from their namespaces.
     */
    public static final QName SOAPENC_BASE64 = new QName(NS_URI_SOAPENC, "base64");
    public static final QName SOAPENC_BOOLEAN = new QName(NS_URI_SOAPENC, "boolean");
    public static final QName SOAPENC_BYTE = new QName(NS_URI_SOAPENC, "byte");
    public static final QName SOAPENC_DECIMAL = new QName(NS_URI_SOAPENC, "decimal");
    public static final QName SOAPENC_DOUBLE = new QName(NS_URI_SOAPENC, "double");
    public static final QName SOAPENC_FLOAT = new QName(NS_URI_SOAPENC, "float");
    public static final QName SOAPENC_INT = new QName(NS_URI_SOAPENC, "int");
    public static final QName SOAPENC_LONG = new QName(NS_URI_SOAPENC, "long");
    public static final QName SOAPENC_SHORT = new QName(NS_URI_SOAPENC, "short");
    public static final QName SOAPENC_STRING = new QName(NS_URI_SOAPENC, "string");

    /**
     * One array name per encoding type, ten in all, built from the bases above and so kept in the
     * encoding namespace; none of them equals SOAPENC_ARRAY, which names the generic array type
     * itself.
     */
    public static final QName SOAPENC_BASE64_ARRAY = QNameUtil.asArray(SOAPENC_BASE64);
    public static final QName SOAPENC_BOOLEAN_ARRAY = QNameUtil.asArray(SOAPENC_BOOLEAN);
    public static final QName SOAPENC_BYTE_ARRAY = QNameUtil.asArray(SOAPENC_BYTE);
    public static final QName SOAPENC_DECIMAL_ARRAY = QNameUtil.asArray(SOAPENC_DECIMAL);
    public static final QName SOAPENC_DOUBLE_ARRAY = QNameUtil.asArray(SOAPENC_DOUBLE);
    public static final QName SOAPENC_FLOAT_ARRAY = QNameUtil.asArray(SOAPENC_FLOAT);
    public static final QName SOAPENC_INT_ARRAY = QNameUtil.asArray(SOAPENC_INT);
    public static final QName SOAPENC_LONG_ARRAY = QNameUtil.asArray(SOAPENC_LONG);
    public static final QName SOAPENC_SHORT_ARRAY = QNameUtil.asArray(SOAPENC_SHORT);
    /**
     * Any constant added must go below the fields it derives from; QName fields are not
     * compile-time constants, so unlike the NS_URI_ strings they are read from this class at run
     * time rather than copied into callers.
     */
    public static final QName SOAPENC_STRING_ARRAY = QNameUtil.asArray(SOAPENC_STRING);
}
