// Stand-in for the OpenID Connect sign-in server at https://account.vendor.example, for tests and
// the start command. Not a rebuild: just enough for the app's AppAuth login to run (discovery
// document, an authorize endpoint that signs in its one configured user and redirects back with a
// code, a token endpoint for authorization_code with PKCE and refresh_token grants). The access
// tokens it issues are the ones the stand-in diary service accepts.
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the sign-in steps of an OpenID Connect provider for one fixed user. The authorize endpoint
 * redirects straight back with a code, with no login page or consent, and it accepts any
 * redirect_uri, where a real provider shows a sign-in page and checks the redirect against the
 * client's registration.
 */
public class SignInService {

    static final String ISSUER = "https://account.vendor.example";

    /** What an authorization code or a refresh token was issued for. */
    private static final class Grant {
        String userId;
        String clientId;
        String redirectUri;
        String scope;
        String codeChallenge;
        String codeChallengeMethod;
    }

    private final String userId;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private volatile boolean refuseRefresh;
    private final AtomicInteger refreshCount = new AtomicInteger();

    SignInService(String userId) {
        this.userId = userId;
    }

    // ---- test hooks ----

    /** While true, refresh_token grants answer 400 invalid_grant (until reset). */
    public void refuseRefresh(boolean refuse) {
        refuseRefresh = refuse;
    }

    /** Number of refresh_token grant requests received, refused ones included. */
    public int refreshCount() {
        return refreshCount.get();
    }

    /** Issues tokens for the configured user without the browser step (for a stored session): access_token, refresh_token, scope. */
    public Map<String, String> issueTokens() {
        Grant g = new Grant();
        g.userId = userId;
        g.scope = "openid profile offline_access dcont.mobile";
        JsonObject t = tokens(g, null);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("access_token", t.get("access_token").getAsString());
        m.put("refresh_token", t.get("refresh_token").getAsString());
        m.put("scope", g.scope);
        return m;
    }

