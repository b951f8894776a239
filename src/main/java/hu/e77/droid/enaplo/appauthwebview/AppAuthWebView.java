/*
 * Runs the sign-in for this class in three steps. A Builder gathers the WebView, the settings
 * object and the listener. performLoginRequest builds the authorization request, keeps it in
 * mRequest, installs a WebViewClient and loads the request URI. Both shouldOverrideUrlLoading
 * overloads pass each navigation to handleUrl. handleUrl checks for the redirect, compares its
 * state with mRequest and runs the code exchange. Every failure ends in the listener's connection
 * error layout. The listener's loading layout is shown and hidden around each page load and around
 * the token exchange.
 */
package hu.e77.droid.enaplo.appauthwebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenResponse;

/**
 * Runs the OpenID Connect authorization code flow inside a WebView: the authorization page is
 * loaded in the WebView, the redirect to the login redirect URI is caught there, and the code is
 * exchanged for tokens. The resulting AuthState goes to the listener's onUserAuthorize.
 */
public class AppAuthWebView {
    private final WebView mWebView;
    private final AppAuthWebViewData mData;
    private final IAppAuthWebViewListener mListener;
    /**
     * Assigned in performLoginRequest before the WebViewClient that calls handleUrl is installed,
     * so handleUrl always has a request to compare against and to build the exchange from.
     */
    private AuthorizationRequest mRequest;

    /**
     * The builder's values are taken as they are, with no null checks. A missing data object or
     * listener only shows up when performLoginRequest or a page callback first uses it.
     */
    private AppAuthWebView(Builder builder) {
        mWebView = builder.webView;
        mData = builder.authData;
        mListener = builder.listener;
    }

    public static class Builder {
        private WebView webView;
        private AppAuthWebViewData authData;
        private IAppAuthWebViewListener listener;

        public Builder webView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Builder authData(AppAuthWebViewData authData) {
            this.authData = authData;
            return this;
        }

        public Builder listener(IAppAuthWebViewListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new instance that shares the builder's WebView, data and listener
         * objects.
         */
        public AppAuthWebView build() {
            return new AppAuthWebView(this);
        }
    }

    /**
     * Builds the authorization request from the data's endpoints and loads it in the WebView.
     * The WebViewClient is set before loadUrl, so the redirect is always caught.
     */
    public void performLoginRequest() {
        AuthorizationServiceConfiguration config;
        // A null or empty registration endpoint selects the two-URI configuration, so "" behaves
        // exactly like an unset value.
        String registration = mData.getRegistrationEndpointUri();
        if (registration != null && !registration.isEmpty()) {
            config = new AuthorizationServiceConfiguration(
                    Uri.parse(mData.getAuthorizationEndpointUri()),
                    Uri.parse(mData.getTokenEndpointUri()),
                    Uri.parse(registration));
        } else {
            config = new AuthorizationServiceConfiguration(
                    Uri.parse(mData.getAuthorizationEndpointUri()),
                    Uri.parse(mData.getTokenEndpointUri()));
        }

        // The builder already generates a random state and a PKCE code verifier.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(config,
                mData.getClientId(), mData.getResponseType(), Uri.parse(mData.getRedirectLoginUri()))
                .setScope(mData.getScope());
        // When generation is off, the verifier is cleared, so the request carries no code
        // challenge and the later exchange sends no verifier.
        if (!mData.isGenerateCodeVerifier()) {
            builder.setCodeVerifier(null);
        }
        mRequest = builder.build();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // The String overload is what older platform versions call, and the WebResourceRequest
            // overload is what API 24 and later call. Both go to handleUrl, so the redirect rule
            // lives in one place. Returning true keeps the WebView from loading that URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mListener.showLoadingLayout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mListener.hideLoadingLayout();
            }

            // Any load error hides the loading layout and shows the error layout, the same pair
            // that showError uses for flow errors.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mListener.hideLoadingLayout();
                mListener.showConnectionErrorLayout();
            }
        });

        // Clears an error layout left from an earlier attempt. Calling performLoginRequest again
        // builds a new mRequest with a new state, so a redirect from the older request no longer
        // matches.
        mListener.hideConnectionErrorLayout();
        mListener.showLoadingLayout();
        mWebView.loadUrl(mRequest.toUri().toString());
    }

    /**
     * Catches the redirect to the login redirect URI; other URLs are left to the WebView.
     */
    private boolean handleUrl(String url) {
        // A plain prefix match, so the redirect URI followed by "?code=…&state=…" is caught. Every
        // other page, such as the login form, returns false and loads normally.
        if (!url.startsWith(mData.getRedirectLoginUri())) {
            return false;
        }
        Uri uri = Uri.parse(url);

        // An error parameter from the server ends the flow before any state check. Returning true
        // keeps the WebView from trying to open the redirect URI itself.
        if (uri.getQueryParameter(AuthorizationException.PARAM_ERROR) != null) {
            AuthorizationException ex = AuthorizationException.fromOAuthRedirect(uri);
            Log.i("KKQ", "AppAuthWebView authorization error: " + ex.error);
            showError();
            return true;
        }

        // fromUri reads the code, the state and the other redirect parameters into a response tied
        // to mRequest. The token exchange request is built from this response.
        final AuthorizationResponse authResponse = new AuthorizationResponse.Builder(mRequest)
                .fromUri(uri)
                .build();
        // A state that differs from the request's is not our answer: treated as an error.
        if (!mRequest.state.equals(authResponse.state)) {
            Log.i("KKQ", "AppAuthWebView state mismatch");
            showError();
            return true;
        }

        // The loading layout stays up during the network exchange, because the WebView has no page
        // load of its own that would hide it.
        mListener.showLoadingLayout();
        // A new service for each exchange. The callback disposes of it on every path.
        final AuthorizationService service = new AuthorizationService(mWebView.getContext());
        // AppAuth calls back on the main thread.
        service.performTokenRequest(authResponse.createTokenExchangeRequest(),
                new ClientSecretPost(mData.getClientSecret()),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        // dispose comes first, so the early return below also releases the
                        // service.
                        service.dispose();
                        // A null response is the failure case. ex is logged only when present, and
                        // null is logged otherwise.
                        if (tokenResponse == null) {
                            Log.i("KKQ", "AppAuthWebView token exchange failed: " + (ex != null ? ex.error : null));
                            showError();
                            return;
                        }
                        // Holds both responses, so createTokenRefreshRequest works later.
                        AuthState state = new AuthState(authResponse, null);
                        // Folds the token response into the state, which then holds the access and
                        // refresh tokens next to the authorization response.
                        state.update(tokenResponse, ex);
                        mListener.hideLoadingLayout();
                        mListener.onUserAuthorize(state);
                    }
                });
        // Returns true at once while the exchange is still running, so the WebView never navigates
        // to the redirect URI.
        return true;
    }

    /**
     * The common end of the error parameter, state mismatch and failed exchange paths. It shows
     * the same layouts as onReceivedError.
     */
    private void showError() {
        mListener.hideLoadingLayout();
        mListener.showConnectionErrorLayout();
    }
}
