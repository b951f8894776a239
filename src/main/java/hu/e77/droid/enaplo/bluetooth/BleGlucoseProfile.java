/*
 * Collects glucose-profile constants: bit masks for the feature, measurement flag, sensor status
 * and context flag fields, and enums that tie each coded value of a field to a named constant.
 * Masks are tested against a received field with a bitwise AND. Each enum exposes its wire value
 * through EnumBase.getValue, so one generic enumFromInt can turn a decoded integer back into a
 * constant by scanning that enum's values.
 */
package hu.e77.droid.enaplo.bluetooth;

public class BleGlucoseProfile {
    /**
     * Feature bits: a set bit means the meter supports that report. For example, a feature value
     * of 0x0003 has low battery (bit 0) and malfunction (bit 1) set.
     */
    public static final int BLE_GLS_FEATURE_LOW_BATT = (1 << 0);
    public static final int BLE_GLS_FEATURE_MALFUNC = (1 << 1);
    public static final int BLE_GLS_FEATURE_SAMPLE_SIZE = (1 << 2);
    public static final int BLE_GLS_FEATURE_INSERT_ERR = (1 << 3);
    public static final int BLE_GLS_FEATURE_TYPE_ERR = (1 << 4);
    public static final int BLE_GLS_FEATURE_RES_HIGH_LOW = (1 << 5);
    public static final int BLE_GLS_FEATURE_TEMP_HIGH_LOW = (1 << 6);
    public static final int BLE_GLS_FEATURE_READ_INT = (1 << 7);
    public static final int BLE_GLS_FEATURE_GENERAL_FAULT = (1 << 8);
    public static final int BLE_GLS_FEATURE_TIME_FAULT = (1 << 9);
    public static final int BLE_GLS_FEATURE_MULTI_BOND = (1 << 10);

    /**
     * Measurement flag bits say which optional fields follow in a measurement record. For example,
     * flags 0x13 set bits 0, 1 and 4: time offset, concentration with type and location, and
     * context info, with bit 2 clear.
     */
    public static final int BLE_GLS_MEAS_FLAG_TIME_OFFSET = (1 << 0);
    public static final int BLE_GLS_MEAS_FLAG_CONC_TYPE_LOC = (1 << 1);
    /**
     * This mask is 0, so an AND with it is always 0; kg/L is the case where the MOL_L bit is
     * clear.
     */
    public static final int BLE_GLS_MEAS_FLAG_UNITS_KG_L = (0 << 2);
    public static final int BLE_GLS_MEAS_FLAG_UNITS_MOL_L = (1 << 2);
    public static final int BLE_GLS_MEAS_FLAG_SENSOR_STATUS = (1 << 3);
    public static final int BLE_GLS_MEAS_FLAG_CONTEXT_INFO = (1 << 4);

    /**
     * Sensor status bits, tested the same way. Bit 10 is general fault and bit 11 is time fault,
     * so a status of 0x0C00 reports both.
     */
    public static final int BLE_GLS_MEAS_STATUS_BATT_LOW = (1 << 0);
    public static final int BLE_GLS_MEAS_STATUS_SENSOR_FAULT = (1 << 1);
    public static final int BLE_GLS_MEAS_STATUS_SAMPLE_SIZE = (1 << 2);
    public static final int BLE_GLS_MEAS_STATUS_STRIP_INSERT = (1 << 3);
    public static final int BLE_GLS_MEAS_STATUS_STRIP_TYPE = (1 << 4);
    public static final int BLE_GLS_MEAS_STATUS_RESULT_HIGH = (1 << 5);
    public static final int BLE_GLS_MEAS_STATUS_RESULT_LOW = (1 << 6);
    public static final int BLE_GLS_MEAS_STATUS_TEMP_HIGH = (1 << 7);
    public static final int BLE_GLS_MEAS_STATUS_TEMP_LOW = (1 << 8);
    public static final int BLE_GLS_MEAS_STATUS_STRIP_PULL = (1 << 9);
    public static final int BLE_GLS_MEAS_STATUS_TIME_FAULT = (1 << 11);
    public static final int BLE_GLS_MEAS_STATUS_GENERAL_FAULT = (1 << 10);

    /**
     * Context flag bits say which optional fields follow in a context record, such as
     * carbohydrate, meal or tester.
     */
    public static final int BLE_GLS_CONTEXT_FLAG_CARB = (1 << 0);
    public static final int BLE_GLS_CONTEXT_FLAG_MEAL = (1 << 1);
    public static final int BLE_GLS_CONTEXT_FLAG_TESTER = (1 << 2);
    public static final int BLE_GLS_CONTEXT_FLAG_EXERCISE = (1 << 3);
    public static final int BLE_GLS_CONTEXT_FLAG_MED = (1 << 4);
    /**
     * Also 0: medication in kilograms is the case where bit 5 is clear.
     */
    public static final int BLE_GLS_CONTEXT_FLAG_MED_KG = (0 << 5);
    public static final int BLE_GLS_CONTEXT_FLAG_MED_L = (1 << 5);
    public static final int BLE_GLS_CONTEXT_FLAG_HBA1C = (1 << 6);
    public static final int BLE_GLS_CONTEXT_FLAG_EXT = (1 << 7);

