/*
 * Holds one insulin dose with its medicine id; deviceNumber defaults to an empty string.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class InsulinEntry {
	public String entryDate;
	public double value;
	public String deviceNumber = "";
	public String medicineId;
	public String meterDeviceMeasurementDate;
}
