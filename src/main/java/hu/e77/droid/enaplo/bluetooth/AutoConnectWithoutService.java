/*
 * Finds one BLE glucose meter by the address in mDeviceAddress, connects to it and gathers its
 * readings without a background service. After doCreate fetches the adapter, doResume starts a
 * scan; a scan hit on the matching address stores the device and calls connect, which opens GATT.
 * On connection, services are discovered and notifications for the measurement and context
 * characteristics are switched on one descriptor write at a time. Each notification is parsed on
 * the Bluetooth thread, sent as JSON to uiHandler and decoded into a list. On a drop both lists go
 * to disconnected(), and if the reconnect flag is set a reconnect is tried one second later.
 */
package hu.e77.droid.enaplo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.ArrayList;
import java.util.UUID;

public class AutoConnectWithoutService extends BlueToothBase {

    /**
     * Stays null when doCreate finds no BLE support, and doResume and doPause check for that.
     * connect and disconnect use it without a check, so they need a successful doCreate first.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Non-null from the moment connectGatt returns until disconnect, a drop or doDestroy. connect
     * does nothing while it is set, so repeated scan hits cannot open a second connection.
     */
    private BluetoothGatt mGatt;

    /**
     * Device from the last matching scan hit. It is kept across disconnect(true), so connect can
     * reconnect without scanning, and cleared by disconnect(false).
     */
    private BluetoothDevice mDevice;
    private Handler mHandler;

    private Gson gson = new Gson();

    ArrayList<GlucoseMeasurementContext> contextList = new ArrayList<>();
    ArrayList<GlucoseMeasurement> measurementList = new ArrayList<>();

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs this object, and the lists are only touched there. Codes: 1 calls connected(), 2
     * calls disconnected(), 3 adds a measurement, 4 adds a context record.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String data = (String) msg.obj;
            WifiManager wifiManager = (WifiManager) AutoConnectWithoutService.this.mContext.getSystemService(Context.WIFI_SERVICE);
            switch (msg.what) {
                case 4:
                    Log.i("WQQ", "case 4 : " + data);
                    contextList.add(gson.fromJson(data, GlucoseMeasurementContext.class));
                    return;
                case 3:
                    Log.i("WQQ", "case 3 : " + data);
                    measurementList.add(gson.fromJson(data, GlucoseMeasurement.class));
                    return;
                case 2:
                    // Passes the list objects themselves, not copies, holding the records decoded
                    // so far.
                    disconnected(contextList, measurementList);
                    return;
                case 1:
                    connected();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Wraps a string in a pooled Message for uiHandler, so the handling runs later on the
     * handler's thread. Objects cross threads only as JSON text.
     */
    void sendMessage(int what, String value) {
        Message msg = Message.obtain();
        msg.obj = value;
        msg.what = what;
        msg.setTarget(uiHandler);
        msg.sendToTarget();
    }

    public void doCreate(Context context) {
        mContext = context;
        mHandler = new Handler();

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void doResume() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;

        scanLeDevice(true);
    }

    public void doPause() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;

        scanLeDevice(false);
    }

    public void doDestroy() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public void connect() {
        Log.i("KKQ", "connect() 256 started");
        mReconnectAftedDisconnect = true;

        if (mGatt == null) {
            if (mDevice == null) {
                // With no device yet it scans, and the scan callback calls connect again once it
                // has stored the matching device.
                scanLeDevice(true);
            } else {
                // Stops scanning before connecting. autoConnect is false, so Android makes one
                // direct connection attempt instead of waiting for the device to appear.
                scanLeDevice(false);
                mGatt = mDevice.connectGatt(mContext, false, gattCallback);
            }
        }
    }

    public void disconnect(boolean reConnect) {
        scanLeDevice(false);
        mReconnectAftedDisconnect = reConnect;
        if (!mReconnectAftedDisconnect)
            mDevice = null;

        if (mGatt != null) {
            // This only disconnects; the STATE_DISCONNECTED callback closes the GATT object it is
            // handed.
            mGatt.disconnect();
            mGatt = null;
        }
    }


