package LanlaDor;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * OAuth 2.0 client of a REST component: the OAuth* settings and the refresh-token grant (RFC 6749, 6) against the
 * token endpoint (OAuthTokenURL), giving the bearer token.
 */
public class AuthHandler {

	/**
	 * Keys are case-insensitive, so OAuthTokenURL and oauthtokenurl are one setting.
	 */
	private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String accessToken = "";
	private long expiresAt;

	/** The token requests go through the shared HTTP client, so none of the arguments is kept. */
	public AuthHandler(Object owner, Object settings, RestClientBase client) {
	}

	public void setEndpoints(String authorizeUrl, String tokenUrl, String unused) {
		settings.put("OAuthAuthorizationURL", authorizeUrl);
		settings.put("OAuthTokenURL", tokenUrl);
	}

	/**
	 * Any property whose name starts with OAuth, in any case, is kept here.
	 */
	public boolean handles(PropertyRequest pr) { return pr.getName().regionMatches(true, 0, "OAuth", 0, 5); }

	public String handle(PropertyRequest pr) {
		// Unset settings read back as empty strings.
		if (pr.isGet()) return settings.getOrDefault(pr.getName(), "");
		settings.put(pr.getName(), pr.getString());
		return "";
	}

	/** A refresh token is set. */
	public boolean isEnabled() { return setting("OAuthRefreshToken").length() > 0; }
	/**
	 * Also expired before the first refresh, while no token is held.
	 */
	public boolean isExpired() { return accessToken.isEmpty() || System.currentTimeMillis() >= expiresAt; }
	public String getAuthorization() { return accessToken; }

	/** Trades the refresh token for an access token (and a new refresh token when one is issued). */
	public void refresh(boolean interactive) {
		// The client secret is sent only when one is set.
		String form = "grant_type=refresh_token&refresh_token=" + encode(setting("OAuthRefreshToken"))
				+ "&client_id=" + encode(setting("OAuthClientId"))
				+ (setting("OAuthClientSecret").isEmpty() ? "" : "&client_secret=" + encode(setting("OAuthClientSecret")));
		HttpResponse<String> response = RestClientBase.io(() -> RestClientBase.HTTP.send(
				HttpRequest.newBuilder(URI.create(setting("OAuthTokenURL")))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString()));
		Object reply = RestClientBase.io(() -> RestClientBase.JsonDocument.read(response.body()));
		Map<?, ?> token = reply instanceof Map ? (Map<?, ?>) reply : Map.of();
		// An HTTP error status, or a reply without a string access_token, fails with code 603 and
		// the reply body.
		if (response.statusCode() >= 400 || !(token.get("access_token") instanceof String))
			throw new ApiException(603, "OAuth token refresh failed: " + response.body());
		accessToken = (String) token.get("access_token");
		// expires_in is in seconds; for example, 3600 gives an expiry one hour from now.
		expiresAt = System.currentTimeMillis() + 1000 * StringUtil.parseLong((String) token.get("expires_in"));
		// The stored refresh token is replaced only when the reply has a new one.
		if (token.get("refresh_token") instanceof String) settings.put("OAuthRefreshToken", (String) token.get("refresh_token"));
	}

	private String setting(String name) { return settings.getOrDefault(name, ""); }
	private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
