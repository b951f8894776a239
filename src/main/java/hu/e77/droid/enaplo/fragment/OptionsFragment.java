/*
 * Settings screen with three switches bound to the mobilNet, autoSync and bleRequest fields of the
 * Preferences singleton. Each switch starts from the stored value, and every later toggle writes
 * its one field and calls saveAll at once, with no separate confirm step. Building the view also
 * sets the shared MainActivity.fragmentekszama to 1.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

public class OptionsFragment extends Fragment {

    Switch SwitchMobilNet, SwitchAutoSync, SwitchBLERequest;
    FragmentManager mFragmentManager;
    private FragmentActivity myContext;

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException when the host is not a FragmentActivity.
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.fragmentekszama = 1;
        View rootView = inflater.inflate(R.layout.fragment_options, container, false);
        mFragmentManager = myContext.getSupportFragmentManager();

        SwitchMobilNet = (Switch) rootView.findViewById(R.id.switchMobilNet);
        SwitchAutoSync = (Switch) rootView.findViewById(R.id.switchAutoSync);
        SwitchBLERequest = (Switch) rootView.findViewById(R.id.switchBLERequest);

        // One Preferences instance is captured for all three listeners, so they write to the same
        // object that filled the switches.
        final Preferences preferences = Preferences.getInstance();
        // The switches are filled before their listeners are attached below, so setting the
        // initial states does not trigger saveAll.
        SwitchAutoSync.setChecked(preferences.autoSync);
        SwitchMobilNet.setChecked(preferences.mobilNet);
        SwitchBLERequest.setChecked(preferences.bleRequest);
        BluetoothAdapter.getDefaultAdapter();
        SwitchMobilNet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.mobilNet = isChecked;
                preferences.saveAll();
            }
        });
        SwitchAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.autoSync = isChecked;
                preferences.saveAll();
            }
        });
        // Bluetooth engedélykérés, mint opció
        SwitchBLERequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.bleRequest = isChecked;
                preferences.saveAll();
            }
        });

        return rootView;
    }

}
