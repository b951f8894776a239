/*
 * Holds one consumed-nutrition reading, with deviceNumber defaulting to an empty string.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class ConsumedNutritionEntry {
	public String entryDate;
	public String details;
	public double value;
	public String deviceNumber = "";
	public String meterDeviceMeasurementDate;
}
