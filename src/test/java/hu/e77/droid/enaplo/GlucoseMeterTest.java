package hu.e77.droid.enaplo;

import static hu.e77.droid.enaplo.TestSupport.waitUntil;
import static hu.e77.droid.enaplo.bluetooth.BlueToothBase.CLIENT_CHARACTERISTIC_CONFIG;
import static hu.e77.droid.enaplo.bluetooth.BlueToothBase.GLUCOSE_MEASUREMENT_CONTEXT;
import static hu.e77.droid.enaplo.bluetooth.BlueToothBase.GLUCOSE_MEASUREMENT_VALUE;
import static hu.e77.droid.enaplo.bluetooth.BlueToothBase.GLUCOSE_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.fragment.DeviceScanFragment;
import hu.e77.droid.enaplo.fragment.MenuFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServers;

/**
 * Jobs 25 and 26: picking a glucose meter, and receiving its readings. Robolectric's Bluetooth
 * shadows stand in for the radio; the test plays the meter's part.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseMeterTest {
    private static final String NAME = "DCONT66-G20001234";
    private static final String SERIAL = "20001234";
    private static final String ADDRESS = "00:1A:7D:DA:71:13";

    private StubServers servers;
    private Preferences pref;
    private BluetoothAdapter adapter;
    private BluetoothDevice meter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        servers = TestSupport.servers();
        pref = TestSupport.signedIn(servers);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        meter = adapter.getRemoteDevice(ADDRESS);
        shadowOf(meter).setName(NAME);
        // The meter's side of each connection: it offers the glucose service, and it confirms a
        // descriptor write later, as a real stack does (the shadow would call back at once).
        shadowOf(meter).setGattConnectionInterceptor(g -> {
            BluetoothGattCallback callback = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    callback.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onDescriptorWrite(gatt, descriptor, status));
                }
            });
            BluetoothGattService service = new BluetoothGattService(GLUCOSE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[]{GLUCOSE_MEASUREMENT_VALUE, GLUCOSE_MEASUREMENT_CONTEXT}) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(ch);
            }
            shadowOf(g).addDiscoverableService(service);
            gatt = g;
            app = callback;
        });
    }

    @Test
    public void pickingAMeterSavesItPairsItWithTheServerAndSetsUpTheReconnect() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navview);
        drawer.getMenu().performIdentifierAction(R.id.bluetoothtest, 0);
        waitUntil("the scan screen", () -> shown(activity) instanceof DeviceScanFragment);

        BluetoothDevice band = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(band).setName("Fitness band");
        advertise(band);
        advertise(meter);
        advertise(meter);
        ListView list = (ListView) ((ViewGroup) shown(activity).getView()).getChildAt(1);
        assertEquals(1, list.getCount());

        shadowOf(list).performItemClick(0);
        waitUntil("the pairing with the server", () -> servers.diary().meterDevices().contains(SERIAL));
        SharedPreferences saved = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals(NAME, saved.getString("glucoseMeterName", null));
        assertEquals(ADDRESS, saved.getString("glucoseMeterAddress", null));
        assertEquals(SERIAL, saved.getString("glucoseMeterSerialNumber", null));
        assertEquals(ADDRESS, saved.getString("lastUsedGlucoseDeviceAddress", null));
        assertTrue(shown(activity) instanceof MenuFragment);
    }

    @Test
    public void aSerialWithLeadingZerosIsPairedAsItIs() {
        shadowOf(meter).setName("DCONT66-G00012345");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.bluetoothtest, 0);
        waitUntil("the scan screen", () -> shown(activity) instanceof DeviceScanFragment);
        advertise(meter);
        shadowOf((ListView) ((ViewGroup) shown(activity).getView()).getChildAt(1)).performItemClick(0);
        waitUntil("the pairing with the server", () -> servers.diary().meterDevices().contains("00012345"));
    }

    @Test
    public void readingsBecomeDiaryRowsAndAreReported() {
        pref.glucoseMeterName = NAME;
        pref.glucoseMeterAddress = ADDRESS;
        pref.glucoseMeterSerialNumber = SERIAL;
        pref.lastUsedGlucoseDeviceAddress = ADDRESS;
        pref.saveAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View connectedIcon = controller.get().findViewById(R.id.dcont_connected);
        advertise(meter);

        // One glucose reading: 126 mg/dL is 7.0 mmol/l.
        connection(BluetoothProfile.STATE_CONNECTED);
        assertEquals(View.VISIBLE, connectedIcon.getVisibility());
        for (UUID uuid : new UUID[]{GLUCOSE_MEASUREMENT_VALUE, GLUCOSE_MEASUREMENT_CONTEXT}) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    characteristic(uuid).getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue());
        }
        send(GLUCOSE_MEASUREMENT_VALUE, measurement(0x02, 1, 8, 30));
        connection(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(View.GONE, connectedIcon.getVisibility());
        assertEquals("7|2026-12-01T08:30|" + SERIAL, rows("SELECT glucose, date, device_id FROM GLUCOSE"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("7.0 mmol/l") && message.contains("2026.12.01. 08:30"));

        // After the reconnect, one meal: a measurement announcing context, and the context with 45 g.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        connection(BluetoothProfile.STATE_CONNECTED);
        send(GLUCOSE_MEASUREMENT_VALUE, measurement(0x12, 2, 12, 15));
        send(GLUCOSE_MEASUREMENT_CONTEXT, 0x01, 2, 0, 0x01, 45, 0x00);
        connection(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("45|2026-12-01T12:15", rows("SELECT carbohydrate, date FROM CARBOHYDRATE"));
        message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("45 gramm") && message.contains("2026.12.01. 12:15"));

        // Both again, in the background: no new rows, a message and a notification.
        controller.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        connection(BluetoothProfile.STATE_CONNECTED);
        send(GLUCOSE_MEASUREMENT_VALUE, measurement(0x02, 1, 8, 30));
        send(GLUCOSE_MEASUREMENT_VALUE, measurement(0x12, 2, 12, 15));
        send(GLUCOSE_MEASUREMENT_CONTEXT, 0x01, 2, 0, 0x01, 45, 0x00);
        connection(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("1|1", rows("SELECT (SELECT COUNT(*) FROM GLUCOSE), (SELECT COUNT(*) FROM CARBOHYDRATE)"));
        assertEquals("Több új adat érkezett !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        ShadowLooper.idleMainLooper();
    }

    private void connection(int state) {
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
        ShadowLooper.idleMainLooper();
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return gatt.getService(GLUCOSE_SERVICE).getCharacteristic(uuid);
    }

    /** A measurement of 126 mg/dL (7.0 mmol/l, capillary blood, finger) taken on 2026-12-01 hour:minute. */
    private static int[] measurement(int flags, int sequence, int hour, int minute) {
        return new int[]{flags, sequence, 0, 0xea, 0x07, 12, 1, hour, minute, 0, 0x7e, 0xb0, 0x11};
    }

    private void send(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic ch = characteristic(uuid);
        ch.setValue(value);
        app.onCharacteristicChanged(gatt, ch);
        ShadowLooper.idleMainLooper();
    }

    private static String rows(String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = DataBaseManager.getInstance().getDataBase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : s.length() > 0 ? ";" : "").append(c.getString(i));
            }
        }
        return s.toString();
    }
}
