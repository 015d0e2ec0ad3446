/*
 * Checks that simple values survive the serializer side's type delegates (value to text) and the
 * deserializer side's handlers (text to value) for binary, boolean, dateTime, decimal and anyURI
 * types. It also checks that a null literal bean whose type carries an attribute is written as a
 * nil element.
 */
package com.obnefen.jaxrpc.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;
import com.obnefen.jaxrpc.encoding.serialization.JavaBeanLiteralSOAPSerializer;
import com.obnefen.jaxrpc.maps.JavaTypeAndSimpleTypeDelegateMapper;
import com.obnefen.jaxrpc.sample.Point;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.util.xml.XMLWriterImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.io.ByteArrayOutputStream;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Calendar;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * Simple values written the way the serializers write them (type delegates) and read back the way
 * the deserializers read them (handlers), for the XML types a Java interface does not produce.
 */
class SimpleTypeEncodingTest {

    static {
        // the handler table is filled by the first deserializer made
        new SimpleTypeSOAPDeserializer(String.class, Constants.XSD_STRING, true);
    }

    /**
     * Picks the delegate for the Java and XML type pair and turns the value into lexical text with
     * getValueOf, then parses that text through read, so any mismatch between writer and reader
     * shows up as an unequal result.
     */
    Object roundTrip(Class javaType, QName xmlType, Object value) {
        String text = JavaTypeAndSimpleTypeDelegateMapper.getInstance().getTypeDelegate(javaType, xmlType).getValueOf(value);
        return read(xmlType, text);
    }

    @Test
    void binaryTypes() {
        // Every byte value from 0 to 255 appears once; the cast wraps 128..255 to -128..-1, so
        // negative bytes are covered in base64 and hex.
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertArrayEquals(data, (byte[]) roundTrip(byte[].class, Constants.XSD_BASE64BINARY, data));
        assertArrayEquals(data, (byte[]) roundTrip(byte[].class, Constants.SOAPENC_BASE64, data));
        assertArrayEquals(data, (byte[]) roundTrip(byte[].class, Constants.XSD_HEXBINARY, data));
        // Hex is written upper-case with two digits per byte: 15 gives 0F and (byte) 160 gives A0.
        assertEquals("0FA0", JavaTypeAndSimpleTypeDelegateMapper.getInstance()
            .getTypeDelegate(byte[].class, Constants.XSD_HEXBINARY).getValueOf(new byte[] { 15, (byte) 160 }));
        SimpleHandler hex = SimpleTypeSOAPDeserializer.getHandler(Constants.XSD_HEXBINARY);
        // Lower-case digits are read too and yield the same two bytes.
        hex.characters("0fa0".toCharArray(), null);
        assertArrayEquals(new byte[] { 15, (byte) 160 }, (byte[]) hex.getDeserializedValue());
        // Three digits cannot form whole bytes, so the handler rejects the text.
        assertThrows(IllegalArgumentException.class, () -> hex.characters("0fa".toCharArray(), null));
    }

    /**
     * Hands the whole text to the handler in a single characters call, then takes the parsed
     * value.
     */
    Object read(QName xmlType, String text) {
        SimpleHandler handler = SimpleTypeSOAPDeserializer.getHandler(xmlType);
        handler.characters(text.toCharArray(), null);
        return handler.getDeserializedValue();
    }

    /** The schema's other boolean forms, which other toolkits write. */
    @Test
    void booleanDigits() {
        assertEquals(Boolean.TRUE, read(Constants.XSD_BOOLEAN, "1"));
        assertEquals(Boolean.FALSE, read(Constants.XSD_BOOLEAN, "0"));
    }

    @Test
    void dateTimeWithOffsetAndNoFraction() {
        // The expected instant is fixed, so the +02:00 offset has to be applied while parsing;
        // reading the time as local would give another value.
        assertEquals(1100000000000L,
            ((Calendar) read(Constants.XSD_DATETIME, "2004-11-09T13:33:20+02:00")).getTimeInMillis());
    }

    @Test
    void otherTypes() {
        // A negative value with leading zeros in its fraction checks sign and scale, since
        // BigDecimal equality compares scale as well.
        assertEquals(new BigDecimal("-0.0001"), roundTrip(BigDecimal.class, Constants.SOAPENC_DECIMAL, new BigDecimal("-0.0001")));
        assertEquals(URI.create("urn:x:y"), roundTrip(URI.class, Constants.XSD_ANYURI, URI.create("urn:x:y")));
    }

    /** A null literal bean whose type has an attribute is written as a bare nil element. */
    @Test
    void nullLiteralBeanWithAnAttribute() throws Exception {
        // Bean metadata for a Point in urn:calc whose label property is mapped as an xsd:string
        // attribute.
        JavaBeanClass point = TypeFactory.createJavaBean("Point", TypeFactory.createPackage("com.obnefen.jaxrpc.sample"), new QName("urn:calc", "Point"));
        point.addBeanAttributeField(TypeFactory.createParameter("label",
            TypeFactory.createClassType("String", TypeFactory.createPackage("java.lang"), Constants.XSD_STRING)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter xw = new XMLWriterImpl(out, "UTF-8", false);
        // Serializes NullValue instead of a Point under element p, using the metadata above.
        new JavaBeanLiteralSOAPSerializer(Point.class, point.getXmlType()).serialize("p", null, NullValue.getInstance(), xw, null, point);
        // Flushing before the stream is read makes sure all written output is in it.
        xw.flush();
        String xml = out.toString("UTF-8");
        // The nil marker must appear and the label attribute must not, as a null bean has no
        // attribute value; the XML is the failure message.
        assertTrue(xml.contains("nil=\"true\"") && !xml.contains("label"), xml);
    }
}
