/*
 * Wraps a single FeelEntry under the field entry.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class DailyInfoToUpload {

    public FeelEntry entry;

}
