/*
 * Wraps a single ConsumedNutritionEntry under the field entry.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class ConsumedNutritionToUpload {
	public ConsumedNutritionEntry entry;
}
