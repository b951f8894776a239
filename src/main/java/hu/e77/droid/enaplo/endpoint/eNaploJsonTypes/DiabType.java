/*
 * Holds a diabetes type, its diagnosis year and an array of treatment ids.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class DiabType {
    public String diabetesType;
    public int diagnosisYear;
    public int[] treatments;
}
