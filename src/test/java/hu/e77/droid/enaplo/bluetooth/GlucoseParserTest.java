/*
 * Builds GATT characteristics from given byte values and runs them through the glucose measurement
 * and measurement-context parsers. The asserts check that the flag bits choose which optional
 * fields are read, that status bits and context flags come out as booleans, and that
 * concentrations convert to mmol/l.
 */
package hu.e77.droid.enaplo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meter's notifications as the parsers read them: optional fields by flag, status, units. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseParserTest {

    @Test
    public void notificationsAreReadByTheirFlags() {
        // time offset -60 min, 126 mg/dL from a finger, status "lower than the device can process"
        GlucoseMeasurement lo = GlucoseMeasurement.fromCharacteristic(characteristic(
                0x0b, 5, 0, 0xea, 0x07, 12, 1, 8, 30, 45, 0xc4, 0xff, 0x7e, 0xb0, 0x11, 0x40, 0x00));
        assertEquals(5, lo.sequenceNumber);
        assertEquals(2026, lo.baseTime.year);
        assertEquals(30, lo.baseTime.minute);
        assertEquals(-60, lo.timeOffset);
        assertEquals(BleGlucoseProfile.GlucoseMeasurementLocation.BLE_GLS_MEAS_LOC_FINGER, lo.sampleLocation);
        assertEquals(BleGlucoseProfile.GlucoseMeasurementType.BLE_GLS_MEAS_TYPE_CAP_BLOOD, lo.type);
        // The delta 0 demands an exact 7.0; 126 mg/dL divided by 18 is exactly 7.0.
        assertEquals(7.0, lo.getGlucoseAsMmolPerLiter(), 0);
        assertTrue(lo.SensorResultLowerThanTheDeviceCanProcess);
        assertFalse(lo.SensorResultHigherThanTheDeviceCanProcess || lo.contextInformationFollows);

        // no time offset, 600 mg/dL, status "higher than the device can process", context follows
        GlucoseMeasurement hi = GlucoseMeasurement.fromCharacteristic(characteristic(
                0x1a, 6, 0, 0xea, 0x07, 12, 1, 9, 0, 0, 0x58, 0xb2, 0x11, 0x20, 0x00));
        assertFalse(hi.timeOffsetPresent);
        assertTrue(hi.contextInformationFollows);
        // 600 / 18 = 33.33…, so with delta 0 the conversion must round to one decimal to give
        // 33.3.
        assertEquals(33.3, hi.getGlucoseAsMmolPerLiter(), 0);
        assertTrue(hi.SensorResultHigherThanTheDeviceCanProcess);
        assertFalse(hi.SensorResultLowerThanTheDeviceCanProcess);

        // extended flags, 45 g at breakfast, pre-meal, 8 units of rapid insulin
        GlucoseMeasurementContext all = GlucoseMeasurementContext.fromCharacteristic(characteristic(
                0x93, 5, 0, 0x00, 0x01, 45, 0x00, 0x01, 0x01, 8, 0x00));
        assertEquals(5, all.sequenceNumber);
        assertTrue(all.extendedFlagsPresent);
        // carbohydrate and medication are compared as doubles, with delta 0.
        assertEquals(45, all.carbohydrate, 0);
        assertEquals(BleGlucoseProfile.GlucoseMeasurementContextMeal.BLE_GLS_CONTEXT_MEAL_PREPRANDIAL, all.meal);
        assertEquals(8, all.medication, 0);

        // fasting and 12 units, no extended flags and no carbohydrate
        GlucoseMeasurementContext some = GlucoseMeasurementContext.fromCharacteristic(characteristic(
                0x12, 7, 0, 0x03, 0x04, 12, 0x00));
        assertFalse(some.extendedFlagsPresent || some.carbohydrateIdAndCarbohydratePresent);
        assertEquals(BleGlucoseProfile.GlucoseMeasurementContextMeal.BLE_GLS_CONTEXT_MEAL_FASTING, some.meal);
        assertEquals(12, some.medication, 0);
    }

    /**
     * Lets the tests write byte values such as 0xff as ints; each is cast to byte, keeping its low
     * 8 bits, so 0xff becomes -1.
     */
    private static BluetoothGattCharacteristic characteristic(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        // Properties and permissions are 0, since the parsers only read the value.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BlueToothBase.GLUCOSE_MEASUREMENT_VALUE, 0, 0);
        ch.setValue(value);
        return ch;
    }
}
