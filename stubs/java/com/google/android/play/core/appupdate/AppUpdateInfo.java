/* Stand-in for the Play Core library (com.google.android.play:core), which no registry serves.
   Written from the app's own calls (MainActivity.onResume); it reports "no update available"
   unless a test calls AppUpdateManagerFactory.setAvailableVersionCodeForTest. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availableVersionCode;

    AppUpdateInfo(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public int updateAvailability() {
        return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    /** Every update type is allowed when an update is available, none otherwise. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // The appUpdateType argument is ignored here, whereas Play Core answers per type, so
        // IMMEDIATE and FLEXIBLE can differ there.
        return availableVersionCode > 0;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{availableVersionCode=" + availableVersionCode + "}";
    }
}
