/*
 * Exercises both directions of the tooling: the Calc and Chain interfaces are read into a WSDL
 * definition and written to a temporary file, and WSDL read back from a file is turned into Java
 * sources by the SEI and service writers. Generated sources are compiled with the system Java
 * compiler and loaded through a class loader over the output folder, so signatures are checked by
 * reflection rather than as text. In each test that emits, every generate call comes before the
 * emitter's emit, and the sources are read from disk only after that.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.impl.DefaultJavaWSDLMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultMethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultQNameWrapper;
import com.obnefen.eas.api.metamodel.impl.DefaultServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultServiceEndpointMethodMapping;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.WSDLDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.sample.Calc;
import com.obnefen.jaxrpc.sample.Chain;
import com.obnefen.jaxrpc.util.locator.FileLocator;
import com.obnefen.jaxrpc.wsdl.fromjava.generator.WSDL4JWriter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.FileEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceEndpointInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ws createwsdl and ws wsdl2java: a Remote interface is turned into WSDL, and that WSDL back into
 * Java sources, which must compile to the same operations.
 */
class JavaWSDLJavaTest {

    /**
     * JUnit gives each test a fresh temporary folder, so the fixed names Calc.wsdl and gen never
     * clash between tests.
     */
    @TempDir
    Path dir;

    /**
     * The target namespace is the one the tests map to a Java package, and the location is the
     * address checked on the port after reading back.
     */
    static WSDLConfigData calcConfig() {
        WSDLConfigData config = new WSDLConfigData();
        config.setTargetNamespace("urn:calc");
        config.setLocation("http://127.0.0.1:8080/calc/Calc");
        return config;
    }

