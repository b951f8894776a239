/*
 * Data for one medicine reminder: medicine, unit, time, on/off flag and seven weekday flags.
 */
package hu.e77.droid.enaplo;

public class MedicineReminderItem {
    public int id;
    public int medicineId;
    public String medicineName;
    public String unit;
    public int hour;
    public int minute;
    public boolean onoff;
    public boolean[] days = new boolean[7];//0h,1k,2sz,3cs,4p,5szo,6v

}
