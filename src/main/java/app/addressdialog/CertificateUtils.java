/*
 * Converts a hex fingerprint to bytes and compares it with the SHA-256 digest of an
 * SslCertificate's DER encoding.
 */
package app.addressdialog;

import android.net.http.SslCertificate;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public abstract class CertificateUtils {
    /**
     * Returns null for null or blank input. Digits are read in pairs, high digit first, against
     * lowercase "0123456789abcdef", so "1f" gives 1*16+15 = 31. A trailing odd character is
     * ignored.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.trim().length() == 0) {
            return null;
        }
        // Convert hex to binary
        int len = hex.length() / 2;
        char[] hexChar = hex.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int k = "0123456789abcdef".indexOf(hexChar[i * 2]) << 4;
            int l = "0123456789abcdef".indexOf(hexChar[i * 2 + 1]);
            if (k == -1 || l == -1) {
                return null;
            }
            bytes[i] = (byte) (k | l);
        }
        return bytes;
    }

    // Compares the SHA-256 digest of the certificate with the expected hex fingerprint
    public static boolean matchesFingerprint(final SslCertificate certificate, String fingerprint) {

        byte[] expected = hexToBytes(fingerprint);
        // The certificate's DER bytes are read from the bundle returned by saveState, under the
        // "x509-certificate" key.
        Bundle bundle = SslCertificate.saveState(certificate);
        if (bundle != null) {
            byte[] bytes = bundle.getByteArray("x509-certificate");
            if (bytes != null) {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Certificate ce = cf.generateCertificate(new ByteArrayInputStream(bytes));
                    byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(((X509Certificate) ce).getEncoded());
                    // A null expected array, from a blank or malformed fingerprint, never equals
                    // the digest, so the method returns false. Parse and digest errors also end in
                    // false.
                    return Arrays.equals(sha256, expected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