    /**
     * Starts or stops scanning for BLE devices.
     */
    private void scanLeDevice(final boolean enable) {
        Log.i("KKQ", "scanLeDevice()  started" + enable);

        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(
                final BluetoothDevice device,
                final int rssi,
                byte[] scanRecord) {
            ((Activity) AutoConnectWithoutService.this.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null mDeviceAddress matches nothing, since String.equals(null) is false.
                    if (device.getAddress().equals(mDeviceAddress)) {
                        Log.i("onLeScan", device.toString());
                        mDevice = device;
                        connect();
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Logs the status as two hex digits; for example, status 133 appears as 0x85.
            Log.i("onConnectionStateChange", String.format("Status: 0x%02X", status));
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    sendMessage(1, "Connected...");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    sendMessage(2, "Disconnected...");

                    final BluetoothDevice device = gatt.getDevice();
                    mGatt = null;

                    try {
                        // Disconnect and close release the client. Any exception is only logged,
                        // so the reconnect step below still runs.
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception e) {
                        Log.d("gattCallback", "close ignoring: " + e);
                    }

                    // Reconnect after a delay, only to the last used glucose device
                    if (mReconnectAftedDisconnect) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on mHandler 1000 ms after the drop. The device is stored
                                // again, and connect is called only when its address equals the
                                // preference's last used glucose device address.
                                mDevice = device;
                                Log.i("KKQ", "gattCallback mReconnectAftedDisconnect: " + mDevice.getAddress());

                                if (Preferences.getInstance().lastUsedGlucoseDeviceAddress.equals(mDevice.getAddress())) {
                                    Log.i("KKQ", "gattCallback mReconnectAftedDisconnect connect");
                                    connect();
                                }
                            }
                        }, 1000);
                    }
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Resets the step counter and starts the chain of descriptor writes.
            mGatt = gatt;
            notifIndex = 0;
            setNotifs(gatt);
        }

        // Step counter for the descriptor-write chain: Android allows one pending GATT operation,
        // so each onDescriptorWrite starts the next step. Trace: discovery runs step 0
        // (measurement, index becomes 1). That write's completion runs step 1 (context, becomes
        // 2). The next completion matches no case and only increments.
        int notifIndex;

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            setNotifs(gatt);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicRead", characteristic.toString());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(GLUCOSE_MEASUREMENT_VALUE)) {
                GlucoseMeasurement measurement = GlucoseMeasurement.fromCharacteristic(characteristic);
                sendMessage(3, gson.toJson(measurement));
            }
            if (characteristic.getUuid().equals(GLUCOSE_MEASUREMENT_CONTEXT)) {
                GlucoseMeasurementContext context = GlucoseMeasurementContext.fromCharacteristic(characteristic);
                sendMessage(4, gson.toJson(context));
            }
        }

        void setNotifs(BluetoothGatt gatt) {
            switch (notifIndex) {
                case 0:
                    setNotification(gatt, GLUCOSE_MEASUREMENT_VALUE);
                    break;
                case 1:
                    setNotification(gatt, GLUCOSE_MEASUREMENT_CONTEXT);
                    break;
            }
            notifIndex++;
        }

        void setNotification(BluetoothGatt gatt, UUID char_uuid) {
            BluetoothGattCharacteristic ch = gatt.getService(GLUCOSE_SERVICE).getCharacteristic(char_uuid);
            // The measurement context characteristic is optional; a meter without it sends only
            // measurements.
            if (ch == null) return;
            // Writing the client configuration descriptor asks the meter to send notifications.
            // setCharacteristicNotification makes Android deliver them to onCharacteristicChanged,
            // and both are needed.
            BluetoothGattDescriptor desc = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
            gatt.setCharacteristicNotification(ch, true);

        }
    };
}
