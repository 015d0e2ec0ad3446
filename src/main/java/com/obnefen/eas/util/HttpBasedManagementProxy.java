/*
 * Implements the J2EE Management interface on the client by sending invoke calls as HTTP POSTs to
 * /mejb/invoke. The ObjectName, operation name and signature go in the query string, the parameter
 * array is Java-serialized into a chunked body, and the reply is deserialized through
 * RESULT_FILTER. Credentials are sent with preemptive basic authentication; missing ones come from
 * EASLoginUtil and then from a console prompt, and a 401 reply clears them so the next try
 * prompts. All instances share one static HttpClient allowing one connection per host.
 */
package com.obnefen.eas.util;

import com.obnefen.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;

// Management proxy that invokes MBean operations on the server over HTTP
public class HttpBasedManagementProxy implements Management {

    private static final Category log = Category.getInstance(HttpBasedManagementProxy.class);
    /**
     * Attempts per invoke; invoke adds one more when it first had to fetch stored credentials.
     */
    private static int MAX_LOGIN_TRIES = 3;
    // What a result or an exception from the server is made of: classes of the Java platform and the server
    static final ObjectInputFilter RESULT_FILTER = ObjectInputFilter.Config.createFilter(
            "java.**;javax.**;org.omg.**;org.w3c.**;org.xml.**;com.obnefen.**;dk.allavan.**;!*");

    /**
     * invoke may replace username and password (from EASLoginUtil, the prompt, or null after a
     * 401), and the change lasts for later calls on this instance.
     */
    String host;
    int port;
    String username;
    String password;

    /**
     * Shared by every instance and thread; configured once in the static block.
     */
    private static HttpClient client;
    private static MultiThreadedHttpConnectionManager connectionManager;

