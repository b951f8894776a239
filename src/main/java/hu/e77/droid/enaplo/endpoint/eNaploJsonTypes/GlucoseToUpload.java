/*
 * Wraps a single GlucoseEntry under the field entry.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class GlucoseToUpload {
	public GlucoseEntry entry;
}
