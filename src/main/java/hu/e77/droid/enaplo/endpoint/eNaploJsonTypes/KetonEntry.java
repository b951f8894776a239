/*
 * Holds one ketone reading; its device timestamp field is named meterDeviceEntryDate.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class KetonEntry {

	public String entryDate;
	public double value;
	public String deviceNumber = "";
	public String meterDeviceEntryDate;
	public int[] ketoneMetas;
}
