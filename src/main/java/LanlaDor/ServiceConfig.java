package LanlaDor;

/**
 * The settings of an AS4 (ebMS3) service. Each setter stores its value under a name that says what it is,
 * where the value tells it; the others are named after their setter (TextT is t's text, NumberM is m's number).
 * No messaging engine runs behind it here, so it raises no events.
 */
public class ServiceConfig extends ConfigBase {

    /** True while the defaults are applied. */
    public boolean initializing;

    /**
     * Neither argument is kept, so no listener is ever called.
     */
    public ServiceConfig(ServiceListener listener, Object eventSource) {
    }

    public void e(boolean value) {
        put("FlagE", value);
    }

    public void t(String value) {
        put("TextT", value);
    }

    /**
     * Stored as NumberF; the underscore is not part of the name.
     */
    public void f_(int value) {
        put("NumberF", value);
    }

    public void o(String value) {
        put("TextO", value);
    }

    public void setEncryptionAlgorithm(String value) {
        put("EncryptionAlgorithm", value);
    }

    /**
     * L stores TextL and l stores NumberL; only the case of the setter tells them apart.
     */
    public void L(String value) {
        put("TextL", value);
    }

    public void K(String value) {
        put("TextK", value);
    }

    public void i(String value) {
        put("TextI", value);
    }

    /**
     * m stores NumberM and M stores TextM; keep the case when calling.
     */
    public void m(int value) {
        put("NumberM", value);
    }

    public void l(int value) {
        put("NumberL", value);
    }

    public void p(String value) {
        put("TextP", value);
    }

    public void setService(String value) {
        put("Service", value);
    }

    public void setAction(String value) {
        put("Action", value);
    }

    public void r(String value) {
        put("TextR", value);
    }

    public void setSignatureDigestAlgorithm(String value) {
        put("SignatureDigestAlgorithm", value);
    }

    public void G(int value) {
        put("NumberG", value);
    }

    /** In seconds. */
    public void setTimeout(int value) {
        put("Timeout", value);
    }

    public void M(String value) {
        put("TextM", value);
    }

    public void q(int value) {
        put("NumberQ", value);
    }

    public void N(String value) {
        put("TextN", value);
    }

    public void ag(String value) {
        put("TextAg", value);
    }
}
