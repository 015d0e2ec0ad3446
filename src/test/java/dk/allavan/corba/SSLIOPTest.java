/*
 * Runs two TLS checks on a self-signed key store made for each test. callOverSSL sets up a server
 * ORB in this JVM with that store as both key and trust store. It activates an EchoServant on a
 * child POA created with a confidentiality QOP policy and calls it from a second ORB with the same
 * properties. The other test uses plain JSSE sockets to check what SSLUtil reports for the
 * accepted side.
 */
package dk.allavan.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.DoubleHolder;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.TypeCodeHolder;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.Security.QOP;
import org.omg.SecurityLevel2.QOPPolicy;

import com.obnefen.eas.security.ssl.SSLUtil;

/**
 * A POA whose manager carries a QOP policy is reached over SSL only: its IIOP profile has port 0
 * and the TLS component of its mechanism list names the SSL port.
 */
class SSLIOPTest
{
    /**
     * A local policy whose qop is always confidentiality; it holds no state, so copy hands back
     * the same object and destroy has nothing to release.
     */
    static class ConfidentialityPolicy extends LocalObject implements QOPPolicy
    {
        public QOP qop() { return QOP.SecQOPConfidentiality; }
        public int policy_type() { return 15; }
        public Policy copy() { return this; }
        public void destroy() {}
    }

    /** A new PKCS12 key store, password secret, holding a key pair for CN=127.0.0.1. */
    static File keystore() throws Exception
    {
        File keystore = new File(Files.createTempDirectory("ssliop").toFile(), "keystore.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "corba", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // A non-zero exit code from keytool fails the test here rather than at the first
        // handshake.
        assertEquals(0, keytool.waitFor());
        return keystore;
    }

    @Test
    void callOverSSL() throws Exception
    {
        File keystore = keystore();
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        Properties p = RemoteCallTest.orbProperties();
        p.setProperty("obnefen.server.port", "" + port);
        p.setProperty("obnefen.security.keystore.file", keystore.getPath());
        p.setProperty("obnefen.security.keystore.type", "PKCS12");
        p.setProperty("obnefen.security.keystore.passphrase", "secret");
        // The same file also serves as trust store, so each side trusts the other's self-signed
        // certificate.
        p.setProperty("obnefen.security.truststore.file", keystore.getPath());
        p.setProperty("obnefen.security.truststore.type", "PKCS12");
        p.setProperty("obnefen.security.truststore.passphrase", "secret");
        // Key exchange, hash and bulk cipher are set separately; ECDHE_RSA fits the RSA key pair
        // keytool made.
        p.setProperty("obnefen.ssl.key_exchange", "ECDHE_RSA");
        p.setProperty("obnefen.ssl.hash", "SHA256");
        p.setProperty("obnefen.ssl.crypt", "AES_128_GCM");
        System.getProperties().putAll(p);
        ORB server = ORB.init(new String[0], p);
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // The QOP policy is given when this child POA is created, so it applies to objects
        // activated on secure.
        POA secure = root.create_POA("secure", null, new Policy[] { new ConfidentialityPolicy() });
        secure.the_POAManager().activate();
        String ior = server.object_to_string(secure.id_to_reference(secure.activate_object(new EchoServant())));
        try {
            ORB client = ORB.init(new String[0], p);
            Echo echo = Echo.narrow(client.string_to_object(ior));
            Any a = client.create_any();
            org.omg.CORBA.portable.OutputStream v = a.create_output_stream();
            Pair.write(v, new Pair(3, "ssl", new double[0]));
            a.read_value(v.create_input_stream(), Pair.type(client));
            Pair[] pair = { new Pair(1, "x", new double[] { 5 }) };
            BooleanHolder flag = new BooleanHolder();
            // The result adds s, the string length, the any's Pair id and the sum of the empty
            // seq: 1 + 2 + 3 + 0 = 6. ll is -1, so flag comes back false, and pair[0].id goes from
            // 1 to 2.
            int result = echo.call((short) 1, -1, new DoubleHolder(0.5), flag, "ab", new StringHolder("w"),
                    new int[0], pair, a, new TypeCodeHolder());
            assertEquals(1 + 2 + 3, result);
            assertEquals(2, pair[0].id);
            assertTrue(!flag.value);
        } finally {
            // Deactivates without etherealizing objects or waiting for calls still in progress.
            secure.the_POAManager().deactivate(false, false);
        }
    }

    /** A connection whose handshake asked for no client certificate has none, and says so at once. */
    @Test
    void noPeerCertificateWhereNoneWasAsked() throws Exception
    {
        File keystore = keystore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Neither socket asks for client authentication, so the handshake requests no client
        // certificate.
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
             SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            // The client writes on another thread because its first write starts the handshake,
            // which cannot finish until this thread accepts and reads.
            CompletableFuture.runAsync(() -> {
                try {
                    client.getOutputStream().write('x');
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            SSLSocket accepted = (SSLSocket) server.accept();
            // Once this byte is read, the handshake on the accepted socket has completed.
            assertEquals('x', accepted.getInputStream().read());
            // The preemptive 10-second limit makes a lookup that blocks fail the test instead of
            // hanging it; an empty array is the expected answer.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertEquals(0, SSLUtil.getPeerCertificate(accepted).length));
            accepted.close();
        }
    }
}
