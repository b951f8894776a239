/*
 * Rings a full-screen alarm for a daily reminder and re-registers those reminders' repeating
 * alarms after the device boots. onCreate reads the reminder id and comment from the starting
 * intent and loads preferences. It closes at once if the reminder is not set for today; otherwise
 * it shows the screen, plays the alarm tone and starts a one-minute timer. Snooze stops the tone
 * and schedules the same intent again ten minutes later, while stop only silences and closes. If
 * neither button is pressed within the minute, the timer closes the screen and posts a
 * missed-reminder notification.
 */
package hu.e77.droid.enaplo.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItem;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmFragment extends Activity {

    final Context context = this;
    Button buttonAlarmSnooze;
    Button buttonAlarmStop;
    FragmentManager mFragmentManager;
    TextView textViewAlarmMegjegyzes;
    private MediaPlayer player;
    Timer timer = new Timer();
    /**
     * Set by either button. The timeout task checks it, so an alarm the user ended posts no missed
     * notification.
     */
    boolean stoppedByUser = false;

    NumberFormat f = new DecimalFormat("00");
    int azonosito;
    String comment;
    int hour;
    int minute;

    boolean notifNeeded = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Missing int extras read as -1 and a missing comment as null. Intents registered by
        // AlarmReceiver carry only "azonosito" and "comment", so hour and minute arrive as -1
        // from those.
        azonosito = intent.getIntExtra("azonosito", -1);
        comment = intent.getStringExtra("comment");
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);

        // The alarm may start this screen in a new process, so the stored preferences are loaded.
        Preferences.getInstance().setContext(getApplicationContext()).loadAll(false).loadAll(true);

        // A daily reminder rings only on its days (0 = hétfő ... 6 = vasárnap); on another day
        // the screen closes without sound or notification.
        ReminderItem[] items = Preferences.getInstance().reminderItems;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Adding 5 and taking mod 7 turns
        // Monday's 2 into 0 and Sunday's 1 into 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Only an item whose id equals azonosito can cancel the alarm. If preferences hold no
        // items, or no item matches, the alarm rings.
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].id == azonosito && !items[i].days[today]) {
                finish();
                return;
            }
        }

        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the alarm wake the display, appear over the lock screen and keep the
        // display on while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_alarm);


        textViewAlarmMegjegyzes = (TextView) findViewById(R.id.textViewAlarmMegjegyzes);
        textViewAlarmMegjegyzes.setText(comment);

        buttonAlarmSnooze = (Button) findViewById(R.id.buttonAlarmSnooze);
        // The flag and the stopped tone keep the timeout from notifying. reminderId is raised and
        // saved before alarmSnooze runs, so the new alarm gets a fresh request code. finish() only
        // schedules the close, so the lines after it still run.
        buttonAlarmSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifNeeded = false;
                player.stop();
                finish();
                stoppedByUser = true;
                Preferences.getInstance().reminderId++;
                Preferences.getInstance().saveAll();
                alarmSnooze();
            }
        });
        buttonAlarmStop = (Button) findViewById(R.id.buttonAlarmStop);
        // A touch listener fires on the first touch event, before the finger lifts. Returning
        // false lets the button process the touch as usual. Nothing is saved or rescheduled here.
        buttonAlarmStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                notifNeeded = false;
                player.stop();
                finish();
                stoppedByUser = true;
                return false;
            }
        });
        play();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!stoppedByUser) {
                    player.stop();
                    finish();
                    notifyThis("Dcont eNAPLÓ", "1 elmúlasztott emlékeztetője volt !");
                }
            }
        };
        // 1000 * 60 = 60 000 ms, one minute. The task runs on the Timer's own thread.
        timer.schedule(task, 1000 * 60);
    }

    /**
     * The player and the timer end with the screen, so the alarm does not ring on after the
     * screen is left with back or recreated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.release();
        timer.cancel();
    }

    /**
     * Posts one auto-cancelling notification under id 1, so a newer one replaces an older one.
     * Tapping it opens this activity with no extras, so azonosito is -1 and the comment is null.
     * On Android O and later the channel is created first, since a notification sent to a channel
     * that does not exist is not shown.
     */
    public void notifyThis(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        builder.setAutoCancel(true).
                setDefaults(Notification.DEFAULT_ALL).
                setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.dcont100).setContentTitle(title)
                .setChannelId("CHANNELID").setContentText(message);
        Intent notificationIntent = new Intent(getApplication(), AlarmFragment.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent intent = PendingIntent.getActivity(getApplication(), 0, notificationIntent, 0);
        builder.setContentIntent(intent);
        NotificationManager nm = (NotificationManager) getApplication().
                getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("CHANNELID", title, NotificationManager.IMPORTANCE_HIGH));
        nm.notify(notificationId, builder.build());
    }

    /**
     * Re-arms the same reminder ten minutes from now; snoozing at 07:55 rings at 08:05. The
     * starting intent is reused, so the next screen gets the same azonosito and comment and runs
     * the day check again.
     */
    private void alarmSnooze() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);

        Intent intent = getIntent();
        azonosito = intent.getIntExtra("azonosito", -1);
        comment = intent.getStringExtra("comment");
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);

        // Create a new PendingIntent and add it to the AlarmManager
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplication(), Preferences.getInstance().reminderId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        // The request code is the raised reminderId, not the item id under which AlarmReceiver
        // registers the daily alarm. While the two differ, FLAG_CANCEL_CURRENT leaves that
        // repeating alarm in place. set() fires once.
        AlarmManager am = (AlarmManager) getApplication().getSystemService(Activity.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.alarm_delayed_by_10_minutes), Toast.LENGTH_LONG).show();
    }

    /**
     * Plays the default alarm ringtone on the alarm stream. The stream type must be set before
     * prepare(). Any exception during setup is logged, leaving the screen shown without sound.
     */
    private void play() {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        player = new MediaPlayer();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        try {
            player.setDataSource(getApplicationContext(), uri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("AlarmFragment", "alarm sound", e);
        }
    }

    /**
     * Re-registers the daily reminder alarms after the device boots.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A second boot action string is accepted alongside ACTION_BOOT_COMPLETED. A null
                // action throws here and ends in the catch below.
                if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
                    Preferences p = Preferences.getInstance();
                    p.setContext(context);
                    p.loadAll(false);

                    if (p.reminderItems != null) {
                        // As in ReminderFragment.alarmProperties, each item first rings the next
                        // time its hour and minute come round, at second 0: today if still ahead,
                        // else tomorrow.
                        Calendar cal = Calendar.getInstance();
                        for (int i = 0; i < p.reminderItems.length; i++) {
                            // cal is reused across items, so it is reset to now before each item's
                            // time is set. At 09:30, an 08:00 item moves to tomorrow at 08:00 and
                            // a 10:00 item stays today. A time equal to now also moves to
                            // tomorrow.
                            cal.setTimeInMillis(System.currentTimeMillis());
                            cal.set(Calendar.HOUR_OF_DAY, p.reminderItems[i].hour);
                            cal.set(Calendar.MINUTE, p.reminderItems[i].minute);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            if (cal.getTimeInMillis() <= System.currentTimeMillis())
                                cal.add(Calendar.DAY_OF_MONTH, 1);

                            Intent intentItem = new Intent(context, AlarmFragment.class);
                            intentItem.putExtra("azonosito", p.reminderItems[i].id);
                            intentItem.putExtra("comment", p.reminderItems[i].comment);

                            // The item id as request code, with FLAG_CANCEL_CURRENT, replaces any
                            // alarm already registered for that item. A repeated boot broadcast
                            // therefore leaves one alarm per item.
                            PendingIntent pendingIntent =
                                    PendingIntent.getActivity(context, p.reminderItems[i].id, intentItem,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
                            // Repeats every DAY_IN_MILLIS (86 400 000 ms). Days the item is off
                            // are filtered out when the screen starts, not here.
                            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pendingIntent);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("TAGReceiver", e.getMessage());
                Log.i("TAGReceiver", e.getStackTrace().toString());
            }
        }
    }
}
