package LanlaDor;

/**
 * Wraps a service configuration and forwards its events to an optional callback.
 */
public class ServiceConfigWrapper implements ServiceListener {

	private ServiceConfig config = null;
	private Callback listener = null;

	public ServiceConfigWrapper() {
		this(null);
	}

	/**
	 * @param l receives the forwarded events
	 */
	public ServiceConfigWrapper(Callback l) {
		this(l, null);
	}

	/**
	 * @param l receives the forwarded events
	 * @param eventSource The optional event source.  If not specified this wrapper is used.
	 */
	public ServiceConfigWrapper(Callback l, Object eventSource) {
		listener = l;
		try {
			// initializing is set only while the defaults below are applied. It is reset after the try
			// block, so it is cleared even if a setter throws.
			config = new ServiceConfig(this, eventSource == null ? this : eventSource);
			config.initializing = true;

			config.e(false);
			config.t("");
			config.h("");
			config.f_(0);
			config.o("");
			config.setEncryptionAlgorithm("AES128GCM");

			config.L("");
			config.K("");
			config.i("");
			config.m(0);
			config.l(0);
			config.p("");

			config.setService("http://docs.oasis-open.org/ebxml-msg/as4/200902/service");
			config.setAction("http://docs.oasis-open.org/ebxml-msg/as4/200902/action");
			config.r("");

			config.setSignatureDigestAlgorithm("sha-256");
			config.G(0);

			config.setTimeout(60);
			config.M("");
			config.q(0);
			config.N("");
			config.ag("");
		}
		catch (ApiException ex) {
		}

		config.initializing = false;
	}

	/**
	* Get the value of a configuration property.
	* @param propertyName */
	public String getProperty(String propertyName) {
		try {
			return config.getProperty(propertyName);
		}
		catch (ApiException ex) {
			throw new RuntimeWrapper(ex);
		}
	}

	///////////////////////////////////////////////////////////////////
	// Implement listener callback events
	///////////////////////////////////////////////////////////////////

	@Override
	public void a(int status, String description) {
		if (listener != null)
			listener.a(status, description);
	}

	@Override
	public void b(int status, String description) {
		if (listener != null)
			listener.b(status, description);
	}

	@Override
	public void a(int channelid) {
		if (listener != null)
			listener.a(channelid);
	}

	@Override
	public void c(int channelid, String typename) {
		if (listener != null)
			listener.c(channelid, typename);
	}

	@Override
	public void b(String name, String value) {
		// The name/value events are forwarded crosswise: b goes to listener.a and a goes to
		// listener.b.
		if (listener != null)
			listener.a(name, value);
	}

	@Override
	public void a(String name, String value) {
		if (listener != null)
			listener.b(name, value);
	}

	@Override
	public void a(String itemName, String from, String to, String message) {
		if (listener != null)
			listener.a(itemName, from, to, message);
	}

	@Override
	public void a(String messageId, String itemId, String itemType, String from, String to, boolean session) {
		if (listener != null)
			listener.a(messageId, itemId, itemType, from, to, session);
	}

	@Override
	public void a(String messageId, String eventCode, String from, byte[] data) {
		if (listener != null)
			listener.a(messageId, eventCode, from, data);
	}

	@Override
	public void a(byte[] data, String messageId, String itemId, String from, boolean inbound[]) {
		if (listener != null)
			listener.a(data, messageId, itemId, from, inbound);
	}

	@Override
	public void n(String message) {
		// Log messages are forwarded through the listener's single-argument a.
		if (listener != null)
			listener.a(message);
	}

	@Override
	public void b(int base) {
		if (listener != null)
			listener.b(base);
	}

	@Override
	public void a(String messageId, String destinationInfo[], String eventCode, boolean[] inbound) {
		if (listener != null)
			listener.a(messageId, destinationInfo, eventCode, inbound);
	}

	@Override
	public void a(int sessionId, long contextId, int connectionId, byte[] data) {
		if (listener != null)
			listener.a(sessionId, contextId, connectionId, data);
	}
}
