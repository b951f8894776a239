/*
 * Single-method callback whose boolean argument tells whether a login succeeded.
 */
package hu.e77.droid.enaplo;

public interface LoginListener {
    void login(boolean success);
}
