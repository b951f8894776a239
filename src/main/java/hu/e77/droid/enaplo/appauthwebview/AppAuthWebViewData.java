/*
 * A plain mutable holder with no validation: fields start as null (the flag as false) and are
 * filled one by one through setters. AppAuthWebView keeps a reference to the instance rather than
 * a copy. It reads the values when performLoginRequest runs and reads the redirect URI again on
 * every navigation, so changes made before those moments take effect.
 */
package hu.e77.droid.enaplo.appauthwebview;

/**
 * OpenID Connect client settings for AppAuthWebView: client, endpoints, redirect URIs and scope.
 * An empty registration endpoint means none.
 */
public class AppAuthWebViewData {
    private String clientId;
    private String discoveryUri;
    private String scope;
    private String authorizationEndpointUri;
    /**
     * Used twice by AppAuthWebView: as the request's redirect URI and as the string prefix that
     * identifies the redirect in the WebView. Both uses compare the same text, so it must be
     * written exactly as the server redirects to it.
     */
    private String redirectLoginUri;
    private String tokenEndpointUri;
    /**
     * Passed unchanged as the request's response type. handleUrl always runs a code exchange on
     * the redirect, so it expects a code back.
     */
    private String responseType;
    /**
     * Null or "" both select the configuration without a registration endpoint.
     */
    private String registrationEndpointUri;
    private String redirectLogoutUri;
    /**
     * Sent by AppAuthWebView in the token request body through ClientSecretPost.
     */
    private String clientSecret;
    /**
     * false unless set, and in that case AppAuthWebView clears the verifier so the request goes
     * without one.
     */
    private boolean generateCodeVerifier;

    public AppAuthWebViewData() {
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDiscoveryUri(String discoveryUri) {
        this.discoveryUri = discoveryUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAuthorizationEndpointUri() {
        return authorizationEndpointUri;
    }

    public void setAuthorizationEndpointUri(String authorizationEndpointUri) {
        this.authorizationEndpointUri = authorizationEndpointUri;
    }

    public String getRedirectLoginUri() {
        return redirectLoginUri;
    }

    public void setRedirectLoginUri(String redirectLoginUri) {
        this.redirectLoginUri = redirectLoginUri;
    }

    public String getTokenEndpointUri() {
        return tokenEndpointUri;
    }

    public void setTokenEndpointUri(String tokenEndpointUri) {
        this.tokenEndpointUri = tokenEndpointUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getRegistrationEndpointUri() {
        return registrationEndpointUri;
    }

    public void setRegistrationEndpointUri(String registrationEndpointUri) {
        this.registrationEndpointUri = registrationEndpointUri;
    }

    public void setRedirectLogoutUri(String redirectLogoutUri) {
        this.redirectLogoutUri = redirectLogoutUri;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isGenerateCodeVerifier() {
        return generateCodeVerifier;
    }

    public void setGenerateCodeVerifier(boolean generateCodeVerifier) {
        this.generateCodeVerifier = generateCodeVerifier;
    }
}
