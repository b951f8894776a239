/*
 * Carries one deviceNumber, the same JSON shape that PutMeterDevice writes by hand.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class MeterDeviceToPair {
    public String deviceNumber;
}
