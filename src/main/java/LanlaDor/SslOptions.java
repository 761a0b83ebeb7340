package LanlaDor;

/**
 * Certificate-check and session options of a TLS connection.
 */
public class SslOptions {
    public String excludedCaCerts = "";
    public int checkCrl;
    public int checkOcsp;
    public boolean useExtendedMasterSecret;
    public boolean requireReuseSession;
}
