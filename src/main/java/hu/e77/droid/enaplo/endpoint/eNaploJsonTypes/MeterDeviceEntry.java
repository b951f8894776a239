/*
 * Carries one deviceNumber, the same JSON shape that PutMeterDevice writes by hand.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class MeterDeviceEntry {
	public String deviceNumber;
}
