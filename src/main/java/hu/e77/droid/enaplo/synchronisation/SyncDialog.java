/*
 * Runs a data synchronization behind a blocking progress dialog, then reports a failure and
 * returns the screen to the menu. The static fields keep the last alert and fragment manager
 * between calls, and mAlertDialog is checked so that a second failure alert is not stacked over
 * one still showing.
 */
package hu.e77.droid.enaplo.synchronisation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.fragment.MenuFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

public class SyncDialog {
    static int SYNCHRONIZATION_MONTHS = 3;

    static FragmentActivity myContext;
    static FragmentManager mFragmentManager;

    static AlertDialog mAlertDialog;
    static AlertDialog.Builder dialogSync = null;

    /**
     * With onlyAutoSync true the sync runs only when the autoSync preference is on; with false it
     * always runs.
     */
    public static void Sync(Activity mActivity, boolean onlyAutoSync){
        if (!onlyAutoSync || Preferences.getInstance().autoSync) {
            //szinkronizálja az adatokat
            final ProgressDialog syncdialog = new ProgressDialog(mActivity);
            syncdialog.setMessage(mActivity.getResources().getString(R.string.sync___));
            syncdialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close it before the callback dismisses it.
            syncdialog.setCancelable(false);
            syncdialog.show();

            Sync.sync(mActivity, new Sync.OnSyncEndListener() {
                @Override
                public void onSyncEnd(boolean success) {
                    syncdialog.dismiss();
                    if(!success) {
                        // This return leaves onSyncEnd entirely, so a failure while an earlier
                        // alert is still visible also skips the menu fragment swap and initDates
                        // below.
                        if (mAlertDialog != null && mAlertDialog.isShowing()) return;
                        dialogSync = new AlertDialog.Builder(mActivity);
                        if (Sync.needReLogin) {
                            dialogSync.setMessage(mActivity.getResources().getString(R.string.try_login_again));
                        } else{
                            dialogSync.setMessage(mActivity.getResources().getString(R.string.error_in_sync) + "\r\n" + mActivity.getResources().getString(R.string.try_again));
                        }
                        dialogSync.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        mAlertDialog = dialogSync.create();
                        mAlertDialog.show();
                    }
                    // Reached on success and on failure alike. The cast requires the caller to be
                    // a FragmentActivity whose layout holds R.id.containerView.
                    myContext = (FragmentActivity)mActivity;
                    mFragmentManager = myContext.getSupportFragmentManager();
                    mFragmentManager.beginTransaction().replace(R.id.containerView, new MenuFragment()).commit();

                    MainActivity.initDates();
                }
            }, SYNCHRONIZATION_MONTHS );
        }
    }
}
