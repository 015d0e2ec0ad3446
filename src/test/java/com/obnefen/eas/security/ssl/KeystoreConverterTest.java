/*
 * Checks that KeystoreConverter puts the certificate of a PEM file into a new JKS keystore. First,
 * keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store and exports its
 * certificate as PEM. Then the converter writes the JKS file, which the test reopens with the same
 * password.
 */
package com.obnefen.eas.security.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreConverterTest {

    @TempDir
    File dir;

    private void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads the merged output to its end before waiting, so that a full pipe cannot block
        // keytool. exitValue is only asked after waitFor has seen the process end.
        p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    void importsTheCertificatesOfAPemFileIntoAJksKeystore() throws Exception {
        File p12 = new File(dir, "cert.p12");
        File pem = new File(dir, "cert.pem");
        File jks = new File(dir, "keystore.jks");
        keytool("-genkeypair", "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
            "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost");
        keytool("-exportcert", "-rfc", "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
            "-alias", "me", "-file", pem.getPath());

        KeystoreConverter.main(new String[] { pem.getPath(), "null", jks.getPath(), "changeit", "ca", "ignored" });

        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            ks.load(in, "changeit".toCharArray());
        }
        // One certificate goes in and one entry comes out, and the test expects it under the given
        // prefix ca followed by 1.
        assertTrue(ks.isCertificateEntry("ca1"));
        assertEquals(1, ks.size());
    }
}
