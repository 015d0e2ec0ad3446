/*
 * Creates a named RMI state, beans, whose factory hands out the test's class loader, and routes a
 * local JDK HTTP server to the handler the state registers. It then checks two things. First,
 * UtilImpl must report the state's codebase for Node while the state is pushed. Second, a class
 * loader with no parent and no URLs must still obtain Node by loading it from that codebase. serve
 * adapts each HTTP exchange to the handler's HTTPRequest and HTTPResponse, and proxy builds the
 * dynamic proxies used throughout.
 */
package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.service.HTTPService;
import com.obnefen.eas.api.tcp.Endpoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A named RMI state serves its classes over HTTP through RMIClassProvider and announces them
 * under that codebase, and UtilImpl loads a class from it. The HTTP service and server are stand-ins: a proxy that keeps the
 * handler the state registers, and the JDK's HTTP server passing requests to it.
 */
class RMIClassProviderTest
{
    /**
     * Every proxy is defined in this test's class loader, which must be able to see the interface
     * type.
     */
    static Object proxy(Class type, InvocationHandler h)
    {
        return Proxy.newProxyInstance(RMIClassProviderTest.class.getClassLoader(), new Class[] { type }, h);
    }

    /**
     * Only the request path and the remote host are answered; every other request method returns
     * null.
     */
    static void serve(final HTTPHandler handler, final HttpExchange ex) throws IOException
    {
        HTTPRequest request = (HTTPRequest) proxy(HTTPRequest.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (m.getName().equals("getRequestURI"))
                    return ex.getRequestURI().getPath();
                return m.getName().equals("getRemoteHost") ? "127.0.0.1" : null;
            }
        });
        // Writes go straight to the exchange body, so the headers must already have been sent
        // through setContentLength or sendError.
        final OutputStream body = ex.getResponseBody();
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) throws IOException {
                body.write(b);
            }
            public void close() throws IOException {
                body.close();
            }
        };
        HTTPResponse response = (HTTPResponse) proxy(HTTPResponse.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) throws IOException {
                // A content length sends status 200 with that length; sendError sends its code
                // with -1, which the JDK server takes as no body.
                if (m.getName().equals("setContentLength"))
                    ex.sendResponseHeaders(200, ((Integer) args[0]).intValue());
                else if (m.getName().equals("sendError"))
                    ex.sendResponseHeaders(((Integer) args[0]).intValue(), -1);
                else if (m.getName().equals("getOutputStream"))
                    return out;
                return null;
            }
        });
        handler.service(request, response);
        // Closing the exchange ends the response even when the handler wrote nothing.
        ex.close();
    }

    @Test
    void namedStateServesItsClassesToACodebaseLoader() throws Exception
    {
        // The factory hands this loader to the state.
        final ClassLoader beans = getClass().getClassLoader();
        InvocationBlockFactory factory = new InvocationBlockFactory() {
            public Object getSelector(Class type, Method method) { return null; }
            public InvocationBlock createInvocationBlock(ObjectID id, Object method) { return null; }
            public ClassLoader getClassLoader() { return beans; }
            public ObjectID preinvoke(ObjectID id) { return id; }
            public boolean requiresTransaction(ObjectID id, Object spec) { return false; }
        };
        // Created through the implementation class directly; the cast relies on it returning an
        // RMIState.
        RMIState state = (RMIState) new PortableRemoteObjectExtImpl().createState(null, "beans", "realm", factory);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Filled by the HTTPService proxy when the state registers, and read by the server for
        // each request; a request arriving before registration would pass null.
        final HTTPHandler[] registered = new HTTPHandler[1];
        server.createContext("/", ex -> serve(registered[0], ex));
        server.start();
        try {
            // The endpoint reports the JDK server's address and port, so the codebase points at
            // that server; any other method answers false.
            final Endpoint endpoint = (Endpoint) proxy(Endpoint.class, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) throws Exception {
                    if (m.getName().equals("getLocalAddress"))
                        return InetAddress.getByName("127.0.0.1");
                    if (m.getName().equals("getPort"))
                        return Integer.valueOf(server.getAddress().getPort());
                    return Boolean.FALSE;
                }
            });
            state.registerHttpServer((HTTPService) proxy(HTTPService.class, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) {
                    // Only a registration under /beans with the RMI_CLASS_DOWNLOADING name is
                    // kept; getEndpoints returns the single endpoint.
                    if (m.getName().equals("addHTTPHandler") && args[0].equals("/beans") && args[1].equals("RMI_CLASS_DOWNLOADING"))
                        registered[0] = (HTTPHandler) args[2];
                    return m.getName().equals("getEndpoints") ? new Endpoint[] { endpoint } : null;
                }
            }), "RMI_CLASS_DOWNLOADING");
            // The expected codebase joins the server's address and port with the /beans path the
            // handler was registered under, plus a trailing slash.
            String codebase = "http://127.0.0.1:" + server.getAddress().getPort() + "/beans/";
            // getCodebase depends on the pushed state, so the state is pushed for the call and
            // popped in finally to leave the thread as it was.
            PortableRemoteObjectExt.pushState(state);
            try {
                assertEquals(codebase, new UtilImpl().getCodebase(Node.class));
            } finally {
                PortableRemoteObjectExt.popState();
            }

            // With no URLs and a null parent, this loader cannot find Node by itself, so the class
            // must arrive over HTTP.
            ClassLoader client = new URLClassLoader(new URL[0], null);
            Class c = new UtilImpl().loadClass(Node.class.getName(), codebase, client);
            assertEquals(Node.class.getName(), c.getName());
            // A different Class object shows that Node was defined anew from the codebase, not
            // taken from the test's own loader.
            assertNotSame(Node.class, c);
        } finally {
            server.stop(0);
        }
    }
}
