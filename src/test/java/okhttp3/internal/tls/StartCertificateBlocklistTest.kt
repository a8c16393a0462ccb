/*
 * Sits in the okhttp3.internal.tls package beside CertificateBlocklist. It parses the embedded
 * self-signed PEM certificate and wraps it as the sole peer certificate of a TLS 1.3 handshake. It
 * then checks that this handshake is not blocklisted and that the list holds eight 32-byte SHA-256
 * digests.
 */
package okhttp3.internal.tls

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.TlsVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.security.cert.CertificateFactory

class StartCertificateBlocklistTest {
    /** A self-signed certificate made for this test (openssl, EC P-256). */
    private val pem = """
        -----BEGIN CERTIFICATE-----
        MIIBiDCCAS2gAwIBAgIUFDGFyV4r3ArVb+tceDLi3Taq8ugwCgYIKoZIzj0EAwIw
        GDEWMBQGA1UEAwwNbGF1bmNoZXIudGVzdDAgFw0yNjEyMTYxODQyNTRaGA8yMTI2
        MTEyMjE4NDI1NFowGDEWMBQGA1UEAwwNbGF1bmNoZXIudGVzdDBZMBMGByqGSM49
        AgEGCCqGSM49AwEHA0IABBKQrNe+wdF8J6UcrWCza8Nq+dX4XMO1uH+bX9UXANyj
        RlEQ/12hPMoeOf7oGuA3T0MFeGyvmziaVGDNC6CYj5ujUzBRMB0GA1UdDgQWBBQT
        Us6tr9K2QaVmST0glilBdqiKczAfBgNVHSMEGDAWgBQTUs6tr9K2QaVmST0glilB
        dqiKczAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQD4MZqX0JkL
        i+YVbHxCSwwyZdNg7xDkASYAuQXPdOqKfgIhAKn9ooByBnaRN7yT5eozXp6a5Zk7
        m3qqBsh2O7TTy9dD
        -----END CERTIFICATE-----
""".trimIndent()

    @Test
    fun chainWithoutListedCertificatesIsNotBlocklisted() {
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
        // The arguments are the TLS version, the cipher suite, the peer chain (just the test
        // certificate) and no local certificates.
        val handshake = Handshake.get(
            TlsVersion.TLS_1_3, CipherSuite.TLS_AES_128_GCM_SHA256, listOf(certificate), emptyList(),
        )
        assertFalse(CertificateBlocklist.isBlocklisted(handshake))
        // The listed hashes decode: eight SHA-256 values.
        assertEquals(8, CertificateBlocklist.blockedCertificateSha256s.size)
        // Every entry is 32 bytes, the length of a SHA-256 digest.
        assertEquals(setOf(32), CertificateBlocklist.blockedCertificateSha256s.map { it.size }.toSet())
    }
}
