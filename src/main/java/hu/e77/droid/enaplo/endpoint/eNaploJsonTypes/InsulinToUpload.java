/*
 * Wraps a single InsulinEntry under the field entry.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class InsulinToUpload {
	public InsulinEntry entry;
}
