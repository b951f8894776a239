/*
 * Main menu screen that sends the user to other screens by swapping fragments in the host
 * activity's R.id.containerView. onAttach keeps the host as a FragmentActivity, and onCreateView
 * then takes its support FragmentManager, locks the screen to portrait, sets the toolbar title and
 * wires the buttons. Five buttons open TabFragment on a fixed page index without using the back
 * stack, while the diary and reminder buttons push their fragment onto the back stack so Back
 * returns here. The diary button first checks the saved sync state in the Preferences singleton
 * and offers a sync instead of opening the diary until a full sync is recorded.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.network.CheckNetworkConnectionMode;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.SyncDialog;

public class MenuFragment extends Fragment {

    Button btnNaplo;
    Button btnEmlekezteto;
    Button btnGoToInsulin;
    Button btnGoToCarbohydrate;
    Button btnGoToGlucose;
    Button btnGoToSport;
    Button btnGoToComment;
    /**
     * Set in onCreateView; each click handler below begins a fresh transaction in
     * mFragmentTransaction before committing, since a transaction can be committed only once.
     */
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    /**
     * Saved in onAttach; onCreateView and the diary and reminder handlers cast it further to
     * MainActivity to reach its toolbar.
     */
    private FragmentActivity myContext;

    @Override
     public void onAttach(Activity activity) {
         // Throws ClassCastException when the host is not a FragmentActivity; the lifecycle runs
         // onAttach before onCreateView, which reads this field.
         myContext=(FragmentActivity) activity;
         super.onAttach(activity);
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        mFragmentManager = myContext.getSupportFragmentManager();
        // Portrait is requested on the host activity, not on this fragment, and the request is
        // repeated each time this view is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Change the Actionbar's Title
        try { ((MainActivity) myContext).toolbar.setTitle(getResources().getString(R.string.dcont_enaplo)); } catch (Exception e) { }

        btnGoToInsulin = (Button) rootView.findViewById(R.id.buttonGoToInsulin);
        btnGoToInsulin.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // Each of the five tab buttons sets MainActivity.fragmentekszama to 1 and replaces
                // the container with a new TabFragment on one page, 0 here through 4 for the
                // comment button; replace receives the value SetPage returns, so that value must
                // be a Fragment.
                MainActivity.fragmentekszama = 1;
                mFragmentTransaction = mFragmentManager.beginTransaction();
                // Committed without addToBackStack, so Back does not return to the menu through
                // the fragment back stack, unlike the diary and reminder paths.
                mFragmentTransaction.replace(R.id.containerView, (new TabFragment()).SetPage(0)).commit();
            }
        });
        btnGoToCarbohydrate = (Button) rootView.findViewById(R.id.buttonGoToCarbohydrate);
        btnGoToCarbohydrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.fragmentekszama = 1;
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, (new TabFragment()).SetPage(1)).commit();
            }
        });
        btnGoToGlucose = (Button) rootView.findViewById(R.id.buttonGoToGlucose);
        btnGoToGlucose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.fragmentekszama = 1;
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, (new TabFragment()).SetPage(2)).commit();
            }
        });
        btnGoToSport = (Button) rootView.findViewById(R.id.buttonGoToSport);
        btnGoToSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.fragmentekszama = 1;
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, (new TabFragment()).SetPage(3)).commit();
            }
        });
        btnGoToComment = (Button) rootView.findViewById(R.id.buttonGoToComment);
        btnGoToComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.fragmentekszama = 1;
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, (new TabFragment()).SetPage(4)).commit();
            }
        });


        btnNaplo = (Button) rootView.findViewById(R.id.buttonNaplo);
        btnNaplo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than when the menu is drawn, so a sync that finished
                // meanwhile is seen on the next tap.
                String LastSyncDate = Preferences.getInstance().lastSyncDate;
                Boolean FullSyncDone = Preferences.getInstance().fullSyncDone;
                // A null last sync date or a false fullSyncDone both count as no full sync yet;
                // the diary opens only when both are set.
                if (LastSyncDate == null || FullSyncDone == false) {
                    // Created before the dialog and captured by the positive handler, so network
                    // availability is checked when the user confirms, not when the dialog appears.
                    final CheckNetworkConnectionMode check = new CheckNetworkConnectionMode(getActivity());
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.sync))
                            .setMessage(getActivity().getResources().getString(R.string.first_sync_details))
                            .setPositiveButton(getActivity().getResources().getString(R.string.sync_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only mobile data without wifi asks for a second
                                    // confirmation; in every other case the sync starts at once
                                    // with the same SyncDialog.Sync call.
                                    if ((check.isMobileNetworkAvailable()) && (!check.isWifiNetworkAvailable())) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(getActivity().getResources().getString(R.string.mobilnet))
                                                .setMessage(getActivity().getResources().getString(R.string.mobilnet_alert))
                                                .setPositiveButton(getActivity().getResources().getString(R.string.resume), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Log.i("KKQ","menufragment Sync started 162");
                                                        SyncDialog.Sync(getActivity(), false);
                                                    }
                                                })
                                                .setNegativeButton(getActivity().getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        alertDialog.show();
                                    } else {
                                        Log.i("KKQ","menufragment Sync started 177");
                                        SyncDialog.Sync(getActivity(), false);
                                    }
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.felkialtojel)
                    .show();
                }
                else {
                    // Reached only after a recorded full sync; the transaction goes on the back
                    // stack so Back returns to this menu, and the toolbar title is changed after
                    // the commit.
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.containerView, new DiaryFragment());
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                    ((MainActivity) myContext).toolbar.setTitle(getResources().getString(R.string.diary));
                }
            }
        });
        btnEmlekezteto = (Button) rootView.findViewById(R.id.buttonEmlekezteto);
        btnEmlekezteto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder screen opens without any sync check and is also added to the back
                // stack.
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, new ReminderFragment());
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            // Change the Actionbar's Title
                ((MainActivity) myContext).toolbar.setTitle(getResources().getString(R.string.reminder));
            }
        });

        return rootView;
    }
}
