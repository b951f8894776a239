/*
 * Decodes one glucose measurement notification from a BLE characteristic value into public fields,
 * and converts its stored concentration to a one-decimal mmol/L figure. fromCharacteristic reads
 * the fixed header at bytes 0–9 and derives presence booleans from the flags byte. It then walks
 * the optional fields with a running offset from byte 10, so each present field shifts every later
 * one. getGlucoseAsMmolPerLiter relies on an instance filled by fromCharacteristic, reading the
 * concentration word and the unit flag that method set.
 */
package hu.e77.droid.enaplo.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class GlucoseMeasurement {
    /**
     * Date and time from bytes 3–9 of the value; the year is a 16-bit field and the rest are
     * single bytes.
     */
    public BleDateTime baseTime;
    public boolean contextInformationFollows;
    public boolean glucoseConcentrationTypeAndSampleLocationPresent;
    public boolean glucoseConcentrationUnitIsMolPerLiter;
    public boolean sensorStatusAnnunciationPresent;
    public boolean timeOffsetPresent;
    public int sequenceNumber;
    /**
     * Signed 16-bit value, left at 0 unless timeOffsetPresent is set.
     */
    public int timeOffset;
    /**
     * Raw 16-bit concentration word, left at 0 when the concentration-type-and-location flag is
     * clear, which makes getGlucoseAsMmolPerLiter return 0.0.
     */
    public int glucoseConcentrationIntRepresentation;
    public BleGlucoseProfile.GlucoseMeasurementType type;
    public BleGlucoseProfile.GlucoseMeasurementLocation sampleLocation;
    /**
     * Each status boolean from here on mirrors one bit of the 16-bit status word and stays false
     * unless sensorStatusAnnunciationPresent is set.
     */
    public boolean DeviceBatteryLowAtTimeOfMeasurement;
    public boolean SensorMalfunctionOrFaultingAtTimeOfMeasurement;
    public boolean SampleSizeForBloodOrControlSolutionInsufficientAtTimeOfMeasurement;
    public boolean StripInsertionError;
    public boolean StripTypeIncorrectForDevice;
    public boolean SensorResultHigherThanTheDeviceCanProcess;
    public boolean SensorResultLowerThanTheDeviceCanProcess;
    public boolean SensorTemperatureTooHighForValidTestResultAtTimeOfMeasurement;
    public boolean SensorTemperatureTooLowForValidTestResultAtTimeOfMeasurement;
    public boolean SensorReadInterruptedBecauseStripWasPulledTooSoonAtTimeOfMeasurement;
    public boolean GeneralDeviceFaultHasOccurredInTheSensor;
    public boolean TimeFaultHasOccurredInTheSensorAndTimeMayBeInaccurate;

    public static GlucoseMeasurement fromCharacteristic(BluetoothGattCharacteristic ch) {
        GlucoseMeasurement m = new GlucoseMeasurement();
        m.baseTime = new BleDateTime();

        // Fixed header: flags at byte 0, sequence number at 1–2 and base time at 3–9, with
        // multi-byte values read low byte first. If the value is shorter than a field, getIntValue
        // returns null, and unboxing that into an int throws.
        int flag = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        m.sequenceNumber = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        m.baseTime.year = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        m.baseTime.month = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
        m.baseTime.day = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        m.baseTime.hour = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
        m.baseTime.minute = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
        m.baseTime.second = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);

        m.timeOffsetPresent = (flag & BleGlucoseProfile.BLE_GLS_MEAS_FLAG_TIME_OFFSET) != 0;
        m.glucoseConcentrationTypeAndSampleLocationPresent = (flag & BleGlucoseProfile.BLE_GLS_MEAS_FLAG_CONC_TYPE_LOC) != 0;
        m.sensorStatusAnnunciationPresent = (flag & BleGlucoseProfile.BLE_GLS_MEAS_FLAG_SENSOR_STATUS) != 0;
        m.contextInformationFollows = (flag & BleGlucoseProfile.BLE_GLS_MEAS_FLAG_CONTEXT_INFO) != 0;
        m.glucoseConcentrationUnitIsMolPerLiter = (flag & BleGlucoseProfile.BLE_GLS_MEAS_FLAG_UNITS_MOL_L) != 0;

        // Counts the bytes that earlier optional fields used past byte 10; with a time offset
        // present, for example, the concentration starts at 12 instead of 10.
        int longOffset = 0;
        if (m.timeOffsetPresent) {
            m.timeOffset = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
            longOffset += 2;
        }

        if (m.glucoseConcentrationTypeAndSampleLocationPresent) {
            m.glucoseConcentrationIntRepresentation = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10 + longOffset);
            longOffset += 2;

            // One byte packs both codes: sample location in the high nibble and type in the low
            // nibble, so 0x12 gives location code 1 and type code 2.
            m.sampleLocation = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementLocation.class,
                    (ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10 + longOffset) >> 4) & 0x0F);
            m.type = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementType.class,
                    ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10 + longOffset) & 0x0F);

            // Steps past the shared type/location byte, so the status word is read at 13–14 with
            // no time offset, or at 15–16 when the offset is present.
            longOffset += 1;
        }

        // The status word is the last optional field; when neither earlier optional field is
        // present it sits at bytes 10–11.
        if (m.sensorStatusAnnunciationPresent) {
            int status = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10 + longOffset);
            m.DeviceBatteryLowAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_BATT_LOW) != 0;
            m.SensorMalfunctionOrFaultingAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_SENSOR_FAULT) != 0;
            m.SampleSizeForBloodOrControlSolutionInsufficientAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_SAMPLE_SIZE) != 0;
            m.StripInsertionError = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_STRIP_INSERT) != 0;
            m.StripTypeIncorrectForDevice = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_STRIP_TYPE) != 0;
            m.SensorResultHigherThanTheDeviceCanProcess = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_RESULT_HIGH) != 0;
            m.SensorResultLowerThanTheDeviceCanProcess = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_RESULT_LOW) != 0;
            m.SensorTemperatureTooHighForValidTestResultAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_TEMP_HIGH) != 0;
            m.SensorTemperatureTooLowForValidTestResultAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_TEMP_LOW) != 0;
            m.SensorReadInterruptedBecauseStripWasPulledTooSoonAtTimeOfMeasurement = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_STRIP_PULL) != 0;
            m.GeneralDeviceFaultHasOccurredInTheSensor = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_GENERAL_FAULT) != 0;
            m.TimeFaultHasOccurredInTheSensorAndTimeMayBeInaccurate = (status & BleGlucoseProfile.BLE_GLS_MEAS_STATUS_TIME_FAULT) != 0;

        }
        return m;
    }

    /**
     * Converts the raw concentration to mmol/L rounded to one decimal using only integer
     * arithmetic until the last step. It throws when the measurement declared mol/L units and
     * returns 0.0 when the raw word is 0.
     */
    double getGlucoseAsMmolPerLiter() {
        if (glucoseConcentrationUnitIsMolPerLiter)
            throw new RuntimeException("Nincs implementálva a mol/l-es küldés");

        int rawVal = 0;
        if (glucoseConcentrationIntRepresentation != 0) {

            final int MAX_VALUE = 10000;

            // Only the low 10 bits are kept (at most 1023), so the int product is at most
            // 10,230,000 and cannot overflow before it widens to long.
            long intermediateValue = ((glucoseConcentrationIntRepresentation & 0x3ff) * MAX_VALUE);
            // a glükóz moláris tömegének (180,2 g/mol) tízszerese
            final int molecularWeightOfGlucose = 1802;

            // The division yields hundredths, and adding 5 before the next divide by 10 rounds
            // them to tenths; raw 100 gives 1,000,000 / 1802 = 554, plus 5 = 559, then / 10 = 55.
            intermediateValue = (intermediateValue / molecularWeightOfGlucose) + 5;

            rawVal = (int) (intermediateValue / 10);
        }

        // Turns tenths into the result, so 55 becomes 5.5.
        return rawVal / 10d;
    }
}
