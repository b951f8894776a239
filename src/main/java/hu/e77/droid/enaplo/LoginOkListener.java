/*
 * Single-method callback, loginOk, that takes no arguments and returns nothing.
 */
package hu.e77.droid.enaplo;

public interface LoginOkListener {
    void loginOk();
}
