/*
 * Plain data holder pairing a medicine id with its display name.
 */
package hu.e77.droid.enaplo;

public class MedicineItem {
    public int id;
    public String medicineName;
}
