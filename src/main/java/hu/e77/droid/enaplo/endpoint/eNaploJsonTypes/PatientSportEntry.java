/*
 * Holds the fields that PostPatientSport fills from each pending PatientSport row.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class PatientSportEntry {
    public double value;
    public String entryDate;
    public int intensity;
    public int typeId;
}
