package LanlaDor;

import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * Reads a DER PKCS#7 ContentInfo; for SignedData the content value is a SignedData with the
 * certificates, for any other type it is the content's bytes.
 */
class Pkcs7Parser {

    /**
     * Compared with the contentType value bytes, with its tag and length excluded.
     */
    private static final byte[] SIGNED_DATA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02};

    /** A ContentInfo's content. */
    static class Content {
        Object value;
    }

    Content content = new Content();

    void parse(byte[] der) {
        int[] info = tlv(der, 0);
        // ContentInfo is a SEQUENCE of contentType then [0] EXPLICIT content. info[1] steps inside
        // that sequence.
        int[] type = tlv(der, info[1]);
        // type[2] is where the object identifier ends, so the next element is the [0] wrapper.
        int[] explicit = tlv(der, type[2]);
        if (!Arrays.equals(Arrays.copyOfRange(der, type[1], type[2]), SIGNED_DATA)) {
            // The value of the [0] wrapper, which is the inner content element with its own tag
            // and length.
            content.value = Arrays.copyOfRange(der, explicit[1], explicit[2]);
            return;
        }
        SignedData signedData = new SignedData();
        int[] sequence = tlv(der, explicit[1]);
        // version, digestAlgorithms, encapContentInfo, then [0] IMPLICIT certificates when present
        for (int p = sequence[1], i = 0; p < sequence[2]; i++) {
            int[] field = tlv(der, p);
            // i counts fields, so only the fourth field holds certificates, and only when it is
            // tagged [0] (0xa0).
            if (i == 3 && field[0] == 0xa0) {
                for (int q = field[1]; q < field[2]; ) {
                    int[] cert = tlv(der, q);
                    try {
                        // Copies from q, not cert[1], so each certificate keeps its own tag and
                        // length.
                        signedData.certs.add(new CertEntry(Arrays.copyOfRange(der, q, cert[2])));
                    } catch (CertificateException e) {
                        throw new ApiException(e, 271, "Blob is not a correct PKCS7 structure.");
                    }
                    q = cert[2];
                }
            }
            p = field[2];
        }
        content.value = signedData;
    }

    /** Tag, start and end of the value of the DER element at p. */
    private static int[] tlv(byte[] der, int p) {
        // Short form: a length byte below 0x80 is the length itself.
        int length = der[p + 1] & 0xff;
        int start = p + 2;
        // Long form: the low 7 bits count the length bytes that follow. For example, 82 01 00
        // means 256.
        if (length > 0x80) {
            int n = length & 0x7f;
            for (length = 0; n > 0; n--) length = length << 8 | der[start++] & 0xff;
        }
        return new int[] {der[p] & 0xff, start, start + length};
    }
}
