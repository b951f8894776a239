/*
 * Holds one doctor's id, email and name parts as strings.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class Doctors {
    public String id;
    public String email;
    public String lastname;
    public String fullname;
    public String firstname;
}
