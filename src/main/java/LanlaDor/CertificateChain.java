/*
 * Loads a DER PKCS #7 blob that must hold signed data, adds its certificates to the list after
 * normalizing them, keeps the raw bytes and wraps the first entry as the certificate.
 */
package LanlaDor;

import java.util.Vector;

class CertificateChain {
    public Vector certificates = new Vector();
    public byte[] contentBytes = ByteUtils.EMPTY;
    public Certificate certificate = null;

    public void loadPkcs7(byte[] der) {
        Pkcs7Parser p7 = new Pkcs7Parser();
        p7.parse(der);

        if (!(p7.content.value instanceof SignedData)) {
            throw new ApiException(271, "Blob is not a correct PKCS7 structure.");
        }

        SignedData sd = (SignedData) p7.content.value;
        for (int i = 0; i < sd.certs.size(); i++) {
            // Entries are appended to the list, so a second load adds to those from an earlier
            // one.
            this.certificates.add(sd.certs.get(i));
        }
        CertUtil.normalize(this.certificates);
        this.contentBytes = der;
        this.certificate = (this.certificates.size() == 0) ? null : new Certificate((CertEntry) this.certificates.get(0));
    }
}
