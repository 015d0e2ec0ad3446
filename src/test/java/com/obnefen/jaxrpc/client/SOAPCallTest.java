package com.obnefen.jaxrpc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.impl.DefaultJAXRPCHandler;
import com.obnefen.eas.api.metamodel.impl.DefaultJavaWSDLMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultPackageMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultPortComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultQNameWrapper;
import com.obnefen.eas.api.metamodel.impl.DefaultServletComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultServletReference;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.api.metamodel.impl.DefaultWebService;
import com.obnefen.eas.api.metamodel.impl.DefaultWebServiceReference;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.formatters.Java2SOAPResponseFormatter;
import com.obnefen.jaxrpc.formatters.SOAP2JavaRequestFormatter;
import com.obnefen.jaxrpc.metamodel.builder.DefaultServiceEndpointInterfaceReader;
import com.obnefen.jaxrpc.metamodel.builder.RunTimeModelBuilder;
import com.obnefen.jaxrpc.metamodel.builder.WSDLConfigData;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.sample.Calc;
import com.obnefen.jaxrpc.sample.Point;
import com.obnefen.jaxrpc.sample.Values;
import com.obnefen.jaxrpc.server.ServiceImplInvoker;
import com.obnefen.jaxrpc.wsdl.fromjava.generator.WSDL4JWriter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.RuntimeModelEmitter;
import com.obnefen.util.dir.Volume;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A call through a service-ref stub: the client serializes it, an endpoint on 127.0.0.1 runs the
 * server chain (request formatter, invoker, response formatter) on a WSDL built from Calc, and the
 * client deserializes the answer; in rpc/literal and rpc/encoded.
 */
class SOAPCallTest {

    /**
     * Root of the web application; writeWSDL puts the WSDL under it at the same relative path the
     * refs name.
     */
    @TempDir
    Path dir;

    /**
     * One server per test invocation; answerAt adds contexts to it.
     */
    HttpServer server;

    @AfterEach
    void stop() {
        if (server != null)
            server.stop(0);
    }

