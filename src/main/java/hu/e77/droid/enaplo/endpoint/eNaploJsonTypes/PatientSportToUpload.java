/*
 * Wraps one PatientSportEntry, so a list of these serializes as [{"entry":{...}}].
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class PatientSportToUpload {
    public PatientSportEntry entry;
}