    /** Compiles the Java sources under out into out, with the extra javac arguments first. */
    static int javac(File out, String... extra) throws Exception {
        // The output folder serves both as javac's class destination and as the place its sources
        // are found.
        List args = new ArrayList(List.of("-d", out.getPath()));
        args.addAll(List.of(extra));
        try (Stream<Path> files = Files.walk(out.toPath())) {
            // Every .java file under out, at any depth, is passed by path, so the package folders
            // the emitter writes are picked up without naming them.
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // Null streams make the compiler use standard input, output and error; the result is its
        // exit code, 0 when everything compiles.
        return ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0]));
    }

    @Test
    void interfaceToWSDLAndBackToJava() throws Exception {
        WSDLConfigData config = calcConfig();
        // Reads the Calc interface by reflection into a WSDL model, using the namespace and
        // address from calcConfig.
        WSDLDefinition definition = new DefaultServiceEndpointInterfaceReader().parseClass(Calc.class, config);
        File wsdl = dir.resolve("Calc.wsdl").toFile();
        new WSDL4JWriter(definition, wsdl).generate();

        // Reading the written file back proves the writer's output parses; the checks that follow
        // confirm the service name and that the port kept the configured address.
        WSDLDefinition read = new WSDL4JReader().readFile(new FileLocator(wsdl));
        assertEquals(new QName("urn:calc", "CalcService"), read.getServices()[0].getQName());
        assertEquals("http://127.0.0.1:8080/calc/Calc", read.findWSDLPort("Calc").getSOAPAddress().getLocation());

        File out = dir.resolve("gen").toFile();
        Map ns2Pkg = new HashMap();
        ns2Pkg.put("urn:calc", "gen.calc");
        Emitter emitter = new FileEmitter(out);
        // The data layer shares this types mapper, and the checks below expect Point and Values to
        // come out in gen.calc, the package mapped from urn:calc.
        TypesMapper typesMapper = new TypesMapper(emitter, read, ns2Pkg, read.getTypeRepository(), null);
        DataLayerFactory factory = new WSDLDataLayerFactory(read, ns2Pkg, typesMapper);
        new ServiceEndpointInterfaceWriter(emitter, factory).generate();
        new ServiceInterfaceWriter(emitter, factory, false).generate();
        // Only after emit are the generated sources compiled from out.
        emitter.emit();

        // Locates the jar or folder holding the JAX-RPC Service class and puts it on javac's
        // classpath, because the generated service type extends that API.
        String api = new File(javax.xml.rpc.Service.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, javac(out, "-cp", api));

        // The test's own class loader is the parent, so RemoteException and the JAX-RPC types
        // resolve to the same classes as here, and the type comparisons can match.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader())) {
            Class sei = loader.loadClass("gen.calc.Calc");
            Class point = loader.loadClass("gen.calc.Point");
            Class values = loader.loadClass("gen.calc.Values");
            assertEquals(int.class, sei.getMethod("add", int.class, int.class).getReturnType());
            assertEquals(String.class, sei.getMethod("echo", String.class).getReturnType());
            assertEquals(point, sei.getMethod("move", point, int.class).getReturnType());
            assertEquals(int[].class, sei.getMethod("twice", int[].class).getReturnType());
            assertEquals(void.class, sei.getMethod("fail", String.class).getReturnType());
            // Every operation must declare RemoteException and nothing else; the method name is
            // the failure message.
            for (Method m : sei.getMethods())
                assertEquals(List.of(RemoteException.class), List.of(m.getExceptionTypes()), m.getName());
            assertEquals(String.class, point.getMethod("getLabel").getReturnType());
            // Values properties come back as Calendar, BigDecimal and a primitive boolean whose
            // getter is named isFlag.
            assertEquals(Calendar.class, values.getMethod("getWhen").getReturnType());
            assertEquals(BigDecimal.class, values.getMethod("getAmount").getReturnType());
            assertEquals(boolean.class, values.getMethod("isFlag").getReturnType());
            Class service = loader.loadClass("gen.calc.CalcService");
            assertTrue(javax.xml.rpc.Service.class.isAssignableFrom(service));
            assertNotNull(service.getMethod("getCalc"));
        }
    }

    /**
     * A mapping file whose method-param-parts-mappings leave out the optional wsdl-message-mapping:
     * the SEI still gets the mapped method, with parameters named param0, param1.
     */
    @Test
    void mappedParametersWithoutAMessageMappingToJava() throws Exception {
        WSDLConfigData config = calcConfig();
        File wsdl = dir.resolve("Calc.wsdl").toFile();
        new WSDL4JWriter(new DefaultServiceEndpointInterfaceReader().parseClass(Calc.class, config), wsdl).generate();
        WSDLDefinition read = new WSDL4JReader().readFile(new FileLocator(wsdl));

        // This method mapping gets no wsdl-message-mapping, so the writer has no part names to
        // give the parameters.
        DefaultServiceEndpointMethodMapping add = new DefaultServiceEndpointMethodMapping();
        add.setJavaMethodName("add");
        add.setWsdlOperation("add");
        // One entry per argument, at positions 0 and 1 and both int; the position is set as a
        // string, as a mapping file holds it.
        for (int i = 0; i < 2; i++) {
            DefaultMethodParamPartsMapping param = new DefaultMethodParamPartsMapping();
            param.setParamPosition(String.valueOf(i));
            param.setParamType("int");
            add.addMethodParamPartsMapping(param);
        }
        // Ties the Java interface gen.calc.Calc to port type {urn:calc}Calc and carries the add
        // mapping.
        DefaultServiceEndpointInterfaceMapping seiMapping = new DefaultServiceEndpointInterfaceMapping();
        seiMapping.setServiceEndpointInterface("gen.calc.Calc");
        DefaultQNameWrapper portType = new DefaultQNameWrapper();
        portType.putQName(new QName("urn:calc", "Calc"));
        seiMapping.setWsdlPortType(portType);
        seiMapping.addServiceEndpointMethodMapping(add);
        DefaultJavaWSDLMapping mapping = new DefaultJavaWSDLMapping();
        mapping.addServiceEndpointInterfaceMapping(seiMapping);

        File out = dir.resolve("gen").toFile();
        Map ns2Pkg = new HashMap();
        ns2Pkg.put("urn:calc", "gen.calc");
        Emitter emitter = new FileEmitter(out);
        // With a mapping given, the data layer comes from getDataLayerFactoryForSEI instead of
        // WSDLDataLayerFactory, and only the SEI is emitted here.
        new ServiceEndpointInterfaceWriter(emitter, DataLayerFactory.getDataLayerFactoryForSEI(read, mapping, ns2Pkg, emitter)).generate();
        emitter.emit();

        String source = new String(Files.readAllBytes(new File(out, "gen/calc/Calc.java").toPath()), "UTF-8");
        // Runs of whitespace are collapsed to one space, so the check holds however the writer
        // breaks or indents the declaration; the full source is the failure message.
        assertTrue(source.replaceAll("\\s+", " ").contains("int add(int param0, int param1)"), source);
    }

    /**
     * A bean with a property of its own type (a linked node) gets one complex type that refers to
     * itself, also from a reader that has already read another interface.
     */
    @Test
    void aBeanOfItsOwnTypeFromAReaderUsedBefore() throws Exception {
        WSDLConfigData config = calcConfig();
        // The same reader reads Calc first and Chain second, and only the Chain result is written,
        // so whatever the first read leaves behind must not alter Chain's types.
        DefaultServiceEndpointInterfaceReader reader = new DefaultServiceEndpointInterfaceReader();
        reader.parseClass(Calc.class, config);
        File wsdl = dir.resolve("Chain.wsdl").toFile();
        new WSDL4JWriter(reader.parseClass(Chain.class, config), wsdl).generate();

        String text = new String(Files.readAllBytes(wsdl.toPath()), "UTF-8");
        // Matching exact text needs the writer to put no whitespace between these tags; the
        // element next must refer back to tns:Node.
        assertTrue(text.contains("<complexType name=\"Node\"><sequence><element name=\"next\" type=\"tns:Node\"/>"), text);
    }

    @Test
    void decimalEnumerationToJava() throws Exception {
        File wsdl = dir.resolve("Rates.wsdl").toFile();
        // A hand-written rpc/literal WSDL whose one operation takes and returns Rate, a simple
        // type restricting xsd:decimal to 0.1 and 2.5, so the generator has to emit an enumeration
        // class over BigDecimal values.
        Files.write(wsdl.toPath(), ("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:rates\" targetNamespace=\"urn:rates\">"
            + "<wsdl:types><xsd:schema targetNamespace=\"urn:rates\"><xsd:simpleType name=\"Rate\"><xsd:restriction base=\"xsd:decimal\">"
            + "<xsd:enumeration value=\"0.1\"/><xsd:enumeration value=\"2.5\"/></xsd:restriction></xsd:simpleType></xsd:schema></wsdl:types>"
            + "<wsdl:message name=\"rateRequest\"><wsdl:part name=\"in0\" type=\"tns:Rate\"/></wsdl:message>"
            + "<wsdl:message name=\"rateResponse\"><wsdl:part name=\"return\" type=\"tns:Rate\"/></wsdl:message>"
            + "<wsdl:portType name=\"Rates\"><wsdl:operation name=\"rate\"><wsdl:input message=\"tns:rateRequest\"/>"
            + "<wsdl:output message=\"tns:rateResponse\"/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name=\"RatesBinding\" type=\"tns:Rates\"><wsdlsoap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<wsdl:operation name=\"rate\"><wsdlsoap:operation soapAction=\"\"/><wsdl:input><wsdlsoap:body use=\"literal\" namespace=\"urn:rates\"/></wsdl:input>"
            + "<wsdl:output><wsdlsoap:body use=\"literal\" namespace=\"urn:rates\"/></wsdl:output></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name=\"RatesService\"><wsdl:port name=\"Rates\" binding=\"tns:RatesBinding\">"
            + "<wsdlsoap:address location=\"http://127.0.0.1:8080/rates\"/></wsdl:port></wsdl:service></wsdl:definitions>").getBytes("UTF-8"));

        WSDLDefinition read = new WSDL4JReader().readFile(new FileLocator(wsdl));
        File out = dir.resolve("gen").toFile();
        Map ns2Pkg = new HashMap();
        ns2Pkg.put("urn:rates", "gen.rates");
        Emitter emitter = new FileEmitter(out);
        TypesMapper typesMapper = new TypesMapper(emitter, read, ns2Pkg, read.getTypeRepository(), null);
        new ServiceEndpointInterfaceWriter(emitter, new WSDLDataLayerFactory(read, ns2Pkg, typesMapper)).generate();
        emitter.emit();

        // The enumeration class compiles, and its constants hold the exact values.
        assertEquals(0, javac(out));
        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader())) {
            Class rate = loader.loadClass("gen.rates.Rate");
            // value1 is the static constant for the first listed value, 0.1.
            Object first = rate.getField("value1").get(null);
            // Because BigDecimal equality compares scale, the constant must hold 0.1 with scale 1
            // exactly; a value built through a double or padded with zeros would not be equal.
            assertEquals(new BigDecimal("0.1"), rate.getMethod("getValue").invoke(first));
            // fromValue must hand back that same constant for an equal BigDecimal.
            assertEquals(first, rate.getMethod("fromValue", BigDecimal.class).invoke(null, new BigDecimal("0.1")));
        }
    }
}
