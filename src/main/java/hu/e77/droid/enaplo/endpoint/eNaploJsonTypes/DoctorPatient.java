/*
 * Holds an institution's address fields together with the array of its Doctors.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class DoctorPatient {
    public String city;
    public String name;
    public String zipCode;
    public String country;
    public String department;
    public String addressLine;
    public Doctors[] doctors;
}