    /**
     * Returns the first constant of kind whose getValue equals value, or null if none does. For
     * example, GlucoseMeasurementLocation with 0x0F gives BLE_GLS_MEAS_LOC_NOT_AVAIL, while 0x05
     * gives null, so callers must handle null. kind must be an enum class, since getEnumConstants
     * returns null for other classes.
     */
    static public <T extends BleGlucoseProfile.EnumBase> T enumFromInt(Class<T> kind, int value) {
        for (T type : kind.getEnumConstants()) {
            if (type.getValue() == value)
                return type;
        }
        return null;
    }

    /**
     * Lets enumFromInt read the coded value from any of the enums below.
     */
    public interface EnumBase {
        public int getValue();
    }

    /**
     * Values run 0x1 to 0xa with no gaps; 0 and anything above 0xa map to null in enumFromInt.
     */
    public enum GlucoseMeasurementType implements BleGlucoseProfile.EnumBase {
        BLE_GLS_MEAS_TYPE_CAP_BLOOD(0x1),
        BLE_GLS_MEAS_TYPE_CAP_PLASMA(0x2),
        BLE_GLS_MEAS_TYPE_VEN_BLOOD(0x3),
        BLE_GLS_MEAS_TYPE_VEN_PLASMA(0x4),
        BLE_GLS_MEAS_TYPE_ART_BLOOD(0x5),
        BLE_GLS_MEAS_TYPE_ART_PLASMA(0x6),
        BLE_GLS_MEAS_TYPE_UNDET_BLOOD(0x7),
        BLE_GLS_MEAS_TYPE_UNDET_PLASMA(0x8),
        BLE_GLS_MEAS_TYPE_FLUID(0x9),
        BLE_GLS_MEAS_TYPE_CONTROL(0xa);

        private final int value;

        private GlucoseMeasurementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0x05 to 0x0E have no constant here.
     */
    public enum GlucoseMeasurementLocation implements BleGlucoseProfile.EnumBase {
        BLE_GLS_MEAS_LOC_FINGER(0x01),
        BLE_GLS_MEAS_LOC_AST(0x02),
        BLE_GLS_MEAS_LOC_EAR(0x03),
        BLE_GLS_MEAS_LOC_CONTROL(0x04),
        BLE_GLS_MEAS_LOC_NOT_AVAIL(0x0F);

        private final int value;

        private GlucoseMeasurementLocation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum GlucoseMeasurementContextCarbohydrateID implements BleGlucoseProfile.EnumBase {
        BLE_GLS_CONTEXT_CARB_BREAKFAST(0x1),
        BLE_GLS_CONTEXT_CARB_LUNCH(0x2),
        BLE_GLS_CONTEXT_CARB_DINNER(0x3),
        BLE_GLS_CONTEXT_CARB_SNACK(0x4),
        BLE_GLS_CONTEXT_CARB_DRINK(0x5),
        BLE_GLS_CONTEXT_CARB_SUPPER(0x6),
        BLE_GLS_CONTEXT_CARB_BRUNCH(0x7);

        private final int value;

        private GlucoseMeasurementContextCarbohydrateID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum GlucoseMeasurementContextMeal implements BleGlucoseProfile.EnumBase {
        BLE_GLS_CONTEXT_MEAL_PREPRANDIAL(0x1),
        BLE_GLS_CONTEXT_MEAL_POSTPRANDIAL(0x2),
        BLE_GLS_CONTEXT_MEAL_FASTING(0x3),
        BLE_GLS_CONTEXT_MEAL_CASUAL(0x4),
        BLE_GLS_CONTEXT_MEAL_BEDTIME(0x5);

        private final int value;

        private GlucoseMeasurementContextMeal(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * As with location, not-available is 0x0F rather than the next number after 0x3.
     */
    public enum GlucoseMeasurementContextTester implements BleGlucoseProfile.EnumBase {
        BLE_GLS_CONTEXT_TESTER_SELF(0x1),
        BLE_GLS_CONTEXT_TESTER_PRO(0x2),
        BLE_GLS_CONTEXT_TESTER_LAB(0x3),
        BLE_GLS_CONTEXT_TESTER_NOT_AVAIL(0x0F);

        private final int value;

        private GlucoseMeasurementContextTester(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum GlucoseMeasurementContextHealth implements BleGlucoseProfile.EnumBase {
        BLE_GLS_CONTEXT_HEALTH_MINOR(0x1),
        BLE_GLS_CONTEXT_HEALTH_MAJOR(0x2),
        BLE_GLS_CONTEXT_HEALTH_MENSES(0x3),
        BLE_GLS_CONTEXT_HEALTH_STRESS(0x4),
        BLE_GLS_CONTEXT_HEALTH_NONE(0x5),
        BLE_GLS_CONTEXT_HEALTH_NOT_AVAIL(0x0F);

        private final int value;

        private GlucoseMeasurementContextHealth(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 1 to 5; enumFromInt returns null for 0 or anything higher.
     */
    public enum GlucoseMeasurementContextMedicationID implements BleGlucoseProfile.EnumBase {
        BLE_GLS_CONTEXT_MED_RAPID(0x1),
        BLE_GLS_CONTEXT_MED_SHORT(0x2),
        BLE_GLS_CONTEXT_MED_INTERMED(0x3),
        BLE_GLS_CONTEXT_MED_LONG(0x4),
        BLE_GLS_CONTEXT_MED_PREMIX(0x5);

        private final int value;

        private GlucoseMeasurementContextMedicationID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
