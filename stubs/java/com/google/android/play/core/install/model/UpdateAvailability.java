/* Stand-in for the Play Core library (com.google.android.play:core), which no registry serves.
   Written from the app's own calls (MainActivity.onResume); it reports "no update available"
   unless a test calls AppUpdateManagerFactory.setAvailableVersionCodeForTest. */
package com.google.android.play.core.install.model;

public class UpdateAvailability {
    public static final int UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    /**
     * Play Core also defines DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS (3), which is absent here.
     */
    public static final int UPDATE_AVAILABLE = 2;
}
