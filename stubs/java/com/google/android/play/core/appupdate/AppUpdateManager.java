/* Stand-in for the Play Core library (com.google.android.play:core), which no registry serves.
   Written from the app's own calls (MainActivity.onResume); it reports "no update available"
   unless a test calls AppUpdateManagerFactory.setAvailableVersionCodeForTest. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final int availableVersionCode;

    AppUpdateManager(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        // This answers from the value fixed at create, whereas Play Core asks the Play Store on
        // every call.
        return new Task<>(new AppUpdateInfo(availableVersionCode));
    }
}
