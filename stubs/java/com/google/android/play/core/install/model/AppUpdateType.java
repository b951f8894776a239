/* Stand-in for the Play Core library (com.google.android.play:core), which no registry serves.
   Written from the app's own calls (MainActivity.onResume); it reports "no update available"
   unless a test calls AppUpdateManagerFactory.setAvailableVersionCodeForTest. */
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
