/*
 * Schedules and cancels the one-shot insulin, glucose and carbohydrate reminders with
 * AlarmManager. Each kind has a fixed request code, which also picks the alarm activity to launch.
 * Scheduling a kind again therefore replaces its pending alarm, and Leallit can cancel it with a
 * matching PendingIntent. setActivity must be called before Fut or Leallit, because both use the
 * stored activity as their context. Fut also stores the alarm's hour:minute in the matching
 * Preferences field.
 */
package hu.e77.droid.enaplo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import hu.e77.droid.enaplo.alarm.AlarmSoundCarbohydrate;
import hu.e77.droid.enaplo.alarm.AlarmSoundGlucose;
import hu.e77.droid.enaplo.alarm.AlarmSoundInsulin;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Emlékeztető kezelő osztály
 */
public class ReminderItemShort {
    private Activity activity;

    /**
     * Request codes at the top of the int range; Fut and Leallit recognise only these three.
     */
    public final static int insulinID = 2147483646;
    public final static int glucoseID = 2147483645;
    public final static int carbohydrateID = 2147483644;

    //Singleton
    private static ReminderItemShort instance = null;

    private ReminderItemShort() {
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static ReminderItemShort getInstance() {
        if (instance == null) instance = new ReminderItemShort();
        return instance;
    }

    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Óra emlékeztető beállítása
     *
     * @param id
     * @param offset Eltolás másodpercekben
     */
    public void Fut(final int id, final int offset) {
        Intent intent = null;
        String ora = "";
        NumberFormat df2s = new DecimalFormat("00");
        // c2 is the exact firing time: now plus offset seconds.
        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.SECOND, offset);

        if (id == insulinID) {
            intent = new Intent(activity, AlarmSoundInsulin.class);
            Calendar cal = Calendar.getInstance();
            // The stored time uses offset/60 whole minutes and drops leftover seconds. Example:
            // offset 5430 at 10:00:00 fires at 11:30:30 and stores "11:30". Only the minute is
            // zero-padded, as in "9:05".
            cal.add(Calendar.MINUTE, offset / 60);
            Date dt = cal.getTime();
            ora = dt.getHours() + ":" + df2s.format(dt.getMinutes());
            Preferences.getInstance().insulinReminderTime = ora;
        } else if (id == glucoseID) {
            intent = new Intent(activity, AlarmSoundGlucose.class);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, offset / 60);
            Date dt = cal.getTime();
            ora = dt.getHours() + ":" + df2s.format(dt.getMinutes());
            Preferences.getInstance().glucoseReminderTime = ora;
        } else if (id == carbohydrateID) {
            intent = new Intent(activity, AlarmSoundCarbohydrate.class);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, offset / 60);
            Date dt = cal.getTime();
            ora = dt.getHours() + ":" + df2s.format(dt.getMinutes());
            Preferences.getInstance().carbohydrateReminderTime = ora;
        }

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // target, so only the latest schedule of each kind stays active.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c2.getTimeInMillis(), pendingIntent);
    }

    /**
     * Adott ID-jü emlékeztető felfüggesztése
     *
     * @param id
     */
    public void Leallit(int id) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = null;

        if (id == insulinID) intent = new Intent(activity, AlarmSoundInsulin.class);
        else if (id == glucoseID) intent = new Intent(activity, AlarmSoundGlucose.class);
        else if (id == carbohydrateID) intent = new Intent(activity, AlarmSoundCarbohydrate.class);

        // cancel finds the alarm only if this PendingIntent matches the scheduled one in request
        // code and target activity, which the shared id-to-class mapping ensures.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
    }
}
