/*
 * Callback with a single no-argument method, onRecovery, for implementers.
 */
package hu.e77.droid.enaplo.webviewinterop;

public interface PasswordRecoveryListener {
    public void onRecovery();
}