    /** The user an access token was issued to, or null. */
    public String userForToken(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    /** Clears the refusal flag and the refresh count; issued codes and tokens stay valid. */
    void reset() {
        refuseRefresh = false;
        refreshCount.set(0);
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = StubServers.readBody(ex);
        if (method.equals("GET") && path.equals("/.well-known/openid-configuration")) {
            StubServers.send(ex, 200, "application/json", gson.toJson(discovery()));
        } else if (method.equals("GET") && path.equals("/.well-known/jwks")) {
            JsonObject jwks = new JsonObject();
            // The key set is always empty here, so no token signature could be checked against it,
            // unlike a provider that publishes its signing keys.
            jwks.add("keys", new JsonArray());
            StubServers.send(ex, 200, "application/json", gson.toJson(jwks));
        } else if (method.equals("GET") && path.equals("/connect/authorize")) {
            authorize(ex, StubServers.parseForm(ex.getRequestURI().getRawQuery()));
        } else if (method.equals("POST") && path.equals("/connect/token")) {
            token(ex, StubServers.parseForm(body));
        } else if (path.equals("/.well-known/openid-configuration") || path.equals("/connect/authorize")
                || path.equals("/connect/token") || path.equals("/.well-known/jwks")) {
            StubServers.send(ex, 405, null, null);
        } else {
            StubServers.send(ex, 404, null, null);
        }
    }

    private JsonObject discovery() {
        JsonObject d = new JsonObject();
        d.addProperty("issuer", ISSUER);
        d.addProperty("authorization_endpoint", ISSUER + "/connect/authorize");
        d.addProperty("token_endpoint", ISSUER + "/connect/token");
        d.addProperty("jwks_uri", ISSUER + "/.well-known/jwks");
        d.add("response_types_supported", array("code"));
        d.add("subject_types_supported", array("public"));
        d.add("id_token_signing_alg_values_supported", array("RS256"));
        d.add("code_challenge_methods_supported", array("S256"));
        d.add("grant_types_supported", array("authorization_code", "refresh_token"));
        d.add("scopes_supported", array("openid", "profile", "offline_access", "dcont.mobile"));
        d.add("token_endpoint_auth_methods_supported", array("client_secret_basic", "client_secret_post"));
        return d;
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirectUri = q.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty() || q.get("client_id") == null) {
            StubServers.send(ex, 400, "text/plain; charset=utf-8", "client_id and redirect_uri are required");
            return;
        }
        String state = q.get("state");
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        if (!"code".equals(q.get("response_type"))) {
            location.append("error=unsupported_response_type");
        } else {
            Grant g = new Grant();
            g.userId = userId; // the one configured user signs in
            g.clientId = q.get("client_id");
            g.redirectUri = redirectUri;
            g.scope = q.get("scope");
            g.codeChallenge = q.get("code_challenge");
            g.codeChallengeMethod = q.get("code_challenge_method");
            String code = randomToken();
            codes.put(code, g);
            location.append("code=").append(enc(code));
        }
        if (state != null) location.append("&state=").append(enc(state));
        ex.getResponseHeaders().set("Location", location.toString());
        StubServers.send(ex, 302, null, null);
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("Pragma", "no-cache");
        String clientId = form.get("client_id");
        // Only the client id is taken from Basic authorization, and the secret is never checked,
        // here or in the form, though client_secret_basic and client_secret_post are advertised.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                clientId = java.net.URLDecoder.decode(colon < 0 ? pair : pair.substring(0, colon), "UTF-8");
            } catch (Exception e) {
                error(ex, 401, "invalid_client", "malformed Basic authorization");
                return;
            }
        }
        String grantType = form.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            String code = form.get("code");
            Grant g = code == null ? null : codes.remove(code);
            if (g == null) {
                error(ex, 400, "invalid_grant", "unknown or used authorization code");
            } else if (clientId != null && !clientId.equals(g.clientId)) {
                error(ex, 400, "invalid_grant", "the code was issued to another client");
            } else if (!g.redirectUri.equals(form.get("redirect_uri"))) {
                error(ex, 400, "invalid_grant", "redirect_uri does not match the authorization request");
            } else if (g.codeChallenge != null && !pkceMatches(g, form.get("code_verifier"))) {
                error(ex, 400, "invalid_grant", "code_verifier does not match the code_challenge");
            } else {
                StubServers.send(ex, 200, "application/json", gson.toJson(tokens(g, null)));
            }
        } else if ("refresh_token".equals(grantType)) {
            refreshCount.incrementAndGet();
            String rt = form.get("refresh_token");
            Grant g = rt == null ? null : refreshTokens.get(rt);
            if (refuseRefresh || g == null) {
                error(ex, 400, "invalid_grant", "the refresh token is not valid");
            } else {
                StubServers.send(ex, 200, "application/json", gson.toJson(tokens(g, rt)));
            }
        } else if (grantType == null) {
            error(ex, 400, "invalid_request", "grant_type is missing");
        } else {
            error(ex, 400, "unsupported_grant_type", grantType);
        }
    }

    /** A new access token for the grant; the refresh token is kept (or a new one made). */
    private JsonObject tokens(Grant g, String refreshToken) {
        String access = randomToken();
        accessTokens.put(access, g.userId);
        if (refreshToken == null) {
            refreshToken = randomToken();
            refreshTokens.put(refreshToken, g);
        }
        // The response has no id_token, although an OpenID Connect provider must return one when
        // openid is in the scope. The expires_in of 3600 is not enforced: access tokens stay valid
        // in accessTokens until the process ends, and refresh tokens are never rotated or revoked.
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", 3600);
        t.addProperty("refresh_token", refreshToken);
        t.addProperty("scope", g.scope == null ? "" : g.scope);
        return t;
    }

    private static boolean pkceMatches(Grant g, String verifier) {
        if (verifier == null) return false;
        // A missing code_challenge_method is checked as S256 here, while RFC 7636 makes plain the
        // default when the method is absent.
        if ("plain".equals(g.codeChallengeMethod)) return verifier.equals(g.codeChallenge);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(g.codeChallenge);
        } catch (Exception e) {
            return false;
        }
    }

    private void error(HttpExchange ex, int status, String error, String description) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("error", error);
        e.addProperty("error_description", description);
        StubServers.send(ex, status, "application/json", gson.toJson(e));
    }

    private String randomToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
