/*
 * Produces a detached CMS signature over one input buffer. setProperties and setInputData come
 * before encode, which builds a signer from the stored algorithm name, private key and
 * certificate, signs the bytes and keeps the DER in outputData. Until an encode succeeds the
 * output is the empty array; a failed encode throws ApiException and leaves the previous output in
 * place. The header properties are pinned off, since the output carries no header lines.
 */
package LanlaDor;

import java.io.IOException;
import java.security.GeneralSecurityException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs data as a CMS SignedData (RFC 5652) with the certificate and key of its RecordProperties: the content
 * is detached and the signer's certificate included. The output is the bare DER, without header lines.
 */
public class MessageEncoder extends PropertyComponent {

    private RecordProperties properties;
    /**
     * Starts empty, so encode without setInputData signs zero bytes.
     */
    private byte[] inputData = ByteUtils.EMPTY;
    private byte[] outputData = ByteUtils.EMPTY;

    public MessageEncoder(Object handler, Object owner) {
        super(owner);
    }

    /** This encoder writes no log. */
    public void setLogging(boolean logging) {
    }

    /** The input is always one buffer. */
    public void setStreaming(boolean streaming) {
    }

    public void setProperties(RecordProperties properties) {
        this.properties = properties;
    }

    public void setInputData(byte[] data) {
        inputData = data;
    }

    public byte[] getOutputData() {
        return outputData;
    }

    public void encode() throws ApiException {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The digest provider comes from the default JCA builder; the content signer uses
            // properties.signatureAlgorithm, e.g. "SHA256withRSA", with the private key, paired
            // with the certificate that identifies the signer.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(properties.signatureAlgorithm).build(properties.privateKey), properties.certificate));
            generator.addCertificate(new JcaX509CertificateHolder(properties.certificate));
            // The false argument leaves the content out of the SignedData, so a verifier needs the
            // original bytes as well.
            outputData = generator.generate(new CMSProcessableByteArray(inputData), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException | IOException e) {
            throw new ApiException(e);
        }
    }

    @Override
    protected String property(PropertyRequest request) throws MessageException {
        // Any property other than the two header ones goes to the base component.
        if (!request.is("IncludeHeaders") && !request.is("IncludeInternalHeaders")) return super.property(request);
        // Setting either header property to true is refused with code 202; setting it to false is
        // accepted and has no effect.
        if (!request.isGet() && request.getBoolean()) throw new MessageException(202, request.getName() + " is not supported: the output is the bare DER.");
        // A read always gives "false"; an accepted set returns "".
        return request.isGet() ? "false" : "";
    }
}
