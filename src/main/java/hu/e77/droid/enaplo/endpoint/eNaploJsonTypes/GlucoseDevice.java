/*
 * Holds three strings that name and identify a glucose device.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class GlucoseDevice {
	public String deviceName;
	public String serialNumber;
	public String panelNumber;
}
