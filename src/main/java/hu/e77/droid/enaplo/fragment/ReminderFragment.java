/*
 * Shows and edits the user's reminders. Three single-time reminders (glucose, insulin and
 * carbohydrate) are kept as minute and time fields in the Preferences singleton, and a list of
 * repeating ReminderItem entries is kept in preferences.reminderItems. A new list entry comes from
 * LongReminderDialogFragment into addItem, which schedules a daily AlarmManager alarm that opens
 * AlarmFragment, appends the item, saves and rebuilds the ListView adapter. The adapter's delete
 * callback runs removeItem, which cancels that alarm, drops the item, saves and rebuilds. For the
 * three single-time reminders this code only shows the stored time and offers a delete button that
 * zeroes the minute, saves and calls ReminderItemShort.Leallit with a fixed code.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderAdapter;
import hu.e77.droid.enaplo.ReminderItem;
import hu.e77.droid.enaplo.ReminderItemShort;
import hu.e77.droid.enaplo.alarm.AlarmFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.Array;

import java.util.Calendar;

public class ReminderFragment extends Fragment {

    /**
     * Held from construction; reminderItems is read and replaced through it, and every change
     * below is followed by saveAll.
     */
    final Preferences preferences = Preferences.getInstance();

    FragmentManager mFragmentManager;
    /**
     * Set in onAttach by casting the host activity, so the host must be a FragmentActivity or the
     * cast throws ClassCastException; onCreateView takes the support fragment manager from it.
     */
    private FragmentActivity myContext;
    ListView listViewRendszeresEmlekeztetoLista;
    TextView textViewRendszeresMegjegyzes;
    TextView textViewRendszeresIdo;
    TextView textViewRendszeresNapok;
    Button buttonGlucoseReminderTime;
    Button buttonInsulinReminderTime;
    Button buttonCarbohydrateReminderTime;
    Button buttonGlucoseReminderDelete;
    Button buttonInsulinReminderDelete;
    Button buttonCarbohydrateReminderDelete;
    Button buttonAddRendszeresEmlekezteto;

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Schedules the alarm first, then replaces reminderItems with the array returned by Array.add,
     * saves, and rebuilds the list so the new row appears.
     */
    void addItem(ReminderItem item) {
        alarmProperties(item);
        preferences.reminderItems = Array.add(preferences.reminderItems, item);
        preferences.saveAll();
        newAdapter();
    }
    /**
     * The alarm is cancelled while position still points at this item; after Array.remove the same
     * index would name the following item or lie outside the array.
     */
    void removeItem(int position) {
        alarmDelete(preferences.reminderItems[position]);
        preferences.reminderItems = Array.remove(preferences.reminderItems, position);
        preferences.saveAll();
        newAdapter();
    }

    /**
     * A fresh adapter is built over the current reminderItems reference each time, because addItem
     * and removeItem replace that reference; the delete callback hands the row position back to
     * removeItem.
     */
    void newAdapter() {
        ReminderAdapter adapter = new ReminderAdapter(getContext(),
                preferences.reminderItems,
                new ReminderAdapter.OnReminderDeleteListener() {
                    @Override
                    public void OnReminderDelete(int position) {
                        removeItem(position);
                    }
                });

        listViewRendszeresEmlekeztetoLista.setAdapter(adapter);
        listViewRendszeresEmlekeztetoLista.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.fragmentekszama = 1;

        View view = inflater.inflate(R.layout.fragment_reminder, container, false);

        mFragmentManager = myContext.getSupportFragmentManager();

        buttonGlucoseReminderTime = view.findViewById(R.id.buttonGlucoseReminderTime);
        buttonInsulinReminderTime = view.findViewById(R.id.buttonInsulinReminderTime);
        buttonCarbohydrateReminderTime = view.findViewById(R.id.buttonCarbohydrateReminderTime);
        buttonAddRendszeresEmlekezteto = view.findViewById(R.id.buttonAddRendszeresEmlekezteto);
        listViewRendszeresEmlekeztetoLista = view.findViewById(R.id.listViewRendszeresEmlekezteto);
        textViewRendszeresMegjegyzes = view.findViewById(R.id.textViewRendszeresEmlekeztetoMegjegyzes);
        textViewRendszeresIdo = view.findViewById(R.id.textViewRendszeresEmlekeztetoIdo);
        textViewRendszeresNapok = view.findViewById(R.id.textViewRendszeresEmlekeztetoNap);

        // A stored minute above zero counts as a set reminder, so its time text is shown; at zero
        // the button text is left unchanged.
        if (Preferences.getInstance().glucoseReminderMinute>0)
            buttonGlucoseReminderTime.setText(Preferences.getInstance().glucoseReminderTime);
        if (Preferences.getInstance().insulinReminderMinute>0)
            buttonInsulinReminderTime.setText(Preferences.getInstance().insulinReminderTime);
        if (Preferences.getInstance().carbohydrateReminderMinute>0)
            buttonCarbohydrateReminderTime.setText(Preferences.getInstance().carbohydrateReminderTime);

        buttonGlucoseReminderDelete = view.findViewById(R.id.buttonGlucoseReminderTimeDelete);
        // The delete icon is drawn only for a set reminder; clearing the reminder turns the
        // background transparent again.
        if (Preferences.getInstance().glucoseReminderMinute>0)
            buttonGlucoseReminderDelete.setBackgroundResource(R.drawable.xtorles);
        // Clearing sets the minute to 0, the value the checks above read as unset, saves, blanks
        // the time text, hides the icon, then passes the fixed code Integer.MAX_VALUE-2 to
        // Leallit.
        buttonGlucoseReminderDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.getInstance().glucoseReminderMinute = 0;
                Preferences.getInstance().saveAll();
                buttonGlucoseReminderTime.setText("");
                buttonGlucoseReminderDelete.setBackgroundColor(Color.TRANSPARENT);
                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-2);
            }
        });

        buttonInsulinReminderDelete = view.findViewById(R.id.buttonInsulinReminderTimeDelete);
        if (Preferences.getInstance().insulinReminderMinute>0)
            buttonInsulinReminderDelete.setBackgroundResource(R.drawable.xtorles);
        // Same steps for insulin, with code Integer.MAX_VALUE-1.
        buttonInsulinReminderDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.getInstance().insulinReminderMinute = 0;
                Preferences.getInstance().saveAll();
                buttonInsulinReminderTime.setText("");
                buttonInsulinReminderDelete.setBackgroundColor(Color.TRANSPARENT);
                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-1);
            }
        });

        buttonCarbohydrateReminderDelete = view.findViewById(R.id.buttonCarbohydrateReminderTimeDelete);
        if (Preferences.getInstance().carbohydrateReminderMinute>0)
            buttonCarbohydrateReminderDelete.setBackgroundResource(R.drawable.xtorles);
        // Same steps for carbohydrate, with code Integer.MAX_VALUE-3; the three codes are
        // distinct.
        buttonCarbohydrateReminderDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.getInstance().carbohydrateReminderMinute = 0;
                Preferences.getInstance().saveAll();
                buttonCarbohydrateReminderTime.setText("");
                buttonCarbohydrateReminderDelete.setBackgroundColor(Color.TRANSPARENT);
                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-3);
            }
        });

        // The stored list may be absent, so an empty array is put in its place; this gives the
        // adapter a non-null array.
        if (preferences.reminderItems == null) {
            preferences.reminderItems = new ReminderItem[0];
        }
        newAdapter();

        // The dialog returns a built ReminderItem through its listener, and only then does addItem
        // schedule and store it.
        buttonAddRendszeresEmlekezteto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LongReminderDialogFragment dialog = new LongReminderDialogFragment();
                dialog.showDialog(getActivity(),
                        new LongReminderDialogFragment.LongReminderListener() {
                            @Override
                            public void LongReminderSelected(ReminderItem option) {
                                addItem(option);
                            }
                        });
            }
        });

        return view;
    }

    /**
     * Example: at 14:30, a reminder for 09:15 first rings tomorrow at 09:15:00 and one for 18:00
     * rings today at 18:00:00. Both then repeat every INTERVAL_DAY (24 hours).
     */
    private void alarmProperties(ReminderItem reminderItem) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day=calendar.get(Calendar.DAY_OF_WEEK);
        // The first ring is the next time the hour and minute come round, at second 0: today if
        // still ahead, else tomorrow. AlarmFragment rings only on the reminder's days.
        calendar.set(Calendar.HOUR_OF_DAY, reminderItem.hour);
        calendar.set(Calendar.MINUTE, reminderItem.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        // The extras carry the id, comment, hour and minute to AlarmFragment when the alarm opens
        // it.
        Intent alarm_intent=new Intent(getActivity(), AlarmFragment.class);
        alarm_intent.putExtra("azonosito", reminderItem.id);
        alarm_intent.putExtra("comment", reminderItem.comment);
        alarm_intent.putExtra("hour", reminderItem.hour);
        alarm_intent.putExtra("minute", reminderItem.minute);
        // reminderItem.id is the request code, so each reminder gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT cancels any earlier matching one before this one is made, so the
        // extras just set are the ones delivered.
        PendingIntent pendingIntent_alarm=PendingIntent.getActivity(getActivity(), reminderItem.id, alarm_intent,PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager_alarm=(AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device; setRepeating fires again every
        // day after the first ring.
        alarmManager_alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_alarm);

        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.alarm_set), Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds a PendingIntent with the same target class and request code reminderItem.id that
     * alarmProperties used, without the extras, and passes it to AlarmManager.cancel.
     */
    private void alarmDelete(ReminderItem reminderItem) {
        AlarmManager alarmManager_alarm=(AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarm_intent=new Intent(getActivity(), AlarmFragment.class);
        PendingIntent pendingIntent_alarm=PendingIntent.getActivity(getActivity(), reminderItem.id, alarm_intent,PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager_alarm.cancel(pendingIntent_alarm);
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.alarm_deleted), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
