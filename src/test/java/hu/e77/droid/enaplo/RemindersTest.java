/*
 * Exercises reminders end to end against Robolectric's shadow AlarmManager, which records each
 * scheduled alarm and the PendingIntent it fires. One-time reminders are set from the carbohydrate
 * page's reminder dialog; the alarm screens AlarmSoundGlucose and AlarmFragment ring, snooze and
 * stop; daily reminders are added from the drawer's reminder page, scheduled again by a boot
 * broadcast and deleted. setUp resets the app's static state before each test and keeps the
 * application and its AlarmManager. Helpers navigate: carbohydratePage, then reminderDialog,
 * drawer and addDailyReminder; recreated is also used by RecordingTest, and field reads private
 * fields such as player and timer by reflection.
 */
package hu.e77.droid.enaplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.e77.droid.enaplo.alarm.AlarmFragment;
import hu.e77.droid.enaplo.alarm.AlarmSoundGlucose;
import hu.e77.droid.enaplo.fragment.AddCarbohydrateFragment;
import hu.e77.droid.enaplo.fragment.TabFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 21 and 22: one-time reminders, the alarm screen, daily reminders and their boot re-scheduling. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        // Reset first, so preferences, database and sync state from earlier tests are gone.
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void oneTimeReminderSetsAnAlarmOpeningItsScreenAndTheIconOrTheReminderPageCancelsIt() {
        // The offline start needs no server, as no sign-in happens here.
        MainActivity activity = TestSupport.returningStartOffline();
        View page = carbohydratePage(activity);
        // Taken before the dialog is opened, giving the lower bound of the delay check.
        long before = Calendar.getInstance().getTimeInMillis();
        View dialog = reminderDialog(activity, page);
        // The glucose icon picks the reminder type and the 30 radio button the delay; without a
        // type OK is refused, as the next test shows.
        dialog.findViewById(R.id.imageViewEmlekeztetoGlucose).performClick();
        dialog.findViewById(R.id.radioButton30Perc).performClick();
        dialog.findViewById(R.id.buttonEmlekeztetoOK).performClick();
        ShadowLooper.idleMainLooper();

        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long delay = alarm.triggerAtTime - before;
        // The trigger must fall between 1,800,000 and 1,805,000 ms after the start time, leaving 5
        // s for the test's own steps.
        assertTrue(delay >= 30 * 60000 && delay < 30 * 60000 + 5000);
        // The alarm's PendingIntent opens AlarmSoundGlucose.
        assertEquals(AlarmSoundGlucose.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The page shows the trigger time as H:mm in the default time zone, with no leading zero
        // on the hour.
        String time = new SimpleDateFormat("H:mm").format(new Date(alarm.triggerAtTime));
        assertEquals(time, ((TextView) page.findViewById(R.id.textViewEmlekeztetoGlucosePerc)).getText().toString());

        View icon = page.findViewById(R.id.imageViewGlucoseReminder);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The page's icon cancels the alarm and turns INVISIBLE, which keeps its space in the
        // layout.
        icon.performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // A second reminder, 60 minutes out, is cancelled from the drawer's reminder page instead,
        // whose button shows Preferences.glucoseReminderTime.
        dialog = reminderDialog(activity, page);
        dialog.findViewById(R.id.imageViewEmlekeztetoGlucose).performClick();
        dialog.findViewById(R.id.radioButton60Perc).performClick();
        dialog.findViewById(R.id.buttonEmlekeztetoOK).performClick();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        View reminders = drawer(activity, R.id.emlekezteto);
        assertEquals(Preferences.getInstance().glucoseReminderTime,
                ((Button) reminders.findViewById(R.id.buttonGlucoseReminderTime)).getText().toString());
        reminders.findViewById(R.id.buttonGlucoseReminderTimeDelete).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderDialogRefusesAMissingTypeAndStaysOpen() {
        MainActivity activity = TestSupport.returningStartOffline();
        View dialog = reminderDialog(activity, carbohydratePage(activity));
        dialog.findViewById(R.id.radioButton30Perc).performClick();
        dialog.findViewById(R.id.buttonEmlekeztetoOK).performClick();

        // The toast is compared with the literal text rather than a string resource.
        assertEquals("Kérem válasszon a 3 fenti típusból!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The dialog stays visible after the refusal, so the user can still pick a type.
        assertTrue(activity.getFragmentManager().findFragmentByTag("ReminderDialog").isVisible());
    }

    @Test
    public void alarmScreenInANewProcessRingsSnoozesTenMinutesKeepingTheStoredPreferencesStopsOnTouchAndPostsTheMissedReminder() throws Exception {
        // The media player shadow needs media info for the default alarm sound URI before it can
        // be prepared: 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // These values are saved and then the statics are cleared, so the alarm screen starts as
        // in a new process and reads them from storage.
        Preferences stored = Preferences.getInstance().setContext(app);
        stored.lastUserId = "returning-user";
        stored.autoSync = false;
        stored.nyilatkozatElfogadva = true;
        // A non-zero value, so the check after snoozing shows the screen reset it to 0 while
        // autoSync and nyilatkozatElfogadva stay as stored.
        stored.glucoseReminderMinute = 1800;
        stored.saveAll();
        TestSupport.freshProcess();
        Intent target = new Intent(app, AlarmSoundGlucose.class);

        // setup runs create, start and resume, so the player is already started.
        AlarmSoundGlucose screen = Robolectric.buildActivity(AlarmSoundGlucose.class, target).setup().get();
        MediaPlayer player = field(screen, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The 60-second java.util.Timer runs on real time, outside Robolectric's clock: what its
        // task posts for an unanswered alarm is posted here directly.
        screen.notifyThis("Dcont eNAPLÓ", "1 elmúlasztott glükóz emlékeztetője volt !");
        // The notification must be posted on the "CHANNELID" channel, which therefore has to
        // exist.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("CHANNELID"));
        assertEquals("CHANNELID", shadowOf(nm).getAllNotifications().get(0).getChannelId());

        long before = Calendar.getInstance().getTimeInMillis();
        screen.findViewById(R.id.buttonAlarmGlucoseSnooze).performClick();
        // The timer runs on real time; cancelling it keeps its task from firing after the test
        // moves on.
        this.<Timer>field(screen, "timer").cancel();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(screen.isFinishing());
        // Snoozing schedules one alarm ten minutes out whose intent is filter-equal to the one
        // that opened the screen, so the same screen opens again.
        ScheduledAlarm snooze = shadowOf(alarms).peekNextScheduledAlarm();
        long delay = snooze.triggerAtTime - before;
        assertTrue(delay >= 10 * 60000 && delay < 10 * 60000 + 5000);
        assertTrue(shadowOf(snooze.operation).getSavedIntent().filterEquals(target));
        assertEquals("Ébresztő elhalasztva 10 perccel!", ShadowToast.getTextOfLatestToast());
        // The statics are cleared again and both loadAll calls read the preferences back from
        // storage, showing what the screen actually saved.
        TestSupport.freshProcess();
        Preferences saved = Preferences.getInstance().setContext(app).loadAll(false).loadAll(true);
        assertEquals(0, saved.glucoseReminderMinute);
        assertFalse(saved.autoSync);
        assertTrue(saved.nyilatkozatElfogadva);
        TestSupport.freshProcess();

        // A second launch is stopped by a touch-down event rather than a click; MotionEvent.obtain
        // here has down time, event time, x, y and meta state all 0.
        screen = Robolectric.buildActivity(AlarmSoundGlucose.class, target).setup().get();
        player = field(screen, "player");
        screen.findViewById(R.id.buttonAlarmGlucoseStop).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        this.<Timer>field(screen, "timer").cancel();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(screen.isFinishing());
        assertEquals(0, Preferences.getInstance().glucoseReminderMinute);
        // Only the snooze alarm from before remains: stopping schedules nothing new.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void dailyReminderFirstRingsAtItsNextTimeOnlyOnItsDaysIsSetAgainAfterBootAndDeleteCancelsIt() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday; adding 5 modulo 7 maps Monday (2) to 0 and
        // Sunday (1) to 6, the H to V order addDailyReminder uses.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        MainActivity activity = TestSupport.returningStartOffline();
        View reminders = drawer(activity, R.id.emlekezteto);
        // 0:00 has passed today: the first ring is tomorrow's.
        addDailyReminder(activity, reminders, "Vérnyomásmérés", today);
        // The alarm's intent is kept to open the screen and to compare with the one scheduled
        // after the boot.
        Intent opens = assertDailyAlarm("Vérnyomásmérés");
        ListView list = reminders.findViewById(R.id.listViewRendszeresEmlekezteto);
        View row = list.getChildAt(0);
        assertEquals("Vérnyomásmérés", ((TextView) row.findViewById(R.id.textViewRendszeresEmlekeztetoMegjegyzes)).getText().toString());
        // A single-digit hour is shown with a leading space.
        assertEquals(" 0:00", ((TextView) row.findViewById(R.id.textViewRendszeresEmlekeztetoIdo)).getText().toString());
        // Every day label but the last, V, ends in a comma.
        assertEquals(new String[] {"H,", "K,", "Sze,", "Cs,", "P,", "Szo,", "V"}[today],
                ((TextView) row.findViewById(R.id.textViewRendszeresEmlekeztetoNap)).getText().toString());

        // Opened with the alarm's intent on one of its days, AlarmFragment starts its player.
        AlarmFragment screen = Robolectric.buildActivity(AlarmFragment.class, opens).setup().get();
        this.<Timer>field(screen, "timer").cancel();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(this.<MediaPlayer>field(screen, "player")).getState());

        // A reboot: the device forgets its alarms and the process starts afresh.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        // The statics are cleared before the boot broadcast, so the receiver must read the
        // reminder from storage; idling delivers the broadcast.
        TestSupport.freshProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The same "azonosito" extra shows the reminder scheduled after the boot is the one added
        // before.
        assertEquals(opens.getIntExtra("azonosito", -1), assertDailyAlarm("Vérnyomásmérés").getIntExtra("azonosito", -1));

        // Delete on the row cancels the alarm and empties the list.
        row.findViewById(R.id.buttonRendszeresEmlekeztetoTorles).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        // A reminder for tomorrow only still first rings tomorrow at 0:00, but a screen opened
        // today finishes at once without creating a player.
        addDailyReminder(activity, reminders, "Holnapi mérés", (today + 1) % 7);
        screen = Robolectric.buildActivity(AlarmFragment.class, assertDailyAlarm("Holnapi mérés")).setup().get();
        this.<Timer>field(screen, "timer").cancel();
        assertTrue(screen.isFinishing());
        assertNull(this.<MediaPlayer>field(screen, "player"));
    }

    @Test
    public void alarmScreenReleasesItsPlayerWhenItEndsAndLogsASoundItCannotOpen() throws Exception {
        DataSource sound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built with no intent, only the player's lifecycle is checked.
        ActivityController<AlarmFragment> screen = Robolectric.buildActivity(AlarmFragment.class).setup();
        MediaPlayer player = field(screen.get(), "player");
        // Destroying the screen releases the player, which moves it to END.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // From here on setting this data source throws, so the second screen has no sound to play;
        // it logs at ERROR under the "AlarmFragment" tag and still runs through its whole
        // lifecycle.
        ShadowMediaPlayer.addException(sound, new IOException("no alarm sound"));
        Robolectric.buildActivity(AlarmFragment.class).setup().pause().stop().destroy();
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AlarmFragment").get(0).type);
    }

    @Test
    public void reminderDialogsRecreatedByTheSystemClose() {
        MainActivity activity = TestSupport.returningStartOffline();
        reminderDialog(activity, carbohydratePage(activity));
        // After recreation the reminder dialog is expected gone, not restored; the same is checked
        // for the daily reminder dialog tagged "Hosszútávú".
        activity = recreated(activity);
        assertNull(activity.getFragmentManager().findFragmentByTag("ReminderDialog"));
        drawer(activity, R.id.emlekezteto).findViewById(R.id.buttonAddRendszeresEmlekezteto).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(recreated(activity).getFragmentManager().findFragmentByTag("Hosszútávú"));
    }

    /** A rotation: the system recreates the activity; returns the new one. */
    static MainActivity recreated(MainActivity activity) {
        // The controller that built the activity is read by reflection from the activity's shadow;
        // recreate replaces the activity, and get returns the new instance.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The reminder page's add button: the comment, 0:00 and one day (0 = H ... 6 = V). */
    private static void addDailyReminder(MainActivity activity, View reminders, String comment, int day) {
        reminders.findViewById(R.id.buttonAddRendszeresEmlekezteto).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog lives in the framework fragment manager, not the support one, under this tag.
        View dialog = activity.getFragmentManager().findFragmentByTag("Hosszútávú").getView();
        ((EditText) dialog.findViewById(R.id.editTextMegjegyzesLongReminder)).setText(comment);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerEmlekeztetoOra)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerEmlekeztetoPerc)).setValue(0);
        // day indexes the buttons from H (0) to V (6); exactly one day is toggled.
        dialog.findViewById(new int[] {R.id.buttonH, R.id.buttonK, R.id.buttonSze, R.id.buttonCs, R.id.buttonP,
                R.id.buttonSzo, R.id.buttonV}[day]).performClick();
        dialog.findViewById(R.id.buttonLongEmlekeztetoOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The one alarm repeats daily from tomorrow 0:00:00 and opens AlarmFragment; returns its intent. */
    private Intent assertDailyAlarm(String comment) {
        // Exactly one alarm may be scheduled, repeating every INTERVAL_DAY.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Tomorrow's midnight is computed at assertion time by adding a day and zeroing hour,
        // minute, second and millisecond.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);
        // The saved intent must open AlarmFragment and carry the reminder's text as the "comment"
        // extra.
        Intent opens = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmFragment.class.getName(), opens.getComponent().getClassName());
        assertEquals(comment, opens.getStringExtra("comment"));
        return opens;
    }

    /** MenuFragment's carbohydrate button; the carbohydrate page of the tabs. */
    private static View carbohydratePage(MainActivity activity) {
        activity.findViewById(R.id.buttonGoToCarbohydrate).performClick();
        ShadowLooper.idleMainLooper();
        // The tab pages are child fragments of the TabFragment in containerView.
        TabFragment tabs = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f instanceof AddCarbohydrateFragment) return f.getView();
        // Reached only when no child fragment is an AddCarbohydrateFragment.
        throw new AssertionError("no carbohydrate page");
    }

    private static View reminderDialog(MainActivity activity, View page) {
        // The page's add-reminder button shows the dialog fragment tagged "ReminderDialog".
        page.findViewById(R.id.buttonAddEmlekeztetoCarbohydrate).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag("ReminderDialog").getView();
    }

    /** Picks a drawer item; returns the view of the fragment it shows. */
    static View drawer(MainActivity activity, int item) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.navview);
        // performIdentifierAction runs the item's action as a tap would; idling lets the fragment
        // transaction complete before the container is read.
        nav.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView).getView();
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so the field must be declared
     * there and not in a superclass.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