    @ParameterizedTest
    @ValueSource(strings = { "literal", "encoded" })
    void callThroughServiceRef(String use) throws Exception {
        // Port 0 picks a free port. The server must exist before writeWSDL, which puts its address
        // in the WSDL; startEndpoint starts it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        writeWSDL("http://127.0.0.1:" + server.getAddress().getPort() + "/calc", use);
        DefaultWebApplication webApp = new DefaultWebApplication();
        webApp.setRootDir(Volume.openVolume(dir.toFile(), null).getRootDir());
        DefaultJavaWSDLMapping mapping = new DefaultJavaWSDLMapping();
        DefaultPackageMapping packageMapping = new DefaultPackageMapping();
        // One mapping of urn:calc to the sample package, shared by the endpoint and every client
        // ref.
        packageMapping.setNamespaceURI("urn:calc");
        packageMapping.setPackageType("com.obnefen.jaxrpc.sample");
        mapping.addPackageMapping(packageMapping);
        startEndpoint(webApp, mapping);

        DefaultWebServiceReference ref = new DefaultWebServiceReference();
        ref.setWSDLFile("WEB-INF/wsdl/Calc.wsdl");
        ref.setJavaWSDLMapping(mapping);
        DefaultJAXRPCHandler handler = new DefaultJAXRPCHandler();
        handler.setName("count");
        handler.setHandlerClass(CountingHandler.class);
        ref.addJAXRPCHandler(handler);
        // The counters are static, so they are reset here for each parameterized run.
        CountingHandler.requests = CountingHandler.responses = 0;
        webApp.addWebServiceReference(ref);
        WSDLDefinition model = RunTimeModelBuilder.createRuntimeModel(ref);
        // The generated service class (ws generatestubs) extends WSService, which serves the
        // javax.xml.rpc.Service methods.
        assertEquals("com.obnefen.jaxrpc.sample.CalcServiceImpl", ref.getServiceInterfaceImpl());
        WSService service = new WSService();
        service.setMetaModel(model);
        service.setWebServiceRef(ref);
        Calc calc = (Calc) service.getPort(Calc.class);

        // Each call goes through the /calc endpoint named in the WSDL.
        assertEquals(5, calc.add(2, 3));
        assertEquals("a <b> & \"c\"", calc.echo("a <b> & \"c\""));
        Point p = new Point();
        p.setX(4);
        p.setLabel("pt");
        Point moved = calc.move(p, 3);
        assertEquals(7, moved.getX());
        assertEquals("pt", moved.getLabel());
        assertArrayEquals(new int[] { 2, 4, 6 }, calc.twice(new int[] { 1, 2, 3 }));

        Values v = new Values();
        v.setFlag(true);
        v.setCount(1L << 40);
        v.setRatio(0.25);
        v.setAmount(new BigDecimal("1234.5678"));
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        when.setTimeInMillis(1100000000000L);
        v.setWhen(when);
        Values back = calc.values(v);
        assertTrue(back.isFlag());
        assertEquals(1L << 40, back.getCount());
        assertEquals(0.25, back.getRatio());
        assertEquals(new BigDecimal("1234.5678"), back.getAmount());
        assertEquals(1100000000000L, back.getWhen().getTimeInMillis());
        assertEquals(null, back.getText());

        // fail answers with a fault whose message carries its argument.
        RemoteException fault = assertThrows(RemoteException.class, () -> calc.fail("no such thing"));
        assertTrue(fault.getMessage().contains("no such thing"), fault.getMessage());
        // The service-ref's JAX-RPC handler ran on the SOAP message of each call and answer.
        assertEquals(6, CountingHandler.requests);
        assertEquals(5, CountingHandler.responses);
        // Text outside Latin-1 keeps its characters on the way.
        assertEquals("Gr\u00fc\u00dfe \u20ac", calc.echo("Gr\u00fc\u00dfe \u20ac"));

        // A fault without the optional detail element reaches the caller as well.
        answerAt(calc, "/plainfault", 500, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>out of order</faultstring></soapenv:Fault>"
            + "</soapenv:Body></soapenv:Envelope>");
        // The stub now points at /plainfault, whose HTTP 500 answer has faultcode and faultstring
        // but no detail.
        RemoteException plain = assertThrows(RemoteException.class, () -> calc.add(1, 1));
        assertTrue(plain.getMessage().contains("out of order"), plain.getMessage());
        // An answer cut off in the middle is an error, not an empty result (a service-ref
        // without handlers, so the response formatter is the first to read it).
        Calc bareCalc = port(webApp, mapping, null);
        answerAt(bareCalc, "/cut", 200, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<ns0:echoResponse xmlns:ns0=\"urn:calc\">");
        // The canned answer stops after the echoResponse start tag, with its envelope never
        // closed.
        assertThrows(RemoteException.class, () -> bareCalc.echo("ab"));
        // A handler of the service-ref that cannot start stops the call instead of being left out.
        Calc guarded = port(webApp, mapping, FailingHandler.class);
        RemoteException unstarted = assertThrows(RemoteException.class, () -> guarded.add(1, 2));
        assertTrue(String.valueOf(unstarted.getCause()).contains("Could not initialize the handler"), String.valueOf(unstarted.getCause()));

        // A type prefix resolves to the declaration in scope: an inner redeclaration counts, one
        // on an element already closed does not.
        if (use.equals("encoded")) {
            // Every answer below binds t to urn:other and xsd to XML Schema on the envelope.
            String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns0=\"urn:calc\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:other\">";
            // In the first answer, return rebinds t to XML Schema, so t:int reads as an int, 5. In
            // the second, the header element rebinds xsd, but that element is closed before Body,
            // so xsd:int on return is still XML Schema, 6.
            answerAt(calc, "/scoped", 200,
                envelope + "<SOAP-ENV:Body><ns0:addResponse SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<return xmlns:t=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"t:int\">5</return></ns0:addResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>",
                envelope + "<SOAP-ENV:Header><ns0:note xmlns:xsd=\"urn:other\"/></SOAP-ENV:Header>"
                    + "<SOAP-ENV:Body><ns0:addResponse SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<return xsi:type=\"xsd:int\">6</return></ns0:addResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            // The results come from the canned answers in order, not from the arguments: the first
            // call gets 5 and the second 6.
            assertEquals(5, calc.add(2, 3));
            assertEquals(6, calc.add(2, 4));
        }
    }

    /** A service-interface method that the service class does not declare is an error, not a null port. */
    @Test
    void serviceMethodMissingFromTheServiceClass() {
        DefaultWebServiceReference ref = new DefaultWebServiceReference();
        ref.setServiceInterfaceImpl(WSService.class.getName());
        CalcService service = (CalcService) Proxy.newProxyInstance(CalcService.class.getClassLoader(),
            new Class[] { CalcService.class }, new ServiceInvocationHandler(null, CalcService.class.getName(), ref));
        assertThrows(IllegalStateException.class, () -> service.getCalcPort());
    }

    /**
     * A service interface with one port getter, used only through the proxy above.
     */
    public interface CalcService extends Service {
        Calc getCalcPort() throws ServiceException;
    }

    /**
     * The counters are static because the ref names only the handler class, so the test holds no
     * instance.
     */
    public static class CountingHandler extends GenericHandler {
        static int requests, responses;

        public QName[] getHeaders() {
            return new QName[0];
        }

        /**
         * Reading the envelope body makes the handler parse the request. A SOAPException is
         * rethrown unchecked since this method declares none. Returning true lets the call go on.
         */
        public boolean handleRequest(MessageContext context) {
            requests++;
            try {
                ((SOAPMessageContext) context).getMessage().getSOAPPart().getEnvelope().getBody();
            } catch (SOAPException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        public boolean handleResponse(MessageContext context) {
            responses++;
            return true;
        }
    }

    /**
     * Its init throws, so no instance can be made ready for a call.
     */
    public static class FailingHandler extends GenericHandler {
        public QName[] getHeaders() {
            return new QName[0];
        }

        public void init(HandlerInfo config) {
            throw new JAXRPCException("no configuration");
        }
    }

    /**
     * The port of one more service-ref on the WSDL, with a handler of the given class, or none.
     */
    static Calc port(DefaultWebApplication webApp, DefaultJavaWSDLMapping mapping, Class handlerClass) throws Exception {
        DefaultWebServiceReference ref = new DefaultWebServiceReference();
        ref.setWSDLFile("WEB-INF/wsdl/Calc.wsdl");
        ref.setJavaWSDLMapping(mapping);
        if (handlerClass != null) {
            DefaultJAXRPCHandler handler = new DefaultJAXRPCHandler();
            handler.setName(handlerClass.getSimpleName());
            handler.setHandlerClass(handlerClass);
            ref.addJAXRPCHandler(handler);
        }
        webApp.addWebServiceReference(ref);
        WSService service = new WSService();
        service.setMetaModel(RunTimeModelBuilder.createRuntimeModel(ref));
        service.setWebServiceRef(ref);
        return (Calc) service.getPort(Calc.class);
    }

    /**
     * The WSDL is generated from Calc, then every use="literal" is replaced by the requested use.
     * For "literal" the text is unchanged.
     */
    void writeWSDL(String address, String use) throws Exception {
        WSDLConfigData config = new WSDLConfigData();
        config.setTargetNamespace("urn:calc");
        config.setLocation(address);
        WSDLDefinition definition = new DefaultServiceEndpointInterfaceReader().parseClass(Calc.class, config);
        File wsdl = dir.resolve("WEB-INF/wsdl/Calc.wsdl").toFile();
        wsdl.getParentFile().mkdirs();
        new WSDL4JWriter(definition, wsdl).generate();
        String text = new String(Files.readAllBytes(wsdl.toPath()), "UTF-8");
        Files.write(wsdl.toPath(), text.replace("use=\"literal\"", "use=\"" + use + "\"").getBytes("UTF-8"));
    }

    /**
     * The port the way the deployment model describes it, answered like the JAX-RPC servlet does.
     */
    void startEndpoint(DefaultWebApplication webApp, DefaultJavaWSDLMapping mapping) {
        DefaultServletComponent servlet = new DefaultServletComponent();
        servlet.setName("CalcServlet");
        servlet.setClassname("com.obnefen.jaxrpc.sample.CalcImpl");
        webApp.addModelElement(servlet);
        DefaultWebService webService = new DefaultWebService();
        webService.setWSDLFile("WEB-INF/wsdl/Calc.wsdl");
        webService.setJavaWSDLMapping(mapping);
        DefaultPortComponent port = new DefaultPortComponent();
        DefaultQNameWrapper portName = new DefaultQNameWrapper();
        portName.putQName(new QName("urn:calc", "Calc"));
        port.setWSDLPort(portName);
        DefaultServletReference servletRef = new DefaultServletReference();
        servletRef.setServletName("CalcServlet");
        port.setServiceImplBeanRef(servletRef);
        webService.addPortComponent(port);
        webApp.addModelElement(webService);
        WSDLDefinition model = RunTimeModelBuilder.createRuntimeModel(webService);
        DataLayerFactory dataLayers = DataLayerFactory.getDataLayerFactoryForSEI(model, mapping, mapping.getNamespace2PackageMap(), new RuntimeModelEmitter());

        // The invoker is skipped when the request formatter recorded an operationException. The
        // response formatter runs either way, and an exception turns the status into 500.
        server.createContext("/calc", (HttpExchange exchange) -> {
            Message message = new Message();
            message.put("requestInputStream", exchange.getRequestBody());
            message.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            message.put("soapAction", "");
            message.put("webAppMetaModel", webApp);
            message.put("wsdlMetaModel", model);
            message.put("dataLayerFactory", dataLayers);
            message.put("portComponent", port);
            new SOAP2JavaRequestFormatter().handleMessage(message);
            if (message.get("operationException") == null)
                new ServiceImplInvoker().handleMessage(message);
            new Java2SOAPResponseFormatter().handleMessage(message);
            respond(exchange, message.get("operationException") == null ? 200 : 500, (byte[]) message.get("soapResponse"));
        });
        server.start();
    }

    /**
     * Answers the calls that reach path with the given SOAP messages in turn, with the given HTTP
     * status, and points the port at it.
     */
    void answerAt(Object port, String path, int status, String... answers) {
        // The counter sits in an array because the lambda needs an effectively final variable. The
        // n-th call gets answers[n-1]; a call past the last answer makes the handler throw.
        int[] answered = { 0 };
        server.createContext(path, (HttpExchange exchange) -> {
            // The request body is drained before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            respond(exchange, status, answers[answered[0]++].getBytes("UTF-8"));
        });
        ((Stub) port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * Sends a UTF-8 XML body with its exact length as the content length; close completes the
     * exchange.
     */
    static void respond(HttpExchange exchange, int status, byte[] response) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
