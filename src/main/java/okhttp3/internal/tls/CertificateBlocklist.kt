/*
 * Keeps a fixed set of SHA-256 certificate hashes and checks whether any peer certificate from a
 * TLS handshake matches one. The hex strings are decoded into ByteStrings once, when the object
 * initializes, and isBlocklisted hashes each peer certificate to test it against that set.
 */
package okhttp3.internal.tls

import java.security.cert.X509Certificate
import okhttp3.CertificatePinner.Companion.sha256Hash
import okhttp3.Handshake
import okio.ByteString
import okio.ByteString.Companion.decodeHex

/**
 * A blocklist of certificates, identified by the SHA-256 hash of each certificate.
 */
object CertificateBlocklist {
  @JvmField
  val blockedCertificateSha256s: Set<ByteString> = setOf(
      "43bffa19d6ef651451f6841e019931e96f6f2eaeff28ab4b6f1ce4576de2717b",
      "49dd353dc2b919a3770645117d0e60c16115e7d1bc259eefe734b00ea434fe5f",
      "5c0660a2b164910d8ff589c18e14552e9e0ec237dcefe2cb736d41a4811f81a0",
      "63ecefee431d49523bc1136c4e72d0206a477086caf606cd5cf025686c109cf8",
      "92c063d67e8f14db71d288e11266ffdaf69cbf115f7bab14f3bc2f68d25e0e30",
      "e0254c7fcdc265e2f0f8a428dabb75ab4ae039b4872d62f5ee57f0877d5a8a41",
      "ebed6475c2c2d80fcb199f3fe8dd6e6b3ce60b77eb15d4e42c3dec0c6f5b5105",
      "ec4ffa1ad0ac88081314b7aaffef6a91f97cd57291bb5ba686c5415f5eb4f6b6"
  ).map { it.decodeHex() }.toSet()

  /**
   * Returns true on the first matching certificate; an empty peer list yields false.
   */
  fun isBlocklisted(handshake: Handshake): Boolean {
    val certificates = handshake.peerCertificates
    return certificates.any {
      // A certificate that is not an X509Certificate makes this cast throw ClassCastException.
      it as X509Certificate
      it.sha256Hash() in blockedCertificateSha256s
    }
  }
}
