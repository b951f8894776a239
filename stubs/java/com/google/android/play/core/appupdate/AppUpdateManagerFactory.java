/* Stand-in for the Play Core library (com.google.android.play:core), which no registry serves.
   Written from the app's own calls (MainActivity.onResume); it reports "no update available"
   unless a test calls AppUpdateManagerFactory.setAvailableVersionCodeForTest. */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    // 0 = no update offered by the store.
    private static volatile int availableVersionCode = 0;

    public static AppUpdateManager create(Context context) {
        // The context is ignored here, whereas the Play Core factory uses it to reach the Play
        // Store.
        return new AppUpdateManager(availableVersionCode);
    }

    /** For tests only: makes the store report an update with this version code (0 = none). */
    public static void setAvailableVersionCodeForTest(int versionCode) {
        availableVersionCode = versionCode;
    }

    /** For tests only: back to "no update available". */
    public static void resetForTest() {
        availableVersionCode = 0;
    }
}
