/*
 * Holds one glucose reading; deviceNumber defaults to an empty string, so it is never null unless
 * set.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class GlucoseEntry {
	public String entryDate;
	public double value;
	public int mealType;
	public String deviceNumber = "";
	public int glucoseResultValidity;
	public int[] glucoseMetas;
	public String meterDeviceMeasurementDate;
}
