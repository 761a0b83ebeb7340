package LanlaDor;

/**
 * Makes the platform TLS provider for a socket component.
 */
final class SslProviderFactory {

    private SslProviderFactory() {}

    static PlatformSslProvider create(Object owner, Object lock) {
        return new PlatformSslProvider((SecureProxySocket) owner);
    }
}