    static {
        connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
        // One connection per host, so concurrent invokes to the same server take turns on it.
        httpParams.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, 1);
        connectionManager.setParams(httpParams);
        client = new HttpClient(connectionManager);
        // Sends the basic credentials with the first request instead of waiting for a 401
        // challenge.
        client.getParams().setAuthenticationPreemptive(true);
    }

    public HttpBasedManagementProxy(String host, int port,
            String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    // These methods are not supported
    public Set queryNames(ObjectName name, QueryExp query)
            throws RemoteException {
        return null;
    }

    public boolean isRegistered(ObjectName name)
            throws RemoteException {
        return false;
    }

    public Integer getMBeanCount() throws RemoteException {
        return null;
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws IntrospectionException, InstanceNotFoundException,
            ReflectionException, RemoteException {
        return null;
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException,
            RemoteException {
        return null;
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException,
            ReflectionException, RemoteException {
        return null;
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException,
            AttributeNotFoundException,
            InvalidAttributeValueException,
            MBeanException,
            ReflectionException, RemoteException {
    }

    public AttributeList setAttributes(ObjectName name,
            AttributeList attributes) throws InstanceNotFoundException,
            ReflectionException, RemoteException {
        return null;
    }

    /**
     * Output stream that only counts the bytes written to it.
     */
    private static class StreamLengthMeasurer
            extends OutputStream {

        StreamLengthMeasurer() {
        }
        /**
         * Running total of bytes written; the bytes themselves are discarded.
         */
        public long length = 0;

        public void write(int b)
                throws IOException {
            this.length += 1;
        }

        /**
         * Counts the whole array, while the three-argument form counts only len bytes.
         */
        public void write(byte[] bytes)
                throws IOException {
            this.length += bytes.length;
        }

        public void write(byte[] bytes, int offset, int len)
                throws IOException {
            this.length += len;
        }
    }

    // Serializes the parameters into the request body; the length is not known in advance
    private static class WriteObjectRequestEntity implements RequestEntity {

        private final Object[] params;

        public WriteObjectRequestEntity(Object[] params) throws IOException {
            this.params = params;
        }

        /**
         * Repeatable because writeRequest serializes the parameters afresh on each call, so the
         * body can be sent again.
         */
        public boolean isRepeatable() {
            return true;
        }

        /**
         * No length is computed in advance; invoke posts this entity chunked.
         */
        public long getContentLength() {
            throw new UnsupportedOperationException();
        }

        public String getContentType() {
            return "x-java-serialized-object";
        }

        public void writeRequest(OutputStream outputstream)
                throws IOException {
            // The whole parameter array is written as one serialized object, with a fresh stream
            // header each time.
            new ObjectOutputStream(outputstream).writeObject(params);
        }
    }

    // Invoke the operation on the server over http, passing username and password
    // with basic authentication.
    public Object invoke(ObjectName objectName, String operationName,
            Object[] params, String[] signature)
            throws InstanceNotFoundException,
            MBeanException,
            ReflectionException {

        // Create the url 
        StringBuffer sb = new StringBuffer("http://");
        sb.append(host + ":" + port);
        sb.append("/mejb/invoke?");
        sb.append("objectName=");
        sb.append(URLEncoder.encode(objectName.toString(), StandardCharsets.UTF_8));
        sb.append("&operationName=");
        sb.append(URLEncoder.encode(operationName, StandardCharsets.UTF_8));
        sb.append("");
        // Each signature entry adds a repeated signature parameter, in order; ObjectName
        // "d:type=X", operation "start" and signature {"java.lang.String"} give
        // objectName=d%3Atype%3DX&operationName=start&signature=java.lang.String. signature must
        // be non-null.
        for (int i = 0; i < signature.length; i++) {
            sb.append("&signature=");
            sb.append(URLEncoder.encode(signature[i], StandardCharsets.UTF_8));
            sb.append("");
        }

        String url = sb.toString();



        Category cat = Category.getRoot();
        // A do-nothing appender is attached to the root category for the length of this call; the
        // outer finally removes it on every exit path, thrown exceptions included.
        Appender logAppender = new AppenderSkeleton() {
            public void append(LoggingEvent event) {
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        cat.addAppender(logAppender);

        /*
         * Make this as robust as possible, but don't get caught in an infinite
         * loop
         */
        boolean failSilently = false;
        int maxTries = MAX_LOGIN_TRIES;
        // failSilently keeps a 401 on the stored values from being logged, and the extra try pays
        // for that attempt, so three prompted attempts can still follow.
        if (username == null || password == null) {
            EASLoginUtil.UserAndPassword up =
                    EASLoginUtil.getUserNameAndPassword(true);
            this.username = (String) up.getUser();
            this.password = (String) up.getPassword();
            failSilently = true;
            maxTries++;
        }
        try {
            for (int i = 0; i < maxTries; i++) {

                // we havent given up yet so prompt for user/pass
                if (this.username == null || this.password == null) {
                    promptForUserPw();
                    failSilently = false;
                }


                PostMethod httppost = null;
                try {

                    // And make the actual call
                    httppost = new PostMethod(url);

                    // Supply the credentials for basic authentication
                    HttpState state = new HttpState();
                    // Credentials are scoped to this host and port for any realm and held in a
                    // per-call HttpState, so instances with different users don't share them
                    // through the static client.
                    if (username != null && password != null) {
                        Credentials credentials = new UsernamePasswordCredentials(username, password);
                        state.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM), credentials);
                        httppost.setDoAuthentication(true);
                    }


                    RequestEntity requestEntity = new WriteObjectRequestEntity(params);

                    // The content length is not known in advance, so post chunked
                    httppost.setContentChunked(true);
                    httppost.setRequestEntity(requestEntity);

                    // A null host configuration lets HttpClient take host and port from the
                    // method's URL.
                    client.executeMethod(null, httppost, state);

                    if (httppost.getStatusCode() == HttpStatus.SC_OK) {

                        InputStream is = httppost.getResponseBodyAsStream();
                        ObjectInputStream objectIn = new ObjectInputStream(is);
                        objectIn.setObjectInputFilter(RESULT_FILTER);
                        // The reply is one serialized object, the result or an exception raised on
                        // the server. Only InstanceNotFoundException, MBeanException,
                        // ReflectionException, RuntimeException and Error are rethrown; any other
                        // object, other checked exceptions included, is returned as the result.
                        Object result = objectIn.readObject();

                        // See if the server returned an exception
                        if (result instanceof InstanceNotFoundException) {
                            throw (InstanceNotFoundException) result;
                        } else if (result instanceof MBeanException) {
                            throw (MBeanException) result;
                        } else if (result instanceof ReflectionException) {
                            throw (ReflectionException) result;
                        } else if (result instanceof RuntimeException) {
                            throw (RuntimeException) result;
                        } else if (result instanceof Error) {
                            throw (Error) result;
                        }
                        return result;
                    } else if (httppost.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

                        if (!failSilently) {
                            log.error("Login Failed");
                        }

                        // at this point, username/password must of been suspect
                        // so forget
                        this.username = null;
                        this.password = null;

                        // for loop will retry and prompt for username, password, 

                    } else {
                        // Any status other than 200 or 401 ends the call at once, with no further
                        // tries.
                        throw new MBeanException(null, "Unexpected failure: " + httppost.getStatusLine().toString());
                    }

                } finally {
                    if (httppost != null) {
                        // Releasing returns the connection to the shared manager; with one
                        // connection per host, a connection still held would make the next request
                        // to that server wait.
                        httppost.releaseConnection();
                    }
                }
            }
        } catch (ClassNotFoundException ex) {
            // Raised by readObject when the reply names a class this client cannot load.
            throw new MBeanException(ex, "Error invoking operation " + operationName);
        } catch (ConnectException e) {
            // This typically means no server is running
            throw new MBeanException(null, "Unable to connect to server at " + host + ":" + port);
        } catch (NoRouteToHostException e) {
            // This typically means no server is running
            throw new MBeanException(null, "Unable to connect to server at " + host + ":" + port + ": No route to host");
        } catch (IOException ex) {
            // ConnectException and NoRouteToHostException are subclasses of IOException, so their
            // catches come first to give specific messages; other I/O failures, including one from
            // the console prompt, land here.
            throw new MBeanException(ex, "Error invoking operation " + operationName);
        } finally {
            cat.removeAppender(logAppender);
        }

        // Reached only when every try ended with a 401.
        throw new MBeanException(null, "Max login attempts exceeded");
    }

    /**
     * Asks for a username, defaulting to administrator on an empty line or end of input, then for
     * a password via Password.prompt. Both go into the fields and into obnefen.login and
     * obnefen.password, where later EASLoginUtil lookups in this JVM find them first.
     */
    private void promptForUserPw() throws IOException {
        System.out.print("Please specify username to connect with [administrator]: ");
        System.out.flush();

        // Make sure we read from System.in
        String input = new BufferedReader(new InputStreamReader(System.in)).readLine();

        if (input == null || "".equals(input)) {
            input = "administrator";
        }
        this.username = input;
        System.setProperty("obnefen.login", input);
        char[] passwd =
                Password.prompt("Please specify password to connect with");
        this.password = new String(passwd);
        System.setProperty("obnefen.password", new String(passwd));


    }

    /**
     * Like the methods above, these return null or false or do nothing; only invoke contacts the
     * server.
     */
    public String getDefaultDomain() throws RemoteException {
        return null;
    }

    public ListenerRegistration getListenerRegistry()
            throws RemoteException {
        return null;
    }

    public EJBHome getEJBHome() throws RemoteException {
        return null;
    }

    public Object getPrimaryKey() throws RemoteException {
        return null;
    }

    public void remove() throws RemoteException, RemoveException {
        // Do nothing
    }

    public Handle getHandle() throws RemoteException {
        return null;
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        return false;
    }
}
