/*
 * Decodes a glucose measurement context notification from a BLE characteristic value into flag
 * booleans and public fields. The flags byte at 0 and the sequence number at 1–2 are fixed. Each
 * optional field is then read in a set order from byte 3 with a running offset, so a present field
 * moves every later one. Fields whose flag is clear keep their defaults: null enums and zero
 * numbers.
 */
package hu.e77.droid.enaplo.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class GlucoseMeasurementContext {
    /**
     * Read only when extendedFlagsPresent is set, otherwise 0.
     */
    public int extendedFlags;
    public int sequenceNumber;
    boolean carbohydrateIdAndCarbohydratePresent;
    boolean mealPresent;
    boolean testerHealthPresent;
    boolean exerciseDurationAndExerciseIntensityPresent;
    boolean medicationIdAndMedicationPresent;
    /**
     * Only recorded from the flags; the medication value is read the same way whichever unit this
     * declares.
     */
    boolean medicationValueUnitsLiters;
    boolean hba1cPresent;
    boolean extendedFlagsPresent;
    public BleGlucoseProfile.GlucoseMeasurementContextCarbohydrateID carbohydrateID;
    public double carbohydrate;
    public BleGlucoseProfile.GlucoseMeasurementContextMeal meal;
    public BleGlucoseProfile.GlucoseMeasurementContextHealth health;
    public BleGlucoseProfile.GlucoseMeasurementType tester;
    public int exerciseDuration;
    public int exerciseIntensity;
    public BleGlucoseProfile.GlucoseMeasurementContextCarbohydrateID medicationID;
    public double medication;
    public double hba1c;

    static GlucoseMeasurementContext fromCharacteristic(BluetoothGattCharacteristic ch) {
        GlucoseMeasurementContext m = new GlucoseMeasurementContext();

        int flag = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        m.sequenceNumber = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

        m.carbohydrateIdAndCarbohydratePresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_CARB) != 0;
        m.mealPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_MEAL) != 0;
        m.testerHealthPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_TESTER) != 0;
        m.exerciseDurationAndExerciseIntensityPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_EXERCISE) != 0;
        m.medicationIdAndMedicationPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_MED) != 0;
        m.medicationValueUnitsLiters = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_MED_L) != 0;
        m.hba1cPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_HBA1C) != 0;
        m.extendedFlagsPresent = (flag & BleGlucoseProfile.BLE_GLS_CONTEXT_FLAG_EXT) != 0;

        // Counts the optional bytes already used after byte 3; the extended flags byte, when
        // present, is the first of them, at byte 3 itself.
        int longOffset = 0;
        if (m.extendedFlagsPresent) {
            m.extendedFlags = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            longOffset += 1;
        }

        if (m.carbohydrateIdAndCarbohydratePresent) {
            m.carbohydrateID = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementContextCarbohydrateID.class,
                    ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset));
            longOffset += 1;

            // The carbohydrate value follows its ID byte as a 2-byte SFLOAT; with extended flags
            // present, for example, the ID is at 4, the value at 5–6, and a meal byte would be at
            // 7.
            m.carbohydrate = ch.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3 + longOffset);
            longOffset += 2;
        }
        if (m.mealPresent) {
            m.meal = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementContextMeal.class,
                    ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset));
            longOffset += 1;
        }
        if (m.testerHealthPresent) {
            // A single byte holds health in the high nibble and tester in the low nibble, so 0x21
            // gives health code 2 and tester code 1.
            m.health = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementContextHealth.class,
                    (ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset) >> 4) & 0x0F);
            m.tester = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementType.class,
                    ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset) & 0x0F);
            longOffset += 1;
        }

        if (m.exerciseDurationAndExerciseIntensityPresent) {
            // Duration is a 16-bit value followed by a one-byte intensity, three bytes in all.
            m.exerciseDuration = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3 + longOffset);
            longOffset += 2;
            m.exerciseIntensity = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset);
            longOffset += 1;
        }
        if (m.medicationIdAndMedicationPresent) {
            m.medicationID = BleGlucoseProfile.enumFromInt(
                    BleGlucoseProfile.GlucoseMeasurementContextCarbohydrateID.class,
                    ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + longOffset));
            longOffset += 1;

            m.medication = ch.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3 + longOffset);
            longOffset += 2;
        }
        if (m.hba1cPresent) {
            // HbA1c is read last, so the offset is not advanced after it. If the value ends before
            // any flagged field, getIntValue or getFloatValue returns null, and unboxing that
            // result throws.
            m.hba1c = ch.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3 + longOffset);
        }
        return m;
    }
}
