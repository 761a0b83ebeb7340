package LanlaDor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for an OAuth 2.0 sign-in service (not part of the driver): a token endpoint on this
 * machine that the OAuthAccessTokenURL connection property can point at. It knows one client,
 * trades authorization codes it issued (issueCode stands for a user's consent) and refresh tokens
 * it issued for new access tokens, and refuses anything else with error invalid_grant or
 * invalid_client.
 */
public class SignInServer implements AutoCloseable {
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();

    public SignInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.start();
    }

    /** The token endpoint's URL. */
    public String getTokenUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/token";
    }

    /** A new authorization code, as the sign-in page would give after the user's consent. */
    public synchronized String issueCode() {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        return code;
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        String error = null;
        // Client credentials are read only from the form body. OAuth 2.0 servers must also accept
        // them by HTTP Basic, so a client sending an Authorization header gets invalid_client
        // here.
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
            error = "invalid_client";
        else if ("authorization_code".equals(form.get("grant_type")) ? !codes.remove(form.get("code"))
                : !"refresh_token".equals(form.get("grant_type")) || !refreshTokens.remove(form.get("refresh_token")))
            error = "invalid_grant";
        String body;
        if (error == null) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            body = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}";
        } else
            body = "{\"error\":\"" + error + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
