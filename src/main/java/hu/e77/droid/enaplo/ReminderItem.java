/*
 * Data for one regular reminder: id, comment, hour, minute and seven weekday flags.
 */
package hu.e77.droid.enaplo;

/**
 * Rendszeres emlékeztető elem
 */
public class ReminderItem {
    public int id;
    public String comment;
    public int hour;
    public int minute;
    public boolean[] days = new boolean[7];//0h,1k,2sz,3cs,4p,5szo,6v
}
