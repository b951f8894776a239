/*
 * Builds its UI in code and runs a BLE scan between onResume and onPause. The scan fills two
 * index-aligned lists, devices and names, which back the ListView. A tap calls selectDevice, which
 * stops the scan and starts a background pairing with the server only for a serial not yet known.
 * It then saves the device in Preferences, tells the host through DeviceSelectedListener, and
 * replaces itself with MenuFragment. The host activity must implement DeviceSelectedListener, or
 * the cast in selectDevice throws.
 */
package hu.e77.droid.enaplo.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.bluetooth.BlueToothBase;
import hu.e77.droid.enaplo.bluetooth.DeviceSelectedListener;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Put.PutMeterDevice;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.GlucoseDevice;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for dcont glucose meters while shown and lists them once per address. A picked meter is
 * paired with the server when its serial is not in Sync.glucoseDevices, saved as the last used
 * device and handed to the host's deviceSelected, then the menu comes back.
 */
public class DeviceScanFragment extends Fragment {

    /**
     * Set in onCreateView, which the fragment lifecycle runs before onResume starts the scan.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * devices and names grow together, only in the scan callback on the UI thread, so list
     * position n is always device n.
     */
    List<BluetoothDevice> devices = new ArrayList<>();
    List<String> names = new ArrayList<>();
    /**
     * Backed by names, so the list shows a new row only after notifyDataSetChanged.
     */
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.fragmentekszama = 1;

        // Built without an XML layout: a title above a ListView that fills the rest.
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);

        TextView textViewTitle = new TextView(getActivity());
        textViewTitle.setText(getResources().getString(R.string.bluetooth_device_find));
        textViewTitle.setTextSize(20);
        textViewTitle.setPadding(20, 20, 20, 20);
        view.addView(textViewTitle);

        ListView listViewDevices = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        listViewDevices.setAdapter(adapter);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes devices directly, which works because both lists are
                // appended in the same step.
                selectDevice(devices.get(position));
            }
        });
        view.addView(listViewDevices, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scan restarts on every resume. The lists are kept, and the address check stops a
        // meter from being added twice.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps scan results from arriving while the fragment is in the
        // background.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * The callback runs off the UI thread, so the list is changed on the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices without a name are skipped, because the name is both shown and later
                    // cut for the serial. The other check keeps only meters that
                    // BlueToothBase.IsDcontDevice accepts.
                    if (device.getName() == null || !BlueToothBase.IsDcontDevice(device))
                        return;
                    // A linear search by address, so repeated advertisements from one meter add a
                    // single row.
                    for (BluetoothDevice d : devices) {
                        if (d.getAddress().equals(device.getAddress()))
                            return;
                    }
                    Log.i("onLeScan", device.toString());
                    devices.add(device);
                    names.add(device.getName());
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void selectDevice(BluetoothDevice device) {
        // Stops further rows from arriving while the fragment is being replaced.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        final String name = device.getName();
        final String address = device.getAddress();

        // The serial is taken from the name as MainActivity.deviceSelected takes it.
        final String serialNumber = name.substring(9);
        // substring(9) needs a name of at least nine characters: a fifteen-character name gives
        // its last six as the serial.
        boolean paired = false;
        // An exact string match against the devices the server already lists for the user.
        for (GlucoseDevice glucoseDevice : Sync.glucoseDevices) {
            if (serialNumber.equals(glucoseDevice.serialNumber)) {
                paired = true;
                break;
            }
        }

        if (!paired) {
            // The PUT runs off the UI thread on the serial executor, one task at a time, and its
            // result is ignored. Selection goes on at once, so the preferences and the host
            // callback follow even if pairing fails.
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    return new PutMeterDevice(Sync.Accesstoken, Sync.userProfile, serialNumber).setData();
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // Stored and persisted before the host is told, so the choice survives even if a later
        // step fails.
        Preferences.getInstance().lastUsedGlucoseDevice = name;
        Preferences.getInstance().lastUsedGlucoseDeviceAddress = address;
        Preferences.getInstance().saveAll();

        ((DeviceSelectedListener) getActivity()).deviceSelected(name, address);

        // Replaces this fragment with the menu without a back stack entry; MenuFragment resets
        // the toolbar title.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerView, new MenuFragment()).commit();
    }
}
