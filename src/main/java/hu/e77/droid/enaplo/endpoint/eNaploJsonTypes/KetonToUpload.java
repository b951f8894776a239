/*
 * Wraps a single KetonEntry under the field entry.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class KetonToUpload {
	public KetonEntry entry;
}
