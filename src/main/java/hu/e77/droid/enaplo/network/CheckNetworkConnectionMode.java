/*
 * Takes a one-time snapshot of device connectivity when constructed: Wi-Fi is probed first, and
 * mobile data only if Wi-Fi is not connected. The results are kept in three flags read through the
 * getters. The private probe helpers write their result into isConnectionExist as a side effect,
 * so the constructor's branches set the flags again afterward. Nothing is probed again later; the
 * public setters only overwrite the stored flags.
 */
package hu.e77.droid.enaplo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetworkConnectionMode {
    private Context _context = null;
    private boolean isWifiNetworkAvailable;
    private boolean isMobileNetworkAvailable;
    private boolean isConnectionExist = false;

    /**
     * If Wi-Fi is connected, isMobileNetworkAvailable keeps its default false, because mobile data
     * is never probed in that branch.
     */
    public CheckNetworkConnectionMode(Context context) {
        this._context = context;
        if (checkWifiInternet()) {
            isWifiNetworkAvailable = true;
            isConnectionExist = true;
        }
        else if (checkMobileInternet()){
            isWifiNetworkAvailable = false;
            isMobileNetworkAvailable = true;
            isConnectionExist = true;
        }
        else{
            isWifiNetworkAvailable = false;
            isMobileNetworkAvailable = false;
            isConnectionExist = false;
        }
    }

    /**
     * Returns false when the ConnectivityManager service is unavailable or the platform returns no
     * NetworkInfo for the requested type, and true only for a connected network of that type.
     */
    private boolean checkNetworkAvailable(Boolean checkWifi) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo;
            if (checkWifi) {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            else {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkMobileInternet() {
        setIsConnectionExist(checkNetworkAvailable(false));
        return isConnectionExist();
    }

    private boolean checkWifiInternet() {
        setIsConnectionExist(checkNetworkAvailable(true));
        return isConnectionExist() ? true : false;
    }

    public boolean isWifiNetworkAvailable() {
        return isWifiNetworkAvailable;
    }

    public void setIsWifiNetworkAvailable(boolean isWifiNetworkAvailable) {
        this.isWifiNetworkAvailable = isWifiNetworkAvailable;
    }

    public boolean isMobileNetworkAvailable() {
        return isMobileNetworkAvailable;
    }

    public void setIsMobileNetworkAvailable(boolean isMobileNetworkAvailable) {
        this.isMobileNetworkAvailable = isMobileNetworkAvailable;
    }

    public boolean isConnectionExist() {
        return isConnectionExist;
    }

    public void setIsConnectionExist(boolean isConnectionExist) {
        this.isConnectionExist = isConnectionExist;
    }
}
