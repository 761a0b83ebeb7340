/*
 * Checks CertificateChain.loadPkcs7 against files made by the openssl command line: a
 * certificate-only PKCS#7 holding a CA and a leaf signed by it, and a CMS data message carrying no
 * certificates.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateChainTest {

    @Test
    void loadsTheCertificatesOfSignedData(@TempDir Path dir) throws Exception {
        // A CA and a leaf it signs; the chain lists the CA first and the leaf twice.
        Process p = new ProcessBuilder("bash", "-ec", "openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj /CN=ca -days 2\n"
                + "openssl req -newkey rsa:2048 -nodes -keyout leaf.key -out leaf.csr -subj /CN=localhost\n"
                + "openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out leaf.pem -days 2\n"
                + "openssl crl2pkcs7 -nocrl -certfile ca.pem -certfile leaf.pem -certfile leaf.pem -outform DER -out chain.p7b\n"
                + "openssl cms -data_create -in leaf.pem -outform DER -out data.p7").directory(dir.toFile()).inheritIO().start();
        // The script runs under bash -e, so any failing openssl step gives a nonzero exit here.
        assertEquals(0, p.waitFor());
        byte[] blob = Files.readAllBytes(dir.resolve("chain.p7b"));
        CertificateChain chain = new CertificateChain();
        chain.loadPkcs7(blob);
        // Three certificates go in but only two are held, so the repeated leaf is dropped.
        assertEquals(2, chain.certificates.size());
        // The chain keeps the very array it was given.
        assertSame(blob, chain.contentBytes);
        // The main certificate is the leaf even though the CA is listed first.
        assertEquals(new X500Principal("CN=localhost"), ((java.security.cert.X509Certificate) chain.certificate.getX509()).getSubjectX500Principal());
        assertEquals(new X500Principal("CN=ca"), ((CertEntry) chain.certificates.get(1)).x509.getSubjectX500Principal());

        ApiException e = assertThrows(ApiException.class, () -> new CertificateChain().loadPkcs7(Files.readAllBytes(dir.resolve("data.p7"))));
        // Data content without certificates fails with code 271.
        assertEquals(271, e.getCode());
    }
}
