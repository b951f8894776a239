/*
 * Lets the device scan hand the picked meter's name and address to its host.
 */
package hu.e77.droid.enaplo.bluetooth;

/**
 * Told which glucose meter the user picked in the device scan.
 */
public interface DeviceSelectedListener {
    void deviceSelected(String glucoseMeterName, String glucoseMeterAddress);
}
