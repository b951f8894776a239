/*
 * Callbacks for a web-view login flow: loading and error layouts, logout completion and the
 * authorization result.
 */
package hu.e77.droid.enaplo.appauthwebview;

import net.openid.appauth.AuthState;

public interface IAppAuthWebViewListener {
    void showLoadingLayout();
    void hideLoadingLayout();
    void showConnectionErrorLayout();
    void hideConnectionErrorLayout();
    void onLogoutFinish();
    void onUserAuthorize(AuthState authState);
}
