/*
 * Wraps a TcpSocketHandler in a connection object with a four-value state (closed, connecting,
 * connected, disconnecting). It can tunnel through HTTP CONNECT, NTLM/Negotiate, Digest, SOCKS4,
 * SOCKS4a or SOCKS5 proxies, and can run TLS over the link through either a platform SSL provider
 * or the handler's own TLS. A connect runs openOrCloseConnection, which picks the proxy and
 * target; the handler's connect callback then reaches onSocketEvent, which sends the first proxy
 * request. Incoming bytes pass through onDataReceived to the matching handshake handler until
 * onFirewallConnected calls finishConnect, which starts SSL if the operation mode asks for it and
 * reports the result. Many callbacks check mainThread, and from any other thread they post
 * themselves to an EventDispatcher and block in waitUntilReady.
 */
package LanlaDor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Provides simple TCP communication (over a provided Socket object) with optional support for SSL and firewall connections.
 * <p>
 * SecureProxySocket acts somewhat like a traditional client socket: connect to a host/port, send and receive data as needed. The
 * {@link #attach(Socket)} can be used to wrap a socket already created/connected elsewhere.
 * <p>
 * Once connected, the SSL security in SecureProxySocket can be established using the {@link #startSsl()} method (if desired).
 */
public class SecureProxySocket extends ComponentBase implements SecureEventListener {

    /**
     * Texts for SOCKS5 reply codes, indexed by the reply byte itself, so code 5 gives "Connection
     * refused.". Index 0 stands for success and is never shown, and codes above 8 fall to the
     * "Unassigned" text in handleSocks5Response.
     */
    private static final String[] _socks5Messages = {"", "General SOCKS server failure.", "Connection not allowed by ruleset.",
            "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.",
            "Command not supported.", "Address type not supported."};
    /**
     * Texts for SOCKS4 reply codes, indexed by code minus 90, so 91 gives index 1 and 93 gives
     * index 3. Code 90 means granted and is handled before any lookup, and codes outside the table
     * fall to "<not known>".
     */
    private static final String[] _socks4Messages = {"", "Request rejected or failed.",
            "Request rejected because SOCKS server cannot connect to identd on the client.",
            "Request rejected because the client program and identd report different user-ids."};

    // 0 = closed, 1 = connecting, 2 = connected, 3 = disconnecting
    private int _state = 0;
    // Step of the firewall handshake in progress.
    private int _subState = 0;
    /**
     * Set to 1 when the last open or close waits for its result inside openOrCloseConnection, and
     * to 2 when it returns at once. Error paths reset _state to 0 only in mode 1, which ends that
     * waiting loop.
     */
    private int _connectMode = 0;
    private boolean _readEnabled = true;
    /**
     * EOL requested through setSendBuffer. It reaches the handler at once only while connected,
     * otherwise through applyPendingSettings at connect completion, because the proxy handshakes
     * put their own EOL on the handler.
     */
    private byte[] _eol = EMPTY;
    private int _maxLineLength = 2048;
    private boolean _singleLineMode;
    private int _remotePort = 0;
    private String _remoteHost = "";
    protected int _localPort = 0;
    protected String _localHost = "";
    /**
     * Set by notifyPending when the link is ready to send, and cleared when the handler reports a
     * blocked send.
     */
    protected boolean _pendingNotify = false;
    /**
     * Address text assembled from a SOCKS5 reply when acting as a listener. Null means the reply
     * address is skipped and the reply completes the connection.
     */
    private String _boundAddress = "";
    protected TcpSocketHandler _socket = null;
    // TCP/Authentication
    protected String _domain = "";
    private NegotiateAuthenticator _ntlm = null;
    private boolean _ntlmNoLmResponse = true;
    protected boolean _useSystemSspi = false;
    protected boolean _extendedProtection = false;
    protected int _defaultOperationMode = 0;
    private String _kerberosSpn = "";
    protected FirewallSettings _firewall = new FirewallSettings();
    /**
     * Extra bytes written after the proxy request headers; they can be replaced only while closed
     * or disconnecting.
     */
    private byte[] _firewallData = EMPTY;
    /**
     * The handler's line mode and EOL, saved in onSocketEvent before a proxy handshake changes
     * them and restored once the tunnel is up.
     */
    private boolean _savedSingleLineMode = false;
    private byte[] _savedEol = EMPTY;
    private DigestAuthenticator _digestAuth = new DigestAuthenticator();
    private String _proxyExceptions = "";
    private ByteBuilder _lineBuffer = new ByteBuilder();
    private ByteBuilder _tokenBuffer = new ByteBuilder();
    /**
     * Body length or current chunk size of a proxy reply, and the bytes counted against it, used
     * by the NTLM and Digest state machines to skip over the reply body.
     */
    private int _chunkLength = 0;
    private int _chunkProgress = 0;
    private boolean _chunkEncoding = false;
    /**
     * First line of an HTTP proxy reply; null while that line is still being collected.
     */
    private byte[] _firewallResponse = EMPTY;
    private boolean _firewallListener = false;
    private EventDispatcher _userEvents = null;
    private boolean _syncConnectionStatus = false;
    private OutputStream _outputStream = null;
    protected boolean _closeStreamAfterTransfer = true;
    private boolean _fireEvents = true;
    private boolean _dataPending = false;
    private boolean _sslDisabled = false;
    private boolean _allowNoCloseNotify = false;
    private int _pendingData = 0;
    private int _connectionTimeout = 0;
    private PlatformSslProvider _sslProvider = null;
    private Object _securityContext = null;
    private Object _securityContextOverride = null;
    private boolean _securityContextOverrideSetLater = false;
    /**
     * Cached platform TLS 1.3 check shared by all instances: -1 means not yet checked, 1 supported
     * and 0 not supported.
     */
    private static int _platformTls13Support = -1;
    public String _sslEnabledCipherSuites = "*";
    /**
     * Protocol bitmask; setEnabledProtocols and validateSslSettings test the two bits of 0x3000
     * together.
     */
    public int _sslEnabledProtocols = 4032;
    public int _sslTlsBufferSize = 2048;
    private Certificate _sslPeerCert = null;
    private SslListener _sslListener = null;
    private Object _userData = null;
    private String _tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
    private String _tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
    private String _alpnExtension = "";
    private String _negotiatedProtocol = "";
    private String _caCerts = "";
    private String _sslServerCaCerts = "";
    private boolean _allowWeakDhKeys = false;
    private boolean _logPackets = false;
    private boolean _logSslInternalEvents = false;
    private byte[] _sslExtensions = CoreBase.EMPTY;
    private String _sslKeyLogFile = "";
    private SslOptions _sslOptions = new SslOptions();
    private String _tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
    private String _tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    private String _tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
    public String _sslProviderName = "*";
    private Certificate _sslClientCert = null;
    protected Certificate _sslServerCert = null;
    protected Certificate _sslCert = null;
    protected int _sslProviderId = 0;
    private boolean _ignoreUnsupportedTls = false;
    // SSL negotiation state; 3 once the handshake has completed.
    protected int _sslState = 0;
    /**
     * The value 3 means no SSL at connect. syncActiveMode copies this value into _activeMode for
     * finishConnect, turning 0 into 1.
     */
    private int _operationMode = 3;
    protected int _activeMode = 3;
    private boolean _clientMode = true;
    private boolean _useDefaultCredentials = false;
    private boolean _reuseSslSession = false;
    private boolean _sslIncludeCertChainPlatform = false;
    private boolean _sslIncludeCertChain = true;
    private boolean _acceptAnyServerCert = false;
    private boolean _sslRenegotiation = true;
    private SecureEventListener _secureListener = null;
    private boolean _allowPlatformAES = true;
    private String _localBindAddress = "";
    private CallbackManager _callbackManager = null;
    // Receiving Variables
    protected String _cache = "";
    private String _cacheCharSet = null;
    private ConnectionEventHandler _eventHandler = null;
    protected boolean _useHTTPProxyMethod = true;
    protected boolean _raiseProxyReadErrors = true;
    private boolean _useNtlmV2 = false;
    private boolean _maskSensitiveInfo = true;
    public boolean _reduceMemoryAllocation = false;
    public int _reduceMemoryBufferSize = 0;
    protected String _kerberosModuleOptions = "";
    protected String _kerberosRealm = "";
    protected boolean _autoSetKerberosProps = false;
    protected String _kerberosKDC = "";
    /**
     * Byte count at which a waiting request completes early; 0 means only the line flag completes
     * it.
     */
    private int _requestCount = 0;
    /**
     * When positive, connected data goes to onReceive in slices of exactly this many bytes,
     * buffered in _pendingBuffer.
     */
    private int _pendingChunkSize = 0;
    private ByteBuilder _pendingBuffer = new ByteBuilder();
    private boolean _readingBuffer = false;
    private String _httpErrorCharSet = "UTF8";
    private String _caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
    private boolean _defaultSslVerifyNone = true;
    private boolean _ignoreCallbacksSinceClosed = false;

    /**
     * Starts with no socket; the remote host and port stay empty until connect sets them.
     */
    public SecureProxySocket(Object handler, Object owner) {
        this(handler, null, owner);
    }

    /**
     * Builds the handler as an anonymous subclass whose callbacks route connect, disconnect, data,
     * error and send-state events into this object. With a non-null socket, the remote host and
     * port are read from it so they report the attached peer.
     */
    public SecureProxySocket(Object handler, Socket socket, Object owner) {
        super(owner);
        setHandler(handler);
        this._operationMode = 3;
        this._userEvents = new EventDispatcher(this);
        this._socket = new TcpSocketHandler(this, socket, owner) {
            @Override
            public void onConnected(ApiException ex) {
                // A successful connect first hands the raw socket to onReady; onSocketEvent then
                // sends the proxy request or completes the connection, and on failure it is the
                // only handler that runs.
                if (ex == null) {
                    SecureProxySocket.this.onReady(SecureProxySocket.this._socket.getSocket());
                }
                SecureProxySocket.this.onSocketEvent(ex);
            }

            @Override
            public void onDisconnected(ApiException ex) {
                SecureProxySocket.this.onDisconnected(ex);
            }

            @Override
            public void onDataIn(byte[] bs, boolean urgent) {
                SecureProxySocket.this.onDataReceived(bs, urgent);
            }

            @Override
            public void onError(ApiException ex) {
                SecureProxySocket.this.onErrorWhileConnected(ex);
            }

            @Override
            public void onReadyToSend() {
                SecureProxySocket.this.onSendReady();
            }

            @Override
            public void onSendBlocked() {
                // A blocked send clears the ready-to-send mark through onSendComplete.
                SecureProxySocket.this.onSendComplete();
            }

            @Override
            public void onPacket(int flags, byte[] rawData) {
                SecureProxySocket.this.onRawPacket(flags, rawData);
            }
        };
        if (socket != null) {
            this._remoteHost = PlatformUtil.remoteHostOf(socket);
            this._remotePort = PlatformUtil.remotePortOf(socket);
        }
    }

    public void reset() {
        resetFields();
    }

    /**
     * Restores connection state and settings to the field defaults and replaces the buffers,
     * firewall settings and digest authenticator with fresh objects, so those carry nothing over
     * from an earlier session. The handler, the listeners, the event dispatcher and settings such
     * as _sslOptions, _sslKeyLogFile, _sslExtensions and _sslProviderId are not touched and keep
     * their values.
     */
    protected void resetFields() {
        this._state = 0;
        this._subState = 0;
        this._connectMode = 0;
        this._readEnabled = true;
        this._eol = EMPTY;
        this._maxLineLength = 2048;
        this._singleLineMode = false;
        this._remotePort = 0;
        this._remoteHost = "";
        this._localPort = 0;
        this._localHost = "";
        this._pendingNotify = false;
        this._boundAddress = "";
        this._domain = "";
        this._ntlm = null;
        this._ntlmNoLmResponse = true;
        this._useSystemSspi = false;
        this._extendedProtection = false;
        this._defaultOperationMode = 0;
        this._kerberosSpn = "";
        this._firewall = new FirewallSettings();
        this._firewallData = EMPTY;
        this._savedSingleLineMode = false;
        this._savedEol = EMPTY;
        this._digestAuth = new DigestAuthenticator();
        this._proxyExceptions = "";
        this._lineBuffer = new ByteBuilder();
        this._tokenBuffer = new ByteBuilder();
        this._chunkLength = 0;
        this._chunkProgress = 0;
        this._chunkEncoding = false;
        this._firewallResponse = EMPTY;
        this._firewallListener = false;
        this._syncConnectionStatus = false;
        this._outputStream = null;
        this._closeStreamAfterTransfer = true;
        this._fireEvents = true;
        this._dataPending = false;
        this._sslDisabled = false;
        this._allowNoCloseNotify = false;
        this._pendingData = 0;
        this._connectionTimeout = 0;
        // idleLimit and lastActivity are inherited fields; zeroing them turns off the idle
        // disconnect in processTimeout.
        this.idleLimit = 0;
        this.lastActivity = 0L;
        this._sslProvider = null;
        this._securityContext = null;
        this._securityContextOverride = null;
        this._sslEnabledCipherSuites = "*";
        this._sslEnabledProtocols = 4032;
        this._sslTlsBufferSize = 2048;
        this._sslPeerCert = null;
        this._sslListener = null;
        this._userData = null;
        this._tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
        this._tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
        this._alpnExtension = "";
        this._negotiatedProtocol = "";
        this._caCerts = "";
        this._sslServerCaCerts = "";
        this._allowWeakDhKeys = false;
        this._logPackets = false;
        this._logSslInternalEvents = false;
        this._tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
        this._tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
        this._tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
        this._sslProviderName = "*";
        this._sslClientCert = null;
        this._sslServerCert = null;
        this._sslCert = null;
        this._sslState = 0;
        this._operationMode = 3;
        this._activeMode = 3;
        this._clientMode = true;
        this._useDefaultCredentials = false;
        this._reuseSslSession = false;
        this._sslIncludeCertChainPlatform = false;
        this._sslIncludeCertChain = true;
        this._acceptAnyServerCert = false;
        this._sslRenegotiation = true;
        this._allowPlatformAES = true;
        this._localBindAddress = "";
        this._callbackManager = null;
        this._cache = "";
        this._cacheCharSet = null;
        this._useHTTPProxyMethod = true;
        this._raiseProxyReadErrors = true;
        this._useNtlmV2 = false;
        this._kerberosModuleOptions = "";
        this._kerberosRealm = "";
        this._autoSetKerberosProps = false;
        this._kerberosKDC = "";
        this._requestCount = 0;
        this._pendingChunkSize = 0;
        this._pendingBuffer = new ByteBuilder();
        this._httpErrorCharSet = "UTF8";
        this._caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
        this._ignoreCallbacksSinceClosed = false;
    }

    /**
     * Keeps the handler's owner in step with this object's owner.
     */
    @Override
    public void setOwner(Object owner) {
        super.setOwner(owner);
        if (this._socket != null) {
            this._socket.setOwner(owner);
        }
    }

    /**
     * The handler may implement either interface, both or neither. Each match sets its own
     * listener, and an interface that does not match leaves the previous listener in place.
     */
    public void setHandler(Object handler) {
        if (handler instanceof ConnectionEventHandler) {
            this._eventHandler = (ConnectionEventHandler) handler;
        }
        if (handler instanceof SecureEventListener) {
            this._secureListener = (SecureEventListener) handler;
        }
    }

    /**
     * Only the first graceful call closes the connection, ignoring errors, and drops the event
     * dispatcher. In every case the handler is disposed before the base class.
     */
    @Override
    public void dispose(boolean gracefully) {
        if (gracefully && !this.disposed) {
            try {
                openOrCloseConnection(false, false);
            } catch (Exception e) {
            }
            this._userEvents = null;
        }
        if (this._socket != null) {
            this._socket.dispose();
        }
        super.dispose(gracefully);
    }

    public void setReserved(boolean ignoreCallbacks) {
        this._ignoreCallbacksSinceClosed = ignoreCallbacks;
    }

    public boolean isReserved() {
        return this._ignoreCallbacksSinceClosed;
    }

    public void setFireEvents(boolean fireEvents) {
        this._fireEvents = fireEvents;
    }

    public boolean isFireEvents() {
        return this._fireEvents;
    }

    public void setSelectedProtocol(String protocolName) {
        this._negotiatedProtocol = protocolName;
    }

    public String getSelectedProtocol() {
        return this._negotiatedProtocol;
    }

    public boolean isLogPackets() {
        return this._logPackets;
    }

    public void setLogPackets(boolean logPackets) {
        this._logPackets = logPackets;
    }

    /**
     * Returns the log of the NTLM/Negotiate authenticator, which exists only after
     * createNtlmMessage has run.
     */
    public String getNtlmToken() {
        return this._ntlm.getLog();
    }

    @Override
    protected String applyProperty(PropertyRequest pp) throws ApiException {
        if (pp.is("Domain")) {
            if (pp.isGet()) {
                return this._domain;
            }
            this._domain = pp.getStringValue();
        } else if (pp.is("ShareLocalPort")) {
            if (pp.isGet()) {
                return "" + this._socket.isShareLocalPort();
            }
            this._socket.setShareLocalPort(pp.getBoolean());
        } else if (pp.is("LocalHost")) {
            if (pp.isGet()) {
                return getLocalHost();
            }
            setLocalHost(pp.getValue());
        } else if (pp.is("LocalPort")) {
            if (pp.isGet()) {
                return "" + getLocalPort();
            }
            setLocalPort(pp.getInt());
        } else if (pp.is("FirewallData")) {
            if (pp.isGet()) {
                return StringUtil.bytesToString(getFirewallData());
            }
            setFirewallData(StringUtil.getBytes(pp.getStringValue()));
        } else if (pp.is("FirewallListener")) {
            if (pp.isGet()) {
                return "" + this.isFirewallListener();
            }
            setFirewallListener(pp.getBoolean());
        } else if (pp.is("SingleLineMode")) {
            if (pp.isGet()) {
                return "" + isSingleLineMode();
            }
            setSingleLineMode(pp.getBoolean());
        } else if (pp.is("TcpNoDelay")) {
            if (pp.isGet()) {
                return "" + this.isTcpNoDelay();
            }
            this.setTcpNoDelay(pp.getBoolean());
        } else if (pp.is("InBufferSize")) {
            if (pp.isGet()) {
                return "" + this.getInBufferSize();
            }
            this.setInBufferSize(pp.getInt());
        } else if (pp.is("OutBufferSize")) {
            if (pp.isGet()) {
                return "" + this.getOutBufferSize();
            }
            this.setOutBufferSize(pp.getInt());
        } else if (pp.is("MaxLineLength")) {
            if (pp.isGet()) {
                return "" + getMaxLineLength();
            }
            setMaxLineLength(pp.getInt());
        } else if (pp.is("UseHTTPPolicyFileMethod")) {
            if (pp.isGet()) {
                return "" + isUseHttpPolicyFile();
            }
            setUseHttpPolicyFile(pp.getBoolean());
        } else if (pp.is("hf13FireConnectionStatusFromMainThread") || pp.is("SynchronizeConnectionStatusEvent")) {
            if (pp.isGet()) {
                return "" + this._syncConnectionStatus;
            }
            this._syncConnectionStatus = pp.getBoolean();
        } else if (pp.is("HF12FireFromMasterThread")) {
            if (pp.isGet()) {
                return "" + isFireFromMasterThread();
            }
            setFireFromMasterThread(pp.getBoolean());
        } else if (pp.is("UseIPv6")) {
            if (pp.isGet()) {
                return "" + isUseIPv6();
            }
            // The values 2 and 3 select an IP version directly; any other value is read as a
            // boolean for IPv6 use.
            if (pp.getValue().trim().equals("2") || pp.getValue().trim().equals("3")) {
                setIpVersion(pp.getInt());
            } else {
                setUseIPv6(pp.getBoolean());
            }
        } else if (pp.is("MaxTransferRate")) {
            if (pp.isGet()) {
                return "" + this.getMaxTransferRate();
            }
            this.setMaxTransferRate(pp.getLong());
        } else if (pp.is("RaiseProxyReadErrors")) {
            if (pp.isGet()) {
                return "" + this._raiseProxyReadErrors;
            }
            this._raiseProxyReadErrors = pp.getBoolean();
        } else if (pp.is("TLS12SignatureAlgorithms")) {
            if (pp.isGet()) {
                return this._tls12SignatureAlgorithms;
            }
            this._tls12SignatureAlgorithms = TlsSettings.normalizeTls12SignatureAlgorithms(pp.getValue());
        } else if (pp.is("ALPNExtension")) {
            if (pp.isGet()) {
                return this._alpnExtension;
            }
            this._alpnExtension = pp.getValue();
        } else if (pp.is("SSLExtensions")) {
            if (pp.isGet()) {
                return "" + StringUtil.toHex(this._sslExtensions);
            }
            this._sslExtensions = StringUtil.fromHex(pp.getValue());
        } else if (pp.is("AllowWeakDHKeys")) {
            if (pp.isGet()) {
                return "" + this._allowWeakDhKeys;
            }
            this._allowWeakDhKeys = pp.getBoolean();
        } else if (pp.is("SSLIncludeCertChain")) {
            if (pp.isGet()) {
                return "" + isSslIncludeCertChain();
            }
            setSslIncludeCertChain(pp.getBoolean());
        } else if (pp.is("SSLProtocol") || pp.is("SSLContextProtocol")) {
            if (pp.isGet()) {
                return getSslProtocol();
            }
            setSslProtocol(pp.getStringValue());
        } else if (pp.is("SSLPreferPFSCipherSuites")) {
            if (pp.isGet()) {
                return "" + isPreferPfsCipherSuites();
            }
            setPreferPfsCipherSuites(pp.getBoolean());
        } else if (pp.is("SSLPreferEnabledCipherSuites")) {
            if (pp.isGet()) {
                return "" + isPreferEnabledCipherSuites();
            }
            setPreferEnabledCipherSuites(pp.getBoolean());
        } else if (pp.is("SSLEnabledCipherSuites")) {
            if (pp.isGet()) {
                return getEnabledCipherSuites();
            }
            setEnabledCipherSuites(pp.getStringValue());
        } else if (pp.is("ReuseSSLSession")) {
            if (pp.isGet()) {
                return "" + isReuseSslSession();
            }
            setReuseSslSession(pp.getBoolean());
        } else if (pp.is("SSLProvider")) {
            if (pp.isGet()) {
                return "" + getSslProvider();
            }
            setSslProvider(pp.getValue());
        } else if (pp.is("SSLCipherStrength")) {
            if (pp.isGet()) {
                return "" + getSslCipherStrength();
            }
            setSslCipherStrength(pp.getInt());
        } else if (pp.is("SSLEnabledProtocols")) {
            if (pp.isGet()) {
                return "" + getEnabledProtocols();
            }
            setEnabledProtocols(pp.getInt());
        } else if (pp.is("SSLClientMode")) {
            if (pp.isGet()) {
                return "" + isClientMode();
            }
            setClientMode(pp.getBoolean());
        } else if (pp.is("SSLKeyLogFile")) {
            if (pp.isGet()) {
                return this._sslKeyLogFile;
            }
            this._sslKeyLogFile = pp.getValue();
        } else if (pp.is("UseDefaultCredentials")) {
            if (pp.isGet()) {
                return "" + isUseDefaultCredentials();
            }
            setUseDefaultCredentials(pp.getBoolean());
        } else if (pp.is("AcceptAnyServerCert")) {
            if (pp.isGet()) {
                return "" + isAcceptAnyServerCert();
            }
            setAcceptAnyServerCert(pp.getBoolean());
        } else if (pp.is("SSLEnableRenegotiation")) {
            if (pp.isGet()) {
                return "" + isSslRenegotiation();
            }
            setSslRenegotiation(pp.getBoolean());
        } else if (pp.is("ExtendedProtection")) {
            if (pp.isGet()) {
                return "" + this._extendedProtection;
            }
            this._extendedProtection = pp.getBoolean();
        } else if (pp.is("FirewallAutoDetect")) {
            // setFirewall(null) can leave the settings null, so each firewall property recreates
            // them before reading or writing.
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return "" + this._firewall.isAutoDetect();
            }
            this._firewall.setAutoDetect(pp.getBoolean());
        } else if (pp.is("FirewallType")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return "" + this._firewall.getType();
            }
            this._firewall.setType(pp.getInt());
        } else if (pp.is("FirewallHost")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return this._firewall.getHost();
            }
            this._firewall.setHost(pp.getValue());
        } else if (pp.is("FirewallPort")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return "" + this._firewall.getPort();
            }
            this._firewall.setPort(pp.getInt());
        } else if (pp.is("FirewallUser")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return this._firewall.getUser();
            }
            this._firewall.setUser(pp.getValue());
        } else if (pp.is("FirewallPassword")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return this._firewall.getPassword();
            }
            this._firewall.setPassword(pp.getValue());
        } else if (pp.is("FirewallAuthorization")) {
            if (this._firewall == null) {
                this._firewall = new FirewallSettings();
            }
            if (pp.isGet()) {
                return this._firewall.getAuthorization();
            }
            this._firewall.setAuthorization(pp.getValue());
        } else if (pp.is("CloseStreamAfterTransfer")) {
            if (pp.isGet()) {
                return "" + this._closeStreamAfterTransfer;
            }
            this._closeStreamAfterTransfer = pp.getBoolean();
        } else if (pp.is("UseSystemSSPI")) {
            if (pp.isGet()) {
                return "" + this._useSystemSspi;
            }
            this._useSystemSspi = pp.getBoolean();
        } else if (pp.is("KerberosSPN")) {
            if (pp.isGet()) {
                return this._kerberosSpn;
            }
            this._kerberosSpn = pp.getValue();
        } else if (pp.is("TCPKeepAlive")) {
            if (pp.isGet()) {
                return "" + this.isTcpKeepAlive();
            }
            setTcpKeepAlive(pp.getBoolean());
        } else if (pp.is("KeepAliveTime")) {
            if (pp.isGet()) {
                return "" + this.getKeepAliveTime();
            }
            setKeepAliveTime(pp.getInt());
        } else if (pp.is("KeepAliveInterval")) {
            if (pp.isGet()) {
                return "" + this.getKeepAliveInterval();
            }
            setKeepAliveInterval(pp.getInt());
        } else if (pp.is("LingerTime")) {
            if (pp.isGet()) {
                return "" + this.getLingerTime();
            }
            setLingerTime(pp.getInt());
        } else if (pp.is("Linger")) {
            if (pp.isGet()) {
                return "" + this.isLinger();
            }
            setLinger(pp.getBoolean());
        } else if (pp.is("NoLMResponseNTLMv1")) {
            if (pp.isGet()) {
                return "" + this._ntlmNoLmResponse;
            }
            this._ntlmNoLmResponse = pp.getBoolean();
        } else if (pp.is("UseNTLMV2")) {
            if (pp.isGet()) {
                return "" + isUseNtlmV2();
            }
            setUseNtlmV2(pp.getBoolean());
        } else if (pp.is("KerberosModuleOptions")) {
            if (pp.isGet()) {
                return this._kerberosModuleOptions;
            }
            this._kerberosModuleOptions = pp.getValue();
        } else if (pp.is("KerberosRealm")) {
            if (pp.isGet()) {
                return this._kerberosRealm;
            }
            this._kerberosRealm = pp.getValue();
        } else if (pp.is("AutoSetKerberosProps")) {
            if (pp.isGet()) {
                return "" + this._autoSetKerberosProps;
            }
            this._autoSetKerberosProps = pp.getBoolean();
        } else if (pp.is("KerberosKDC")) {
            if (pp.isGet()) {
                return this._kerberosKDC;
            }
            this._kerberosKDC = pp.getValue();
        } else if ((pp.is("KerberosLog") || pp.is("NegotiateLog")) && pp.isGet()) {
            if (this._ntlm != null) {
                return this._ntlm.getLog();
            }
        } else if (pp.is("HTTPErrorEncoding")) {
            if (pp.isGet()) {
                return this._httpErrorCharSet;
            }
            this._httpErrorCharSet = pp.getValue();
        } else if (pp.is("ConnectionTimeout")) {
            if (pp.isGet()) {
                return "" + this._connectionTimeout;
            }
            this._connectionTimeout = pp.getInt();
        } else if (pp.is("CACertFilePaths")) {
            if (pp.isGet()) {
                return "" + this._caCertFilePaths;
            }
            this._caCertFilePaths = pp.getStringValue();
        } else if (pp.is("TLS13SignatureAlgorithms")) {
            if (pp.isGet()) {
                return this._tls13SignatureAlgorithms;
            }
            this._tls13SignatureAlgorithms = TlsSettings.normalizeTls13SignatureAlgorithms(pp.getValue());
        } else if (pp.is("TLS13KeyShareGroups")) {
            if (pp.isGet()) {
                return this._tls13KeyShareGroups;
            }
            this._tls13KeyShareGroups = TlsSettings.normalizeGroups(pp.getValue(), true);
        } else if (pp.is("TLS13SupportedGroups")) {
            if (pp.isGet()) {
                return this._tls13SupportedGroups;
            }
            this._tls13SupportedGroups = TlsSettings.normalizeGroups(pp.getValue(), true);
        } else if (pp.is("TLS12SupportedGroups")) {
            if (pp.isGet()) {
                return this._tls12SupportedGroups;
            }
            this._tls12SupportedGroups = TlsSettings.normalizeGroups(pp.getValue(), false);
        } else if (pp.is("LogSSLPackets")) {
            if (pp.isGet()) {
                return "" + this._logPackets;
            }
            this._logPackets = pp.getBoolean();
        } else if (pp.is("SSLDebugEnabled")) {
            if (pp.isGet()) {
                return "" + this._logSslInternalEvents;
            }
            this._logSslInternalEvents = pp.getBoolean();
        } else if (pp.is("ProxyExceptionsList")) {
            if (pp.isGet()) {
                return getProxyExceptions();
            }
            setProxyExceptions(pp.getStringValue());
        } else if (pp.is("MaskSensitive")) {
            if (pp.isGet()) {
                return "" + isMaskSensitive();
            }
            setMaskSensitive(pp.getBoolean());
        } else if (pp.is("AllowPlatformAES")) {
            if (pp.isGet()) {
                return "" + this._allowPlatformAES;
            }
            this._allowPlatformAES = pp.getBoolean();
        } else if (pp.is("ReduceMemoryAllocation")) {
            if (pp.isGet()) {
                return "" + this._reduceMemoryAllocation;
            }
            this._reduceMemoryAllocation = pp.getBoolean();
        } else if (pp.is("CACerts") || pp.is("SSLCACerts")) {
            if (pp.isGet()) {
                return this._caCerts;
            }
            this._caCerts = pp.getStringValue();
        } else if (pp.is("SSLServerCACerts")) {
            if (pp.isGet()) {
                return this._sslServerCaCerts;
            }
            this._sslServerCaCerts = pp.getStringValue();
        } else if (pp.is("SSLExcludedCACerts")) {
            if (pp.isGet()) {
                return this._sslOptions.excludedCaCerts;
            }
            this._sslOptions.excludedCaCerts = pp.getStringValue();
        } else if (pp.is("CheckCRL") || pp.is("SSLCheckCRL")) {
            if (pp.isGet()) {
                return this._sslOptions.checkCrl + "";
            }
            this._sslOptions.checkCrl = pp.getInt();
        } else if (pp.is("CheckOCSP") || pp.is("SSLCheckOCSP")) {
            if (pp.isGet()) {
                return this._sslOptions.checkOcsp + "";
            }
            this._sslOptions.checkOcsp = pp.getInt();
        } else if (pp.is("RemoteHostIP") && pp.isGet()) {
            return getRemoteHostIp();
        } else if (pp.is("BCFIPSAllowNoCloseNotify")) {
            if (pp.isGet()) {
                return isAllowNoCloseNotify() + "";
            }
            setAllowNoCloseNotify(pp.getBoolean());
        } else if (pp.is("KeepAliveCount")) {
            if (pp.isGet()) {
                return "" + getKeepAliveCount();
            }
            setKeepAliveCount(pp.getInt());
        } else if (pp.isGet() && (pp.is("SSLNegotiatedVersion") || pp.is("SSLNegotiatedCipher") || pp.is("SSLNegotiatedCipherEncAlg") || pp.is("SSLNegotiatedCipherSuite") || pp.is("SSLNegotiatedKeySize") || pp.is("SSLNegotiatedKeyExchange") || pp.is("SSLNegotiatedKeyExchangeSize"))) {
            // Negotiated values come from the platform provider or, under the internal security
            // API, from the handler's TLS properties. If neither exists, or the name is missing
            // from them, the result is an empty string.
            Hashtable props = null;
            if (!useInternalSecurityApi() && this._sslProvider != null) {
                props = this._sslProvider.getNegotiatedProperties();
            }
            if (useInternalSecurityApi() && this._socket != null) {
                props = this._socket.getSslProperties();
            }
            if (props == null) {
                return "";
            }
            // SSLNegotiatedCipherEncAlg has no entry of its own and returns the
            // SSLNegotiatedCipher value.
            if (pp.is("SSLNegotiatedCipherEncAlg") && props.containsKey("SSLNegotiatedCipher")) {
                return (String) PlatformUtil.getValue(props, "SSLNegotiatedCipher");
            }
            if (!props.containsKey(pp.getName())) {
                return "";
            }
            return (String) PlatformUtil.getValue(props, pp.getName());
        } else if (pp.is("CheckTrustedAuthType") && pp.isGet()) {
            // Under the internal API, the negotiated key exchange name serves as the trusted auth
            // type.
            if (!useInternalSecurityApi() && this._sslProvider != null) {
                return this._sslProvider.getTrustedAuthType();
            }
            if (useInternalSecurityApi() && this._socket != null) {
                Hashtable props = this._socket.getSslProperties();
                if (props.containsKey("SSLNegotiatedKeyExchange")) {
                    return (String) PlatformUtil.getValue(props, "SSLNegotiatedKeyExchange");
                }
            }
            return "";
        } else if (pp.is("IgnoreUnsupportedTLSVersions")) {
            if (pp.isGet()) {
                return this._ignoreUnsupportedTls + "";
            }
            this._ignoreUnsupportedTls = pp.getBoolean();
        } else if (pp.is("SSLUseExtendedMasterSecret")) {
            if (pp.isGet()) {
                return this._sslOptions.useExtendedMasterSecret + "";
            }
            this._sslOptions.useExtendedMasterSecret = pp.getBoolean();
        } else if (pp.is("SSLRequireReuseSSLSession")) {
            if (pp.isGet()) {
                return this._sslOptions.requireReuseSession + "";
            }
            this._sslOptions.requireReuseSession = pp.getBoolean();
        } else {
            return super.applyProperty(pp);
        }
        return "";
    }

    public void setConnectionTimeout(int timeout) {
        this._connectionTimeout = timeout;
    }

    public int getConnectionTimeout() {
        return this._connectionTimeout;
    }

    public Object getUserData() {
        return this._userData;
    }

    public void setUserData(Object userData) {
        this._userData = userData;
    }

    public String getTls12SignatureAlgorithms() {
        return this._tls12SignatureAlgorithms;
    }

    public void setTls12SignatureAlgorithms(String str) {
        this._tls12SignatureAlgorithms = str;
    }

    public String getTls12SupportedGroups() {
        return this._tls12SupportedGroups;
    }

    public void setTls12SupportedGroups(String tls12SupportedGroups) {
        this._tls12SupportedGroups = tls12SupportedGroups;
    }

    public String getTls13SignatureAlgorithms() {
        return this._tls13SignatureAlgorithms;
    }

    public void setTls13SignatureAlgorithms(String str) {
        this._tls13SignatureAlgorithms = str;
    }

    public String getTls13KeyShareGroups() {
        return this._tls13KeyShareGroups;
    }

    public void setTls13KeyShareGroups(String tls13KeyShareGroups) {
        this._tls13KeyShareGroups = tls13KeyShareGroups;
    }

    public String getTls13SupportedGroups() {
        return this._tls13SupportedGroups;
    }

    public void setTls13SupportedGroups(String tls13SupportedGroups) {
        this._tls13SupportedGroups = tls13SupportedGroups;
    }

    public String getServerCaCerts() {
        return this._sslServerCaCerts;
    }

    public void setServerCaCerts(String serverCaCerts) {
        this._sslServerCaCerts = serverCaCerts;
    }

    public String getAlpnExtension() {
        return this._alpnExtension;
    }

    public void setAlpnExtension(String alpnExtension) {
        this._alpnExtension = alpnExtension;
    }

    public boolean isAllowWeakDhKeys() {
        return this._allowWeakDhKeys;
    }

    public void setAllowWeakDhKeys(boolean allowWeakDhkeys) {
        this._allowWeakDhKeys = allowWeakDhkeys;
    }

    public int getTlsBufferSize() {
        return this._sslTlsBufferSize;
    }

    public void setTlsBufferSize(int tlsBufferSize) {
        this._sslTlsBufferSize = tlsBufferSize;
    }

    public void setUseNtlmV2(boolean useNtlmV2) {
        this._useNtlmV2 = useNtlmV2;
    }

    public boolean isUseNtlmV2() {
        return this._useNtlmV2;
    }

    public void setUseIPv6(boolean useIPv6) {
        this._socket.setUseIPv6(useIPv6);
    }

    public boolean isUseIPv6() {
        return this._socket.isUseIPv6();
    }

    public void setIpVersion(int ipVersion) {
        this._socket.setIpVersion(ipVersion);
    }

    public String getHttpErrorEncoding() {
        return this._httpErrorCharSet;
    }

    public void setMaskSensitive(boolean maskSensitive) {
        this._maskSensitiveInfo = maskSensitive;
    }

    public boolean isMaskSensitive() {
        return this._maskSensitiveInfo;
    }

    public String getSslKeyLogFile() {
        return this._sslKeyLogFile;
    }

    public void setSslKeyLogFile(String sslKeyLogFile) {
        this._sslKeyLogFile = sslKeyLogFile;
    }

    public SslOptions getSslOptions() {
        return this._sslOptions;
    }

    public void setSslOptions(SslOptions sslOptions) {
        this._sslOptions = sslOptions;
    }

    @Override
    void checkIdle() {
        super.checkIdle();
        // Without a main thread nothing else drains the dispatcher, so posted events are run here.
        if (this.mainThread == null) {
            this._userEvents.dispatchPending();
        }
    }

    /**
     * Runs the base timeout step, then closes the connection once it has been idle for idleLimit
     * time units. For example, if idleLimit is 30 and timeUnit is 1000, a link last active at t
     * closes when the clock reaches t + 30000 ms. Queued events and tasks run afterwards even if
     * the step threw, but only on the main thread.
     */
    @Override
    void processTimeout(int totalWaitMs) throws ApiException {
        try {
            super.processTimeout(totalWaitMs);
            if (this.idleLimit > 0 && this.lastActivity > 0L && this.isConnected() && this.lastActivity + this.idleLimit * timeUnit - System.currentTimeMillis() <= 0L) {
                openOrCloseConnection(false, false);
            }
        } finally {
            if (PlatformUtil.currentThread() == this.mainThread) {
                this._userEvents.dispatchPending();
                runPendingTasks();
            }
        }
    }

    /**
     * Waits up to getTimeout() time units in 20 ms steps while connected or while a proxy tunnel
     * is active, draining posted events when on the main thread. A 1000 ms budget gives 50 steps.
     */
    protected void drainPending() {
        int totalWaitMs = getTimeout() * timeUnit;
        while (totalWaitMs > 0) {
            if (!(isConnected() || (_firewall != null && _firewall.isActive()))) break;
            int waitMs = 20;
            synchronized (lock) {
                PlatformUtil.waitOn(this.lock, waitMs);
            }
            totalWaitMs -= waitMs;
            if (PlatformUtil.currentThread() == this.mainThread) {
                this._userEvents.dispatchPending();
            }
        }
    }

    public boolean isCloseStreamAfterTransfer() {
        return this._closeStreamAfterTransfer;
    }

    public void setCloseStreamAfterTransfer(boolean flag) {
        this._closeStreamAfterTransfer = flag;
    }

    public boolean isSingleLineMode() {
        return this._singleLineMode;
    }

    /**
     * Turning line mode on while events are enabled also stops reading, so the caller pulls the
     * lines. The handler gets the mode at once only when connected; otherwise applyPendingSettings
     * passes it on at connect completion.
     */
    public void setSingleLineMode(boolean singleLineMode) {
        synchronized (this.lock) {
            this._singleLineMode = singleLineMode;
            if (singleLineMode && this._fireEvents) {
                setReadEnabled(false);
            }
            boolean connected = this._state == 2;
            if (connected) {
                this._socket.setSingleLineMode(singleLineMode);
            }
        }
    }

    /**
     * Allowed only while closed or disconnecting, because sendSocks5Start reads this flag during
     * the handshake.
     */
    public void setFirewallListener(boolean firewallListener) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(211, "Action impossible in control's present state.");
            }
            this._firewallListener = firewallListener;
        }
    }

    public boolean isFirewallListener() {
        return this._firewallListener;
    }

    public void setProxyExceptions(String proxyExceptions) {
        this._proxyExceptions = proxyExceptions;
    }

    public String getProxyExceptions() {
        return this._proxyExceptions;
    }

    public String getKerberosSpn() {
        return this._kerberosSpn;
    }

    /**
     * Two flags are kept, one for each security API. The getter and setter act on the one for the
     * API in use, and copySslIncludeCertChain copies both.
     */
    public boolean isSslIncludeCertChain() {
        return useInternalSecurityApi() ? this._sslIncludeCertChain : this._sslIncludeCertChainPlatform;
    }

    public void setSslIncludeCertChain(boolean flag) {
        if (useInternalSecurityApi()) {
            this._sslIncludeCertChain = flag;
        } else {
            this._sslIncludeCertChainPlatform = flag;
        }
    }

    public void copySslIncludeCertChain(SecureProxySocket s) {
        this._sslIncludeCertChainPlatform = s._sslIncludeCertChainPlatform;
        this._sslIncludeCertChain = s._sslIncludeCertChain;
    }

    public boolean isReuseSslSession() {
        return this._reuseSslSession;
    }

    public void setReuseSslSession(boolean reuseSslSession) {
        this._reuseSslSession = reuseSslSession;
    }

    /**
     * Refused while connecting or connected; onSettingsChanged runs only when the value actually
     * changes.
     */
    public void setOperationMode(int operationMode) throws ApiException {
        synchronized (this.lock) {
            if (this._state == 1 || this._state == 2) {
                throw new ApiException(212, "Action impossible while connected.");
            }
            if (operationMode != this._operationMode) {
                this._operationMode = operationMode;
                onSettingsChanged();
            }
        }
    }

    public int getOperationMode() {
        return this._operationMode;
    }

    public boolean isOperationModeActive() {
        return this._operationMode != 3;
    }

    /**
     * Turning the mode on selects _defaultOperationMode, turning it off selects 3, the value
     * isOperationModeActive treats as off.
     */
    public void setOperationModeActive(boolean active) {
        if (isOperationModeActive() != active) {
            setOperationMode(active ? this._defaultOperationMode : 3);
        }
    }

    /**
     * finishConnect acts on _activeMode: 1 negotiates SSL at once, 2 takes the staged path, and
     * any other value connects without SSL. Mode 0 maps to 1, so both modes start SSL immediately.
     */
    void syncActiveMode() {
        this._activeMode = this._operationMode == 0 ? 1 : this._operationMode;
    }

    public boolean isClientMode() {
        return this._clientMode;
    }

    public void setClientMode(boolean clientMode) {
        this._clientMode = clientMode;
    }

    public boolean isSslRenegotiation() {
        return this._sslRenegotiation;
    }

    public void setSslRenegotiation(boolean sslRenegotiation) {
        this._sslRenegotiation = sslRenegotiation;
    }

    public void setAllowPlatformAes(boolean allowPlatformAES) {
        this._allowPlatformAES = allowPlatformAES;
    }

    public boolean isAllowPlatformAes() {
        return this._allowPlatformAES;
    }

    public boolean isUseDefaultCredentials() {
        return this._useDefaultCredentials;
    }

    public void setUseDefaultCredentials(boolean useDefaultCredentials) {
        this._useDefaultCredentials = useDefaultCredentials;
    }

    public void startSsl() throws ApiException {
        startSslWithTimeout();
    }

    /**
     * The platform path also needs the provider's SSL socket to exist, so a completed state alone
     * is not enough there.
     */
    boolean isSslActive() {
        if (useInternalSecurityApi()) {
            return this._sslState == 3;
        } else {
            return this._sslState == 3 && this._sslProvider != null && this._sslProvider.sslSocket != null;
        }
    }

    /**
     * Closes the provider's SSL socket and its plain socket, falling back to the given socket when
     * the provider holds none.
     */
    void closeSslSocket(boolean stopRecursion, Socket socket) throws IOException {
        SSLSocket sock = this._sslProvider != null ? this._sslProvider.sslSocket : null;
        Socket tcpSocket = this._sslProvider != null ? this._sslProvider.plainSocket : null;
        if (tcpSocket == null) {
            tcpSocket = socket;
        }
        closeSockets(stopRecursion, sock, tcpSocket);
    }

    /**
     * The SSL layer closes only while SSL is active, and stopRecursion keeps the TCP socket open.
     * After the provider's plain socket is closed its reference is cleared, so a later call does
     * not close it again.
     */
    void closeSockets(boolean stopRecursion, Socket sslSocket, Socket tcpSocket) throws IOException {
        if (sslSocket != null && isSslActive()) {
            sslSocket.close();
        }
        if (tcpSocket != null && !stopRecursion) {
            tcpSocket.close();
            if (this._sslProvider != null && tcpSocket == this._sslProvider.plainSocket) {
                this._sslProvider.plainSocket = null;
            }
        }
    }

    boolean requiresFirewallAuth() {
        return isFirewallAuthRequiredFlag();
    }

    /**
     * Drops SSL and leaves the plain TCP link in place. On the platform path the reader is paused
     * while the handler switches to the plain socket and the SSL socket closes with stopRecursion
     * set; the plain socket then gets a 100 ms read timeout. The internal path only turns off TLS
     * on the handler. Both paths end with _sslState at 0.
     */
    void resetSslSocket() throws ApiException {
        if (!useInternalSecurityApi()) {
            if (!isSslActive()) {
                return;
            }
            Socket inner = this._socket.getSocket();
            this._socket.setPaused(true);
            this._socket.setSocket(this._sslProvider.plainSocket);
            if (this._sslProvider.isSslSocket(inner)) {
                try {
                    closeSockets(true, inner, this._sslProvider.plainSocket);
                    this._socket.setSocket(this._sslProvider.plainSocket);
                } catch (IOException ex) {
                    // Ignore.
                }
            }
            this._socket.setPaused(false);
            try {
                if (this._sslProvider.plainSocket != null) {
                    this._sslProvider.plainSocket.setSoTimeout(100);
                }
            } catch (Exception e) {
                // Ignore.
            }
        } else {
            this._socket.setPaused(true);
            this._socket.setTlsActive(false);
            this._socket.setSocket(this._socket.getSocket());
            this._socket.setPaused(false);
        }
        this._sslState = 0;
    }

    /**
     * Uses the API timeout when a timer is running, otherwise 20 seconds.
     */
    void startSslWithTimeout() throws ApiException {
        startSslInternal(this.apiTimeoutStart != 0L ? this.apiTimeout : 20);
    }

    /**
     * Requires a connected link. A failed negotiation closes the connection before the error is
     * rethrown, so the caller is never left with a half-negotiated link.
     */
    void startSslInternal(int timeoutSeconds) throws ApiException {
        synchronized (this.lock) {
            if (!isConnected()) {
                throw new ApiException(211, "StartSSL can only be invoked while the control is connected.");
            }
            try {
                negotiateSsl(timeoutSeconds);
            } catch (ApiException apiEx) {
                try {
                    openOrCloseConnection(false, false);
                } catch (ApiException ex) {
                    // Ignore.
                }
                throw apiEx;
            }
        }
    }

    /**
     * Certificate prompts are passed on only while connecting or connected; prompts arriving in
     * other states are dropped.
     */
    public void onAuthRequest(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
        synchronized (this.lock) {
            if (this._state == 1 || this._state == 2) {
                dispatchAuth(certEncoded, subject, issuer, status, accept);
            }
        }
    }

    public void logMessageSync(String line) {
        synchronized (this.lock) {
            logInternal(line);
        }
    }

    /**
     * Captures the provider's session context and session before taking the lock, then handles the
     * result under the lock. These are the values that a later negotiateSsl reuses when
     * ReuseSSLSession is on.
     */
    public void onSslNegotiationAsync(ApiException ex, Object securityObj, Object newSocket) {
        if (!useInternalSecurityApi() && this._sslProvider != null) {
            this._securityContextOverride = this._sslProvider.getSessionContext();
            this._securityContext = this._sslProvider.getSession();
        }
        synchronized (this.lock) {
            onSslNegotiation(ex, securityObj, newSocket);
        }
    }

    /**
     * Returns false when providers are disabled, so the setters that call it skip their provider
     * settings without an error. Otherwise it creates the provider on first use and throws 13001
     * if none can be found.
     */
    protected boolean ensureSslProvider() throws ApiException {
        if (this.providerDisabled) {
            return false;
        }
        if (this._sslProvider == null) {
            this._sslProvider = SslProviderFactory.create(this, this.lock);
            if (this._sslProvider == null) {
                throw new ApiException(13001, "Cannot find SSL security provider.");
            }
        }
        return true;
    }

    public void setSslCipherStrength(int numCipherBits) throws ApiException {
        if (ensureSslProvider()) {
            this._sslProvider.setCipherStrength(numCipherBits);
        }
    }

    /**
     * These getters report 0, "TLS", false or "*" until a provider exists.
     */
    public int getSslCipherStrength() {
        return this._sslProvider != null ? this._sslProvider.getCipherStrength() : 0;
    }

    public void setSslProtocol(String str) throws ApiException {
        if (ensureSslProvider()) {
            this._sslProvider.setProtocol(str);
        }
    }

    public String getSslProtocol() {
        return this._sslProvider != null ? this._sslProvider.getProtocol() : "TLS";
    }

    public void setPreferPfsCipherSuites(boolean flag) throws ApiException {
        if (ensureSslProvider()) {
            this._sslProvider.setPreferPfs(flag);
        }
    }

    public boolean isPreferPfsCipherSuites() {
        return this._sslProvider != null ? this._sslProvider.isPreferPfs() : false;
    }

    public void setPreferEnabledCipherSuites(boolean flag) throws ApiException {
        if (ensureSslProvider()) {
            this._sslProvider.setPreferEnabled(flag);
        }
    }

    public boolean isPreferEnabledCipherSuites() {
        return this._sslProvider != null ? this._sslProvider.isPreferEnabled() : false;
    }

    /**
     * Only the platform provider takes the list directly. The internal API reads
     * _sslEnabledCipherSuites at negotiation time, so the field is stored in both cases.
     */
    public void setEnabledCipherSuites(String cipherSuites) throws ApiException {
        if (!useInternalSecurityApi() && ensureSslProvider()) {
            this._sslProvider.setEnabledCipherSuites(cipherSuites);
        }
        this._sslEnabledCipherSuites = cipherSuites;
    }

    public String getEnabledCipherSuites() {
        if (!useInternalSecurityApi()) {
            return this._sslProvider != null ? this._sslProvider.getEnabledCipherSuites() : "*";
        } else {
            return this._sslEnabledCipherSuites;
        }
    }

    public void setEnabledProtocols(int enabledProtocols) throws ApiException {
        // The flag value 2 is set when both bits of 0x3000 are requested and the provider type is
        // not 1, and it is cleared whenever they are not both requested. For example, 0x30C0 sets
        // it and 0x1000 alone clears it.
        if ((enabledProtocols & 0x3000) == 12288) {
            if (getSslProviderType() != 1) {
                this.flags |= 2;
            }
        } else {
            this.flags &= ~2;
        }
        if (!useInternalSecurityApi() && ensureSslProvider()) {
            this._sslProvider.setEnabledProtocols(enabledProtocols);
        }
        this._sslEnabledProtocols = enabledProtocols;
    }

    public int getEnabledProtocols() {
        if (!useInternalSecurityApi()) {
            return this._sslProvider != null ? this._sslProvider.getEnabledProtocols() : 4032;
        } else {
            return this._sslEnabledProtocols;
        }
    }

    public void setVerifyFlags(int verifyFlags) {
    }

    public int getVerifyFlags() {
        return 0;
    }

    public Object getSecurityContext() {
        return this._securityContext;
    }

    /**
     * A non-null context also sets the flag that negotiateSsl passes to startHandshake.
     */
    public void setSecurityContext(Object securityContext) {
        this._securityContext = securityContext;
        this._securityContextOverrideSetLater = this._securityContext != null;
    }

    public Object getPeerIdentity() {
        return this._securityContextOverride;
    }

    public void setPeerIdentity(Object id) {
        this._securityContextOverride = id;
    }

    /**
     * Under the internal API this is the certificate recorded in onAuthChallenge; under the
     * platform API it is the provider's.
     */
    public Certificate getPeerCertificate() {
        if (useInternalSecurityApi()) {
            return this._sslPeerCert;
        } else {
            return this._sslProvider != null ? this._sslProvider.getPeerCertificate() : null;
        }
    }

    /**
     * The same certificate serves as the trusted server certificate in onAuthChallenge and for the
     * platform provider.
     */
    public void setClientCert(Certificate clientCert) throws ApiException {
        this._sslClientCert = clientCert;
    }

    public Certificate getClientCert() {
        return this._sslClientCert;
    }

    public Certificate getClientCertificate() {
        return this._sslClientCert;
    }

    public Certificate getSslCertificate() {
        return this._sslCert;
    }

    public int getSslProviderType() {
        return this._sslProviderId;
    }

    /**
     * Valid types are 0 to 2, and type 1 needs the platform security API. Repeating the current
     * value returns before either check.
     */
    public void setSslProviderType(int sslProviderType) {
        if (sslProviderType == this._sslProviderId) {
            return;
        }
        if (!this.usePlatformSecurityApi && sslProviderType == 1) {
            throw new ApiException(202, "The value set for SSLProvider is not compatible with the value set for UseInternalSecurityAPI");
        }
        if (sslProviderType < 0 || sslProviderType > 2) {
            throw new ApiException(202, "Invalid value for SSLProvider");
        }

        this._sslProviderId = sslProviderType;
    }

    /**
     * null clears the certificate. Any other certificate must carry a private key and an X509
     * certificate, and must not be PKCS11.
     */
    public void setSslCertificate(Certificate cert) {
        if (cert != null) {
            if (!cert.hasPrivateKey()) {
                throw new ApiException(223, "SSLCert must have a private key.");
            }
            if (cert.isPkcs11()) {
                throw new ApiException(702, "PKCS11 certificates are not yet supported for this operation.");
            }
            if (cert.getX509() == null) {
                throw new ApiException(281, "SSLCert must have an X509 certificate.");
            }
        }
        this._sslCert = cert;
    }

    /**
     * The stored name is trimmed, and the provider is created and given the name only when the
     * name is non-empty.
     */
    public void setSslProviderName(String name) throws ApiException {
        synchronized (this.lock) {
            this._sslProviderName = StringUtil.trimToEmpty(name);
            if (name.length() > 0 && ensureSslProvider()) {
                this._sslProvider.setProviderName(name);
            }
        }
    }

    public String getSslProviderName() {
        if (this._sslProvider != null) {
            return this._sslProvider.getProviderName();
        } else {
            return this._sslProviderName;
        }
    }

    /**
     * Compared without case: "Internal" selects the internal security API and
     * "InternalThisInstance" goes to setInternalThisInstance. Any other value selects the platform
     * API and becomes the provider name.
     */
    public void setSslProvider(String sslProvider) throws ApiException {
        synchronized (this.lock) {
            if (sslProvider.equalsIgnoreCase("Internal")) {
                this.usePlatformSecurityApi = false;
            } else if (sslProvider.equalsIgnoreCase("InternalThisInstance")) {
                setInternalThisInstance(true);
            } else {
                this.usePlatformSecurityApi = true;
                setSslProviderName(sslProvider);
            }
        }
    }

    public String getSslProvider() {
        if (useInternalSecurityApi()) {
            return "Internal";
        } else {
            return getSslProviderName();
        }
    }

    public void setAcceptAnyServerCert(boolean acceptAnyServerCert) {
        this._acceptAnyServerCert = acceptAnyServerCert;
    }

    public boolean isAcceptAnyServerCert() {
        return this._acceptAnyServerCert;
    }

    public void setServerMode(boolean serverMode) {
    }

    public boolean isServerMode() {
        return false;
    }

    public SslListener getSslListener() {
        return this._sslListener;
    }

    public void setSslListener(SslListener sslListener) {
        this._sslListener = sslListener;
    }

    // Connection management methods and properties...

    public void attach(Socket sock) throws ApiException {
        // Allowed only while closed; the handler takes over the already connected socket.
        synchronized (this.lock) {
            if (this._state != 0) {
                throw new ApiException(211, "Action impossible in control's present state.");
            }
            this._socket.attach(sock);
        }
    }

    /**
     * Sets the target and connects; setConnected decides whether to block until the result is
     * known.
     */
    public void connect(String remoteHost, int remotePort) throws ApiException {
        setRemoteHost(remoteHost);
        setRemotePort(remotePort);
        setConnected(true);
    }

    public void disconnect() throws ApiException {
        setConnected(false);
    }

    String requestById(int count) throws ApiException {
        return request(count, null);
    }

    /**
     * Blocks until data arrives. Nulling _cache makes onDataReceived collect into _lineBuffer and
     * fill _cache once a piece is flagged or at least count bytes are held; with a count of 100,
     * the request completes after the 100th byte, even mid-line. If the connection drops
     * meanwhile, the last error is thrown, or 32000 if there is none.
     */
    String request(int count, String charset) throws ApiException {
        if (this._state != 2) {
            throw new ApiException(1117, "Action impossible while not connected.");
        }
        this._requestCount = count;
        this._cacheCharSet = charset;
        this._cache = null;
        this._lineBuffer.clear();
        this._lineBuffer.setCharset(this.encoding.getCharset());
        setReadEnabled(true);
        while (this._cache == null) {
            if (!isConnected()) {
                throw this.lastError == null ? new ApiException(32000, "Connection closed.") : this.lastError;
            }
            waitForEvents();
        }
        // Clearing the count and charset returns later data to the normal path, since _cache is no
        // longer null.
        this._requestCount = 0;
        this._cacheCharSet = null;
        return this._cache;
    }

    public void sendBytes(byte[] data) throws ApiException {
        sendData(data);
    }

    /**
     * Appends CRLF and encodes the text with the configured encoding.
     */
    public void sendLine(String data) throws ApiException {
        sendData(this.encoding.encode(data + "\r\n"));
    }

    public FirewallSettings getFirewall() {
        return this._firewall;
    }

    /**
     * Stores a clone, so later changes made by the caller do not reach this connection, and falls
     * back to the object itself if cloning fails. The stored settings start inactive.
     */
    public void setFirewall(FirewallSettings pp) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(211, "Action impossible in control's present state.");
            }
            if (pp != null) {
                try {
                    this._firewall = (FirewallSettings) pp.clone();
                } catch (Exception ex) {
                    this._firewall = pp;
                }
                this._firewall.setActive(false);
            } else {
                this._firewall = null;
            }
        }
    }

    public byte[] getFirewallData() {
        return this._firewallData;
    }

    /**
     * Copies length bytes starting at offset; null clears the data to empty.
     */
    public void setFirewallDataRange(byte[] src, int offset, int length) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(211, "Action impossible in control's present state.");
            }
            if (src == null) {
                this._firewallData = EMPTY;
            } else {
                this._firewallData = new byte[length];
                System.arraycopy(src, offset, this._firewallData, 0, length);
            }
        }
    }

    public void setFirewallData(byte[] src) throws ApiException {
        setFirewallDataRange(src, 0, src == null ? 0 : src.length);
    }

    public void setLocalHost(String localHost) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            }
            this._localHost = localHost;
            this._socket.setLocalHost(StringUtil.trimToEmpty(localHost));
        }
    }

    /**
     * While connected with a known local host, such as the bound address from a SOCKS5 listener
     * handshake, that host is returned; otherwise the handler's value is used.
     */
    public String getLocalHost() {
        String localHost;
        synchronized (this.lock) {
            if (this._state != 2 || this._localHost.length() <= 0) {
                localHost = this._socket.getLocalHost();
            } else {
                localHost = this._localHost;
            }
        }
        return localHost;
    }

    public void setLocalPort(int localPort) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            }
            this._socket.setLocalPort(localPort);
        }
    }

    public int getLocalPort() {
        int localPort;
        synchronized (this.lock) {
            if (this._state != 2 || this._localPort == 0) {
                localPort = this._socket.getLocalPort();
            } else {
                localPort = this._localPort;
            }
        }
        return localPort;
    }

    public void setRemoteHost(String remoteHost) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
            }
            this._remoteHost = StringUtil.trimToEmpty(remoteHost);
        }
    }

    public String getRemoteHost() {
        return this._remoteHost;
    }

    /**
     * Empty when there is no handler or when the lookup throws.
     */
    public String getRemoteHostIp() {
        try {
            if (this._socket == null) {
                return "";
            }
            return this._socket.getRemoteAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public void setLocalBindAddress(String ip) {
        if (ip == null) {
            ip = "";
        }
        this._localBindAddress = ip;
    }

    public void setRemotePort(int remotePort) throws ApiException {
        synchronized (this.lock) {
            if (this._state != 0 && this._state != 3) {
                throw new ApiException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            }
            this._remotePort = remotePort;
        }
    }

    public int getRemotePort() {
        return this._remotePort;
    }

    @Override
    void resetHandshake() {
        super.resetHandshake();
        this._sslState = 0;
    }

    /**
     * Blocks until the result is known when an API timeout is set or, on a connect, when a
     * ConnectionTimeout is set. The timer starts only if none is running, so a nested call does
     * not restart it. Connecting while already connecting or connected throws 1105 or 104. In
     * finally, a timer started here is cleared and a deferred idle check runs.
     */
    public void setConnected(boolean connected) throws ApiException {
        synchronized (this.lock) {
            boolean useTimeout = apiTimeout > 0 || (connected && this._connectionTimeout > 0);
            boolean startTimer = useTimeout && this.apiTimeoutStart == 0L;
            if (connected) {
                if (this._state == 1) {
                    throw new ApiException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
                }
                if (this._state == 2) {
                    throw new ApiException(104, "Already connected. If you want to reconnect, close the current connection first.");
                }
                if (startTimer) {
                    // Starting a fresh timer also resets the handshake; otherwise only the SSL
                    // state is cleared.
                    resetHandshake();
                } else {
                    this._sslState = 0;
                }
            }
            try {
                openOrCloseConnection(connected, useTimeout);
            } finally {
                if (startTimer) {
                    this.apiTimeoutStart = 0L;
                    if (idleCheckPending) {
                        checkIdle();
                    }
                }
            }
        }
    }

    /**
     * On a connect the target and proxy are chosen, the state becomes 1 and the handler starts
     * connecting. On a close the state becomes 3, or, if already closed, the handler is simply
     * closed. In blocking mode the method then loops on waitForEvents until callbacks move the
     * state off its captured value, so a connect ends at 2 or 0 and a close at 0.
     */
    void openOrCloseConnection(boolean connected, boolean useApiTimeout) throws ApiException {
        int prevTimeout = this.apiTimeout;
        long prevTimeoutStart = this.apiTimeoutStart;
        boolean replaceTimeout = false;
        // ConnectionTimeout replaces apiTimeout only for this connect, and the previous value is
        // put back in finally.
        if (connected && useApiTimeout) {
            if (this._connectionTimeout > 0) {
                this.apiTimeout = this._connectionTimeout;
                replaceTimeout = true;
            }
            if (this.apiTimeout > 0) {
                resetHandshake();
            }
        } else if (!connected && useApiTimeout && this.apiTimeout > 0) {
            beginCloseTimeout();
        }
        try {
            if (connected) {
                syncActiveMode();
                // Auto-detection asks the default ProxySelector about https and socket URIs for
                // the target and takes the first answer of each. An HTTP proxy for https wins,
                // then a SOCKS proxy, then the system proxy string, and a direct route sets type
                // 0. A failed lookup leaves both answers as NO_PROXY.
                if (!isConnected() && _firewall != null && _firewall.isAutoDetect() && !_firewall.isDetected()) {
                    Proxy httpsProxy = Proxy.NO_PROXY;
                    Proxy socketProxy = Proxy.NO_PROXY;
                    try {
                        httpsProxy = ProxySelector.getDefault()
                                .select(new URI("https", null, this._remoteHost, this._remotePort, null, null, null)).get(0);
                        socketProxy = ProxySelector.getDefault()
                                .select(new URI("socket", null, this._remoteHost, this._remotePort, null, null, null)).get(0);
                    } catch (Exception ex) {
                        // ignore.
                    }
                    if (httpsProxy.type() == Proxy.Type.HTTP) {
                        _firewall.setHost(((InetSocketAddress) httpsProxy.address()).getHostName());
                        _firewall.setPort(((InetSocketAddress) httpsProxy.address()).getPort());
                        _firewall.setType(1);
                    } else if (socketProxy.type() == Proxy.Type.SOCKS) {
                        _firewall.setHost(((InetSocketAddress) socketProxy.address()).getHostName());
                        _firewall.setPort(((InetSocketAddress) socketProxy.address()).getPort());
                        _firewall.setType(3);
                    } else if (!ProxyUtil.isDirect(this._remoteHost, this._remotePort, null)) {
                        loadSystemProxy();
                    } else {
                        _firewall.setType(0);
                    }
                }
                // A target on the exception list turns the proxy off for this connection without
                // changing its type.
                boolean noProxy = ProxyUtil.isExcluded(getProxyExceptions(), this._remoteHost, this._remotePort, null);
                if (_firewall != null) {
                    _firewall.setEnabled(!noProxy);
                }
                // When a proxy is in use the handler dials the proxy host and port, and the real
                // target goes into the CONNECT or SOCKS request.
                if (isFirewallAuthRequiredFlag()) {
                    this._socket.setHost(this._firewall.getHost());
                    this._socket.setPort(this._firewall.getPort());
                } else {
                    this._socket.setHost(this._remoteHost);
                    this._socket.setPort(this._remotePort);
                }
                if (this._callbackManager != null) {
                    this._callbackManager.reset();
                }
                this._negotiatedProtocol = "";
                this._state = 1;
                this._subState = 0;
                this._lineBuffer.clear();
                setLastError(null);
                this._socket.setAcceptData(true);
            } else {
                if (this._state == 0) {
                    this._socket.setConnected(false, false);
                    return;
                }
                this._state = 3;
            }
            // In mode 1 this method waits for the result; in mode 2 it returns and leaves
            // completion to the callbacks.
            this._connectMode = useApiTimeout ? 1 : 2;
            int currentState = this._state;
            try {
                this._socket.setConnected(connected, useApiTimeout);
            } catch (ApiException apiEx) {
                // If the handler call fails, the object is left closed.
                this._state = 0;
                throw apiEx;
            }
            if (this._connectMode == 1) {
                while (currentState == this._state) {
                    try {
                        waitForEvents();
                    } catch (ApiException apiEx) {
                        // A failed wait, such as a timeout, forces the link closed; if the link
                        // had already reached connected, the disconnect is also reported.
                        boolean wasConnected = this._state == 2;
                        this._state = 0;
                        this._socket.setConnected(false, false);
                        if (wasConnected) {
                            onDisconnectResult(apiEx);
                        }
                        throw apiEx;
                    }
                }
            }
        } finally {
            // apiTimeoutStart is rolled back only when restoreApiTimeout asks for it.
            if (replaceTimeout) {
                this.apiTimeout = prevTimeout;
                if (this.restoreApiTimeout) {
                    this.apiTimeoutStart = prevTimeoutStart;
                }
            }
        }
    }

    private void loadSystemProxy() throws ApiException {
        if (!ProxyUtil.hasSystemProxy(this._raiseProxyReadErrors)) {
            return;
        }
        final StringTokenizer st = new StringTokenizer(ProxyUtil.getSystemProxy(this._raiseProxyReadErrors), ";");
        String socksHost = "";
        String httpsHost = "";
        int socksPort = -1;
        int httpsPort = -1;
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            final int eqPos = token.indexOf("=");
            final int colonPos = token.indexOf(":");
            if (eqPos <= -1 || colonPos <= -1 || !token.startsWith("socks=")) {
                if (eqPos <= -1 || colonPos <= -1 || !token.startsWith("https=")) {
                    continue;
                }
                httpsHost = StringUtil.substring(token, eqPos + 1, colonPos);
                httpsPort = Integer.parseInt(StringUtil.substringFrom(token, colonPos + 1).trim());
            } else {
                socksHost = StringUtil.substring(token, eqPos + 1, colonPos);
                socksPort = Integer.parseInt(StringUtil.substringFrom(token, colonPos + 1).trim());
            }
        }
        if (httpsHost.length() > 0 && httpsPort > -1) {
            _firewall.setHost(httpsHost);
            _firewall.setPort(httpsPort);
            _firewall.setType(1);
        } else if (socksHost.length() > 0 && socksPort > -1) {
            _firewall.setHost(socksHost);
            _firewall.setPort(socksPort);
            _firewall.setType(3);
        }
    }

    public boolean isSslDisabled() {
        return this._sslDisabled;
    }

    public void setSslDisabled(boolean value) {
        this._sslDisabled = value;
    }

    public boolean isAllowNoCloseNotify() {
        return this._allowNoCloseNotify;
    }

    public void setAllowNoCloseNotify(boolean allowNoCloseNotify) {
        this._allowNoCloseNotify = allowNoCloseNotify;
    }

    public boolean isClosed() {
        return this._state == 0;
    }

    public boolean isConnecting() {
        return this._state == 1;
    }

    public boolean isConnected() {
        return this._state == 2;
    }

    public boolean isDisconnecting() {
        return this._state == 3;
    }

    /**
     * The handler's read switch changes at once only while connected; finishConnect applies the
     * stored value when the connection completes.
     */
    public void setReadEnabled(boolean readEnabled) {
        synchronized (this.lock) {
            this._readEnabled = readEnabled;
            if (this._state == 2) {
                this._socket.setAcceptData(readEnabled);
            }
        }
    }

    public boolean isReadEnabled() {
        return this._readEnabled;
    }

    /**
     * Stores a copy of the EOL. The handler gets it at once only when connected, otherwise at
     * connect completion.
     */
    public void setSendBuffer(byte[] eol) {
        synchronized (this.lock) {
            this._eol = StringUtil.copyOf(eol);
            if (this._state == 2) {
                this._socket.setEol(this._eol);
            }
        }
    }

    public byte[] getSendBuffer() {
        return this._eol;
    }

    protected void disconnectQuietly() {
        try {
            openOrCloseConnection(false, false);
        } catch (ApiException ex) {
            // Ignore.
        }
    }

    // Data sending methods and properties...

    public void sendRawBytes(byte[] buffer) throws ApiException {
        // Writes straight through the handler's immediate send, with no state check and no timer;
        // empty and null buffers are ignored.
        if (buffer != null && buffer.length > 0) {
            this._socket.sendImmediate(buffer);
        }
    }

    public void sendData(byte[] buffer) throws ApiException {
        if (buffer == null || buffer.length == 0) {
            return;
        }
        sendDataRange(buffer, 0, buffer.length);
    }

    /**
     * Clears _dataPending first, even for an empty send, then requires a connected link.
     */
    public void sendDataRange(byte[] buffer, int offset, int length) throws ApiException {
        this._dataPending = false;
        if (buffer == null || length == 0) {
            return;
        }
        synchronized (this.lock) {
            if (this._state != 2) {
                throw new ApiException(1117, "Action impossible while not connected.");
            }
            boolean startTimer = this.apiTimeout > 0 && this.apiTimeoutStart == 0L;
            if (startTimer) {
                // Only the API timer: resetHandshake would also drop the SSL state of this connection.
                beginCloseTimeout();
            }
            try {
                this._socket.send(buffer, offset, length);
            } finally {
                if (startTimer) {
                    this.apiTimeoutStart = 0L;
                    if (idleCheckPending) {
                        checkIdle();
                    }
                }
            }
        }
    }

    /**
     * Splits the range into packets of at most packetSize bytes and checks the state again before
     * each one. For example, 150000 bytes with a packetSize of 65536 go out as 65536, 65536 and
     * 18928 bytes.
     */
    void sendRange(byte[] buffer, int offset, int length, int idleTimeoutMs, int packetSize) throws ApiException {
        synchronized (this.lock) {
            while (length > 0) {
                if (this._state != 2) {
                    throw new ApiException(1117, "Action impossible while not connected.");
                }
                int packet = (length > packetSize) ? packetSize : length;
                this._socket.sendTimed(buffer, offset, packet, idleTimeoutMs);
                offset += packet;
                length -= packet;
            }
        }
    }

    void sendAll(byte[] buffer, int idleTimeoutMs) throws ApiException {
        sendRange(buffer, 0, buffer.length, idleTimeoutMs, 65536);
    }

    void sendInChunks(byte[] buffer, int offset, int length, int idleTimeoutMs) throws ApiException {
        sendRange(buffer, offset, length, idleTimeoutMs, 65536);
    }

    // Data receiving methods and properties...

    public int getAvailableBytes() {
        // Returns 0 when not connected, the pending count when data is marked pending, 0 while a
        // timeout is set, and otherwise the handler's count.
        synchronized (this.lock) {
            if (this._state != 2) {
                return 0;
            }
            if (this._dataPending) {
                return this._pendingData;
            }
            if (getTimeout() != 0) {
                return 0;
            }
            return this._socket.getBytesAvailable();
        }
    }

    public boolean isPendingNotify() {
        return this._pendingNotify;
    }

    /**
     * Passed to the handler at once; applyPendingSettings passes it again after a proxy handshake
     * that used its own size.
     */
    public void setMaxLineLength(int maxLineLength) {
        synchronized (this.lock) {
            this._maxLineLength = maxLineLength;
            this._socket.setMaxLineLength(_maxLineLength);
        }
    }

    public int getMaxLineLength() {
        return this._maxLineLength;
    }

    public boolean isUseHttpPolicyFile() {
        return false;
    }

    public void setUseHttpPolicyFile(boolean httpPolicyFile) {
        synchronized (this.lock) {
        }
    }

    public void setLinger(boolean linger) throws ApiException {
        synchronized (this.lock) {
            this._socket.setLinger(linger);
        }
    }

    public boolean isLinger() {
        return this._socket.isLinger();
    }

    public void setLingerTime(int lingerTime) throws ApiException {
        synchronized (this.lock) {
            this._socket.setLingerTime(lingerTime);
        }
    }

    public int getLingerTime() {
        return this._socket.getLingerTime();
    }

    public void setSocketReuse(boolean socketReuse) throws ApiException {
        synchronized (this.lock) {
            this._socket.setReuseAddress(socketReuse);
        }
    }

    public void setTcpNoDelay(boolean tcpNoDelay) throws ApiException {
        synchronized (this.lock) {
            this._socket.setTcpNoDelay(tcpNoDelay);
        }
    }

    public boolean isTcpNoDelay() {
        return this._socket.isTcpNoDelay();
    }

    public void setTcpKeepAlive(boolean keepAlive) throws ApiException {
        synchronized (this.lock) {
            this._socket.setKeepAlive(keepAlive);
        }
    }

    public boolean isTcpKeepAlive() {
        return this._socket.isKeepAlive();
    }

    public void setKeepAliveTime(int ms) throws ApiException {
        synchronized (this.lock) {
            this._socket.setKeepAliveTime(ms);
        }
    }

    public int getKeepAliveTime() {
        return this._socket.getKeepAliveTime();
    }

    public void setKeepAliveInterval(int ms) throws ApiException {
        synchronized (this.lock) {
            this._socket.setKeepAliveInterval(ms);
        }
    }

    public int getKeepAliveInterval() {
        return this._socket.getKeepAliveInterval();
    }

    public void setKeepAliveCount(int count) throws ApiException {
        synchronized (this.lock) {
            this._socket.setKeepAliveCount(count);
        }
    }

    public int getKeepAliveCount() {
        return this._socket.getKeepAliveCount();
    }

    public void setInBufferSize(int inBufferSize) throws ApiException {
        synchronized (this.lock) {
            this._socket.setInBufferSize(inBufferSize);
        }
    }

    public int getInBufferSize() {
        return this._socket.getInBufferSize();
    }

    public void setOutBufferSize(int outBufferSize) throws ApiException {
        synchronized (this.lock) {
            this._socket.setOutBufferSize(outBufferSize);
        }
    }

    public int getOutBufferSize() {
        return this._socket.getOutBufferSize();
    }

    void setMaxTransferRate(long bytesPerSecond) throws ApiException {
        synchronized (this.lock) {
            this._socket.setMaxTransferRate(bytesPerSecond);
        }
    }

    long getMaxTransferRate() {
        return this._socket.getMaxTransferRate();
    }

    // Idle action methods / properties...

    @Override
    public void setIdleTimeout(int idleTimeout) {
        super.setIdleTimeout(idleTimeout);
    }

    /**
     * True when a proxy type other than 0 is set and enabled. This decides whether the handler
     * dials the proxy and whether a proxy event is reported.
     */
    public boolean isFirewallAuthRequiredFlag() {
        return _firewall != null && _firewall.getType() != 0 && _firewall.isEnabled();
    }

    // Firewall connection methods and properties...

    private String buildUserAgentHeader() {
        // Adds a User-Agent header line only when one is configured; otherwise adds nothing.
        final String agent = this._firewall.getUserAgent();
        if (!StringUtil.isEmpty(agent)) {
            return "User-Agent: " + agent + "\r\n";
        }
        return "";
    }

    /**
     * Sends "CONNECT host:port HTTP/1.0", a Basic Proxy-Authorization header with the configured
     * value as given, the user agent, any firewall data and a final CRLF. The firewall data
     * therefore sits inside the header block and has to be made of header lines, such as "X-Tag:
     * 1\r\n".
     */
    private void sendHttpConnectRequest() throws ApiException {
        // Create handshake request
        String requestHeaders = "CONNECT " + _remoteHost + ":" + _remotePort + " "
                + "HTTP/1.0" + "\r\n";
        final String authorization = _firewall.getAuthorization();
        if (authorization.length() > 0) {
            requestHeaders += "Proxy-Authorization: Basic " + authorization + "\r\n";
        }
        writeBytes(StringUtil.getBytes(requestHeaders + buildUserAgentHeader()));
        if (_firewallData.length > 0) {
            writeBytes(_firewallData);
        }
        writeBytes(CRLF);
    }

    /**
     * Collects the reply's first line in _tokenBuffer until a call with the flag set completes it,
     * removes a trailing CR and keeps the line in _firewallResponse. After that, a flagged piece
     * that is empty or starts with CR marks the blank line, and the status then decides success.
     * Every piece is also passed to onRawData, shortened by any removed CR.
     */
    private void handleHttpProxyResponse(byte[] data, boolean hasMore) throws ApiException {
        int dataLen = data.length;
        if (_firewallResponse == null) {
            if (hasMore) {
                _tokenBuffer.appendSlice(data, 0, data.length);
                int eol = _tokenBuffer.length();
                // For example, a 16-byte "HTTP/1.0 200 OK\r" is kept as 15 bytes.
                if (_tokenBuffer.byteAt(eol - 1) == 0x0d) {
                    --eol;
                    --dataLen;
                }
                _firewallResponse = _tokenBuffer.copyRange(0, eol);
            } else {
                _tokenBuffer.append(data);
            }
        } else {
            if (hasMore && (data.length == 0 || data[0] == 0x0D)) {
                try {
                    // Index 9 is the first digit of the status code, since "HTTP/1.0 " is nine
                    // characters: "HTTP/1.0 200 Connection established" has '2' (0x32) there and
                    // completes the tunnel, while any other status, such as "HTTP/1.1 407 Proxy
                    // Authentication Required" or a 3xx or 5xx, fails.
                    if (_firewallResponse[9] == 0x32) {
                        onFirewallConnected();
                    } else {
                        throw new ApiException(118, "Firewall error. "
                                + StringUtil.decode(_firewallResponse, _httpErrorCharSet) + ".");
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // A status line shorter than ten bytes cannot be judged and is reported the
                    // same way as a failed reply.
                    throw new ApiException(118, "Firewall error. "
                            + StringUtil.decode(_firewallResponse, _httpErrorCharSet) + ".");
                }
            }
        }
        if (dataLen == data.length) {
            onRawData(data);
        } else {
            onRawData(StringUtil.copyRange(data, 0, dataLen));
        }
    }

    /**
     * Type 4 uses NTLM, and type 5, the other type routed here, uses Negotiate.
     */
    private String getAuthScheme() {
        return (this._firewall.getType() == 4) ? "NTLM" : "Negotiate";
    }

    private Object getChannelBindings() {
        return null;
    }

    /**
     * The authenticator is created on first use with the SSPI and extended-protection settings of
     * that moment, and later calls reuse it; the Kerberos settings are applied again on each call.
     * The base64 challenge is decoded, and the reply is base64 encoded with its CRLF breaks
     * removed so it fits on one header line. A null reply gives an empty string, and any exception
     * becomes ApiException code 0.
     */
    String createNtlmMessage(String authType, String username, String password, String host, String type2) {
        if (this._ntlm == null) {
            this._ntlm = new NegotiateAuthenticator(false, _useSystemSspi, _extendedProtection);
            this._ntlm.setUseNtlmV2(isUseNtlmV2());
            this._ntlm.setCertificate(getPeerCertificate());
        }
        this._ntlm.setModuleOptions(_kerberosModuleOptions);
        this._ntlm.setRealm(_kerberosRealm);
        this._ntlm.setKdc(_kerberosKDC);
        this._ntlm.setAutoSetProps(_autoSetKerberosProps);
        try {
            this._ntlm.setNoLmResponse(_ntlmNoLmResponse);
            byte[] challenge = StringUtil.base64Decode(StringUtil.toAsciiBytes(type2));
            byte[] ntlmMessage = this._ntlm.createMessage(authType, username, _domain, password, host, challenge, getChannelBindings());
            if (ntlmMessage == null) {
                return "";
            }
            return StringUtil.asciiString(StringUtil.base64Encode(ntlmMessage)).replaceAll("\r\n", "");
        } catch (Exception ex) {
            throw new ApiException(0, ApiException.describe(ex));
        }
    }

    /**
     * Returns an empty string when no authenticator exists yet. Otherwise it decodes the base64
     * token, passes it to the authenticator with the status code and the retry array, and returns
     * the result base64 encoded.
     */
    String processNtlmChallenge(String token, int statusCode, boolean[] retry) {
        if (this._ntlm == null) {
            return "";
        }
        try {
            final byte[] challenge = StringUtil.base64Decode(StringUtil.toAsciiBytes(token));
            return StringUtil.asciiString(StringUtil.base64Encode(this._ntlm.processChallenge(challenge, statusCode, retry)));
        } catch (Exception ex) {
            throw new ApiException(0, ApiException.describe(ex));
        }
    }

    /**
     * Base64 of the authenticator's output for the raw bytes, with line breaks removed; empty when
     * there is no authenticator.
     */
    String processNtlmBytes(byte[] data, int statusCode, boolean last) {
        if (this._ntlm == null) {
            return "";
        }
        try {
            return StringUtil.asciiString(StringUtil.base64Encode(this._ntlm.processBytes(data, statusCode, last))).replaceAll("\r\n", "");
        } catch (Exception ex) {
            throw new ApiException(0, ApiException.describe(ex));
        }
    }

    /**
     * Processes the challenge, then passes a block made of the byte 1, three zero bytes and the
     * target name bytes. For the target "srv" that is 7 bytes: 1, 0, 0, 0, 's', 'r', 'v'.
     */
    String buildNtlmCredentials(String challenge, String targetName) {
        if (this._ntlm == null) {
            return "";
        }
        processNtlmChallenge(challenge, 0, new boolean[1]);
        byte[] targetBytes = StringUtil.getBytes(targetName);
        byte[] data = new byte[4 + targetBytes.length];
        data[0] = 1;
        System.arraycopy(targetBytes, 0, data, 4, targetBytes.length);
        return processNtlmBytes(data, 0, true);
    }

    /**
     * Every proxy handshake message goes through this to the handler's writeDirect.
     */
    protected void writeBytes(byte[] data) {
        this._socket.writeDirect(data);
    }

    /**
     * First NTLM or Negotiate step. Calling createNtlmMessage with an empty challenge creates the
     * authenticator and the first token; this must happen before getNtlmToken reads the
     * authenticator's log. The CONNECT keeps the proxy connection alive for the next round,
     * firewall data goes after the request's blank line, and _subState 1 waits for the status
     * line.
     */
    private void sendNtlmConnect() throws ApiException {
        final String ntlmToken = createNtlmMessage(getAuthScheme(),
                this._firewall.getUser(), this._firewall.getPassword(), getRemoteHost(),
                "");
        onReserved(2, getNtlmToken(), "Info");
        writeBytes(StringUtil.getBytes(
                "CONNECT "
                        + getRemoteHost() + ":"
                        + getRemotePort() + " "
                        + "HTTP/1.0" + "\r\n"
                        + "Proxy-Authorization: "
                        + getAuthScheme() + " "
                        + ntlmToken + "\r\n"
                        + "Proxy-Connection: Keep-Alive" + "\r\n"
                        + buildUserAgentHeader() + "\r\n"));
        if (this._firewallData.length > 0) {
            writeBytes(this._firewallData);
        }
        this._subState = 1;
    }

    /**
     * First Digest step: an unauthenticated CONNECT with a Host header and Content-Length 0, which
     * is expected to draw a 401 or 407 challenge in _subState 1.
     */
    private void sendPlainConnect() throws ApiException {
        // Create handshake request
        writeBytes(StringUtil.getBytes("CONNECT "
                + getRemoteHost() + ":"
                + getRemotePort() + " "
                + "HTTP/1.0" + "\r\n"
                + "Host: "
                + getRemoteHost()
                + ":"
                + getRemotePort() + "\r\n"
                + "Content-Length: 0" + "\r\n"
                + "Proxy-Connection: Keep-Alive" + "\r\n"
                + "Pragma: no-cache" + "\r\n"
                + buildUserAgentHeader() + "\r\n"));
        if (this._firewallData.length > 0) {
            writeBytes(this._firewallData);
        }
        this._subState = 1;
    }

    /**
     * Digest handshake driven by incoming pieces: state 1 reads the status line, 2 the headers, 7
     * a chunk size line, 3 counts body bytes, 4 sends the authenticated CONNECT, 5 reads its
     * status line and 6 is done. In line mode, a piece without the flag is only buffered until its
     * line completes.
     */
    private void handleDigestResponse(byte[] responseData, boolean hasMore) {
        this._lineBuffer.append(responseData);
        if (!hasMore && this._socket.isSingleLineMode()) {
            return;
        }
        String authResponse = "";
        int firstSpace = 0;
        int secondSpace = 0;
        String statusResponse = "";
        String statusCode = "";
        String line;
        switch (this._subState) {
            case 1:
                line = this._lineBuffer.getText();
                firstSpace = line.indexOf(" ");
                secondSpace = line.indexOf(" ", firstSpace + 1);
                statusCode = line.substring(firstSpace + 1, secondSpace);
                statusResponse = line.substring(secondSpace + 1);
                int sc = Integer.parseInt(statusCode.trim());
                // The status code is the text between the first two spaces. 401 and 407 continue,
                // and any 2xx means the proxy needs no authentication; anything else closes the
                // connection and throws 118.
                if (sc != 401 && sc != 407 && statusCode.charAt(0) != '2') {
                    openOrCloseConnection(false, false);
                    onError(118, line);
                    throw new ApiException(118, "Firewall error while attempting digest authentication. " +
                            "Expected 401 or 407 but got: " + sc + " " + statusResponse);
                }
                this._lineBuffer.clear();
                // For example, "HTTP/1.1 200 OK" completes at once and restores the saved line
                // mode and EOL.
                if (statusCode.charAt(0) == '2') {
                    this._subState = 6;
                    this._socket.setSingleLineMode(this._savedSingleLineMode);
                    this._socket.setEol(this._savedEol);
                    onFirewallConnected();
                    break;
                }
                this._subState = 2;
                break;
            case 2:
                String data = this._lineBuffer.getText();
                // An empty line ends the headers. Chunked replies go to state 7 for a size line,
                // while others switch the handler to raw bytes for the body.
                if (data.length() == 0) {
                    if (this._chunkEncoding) {
                        this._subState = 7;
                        break;
                    }
                    this._subState = 3;
                    this._socket.setSingleLineMode(false);
                    this._socket.setEol(EMPTY);
                    // With no body the reply is complete, so the authenticated request goes out now.
                    if (this._chunkLength == 0) {
                        this._subState = 4;
                        handleDigestResponse(EMPTY, true);
                        break;
                    }
                }
                final String key = HeaderUtil.name(data);
                final String value = HeaderUtil.value(data);
                // For example, "Content-Length: 120" sets _chunkLength to 120 and resets the
                // count.
                if (key.equalsIgnoreCase("Content-Length")) {
                    this._chunkLength = Integer.parseInt(value.trim());
                    this._chunkProgress = 0;
                    this._chunkEncoding = false;
                    break;
                }
                if (key.equalsIgnoreCase("Proxy-Authenticate")) {
                    // Only a Digest challenge is parsed; other schemes in repeated headers are
                    // skipped.
                    if (value.toLowerCase().trim().startsWith("digest")) {
                        this._digestAuth.parseChallenge(value);
                    }
                    break;
                }
                if (key.equalsIgnoreCase("Transfer-Encoding") && value.length() > 0 && value.equalsIgnoreCase("Chunked")) {
                    this._chunkEncoding = true;
                }
                break;
            case 3:
                // Counts body bytes. With Content-Length 120 arriving as pieces of 100 and 20
                // bytes, the second piece reaches 120 and falls through to state 4.
                this._chunkProgress += responseData.length;
                if (!this._chunkEncoding && this._chunkProgress < this._chunkLength) {
                    break;
                }
                // In chunked mode each unfinished chunk adds 2 to the count, and a finished one
                // goes back to state 7 for the next size line.
                if (this._chunkEncoding) {
                    if (this._chunkProgress < this._chunkLength) {
                        this._chunkProgress += 2;
                        break;
                    }
                    this._subState = 7;
                    break;
                }
                this._subState = 4;
                // Fall through.
            case 4:
                // Send new headers.
                this._digestAuth.setCredentials(this._firewall.getUser(), this._firewall.getPassword());
                // The digest is computed for method CONNECT over the request target, host:port,
                // with an empty body.
                this._digestAuth.computeResponse("CONNECT", getRemoteHost() + ":" + getRemotePort(), EMPTY);
                authResponse = this._digestAuth.getAuthorization();
                writeBytes(StringUtil.getBytes("CONNECT "
                        + getRemoteHost() + ":"
                        + getRemotePort() + " "
                        + "HTTP/1.0" + "\r\n"
                        + "Content-Length: 0" + "\r\n"
                        + "Proxy-Connection: Keep-Alive" + "\r\n"
                        + "Pragma: no-cache" + "\r\n"
                        + "Proxy-Authorization: "
                        + authResponse + "\r\n"
                        + buildUserAgentHeader() + "\r\n"));
                // State 5 waits for the reply to the authenticated request.
                this._subState = 5;
                break;
            case 5:
                line = this._lineBuffer.getText();
                firstSpace = line.indexOf(" ");
                secondSpace = line.indexOf(" ", firstSpace + 1);
                statusCode = line.substring(firstSpace + 1, secondSpace);
                statusResponse = line.substring(secondSpace + 1);
                // Any reply other than 2xx here closes the connection and throws 118.
                if (statusCode.charAt(0) != '2') {
                    openOrCloseConnection(false, false);
                    onError(118, this._tokenBuffer.getText());
                    throw new ApiException(118, "Firewall error after digest authentication. " +
                            "Expected a status code beginning with 2 but got: " + statusCode + " " + statusResponse);
                }
                this._lineBuffer.clear();
                this._subState = 6;
                this._socket.setSingleLineMode(this._savedSingleLineMode);
                this._socket.setEol(this._savedEol);
                onFirewallConnected();
                break;
            case 7:
                // Read the chunk length.
                try {
                    // The size line is hexadecimal, so "1a" gives 26. Size 0 marks the last chunk:
                    // raw mode returns, and state 4 sends the request on the next piece handled.
                    this._chunkLength = Integer.parseInt(this._lineBuffer.getText().trim(), 16);
                    this._chunkProgress = 0;
                    if (this._chunkLength == 0) {
                        this._socket.setSingleLineMode(false);
                        this._socket.setEol(EMPTY);
                        this._subState = 4;
                        break;
                    }
                    this._subState = 3;
                    break;
                } catch (Exception ex) {
                    throw new ApiException(118,
                            "Failed to parse trunked length: "
                                    + ApiException.describe(ex));
                }
            default:
                break;
        }
        // Every state that breaks out of the switch discards the buffered piece.
        this._lineBuffer.clear();
    }

    /**
     * NTLM/Negotiate handshake: state 1 reads the first status line, 2 the headers and challenge,
     * 6 a chunk size and 3 the body bytes; once the body is done, the final token is sent. State 4
     * then reads the second status line, and 5 waits for the blank line that ends the tunnel
     * reply's headers.
     */
    private void handleNtlmResponse(byte[] responseData, boolean hasMore) {
        this._lineBuffer.append(responseData);
        if (!hasMore && this._socket.isSingleLineMode()) {
            return;
        }
        String ntlmToken;
        int firstSpace = 0;
        int secondSpace = 0;
        String statusResponse = "";
        String statusCode = "";
        String line;
        switch (this._subState) {
            case 1:
                line = this._lineBuffer.getText();
                firstSpace = line.indexOf(" ");
                secondSpace = line.indexOf(" ", firstSpace + 1);
                statusCode = line.substring(firstSpace + 1, secondSpace);
                statusResponse = line.substring(secondSpace + 1);
                int sc = Integer.parseInt(statusCode.trim());
                if (sc != 401 && sc != 407 && statusCode.charAt(0) != '2') {
                    openOrCloseConnection(false, false);
                    onError(118, line);
                    throw new ApiException(118, "Firewall error while attempting NTLM authentication. " +
                            "Expected 401 or 407 but got: " + sc + " " + statusResponse);
                }
                this._lineBuffer.clear();
                // A 2xx reply needs no authentication and goes to state 5 to skip the remaining
                // headers.
                this._subState = (statusCode.charAt(0) == '2') ? 5 : 2;
                return;
            case 2:
                String data = this._lineBuffer.getText();
                final String key = HeaderUtil.name(data);
                final String value = HeaderUtil.value(data);
                if (key.equalsIgnoreCase("Content-Length")) {
                    this._chunkLength = Integer.parseInt(value.trim());
                    this._chunkProgress = 0;
                } else if (key.equalsIgnoreCase("Proxy-Authenticate")) {
                    final String authType = getAuthScheme();
                    // The challenge follows the scheme name and one space ("NTLM <token>" or
                    // "Negotiate <token>"); shorter values and other schemes are ignored.
                    if (value.length() > authType.length() + 1
                            && value.regionMatches(true, 0, authType + " ", 0, authType.length() + 1)) {
                        this._tokenBuffer.appendString(value.substring(authType.length() + 1));
                    }
                } else if (key.equalsIgnoreCase("Transfer-Encoding") && value.length() > 0
                        && value.equalsIgnoreCase("Chunked")) {
                    this._chunkEncoding = true;
                }
                // An empty line ends the headers.
                if (hasMore && responseData.length == 0) {
                    this._subState = this._chunkEncoding ? 6 : 3;
                    if (this._subState == 3) {
                        this._socket.setEol(EMPTY);
                        this._socket.setSingleLineMode(false);
                    }
                }
                this._lineBuffer.clear();
                // With no body, the code breaks out to the send step at once; every other case
                // returns and waits for more data.
                if (this._subState == 3 && this._chunkLength == 0) {
                    break;
                }
                return;
            case 3:
                // Body bytes fall through to the counting step after the switch.
                break;
            case 4:
                line = this._lineBuffer.getText();
                firstSpace = line.indexOf(" ");
                secondSpace = line.indexOf(" ", firstSpace + 1);
                statusCode = line.substring(firstSpace + 1, secondSpace);
                statusResponse = line.substring(secondSpace + 1);
                if (statusCode.charAt(0) != '2') {
                    openOrCloseConnection(false, false);
                    onError(118, this._tokenBuffer.getText());
                    throw new ApiException(118, "Firewall error after NTLM authentication. " +
                            "Expected a status code beginning with 2 but got: " + statusCode + " " + statusResponse);
                }
                this._lineBuffer.clear();
                this._subState = 5;
                return;
            case 5:
                this._lineBuffer.clear();
                // Only the blank line completes the tunnel; header lines before it are discarded.
                if (hasMore && responseData.length == 0) {
                    this._socket.setSingleLineMode(this._savedSingleLineMode);
                    this._socket.setEol(this._savedEol);
                    onFirewallConnected();
                }
                return;
            case 6:
                // A non-empty hexadecimal size line, such as "200" giving 512, switches to raw
                // bytes so that chunk can be counted.
                if (this._lineBuffer.length() > 0) {
                    // Read the chunk length.
                    ntlmToken = this._lineBuffer.getText().trim();
                    this._chunkLength = Integer.parseInt(ntlmToken, 16);
                    this._chunkProgress = 0;
                    this._subState = 3;
                    this._socket.setEol(EMPTY);
                    this._socket.setSingleLineMode(false);
                }
                this._lineBuffer.clear();
                return;
            default:
                return;
        }
        // Counts body bytes. When the body or chunk is done, line mode with CRLF returns. A
        // finished chunk of nonzero size goes back to state 6 for the next size; otherwise the
        // collected challenge produces the final token, a new CONNECT goes out, the chunk state is
        // cleared and state 4 waits for its status line.
        this._chunkProgress += this._lineBuffer.length();
        this._lineBuffer.clear();
        if (this._chunkProgress >= this._chunkLength) {
            this._socket.setEol(CRLF);
            this._socket.setSingleLineMode(true);
            if (this._chunkEncoding && this._chunkLength > 0) {
                this._subState = 6;
            } else {
                // Send new headers.
                ntlmToken = createNtlmMessage(getAuthScheme(),
                        this._firewall.getUser(), this._firewall.getPassword(),
                        getRemoteHost(), this._tokenBuffer.getText());
                writeBytes(StringUtil
                        .getBytes("CONNECT "
                                + getRemoteHost() + ":"
                                + getRemotePort() + " "
                                + "HTTP/1.0" + "\r\n"
                                + "Proxy-Authorization: "
                                + getAuthScheme() + " "
                                + ntlmToken + "\r\n"
                                + "Proxy-Connection: Keep-Alive" + "\r\n"
                                + buildUserAgentHeader() + "\r\n"));
                this._chunkEncoding = false;
                this._chunkLength = 0;
                this._chunkProgress = 0;
                this._subState = 4;
            }
        }
    }

    /**
     * SOCKS4 needs an IPv4 address, so a host name is resolved first; the resolved address also
     * replaces _remoteHost, and a failed lookup throws 118. The request is version 4, command 1,
     * the port high byte first, four address bytes, the user id and a zero terminator. Port 8080
     * becomes 0x1F, 0x90, and the user "bob" makes a 12-byte request.
     */
    private void sendSocks4Connect() throws ApiException {
        // Set up a SOCKS4 connect.
        byte[] destAddr = toSocksAddress(_remoteHost);
        if (destAddr[0] != 1) {
            try {
                _remoteHost = PlatformUtil.resolveHost(_remoteHost, isUseIPv6());
                destAddr = toSocksAddress(_remoteHost);
            } catch (Exception ex) {
                throw new ApiException(118, "Firewall error. Only resolved ip addresses are accepted.");
            }
        }
        final byte[] username = StringUtil.getBytes(_firewall.getUser());
        final byte[] buf = new byte[8 + username.length + 1];
        buf[0] = 4;
        buf[1] = 1;
        buf[2] = (byte) (_remotePort >> 8);
        buf[3] = (byte) (_remotePort & 0xFF);
        System.arraycopy(destAddr, 1, buf, 4, 4);
        System.arraycopy(username, 0, buf, 8, username.length);
        buf[buf.length - 1] = 0;
        writeBytes(buf);
    }

    /**
     * Reply byte 1 is the status. 90 grants the connection, and any other code throws 118 with its
     * text; 91, for example, gives "Request rejected or failed.".
     */
    private void handleSocks4Response(byte[] responseData, boolean hasMore) throws ApiException {
        if (responseData[1] == 90) {
            onFirewallConnected();
            return;
        }
        String error;
        try {
            error = responseData[1] + ": " + _socks4Messages[responseData[1] - 90];
        } catch (ArrayIndexOutOfBoundsException ex) {
            error = responseData[1] + ": <not known>";
        }
        throw new ApiException(118, "Firewall error. " + error + ".");
    }

    private void sendSocks4aConnect() throws ApiException {
        // Set up a SOCKS4a connect.
        final byte[] username = StringUtil.getBytes(_firewall.getUser());
        final byte[] host = StringUtil.getBytes(this._remoteHost);
        final int hostLength = host.length;
        int offset = 0;
        final byte[] buf = new byte[8 + username.length + 1 + hostLength + 1];
        buf[offset++] = 4;
        buf[offset++] = 1;
        buf[offset++] = (byte) (this._remotePort >> 8);
        buf[offset++] = (byte) (this._remotePort & 0xFF);
        buf[offset++] = (byte) 0;
        buf[offset++] = (byte) 0;
        buf[offset++] = (byte) 0;
        buf[offset++] = (byte) 1;
        System.arraycopy(username, 0, buf, offset, username.length);
        offset += username.length;
        buf[offset++] = 0;
        System.arraycopy(host, 0, buf, offset, hostLength);
        offset += hostLength;
        buf[offset++] = 0;
        writeBytes(buf);
    }

    /**
     * The SOCKS5 greeting offers two methods, 0 (no authentication) and 2 (username/password); the
     * second byte of the reply picks one.
     */
    private void sendSocks5Greeting() throws ApiException {
        final byte[] buf = new byte[4];
        int offset = 0;
        buf[offset++] = 5;
        buf[offset++] = 2;
        buf[offset++] = 0;
        buf[offset++] = 2;
        writeBytes(buf);
    }

    /**
     * Username/password subnegotiation: version 1, then the length-prefixed user and password. The
     * user "bob" with the password "pw" makes 1 + 1 + 3 + 1 + 2 = 8 bytes.
     */
    private void sendSocks5Auth() throws ApiException {
        final byte[] username = StringUtil.getBytes(_firewall.getUser());
        final byte[] password = StringUtil.getBytes(_firewall.getPassword());
        int offset = 0;
        byte[] buf = new byte[3 + username.length + password.length];
        // Username/password authentication
        buf[offset++] = 1;
        buf[offset++] = (byte) username.length;
        System.arraycopy(username, 0, buf, offset, username.length);
        offset += username.length;
        buf[offset++] = (byte) password.length;
        System.arraycopy(password, 0, buf, offset, password.length);
        writeBytes(buf);
    }

    // If a string can't be parsed to a byte array, it must be domain name.
    private byte[] toSocksAddress(final String host) {
        final StringTokenizer st = new StringTokenizer(host, ".");
        byte[] result = new byte[5];
        result[0] = 1;
        int wpos = 1;
        while (st.hasMoreTokens()) {
            try {
                if (wpos <= 4) {
                    result[wpos++] = (byte) Integer.parseInt(st.nextToken().trim());
                    continue;
                }
                wpos = 6;
            } catch (final NumberFormatException ex) {
                wpos = 6;
                continue;
            }
            break;
        }
        if (wpos == 1 || wpos == 6) {
            final byte srclen = (byte) host.length();
            result = new byte[srclen + 2];
            result[0] = 3;
            result[1] = srclen;
            System.arraycopy(StringUtil.getBytes(host), 0, result, 2, srclen);
        }
        return result;
    }

    /**
     * Clearing _boundAddress makes a plain connect skip the reply address, and the handler's
     * maximum line length is set to the 5-byte reply head. A listener also clears the local and
     * remote endpoints and sends BIND, whose two replies fill them in.
     */
    private void sendSocks5Start() throws ApiException {
        _boundAddress = null;
        _socket.setMaxLineLength(5);
        if (_firewallListener) {
            _localHost = "";
            _localPort = 0;
            _remoteHost = "";
            _remotePort = 0;
            sendSocks5BindCommand();
        } else {
            sendSocks5ConnectCommand();
        }
    }

    private void sendSocks5ConnectCommand() throws ApiException {
        final byte[] addr = toSocksAddress(_remoteHost);
        final int addrLength = addr.length;
        final byte[] connHdr = new byte[addrLength + 5];
        int offset = 0;
        connHdr[offset++] = 5; // SOCKS5 version
        connHdr[offset++] = 1; // command
        connHdr[offset++] = 0; // reserved
        System.arraycopy(addr, 0, connHdr, offset, addrLength);
        offset += addrLength;
        connHdr[offset++] = (byte) (_remotePort >> 8);
        connHdr[offset++] = (byte) (_remotePort & 0xFF);
        writeBytes(connHdr);
    }

    /**
     * BIND request with an empty domain address and port 0, which comes out as the 7 bytes 5, 2,
     * 0, 3, 0, 0, 0.
     */
    private void sendSocks5BindCommand() throws ApiException {
        final byte[] addr = toSocksAddress("");
        final int addrLength = addr.length;
        final byte[] connHdr = new byte[addrLength + 5];
        int offset = 0;
        connHdr[offset++] = 5; // SOCKS5 version
        connHdr[offset++] = 2; // command
        connHdr[offset++] = 0; // reserved
        System.arraycopy(addr, 0, connHdr, offset, addrLength);
        offset += addrLength;
        connHdr[offset++] = 0;
        connHdr[offset++] = 0;
        writeBytes(connHdr);
    }

    /**
     * Takes the address type and the first address byte from the reply head, and sets the
     * handler's maximum line length to the size of the rest. IPv4 needs 3 more address bytes plus
     * 2 port bytes (5), a domain needs its length plus 2 (11 + 2 = 13), and IPv6 needs 15 more
     * plus 2 (17). Only a listener keeps the partial address text, and unknown types throw 118.
     */
    private void handleSocks5AddressType(byte addressType, byte sz) throws ApiException {
        String value;
        byte readSize;
        switch (addressType) {
            case 1:
                // IP Address
                value = (sz & 0xff) + ".";
                readSize = 5;
                break;
            case 3:
                // Domain Name length.
                value = "";
                readSize = (byte) (sz + 2);
                break;
            case 4:
                // IPv6 address
                value = StringUtil.hexByte(sz) + ":";
                readSize = 17;
                break;
            default:
                throw new ApiException(118, "Firewall error. "
                        + StringUtil.toPrintable(_firewallResponse) + ".");
        }
        if (_firewallListener) {
            _boundAddress = value;
        }
        _subState = 4;
        _socket.setMaxLineLength(readSize);
    }

    /**
     * With no address text in progress, the reply completes a plain connect. Otherwise the rest of
     * the address is appended: an IPv4 text ending in '.' takes 3 bytes, an empty text is a domain
     * taking all but the last 2 bytes, and IPv6 adds 15 hex bytes. The port is the next two bytes,
     * high byte first, so 0x1F, 0x90 gives 8080.
     */
    private void handleSocks5Address(byte[] responseData) throws ApiException {
        if (_boundAddress == null) {
            onFirewallConnected();
            return;
        }

        int port;
        try {
            int pos;
            if (_boundAddress.endsWith(".")) {
                pos = 3;
                _boundAddress += (responseData[0] & 0xff) + "."
                        + (responseData[1] & 0xff) + "."
                        + (responseData[2] & 0xff);
            } else if (_boundAddress.length() == 0) {
                pos = responseData.length - 2;
                _boundAddress = StringUtil.stringFrom(responseData, 0, pos);
            } else {
                // IPv6
                for (pos = 0; pos < 15; pos++) {
                    _boundAddress += StringUtil.hexByte(responseData[pos]);
                    if (pos < 14) {
                        _boundAddress += ":";
                    }
                }
            }
            port = ((responseData[pos] & 0xff) << 8)
                    | (responseData[pos + 1] & 0xff);
        } catch (final Exception ex) {
            throw new ApiException(118,
                    "Firewall error. " + StringUtil.toPrintable(_firewallResponse)
                            + ".");
        }
        // The first BIND reply gives the proxy's listening address, which is stored as the local
        // endpoint, and _subState 3 waits for the second reply. That reply names the peer that
        // connected and completes the tunnel.
        if (_localHost.length() == 0) {
            _localHost = _boundAddress;
            _localPort = port;
            _subState = 3;
            _socket.setMaxLineLength(5);
        } else {
            _remoteHost = _boundAddress;
            _remotePort = port;
            onFirewallConnected();
        }
        _boundAddress = null;
    }

    /**
     * SOCKS5 replies by step: 1 is the method choice, 2 the password check, 3 the reply head to
     * the request, and 4 the rest of the address and the port.
     */
    private void handleSocks5Response(byte[] responseData, boolean hasMore) throws ApiException {
        switch (_subState) {
            case 1:
                // Method 2 needs the password step and method 0 goes straight to the request.
                // 0xFF, read as -1, means the proxy accepted none of the offered methods.
                if (responseData[1] == 2) {
                    _subState = 2;
                    sendSocks5Auth();
                    break;
                }
                if (responseData[1] == 0) {
                    _subState = 3;
                    sendSocks5Start();
                    break;
                }
                if (responseData[1] == -1) {
                    _subState = 0;
                    throw new ApiException(118,
                            "Firewall error. " + "Authentication method not accepted by server.");
                }
                throw new ApiException(118,
                        "Firewall error. "
                                + "Authentication method not accepted by server.");
            case 2:
                if (responseData[1] == 0) {
                    _subState = 3;
                    sendSocks5Start();
                    break;
                }
                throw new ApiException(118, "Firewall error. "
                        + "User " + _firewall.getUser() + " not accepted.");
            case 3:
                // Status 0 means success, and bytes 3 and 4 give the address type and its first
                // byte. Any other code throws 118 with its text; 5, for example, gives "Connection
                // refused.".
                if (responseData[1] == 0) {
                    handleSocks5AddressType(responseData[3], responseData[4]);
                    break;
                }
                String error;
                try {
                    error = responseData[1] + ": " + _socks5Messages[responseData[1]];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    error = responseData[1] + ": Unassigned";
                }
                throw new ApiException(118, "Firewall error."
                        + error + ".");
            case 4:
                handleSocks5Address(responseData);
                break;
            default:
                break;
        }
    }

    /**
     * Puts back the user's EOL, maximum line length and line mode, which the proxy handshakes
     * replaced.
     */
    private void applyPendingSettings() {
        this._socket.setEol(this._eol);
        this._socket.setMaxLineLength(_maxLineLength);
        this._socket.setSingleLineMode(_singleLineMode);
    }

    protected void onReady(Object socket) {
    }

    /**
     * Runs when the handler's connect finishes. A failure is recorded and reported as the connect
     * result. On success the handler's line mode and EOL are saved for later restoring, line mode
     * is turned off and the request for the proxy type goes out; with no proxy the connection
     * completes at once. A handshake error closes the handler and, in blocking mode, sets the
     * state to 0 so openOrCloseConnection stops waiting.
     */
    void onSocketEvent(ApiException ex) {
        if (ex != null) {
            onStatusMessage("Remote host disconnected.", ex);
            setLastError(ex);
            onConnectResult(ex);
            return;
        }

        markActivity();
        clearLastError();

        try {
            if (_firewall != null && _firewall.getType() != 0 && _firewall.isEnabled()) {
                this._savedSingleLineMode = this._socket.isSingleLineMode();
                this._savedEol = this._socket.getEol();
                this._socket.setSingleLineMode(false);

                switch (_firewall.getType()) {
                    case 1:
                        // HTTP proxy: collect the response headers.
                        _socket.setEol(HTTP_EOL);
                        _tokenBuffer.clear();
                        _firewallResponse = null;
                        sendHttpConnectRequest();
                        break;
                    case 2:
                        // SOCKS4: the reply is 8 bytes.
                        _socket.setEol(EMPTY);
                        _socket.setMaxLineLength(8);
                        sendSocks4Connect();
                        break;
                    case 3:
                        // SOCKS5: send the method list, then expect the method selection reply.
                        _subState = 1;
                        _socket.setEol(EMPTY);
                        _socket.setMaxLineLength(2);
                        sendSocks5Greeting();
                        break;
                    case 4:
                    case 5:
                        // NTLM / Negotiate
                        _socket.setSingleLineMode(true);
                        _tokenBuffer.clear();
                        _firewallResponse = null;
                        sendNtlmConnect();
                        break;
                    case 8:
                        // Digest
                        _socket.setSingleLineMode(true);
                        _tokenBuffer.clear();
                        _firewallResponse = null;
                        _digestAuth.reset();
                        sendPlainConnect();
                        break;
                    case 10:
                        // SOCKS4a: the reply is 8 bytes.
                        _socket.setEol(EMPTY);
                        _socket.setMaxLineLength(8);
                        sendSocks4aConnect();
                        break;
                    default:
                        break;
                }
            } else {
                onFirewallConnected();
            }
        } catch (ApiException error) {
            setLastError(error);
            if (_connectMode == 1) {
                this._state = 0;
            }
            try {
                this._socket.setConnected(false, false);
            } catch (ApiException e) {
                // ignore.
            }
        }
    }

    /**
     * Entry point for all incoming data; once an error has been recorded, data is dropped. When
     * connected, a waiting request() collects data into _lineBuffer until a flagged piece or its
     * byte count arrives; then reading stops, _cache is filled and waiters wake. Without a waiting
     * request, data goes to the output stream if one is set. Either way it is also passed on.
     * Before the connection completes, data goes to the proxy handshake.
     */
    void onDataReceived(byte[] data, boolean hasMore) {
        if (lastError != null) {
            return;
        }

        boolean connected = this._state == 2;
        if (connected) {
            if (_cache == null) {
                // With ReduceMemoryAllocation the length comes from _reduceMemoryBufferSize
                // instead of the array length.
                _lineBuffer.appendBytes(data, 0, _reduceMemoryAllocation ? _reduceMemoryBufferSize : data.length);
                if (hasMore || (_requestCount > 0 && _lineBuffer.length() >= _requestCount)) {
                    setReadEnabled(false);
                    if (this._cacheCharSet == null) {
                        this._cache = _lineBuffer.toString();
                    } else {
                        this._cache = StringUtil.decode(this._lineBuffer.toByteArray(), this._cacheCharSet);
                    }
                    _lineBuffer.clear();
                    PlatformUtil.notifyWaiters(this.lock);
                }
            } else {
                try {
                    if (this._outputStream != null) {
                        this._outputStream.write(data, 0, _reduceMemoryAllocation ? _reduceMemoryBufferSize : data.length);
                    }
                } catch (Exception ex) {
                    setLastError(ex);
                }
            }
            // Delivery comes in fixed slices only when a chunk size is set; otherwise each piece
            // goes to onReceive as it arrived.
            if (_pendingChunkSize > 0) {
                dispatchDataBuffer(data, 0, _reduceMemoryAllocation ? _reduceMemoryBufferSize : data.length, hasMore);
            } else {
                onReceive(data, hasMore);
            }
        } else {
            try {
                if (_firewall == null || _firewall.getType() == 0
                        || !_firewall.isEnabled()) {
                    // Wait until the connection is reported as established, then deliver the data.
                    Socket current = this._socket.getSocket();
                    // Data can arrive before the connect result has been processed; this thread
                    // waits in 100 ms steps and delivers the data once the state becomes
                    // connected. It stops waiting if the socket is replaced, a disconnect starts or
                    // the connection is closed, and the data is then dropped.
                    while (current == this._socket.getSocket()
                            && this._state != 3 && this._state != 0) {
                        PlatformUtil.waitOn(lock, 100);
                        if (this._state == 2) {
                            onDataReceived(data, hasMore);
                            break;
                        }
                    }
                } else {
                    // The HTTP handler passes data to onRawData itself, without any trailing CR it
                    // removed, so it is skipped here.
                    if (_firewall.getType() != 1) {
                        onRawData(data);
                    }
                    switch (_firewall.getType()) {
                        case 1:
                            handleHttpProxyResponse(data, hasMore);
                            break;
                        case 2:
                        case 10:
                            handleSocks4Response(data, hasMore);
                            break;
                        case 3:
                            handleSocks5Response(data, hasMore);
                            break;
                        case 4:
                        case 5:
                            handleNtlmResponse(data, hasMore);
                            break;
                        case 8:
                            handleDigestResponse(data, hasMore);
                            break;
                        default:
                            break;
                    }
                }
            } catch (ApiException error) {
                setLastError(error);
                if (_connectMode == 1) {
                    this._state = 0;
                }
                try {
                    this._socket.setConnected(false, false);
                } catch (ApiException e) {
                    // ignore.
                }
            }
        }
    }

    protected void onRawData(byte[] data) {
    }

    /**
     * Stops the timers and clears the SSL state. A drop while connecting counts as a failed
     * connect, with 32000 recorded if no error was; a later drop is reported as a disconnect, and
     * an already closed object reports nothing. The proxy tunnel is marked inactive in every case.
     */
    void onDisconnected(ApiException ex) {
        if (ex != null) {
            setLastError(ex);
        }
        stopTimers();
        this._sslState = 0;
        if (this._state == 1) {
            // Recorded, so that a blocking connect throws it.
            setLastError(lastError == null ? new ApiException(32000, "Could not establish connection.") : lastError);
            onConnectResult(lastError);
        } else if (this._state != 0) {
            onDisconnectResult(lastError);
        }
        if (this._firewall != null) {
            this._firewall.setActive(false);
        }
    }

    /**
     * Errors are recorded here only while connected.
     */
    void onErrorWhileConnected(ApiException ex) {
        if (this._state == 2) {
            setLastError(ex);
        }
    }

    /**
     * In operation mode 1 the link is ready to send only after SSL completes; in other modes it is
     * ready once connected.
     */
    void onSendReady() {
        boolean ready = this._state == 2;
        if (_operationMode == 1) {
            ready = this._sslState == 3;
        }
        if (ready) {
            notifyPending();
        }
    }

    void onSendComplete() {
        this._pendingNotify = false;
    }

    /**
     * Starts SSL on the connected socket and, when given a timeout, waits for it. The platform
     * path configures the provider, returns at once if the socket is already SSL, pauses the
     * reader so it does not consume handshake bytes, and starts the handshake, reusing the saved
     * session only with ReuseSSLSession. The internal path checks the cipher suites, builds
     * TlsSettings and calls startTls. A close during the wait throws the recorded error or 32000.
     */
    private boolean negotiateSsl(int timeoutSeconds) throws ApiException {
        synchronized (this.lock) {
            validateSslSettings();
            if (!useInternalSecurityApi()) {
                if (this._sslProvider == null) {
                    setSslProviderName(this._sslProviderName);
                }
                this._sslProvider.setCertificate(this._sslCert);
                this._sslProvider.setTrustedCertificate(this._sslClientCert);
                this._sslProvider.setServerCaCerts(this._sslServerCaCerts);
                this._sslProvider.setOptions(this._sslOptions);
                this._sslProvider.setAlpn(this._alpnExtension);

                Socket socket = this._socket.getSocket();
                if (this._sslProvider.isSslSocket(socket)) return true;

                Object securityContext = this._reuseSslSession ? this._securityContext : null;

                this._socket.markNegotiating(socket, true);
                this._socket.setPaused(true);

                if (securityContext != null) {
                    this._sslProvider.setSessionContext(_securityContextOverride);
                }

                Socket newSocket = this._sslProvider.startHandshake(socket, getRemoteHost(), this._clientMode, false, isServerMode(), _securityContextOverrideSetLater, securityContext, _useHTTPProxyMethod);
                if (this._sslProvider.getError() != null) {
                    throw this._sslProvider.getError();
                }
                log("Using platform security API.");
                if (CoreBase.fipsMode) log("Using FIPS compliant API (BCJSSE + BCFIPS provider).");

                if (timeoutSeconds > 0) {
                    // The remaining time, which can become negative, is passed on each step; a
                    // 20-second timeout gives a deadline 20000 ms ahead.
                    long deadline = System.currentTimeMillis() + timeoutSeconds * 1000;
                    int origState = this._state;
                    while (this._sslState != 3 && this._state == origState) {
                        processTimeout((int) (deadline - System.currentTimeMillis()));
                    }
                    if (this._state == 0) {
                        if (this._sslProvider.getError() != null) {
                            throw this._sslProvider.getError();
                        } else {
                            throw new ApiException(32000, "Remote host disconnected during SSL negotiation.");
                        }
                    }
                }

                this._negotiatedProtocol = this._sslProvider.getNegotiatedProtocol();
                // True only once finishNegotiation has made the returned SSL socket the handler's
                // socket; finishConnect reports the connection only when this is true.
                return (newSocket == this._socket.getSocket());
            } else {
                validateCipherSuites(true, this._sslEnabledCipherSuites);
                TlsSettings tlsContextSettings = new TlsSettings(this._clientMode, getVerifyFlags());
                tlsContextSettings.setAllowPlatformAes(_allowPlatformAES);
                tlsContextSettings.setTls12SignatureAlgorithms(this._tls12SignatureAlgorithms);
                tlsContextSettings.setTls12SupportedGroups(this._tls12SupportedGroups);
                tlsContextSettings.setTls13SignatureAlgorithms(this._tls13SignatureAlgorithms);
                tlsContextSettings.setTls13SupportedGroups(this._tls13SupportedGroups);
                tlsContextSettings.setTls13KeyShareGroups(this._tls13KeyShareGroups);
                tlsContextSettings.setAlpn(this._alpnExtension);
                tlsContextSettings.setExtensions(this._sslExtensions);
                tlsContextSettings.setAllowWeakDhKeys(this._allowWeakDhKeys);
                tlsContextSettings.setBufferSize(this._sslTlsBufferSize);
                tlsContextSettings.setLogPackets(this._logPackets);
                tlsContextSettings.setDebugEnabled(this._logSslInternalEvents);
                tlsContextSettings.setKeyLogFile(this._sslKeyLogFile);
                tlsContextSettings.setListener(this);
                tlsContextSettings.setCaCerts(this._caCerts);
                tlsContextSettings.setServerCaCerts(this._sslServerCaCerts);
                tlsContextSettings.setOptions(this._sslOptions);
                tlsContextSettings.setCertificate(this._sslCert);
                tlsContextSettings.setServerMode(isServerMode());
                tlsContextSettings.setUserData(this._userData);
                tlsContextSettings.setSslListener(this._sslListener);
                tlsContextSettings.setEnabledProtocols(this._sslEnabledProtocols);
                // In client mode the server name is the bind address if one is set, otherwise the
                // remote host; in server mode it is the local host.
                tlsContextSettings.setServerName(this._clientMode ? (StringUtil.isEmpty(this._localBindAddress) ? getRemoteHost() : this._localBindAddress) : getLocalHost());
                tlsContextSettings.setReuseSession(this._reuseSslSession);
                tlsContextSettings.setIncludeCertChain(useInternalSecurityApi() ? this._sslIncludeCertChain : this._sslIncludeCertChainPlatform);
                tlsContextSettings.setEnabledCipherSuites(this._sslEnabledCipherSuites);
                tlsContextSettings.setRenegotiation(_sslRenegotiation);

                log("Using internal security API.");
                if (CoreBase.fipsMode) {
                    log("Using FIPS compliant API (BCFIPS provider).");
                }

                this._socket.startTls(tlsContextSettings);

                if (timeoutSeconds > 0) {
                    long deadline = System.currentTimeMillis() + timeoutSeconds * 1000;
                    int origState = this._state;
                    while (this._sslState != 3 && this._state == origState) {
                        processTimeout((int) (deadline - System.currentTimeMillis()));
                    }
                    if (this._state == 0) {
                        if (tlsContextSettings.error != null) {
                            throw tlsContextSettings.error;
                        } else {
                            throw new ApiException(32000, "Remote host disconnected during SSL negotiation.");
                        }
                    }
                }
                this._negotiatedProtocol = tlsContextSettings.getNegotiatedProtocol();
                return true;
            }
        }
    }

    /**
     * Throws 202 when provider type 1 is chosen without the platform API. It also throws 202 when
     * type 1 is asked for both bits of 0x3000 and the platform lacks TLS 1.3, unless
     * IgnoreUnsupportedTLSVersions is set. It then adjusts flags by provider type: in FIPS mode 0
     * and 2 set 0x40000000 and 1 clears it, 2 sets 8, 0 clears 8, and 1 clears both 8 and 1.
     */
    public void validateSslSettings() {
        if (!this.usePlatformSecurityApi && this._sslProviderId == 1) {
            throw new ApiException(202, "The value set for SSLProvider is not compatible with the value set for UseInternalSecurityAPI");
        }
        boolean tls13Supported = false;
        if (_sslProviderId == 1 && (this.getEnabledProtocols() & 0x3000) == 12288) {
            if (_platformTls13Support < 0) {
                _platformTls13Support = PlatformTls.isTls13Supported() ? 1 : 0;
            }
            tls13Supported = (_platformTls13Support == 1);
            if (!tls13Supported && !_ignoreUnsupportedTls) {
                throw new ApiException(202, "TLS 1.3 is not supported with the platform SSL provider.");
            }
        }
        if (this._sslProviderId == 0) {
            if (CoreBase.fipsMode) {
                this.flags |= 0x40000000;
            }
            if ((this.flags & 8) != 0) {
                this.flags &= ~8;
            }
        } else if (this._sslProviderId == 1) {
            setInternalThisInstance(false);
            if (CoreBase.fipsMode) {
                this.flags &= 0xbfffffff;
            }
            this.flags &= ~9;
        } else if (this._sslProviderId == 2) {
            if (CoreBase.fipsMode) {
                this.flags |= 0x40000000;
            }
            this.flags |= 8;
        }
    }

    /**
     * An asterisk skips the check. Otherwise, when flag is true, each semicolon-separated name
     * must look up above 0, so "A;B" throws 202 at the first unknown name. With flag false nothing
     * is rejected.
     */
    public static void validateCipherSuites(boolean flag, String str) {
        if (StringUtil.isEqual(str.trim(), "*")) return;
        String[] suites = StringUtil.split(str, ";");
        for (int i = 0; i < suites.length; ++i) {
            boolean valid = !flag || (CipherSuites.lookup(suites[i], CoreBase.fipsMode) > 0);
            if (!valid) {
                throw new ApiException(202, "Invalid SSLEnabledCipherSuites Value: " + suites[i] + ".");
            }
        }
    }

    /**
     * The proxy tunnel or the direct link is up: activity is marked, the status messages go out,
     * and finishConnect handles SSL and the result.
     */
    private void onFirewallConnected() {
        markActivity();
        if (isFirewallAuthRequiredFlag()) {
            onStatusMessage("Firewall connection complete.", null);
        }
        onStatusMessage("Remote host connection complete.", null);
        finishConnect();
    }

    /**
     * Stops reading while the connection completes. The SSL timeout is 20 seconds, or the API
     * timeout when a timer runs, or ConnectionTimeout when that is set. Active mode 1 negotiates
     * now. In mode 2, _sslState 1 moves to 2, switches to CRLF lines, resumes reading and returns
     * unfinished, while _sslState 2 negotiates. Only a completed connect applies the pending
     * settings, reports and restores reading; a failure is recorded and reported, and closes the
     * handler.
     */
    private void finishConnect() {
        try {
            this._socket.setAcceptData(false);
            boolean complete = true;
            int timeout = 20;
            if (this.apiTimeoutStart != 0L) {
                timeout = this.apiTimeout;
            }
            if (getConnectionTimeout() > 0) {
                timeout = getConnectionTimeout();
            }
            switch (_activeMode) {
                case 1:
                    complete = negotiateSsl(timeout);
                    break;
                case 2:
                    switch (_sslState) {
                        case 1:
                            this._sslState = 2;
                            this._socket.setEol(CRLF);
                            this._socket.setAcceptData(true);
                            return;
                        case 2:
                            complete = negotiateSsl(timeout);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            if (complete) {
                applyPendingSettings();
                onConnectResult(null);
                this._socket.setAcceptData(_readEnabled);
                PlatformUtil.notifyWaiters(lock);
            }
        } catch (final Exception error) {
            setLastError(error);
            onConnectResult(getLastError());
            try {
                this._socket.setConnected(false, false);
            } catch (final ApiException ex) {
                // ignore.
            }
        }
    }

    /**
     * Wakes the other thread, then waits in 20 ms steps until the posted event has been processed
     * or an error has been recorded.
     */
    protected void waitUntilReady() {
        PlatformUtil.notifyWaiters(lock);
        while (lastError == null && !_userEvents.isProcessed()) {
            PlatformUtil.waitOn(lock, 20);
        }
    }

    /**
     * Appends the new bytes and hands out slices of exactly _pendingChunkSize; a size of 4 with 10
     * bytes buffered gives two 4-byte slices and keeps 2 bytes for later. With
     * ReduceMemoryAllocation, the slice size is copied into _reduceMemoryBufferSize before each
     * delivery.
     */
    private void dispatchDataBuffer(byte[] data, int offset, int dataLen, boolean hasMore) {
        this._readingBuffer = true;
        try {
            if (data != null && dataLen > 0) {
                _pendingBuffer.appendSlice(data, offset, offset + dataLen);
            }
            while (_pendingBuffer.length() >= _pendingChunkSize && _pendingBuffer.length() > 0) {
                if (_pendingChunkSize > 0) {
                    byte[] buf = _pendingBuffer.copyRange(0, _pendingChunkSize);
                    _pendingBuffer = _pendingBuffer.remove(0, _pendingChunkSize);
                    if (_reduceMemoryAllocation) {
                        _reduceMemoryBufferSize = buf.length;
                    }
                    this.onReceive(buf, false);
                    continue;
                }
                byte[] buf = _pendingBuffer.toByteArray();
                _pendingBuffer.clear();
                if (_reduceMemoryAllocation) {
                    _reduceMemoryBufferSize = buf.length;
                }
                this.onReceive(buf, hasMore);
            }
        } finally {
            this._readingBuffer = false;
        }
    }

    // Control methods...

    @Override
    public void shutdown() throws ApiException {
        // Closes the connection, ignoring errors, then releases resources, all under the lock.
        synchronized (this.lock) {
            try {
                openOrCloseConnection(false, false);
            } catch (ApiException ex) {
                // Ignore.
            }
            releaseResources();
        }
    }

    void logInternal(String line) {
        this.log(line);
    }

    public void onSettingsChanged() {
    }

    /**
     * From a thread other than the main thread the line is posted, and this waits until it has
     * been handled. On the main thread the line goes to the callback manager and then to the
     * listener.
     */
    @Override
    public void log(String line) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postLog(line);
            waitUntilReady();
            return;
        }

        if (this._callbackManager != null) {
            this._callbackManager.log(line);
        }

        if (this._secureListener != null) {
            this._secureListener.log(line);
        }
    }

    void dispatchAuth(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
        this.onAuthChallenge(certEncoded, subject, issuer, status, accept);
    }

    /**
     * From another thread the prompt is posted and this waits. The server certificate is accepted
     * when any certificate is allowed, or when the client certificate's encoding equals the
     * server's or equals CertConstants.ANY, or when _sslServerCert matches in the same way; an
     * empty encoding is ignored. The certificate is then kept as the peer certificate, and a
     * callback manager, when present, takes the prompt in place of the listener.
     */
    @Override
    public void onAuthChallenge(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postAuthChallenge(certEncoded, subject, issuer, status, accept);
            waitUntilReady();
            return;
        }

        Certificate clientCert = this.getClientCertificate();
        Certificate serverCert = new Certificate(certEncoded);
        if (_acceptAnyServerCert) {
            accept[0] = true;
        } else if (clientCert != null) {
            byte[] trusted = clientCert.getEncoded();
            if (!accept[0] && trusted.length > 0) {
                if (StringUtil.equalsBytes(trusted, CertConstants.ANY)) {
                    accept[0] = true;
                } else {
                    accept[0] = StringUtil.equalsBytes(trusted, serverCert.getEncoded());
                }
            }
        }
        if (!accept[0] && this._sslServerCert != null) {
            byte[] trusted = this._sslServerCert.getEncoded();
            if (trusted.length > 0) {
                if (StringUtil.equalsBytes(trusted, CertConstants.ANY)) {
                    accept[0] = true;
                } else {
                    accept[0] = StringUtil.equalsBytes(trusted, serverCert.getEncoded());
                }
            }
        }

        this._sslPeerCert = serverCert;
        if (this._callbackManager != null) {
            this._callbackManager.onAuthChallenge(certEncoded, subject, issuer, status, accept);
            return;
        }
        if (this._secureListener != null) {
            this._secureListener.onAuthChallenge(certEncoded, subject, issuer, status, accept);
        }
    }

    /**
     * On success the user data of the TLS settings is copied back and the reader resumes; on
     * failure the error is recorded and the connection closed. The result is reported when
     * connected or failed, and _sslState becomes 3 in both cases, which ends the wait in
     * negotiateSsl.
     */
    public void onSslHandshakeDone(ApiException ex) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postHandshakeDone(ex);
            waitUntilReady();
            return;
        }

        if (ex == null) {
            onStatusMessage("SSL handshake complete.", this.lastError);
            if (this._socket.getTlsSettings() != null) {
                Object userData = this._socket.getTlsSettings().getUserData();
                if (userData != null && !userData.equals(this._userData)) {
                }
                this._userData = userData;
            }
            this._socket.setPaused(false);
        } else {
            setLastError(ex);
            onStatusMessage("SSL connection broken.", this.lastError);
            try {
                openOrCloseConnection(false, false);
            } catch (final ApiException apiEx) {
                // ignore.
            }
        }

        if (this._state == 2 || ex != null) {
            onConnectResult(ex);
        }
        this._sslState = 3;
    }

    /**
     * Results whose security token no longer matches the handler's belong to an earlier
     * negotiation and are ignored. From another thread the event is posted, and after the wait
     * finishNegotiation also runs on this thread.
     */
    void onSslNegotiation(ApiException ex, Object securityObj, Object newSocket) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postSslNegotiation(ex, securityObj, newSocket);
            waitUntilReady();
            finishNegotiation(ex, securityObj, newSocket, false);
            return;
        }

        if (this._socket.getSecurityToken() != securityObj) return;
        if (ex != null) {
            setLastError(ex);
            onStatusMessage("SSL connection broken.", this.lastError);
        } else {
            onStatusMessage("SSL handshake complete.", this.lastError);
        }
        finishNegotiation(ex, securityObj, newSocket, false);
    }

    void onSslNegotiationComplete(ApiException ex, Object securityObj, Object newSocket) {
        if (this._socket.getSecurityToken() != securityObj) return;
        if (ex != null) {
            setLastError(ex);
            onStatusMessage("SSL connection broken.", this.lastError);
        } else {
            onStatusMessage("SSL handshake complete.", this.lastError);
        }
        finishNegotiation(ex, securityObj, newSocket, true);
    }

    /**
     * Only the non-async form does anything. An error closes the link. The new SSL socket replaces
     * the handler's socket, and if there is no error it is unmarked, unpaused and given a 2000 ms
     * read timeout. The result is reported when connected or failed, and setting _sslState to 3
     * ends the wait in negotiateSsl.
     */
    void finishNegotiation(ApiException ex, Object securityObj, Object newSocket, boolean async) {
        if (this._socket.getSecurityToken() != securityObj) return;
        if (!async) {
            if (this.lastError != null) {
                try {
                    openOrCloseConnection(false, false);
                } catch (final ApiException apiEx) {
                    // Ignore.
                }
            }
            Socket socket = (Socket) newSocket;
            if (socket != null) {
                this._socket.setSocket(socket);
            }
            if (this.lastError == null) {
                if (socket != null) {
                    this._socket.markNegotiating(socket, false);
                    try {
                        this._socket.setPaused(false);
                        socket.setSoTimeout(2000);
                    } catch (Exception ex2) {
                        // ignore.
                    }
                }
            } else {
                try {
                    openOrCloseConnection(false, false);
                } catch (final ApiException apiEx) {
                    // Ignore.
                }
            }
            if (this._state == 2 || ex != null) {
                onConnectResult(ex);
            }
            this._sslState = 3;
        }
    }

    private void notifyPending() {
        this._pendingNotify = true;
        onReadyNotify();
    }

    /**
     * Posted to the main thread only when SynchronizeConnectionStatusEvent is set; otherwise
     * delivered on the calling thread, with code 0 and "OK" when there is no error.
     */
    public void onStatusMessage(String msg, ApiException ex) {
        if (this._syncConnectionStatus && this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postStatus(msg, ex);
            waitUntilReady();
            return;
        }
        if (ex == null) {
            onInfoStatus(msg, 0, "OK", "");
        } else {
            onInfoStatus(msg, ex.getCode(), ex.getMessage(), "");
        }
    }

    /**
     * From another thread the result is posted and this waits. Sets the state to 2 on success and
     * 0 on failure, marks the proxy tunnel active only when connected and reports the code. With a
     * proxy in use, a success also signals ready to send.
     */
    public void onConnectResult(ApiException ex) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postConnectResult(ex);
            waitUntilReady();
            return;
        }
        this._state = (ex == null) ? 2 : 0;
        if (this._firewall != null) {
            this._firewall.setActive(this._state == 2);
        }
        if (ex != null) {
            onStatusCode(ex.getCode(), ex.getMessage());
        } else {
            onStatusCode(0, "OK");
            if (isFirewallAuthRequiredFlag()) {
                notifyPending();
            }
        }
    }

    /**
     * Clears the SSL and connection state, marks the proxy inactive and reports the disconnect as
     * both a status and a warning, using code 0 and "OK" when there is no error.
     */
    public void onDisconnectResult(ApiException ex) {
        if (this.mainThread != null && PlatformUtil.currentThread() != this.mainThread) {
            _userEvents.postDisconnectResult(ex);
            waitUntilReady();
            return;
        }
        this._sslState = 0;
        this._state = 0;
        if (this._firewall != null) {
            this._firewall.setActive(false);
        }
        onStatusMessage("Remote host disconnected.", ex);

        if (ex != null) {
            onWarning(ex.getCode(), ex.getMessage());
        } else {
            onWarning(0, "OK");
        }
    }

    /**
     * Connect results reach the handler's onConnected.
     */
    public void onStatusCode(int statusCode, String description) {
        if (this._eventHandler != null) {
            this._eventHandler.onConnected(statusCode, description);
        }
    }

    public void onInfoStatus(String msg, int statusCode, String statusStr, String msg2) {
        if (this._eventHandler != null) {
            this._eventHandler.onConnectionStatus(msg, statusCode, statusStr);
        }
    }

    public void onReceive(byte[] data, boolean hasMore) {
        if (this._eventHandler != null) {
            this._eventHandler.onDataIn(data, hasMore);
        }
    }

    public void onRawPacket(int flags, byte[] rawData) {
    }

    @Override
    public void onError(int errCode, String desc) {
        if (this._eventHandler != null) {
            this._eventHandler.onError(errCode, desc);
        }
    }

    public void onReadyNotify() {
        if (this._eventHandler != null) {
            this._eventHandler.onReadyToSend();
        }
    }

    /**
     * Disconnect results reach the handler's onDisconnected through this warning path.
     */
    public void onWarning(int warCode, String warStr) {
        if (this._eventHandler != null) {
            this._eventHandler.onDisconnected(warCode, warStr);
        }
    }

    public void onReserved(int statusCode, String description, String reason) {
    }

}
