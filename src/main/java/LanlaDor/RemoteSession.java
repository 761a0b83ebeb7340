package LanlaDor;

import java.time.Instant;

/**
 * A session on a remote file store: its listing mask, state and time format.
 */
public class RemoteSession {

	/**
	 * Both flags are public and set from outside; isClosed only reads closed.
	 */
	public boolean cancelled;
	public boolean closed;
	private final String pathMask;

	public RemoteSession(String pathMask) {
		this.pathMask = pathMask;
	}

	public boolean isClosed() { return closed; }
	public String getPathMask() { return pathMask; }
	/** ISO-8601 UTC, or "" for no time (0 or less). */
	public String formatTime(long epochMillis) { return epochMillis <= 0 ? "" : Instant.ofEpochMilli(epochMillis).toString(); }
}
