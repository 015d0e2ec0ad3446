/*
 * Adds both interceptors in pre_init and rethrows a DuplicateName as INTERNAL. The two
 * interceptors use the same CONTEXT_ID. The client tags each request with "from client " plus the
 * operation, and the server reads that text and replies with "server saw <op>: <text>". The client
 * then appends the reply's text, or the exception id, to the static seen list for the tests to
 * inspect. seen is synchronized because interceptors may run on ORB threads other than the test
 * thread.
 */
package dk.allavan.corba;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Registers two interceptors: the client one sends a service context with each request and
 * records the context the server sends back; the server one answers what it saw of the request
 * and its context in a reply context, and refuses the operation "refuse" with NO_PERMISSION.
 */
public class EchoInitializer extends LocalObject implements ORBInitializer
{
    /**
     * The service context id used in both directions; the client and the server must agree on it.
     */
    static final int CONTEXT_ID = 0x4f424e01;
    /**
     * Shared by every ORB in the VM that uses this initializer and never cleared here, so a reader
     * also sees entries from earlier calls.
     */
    static final List seen = Collections.synchronizedList(new ArrayList());

    public void pre_init(ORBInitInfo info)
    {
        try {
            info.add_client_request_interceptor(new Client());
            info.add_server_request_interceptor(new Server());
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName ex) {
            throw new org.omg.CORBA.INTERNAL(ex.toString());
        }
    }

    public void post_init(ORBInitInfo info)
    {
    }

    static class Client extends LocalObject implements ClientRequestInterceptor
    {
        public String name() { return "echo-client"; }
        public void destroy() {}

        public void send_request(ClientRequestInfo ri)
        {
            // With false, adding a context whose id was already added raises an error instead of
            // replacing it.
            ri.add_request_service_context(new ServiceContext(CONTEXT_ID, ("from client " + ri.operation()).getBytes()), false);
        }

        public void send_poll(ClientRequestInfo ri) {}

        public void receive_reply(ClientRequestInfo ri)
        {
            // get_reply_service_context raises BAD_PARAM if the reply carries no context with this
            // id.
            seen.add(new String(ri.get_reply_service_context(CONTEXT_ID).context_data));
        }

        public void receive_exception(ClientRequestInfo ri)
        {
            // A refused call ends up here and records the repository id of the system exception.
            seen.add("exception " + ri.received_exception_id());
        }

        public void receive_other(ClientRequestInfo ri) {}
    }

    static class Server extends LocalObject implements ServerRequestInterceptor
    {
        public String name() { return "echo-server"; }
        public void destroy() {}

        public void receive_request_service_contexts(ServerRequestInfo ri)
        {
            // Checked before the context is read, so the call is refused before the operation
            // runs; COMPLETED_NO tells the client that nothing was done.
            if (ri.operation().equals("refuse"))
                throw new org.omg.CORBA.NO_PERMISSION("refused", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            String text = new String(ri.get_request_service_context(CONTEXT_ID).context_data);
            ri.add_reply_service_context(new ServiceContext(CONTEXT_ID, ("server saw " + ri.operation() + ": " + text).getBytes()), false);
        }

        public void receive_request(ServerRequestInfo ri) {}
        public void send_reply(ServerRequestInfo ri) {}
        public void send_exception(ServerRequestInfo ri) {}
        public void send_other(ServerRequestInfo ri) {}
    }
}
