/*
 * Rings a full-screen alarm for the glucose reminder. onCreate loads preferences, shows the
 * screen, plays the alarm tone and starts a one-minute timer. Both buttons stop the tone, clear
 * glucoseReminderMinute in preferences and close the screen; snooze also schedules the same intent
 * again ten minutes later. If no button is pressed within the minute, the timer closes the screen
 * and posts a missed-reminder notification.
 */
package hu.e77.droid.enaplo.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmSoundGlucose extends Activity {

    final Context context = this;


    private MediaPlayer player;
    Timer timer = new Timer();
    /**
     * Set only by snooze. The timeout task skips its work once it is true.
     */
    boolean stoppedByUser = false;

    /**
     * Cleared by both buttons. notifyThis posts nothing once it is false.
     */
    boolean notifNeeded = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm may start this screen in a new process, so the stored preferences are loaded.
        Preferences.getInstance().setContext(getApplicationContext()).loadAll(false).loadAll(true);

        // The window feature request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_alarm_glucose);


        final Button buttonAlarmSnooze = findViewById(R.id.buttonAlarmGlucoseSnooze);
        // reminderId is raised and saved here, then once more inside alarmSnooze after the alarm
        // is registered. With reminderId at 5, the snooze alarm uses request code 6 and 7 is
        // stored.
        buttonAlarmSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                notifNeeded = false;
                player.stop();
                Preferences.getInstance().glucoseReminderMinute = 0;
                finish();
                stoppedByUser = true;
                Preferences.getInstance().reminderId++;
                Preferences.getInstance().saveAll();
                alarmSnooze();
            }
        });

        final Button buttonAlarmStop = findViewById(R.id.buttonAlarmGlucoseStop);
        // Fires on the first touch event, and returning false lets the button handle the touch as
        // usual. This handler leaves stoppedByUser false, so notifNeeded being false is what keeps
        // notifyThis from posting if the timeout task still runs.
        buttonAlarmStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                notifNeeded = false;
                player.stop();
                Preferences.getInstance().glucoseReminderMinute = 0;
                Preferences.getInstance().saveAll();
                finish();
                return false;
            }
        });
        play();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Without snooze, the task stops the tone, closes the screen and calls notifyThis.
                if (!stoppedByUser) {
                    player.stop();
                    finish();
                    notifyThis("Dcont eNAPLÓ", "1 elmúlasztott glükóz emlékeztetője volt !");
                }
            }
        };
        // 60 000 ms, one minute. The task is dropped when onDestroy cancels the timer.
        timer.schedule(task, 1000 * 60);
    }

    /**
     * The player and the timer end with the screen, so the alarm does not ring on after the
     * screen is left with back or recreated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
        timer.cancel();
    }

    /**
     * Uses channel CHANNELID and notification id 1, so this notification replaces any earlier one
     * with that id. Tapping it reopens this screen, which plays the tone again.
     */
    public void notifyThis(final String title, final String message) {
        if (notifNeeded) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
            builder.setAutoCancel(true).
                    setDefaults(Notification.DEFAULT_ALL).
                    setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.dcont100).setContentTitle(title)
                    .setChannelId("CHANNELID").setContentText(message);
            final Intent notificationIntent = new Intent(getApplication(), AlarmSoundGlucose.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final PendingIntent intent = PendingIntent.getActivity(getApplication(), 0, notificationIntent, 0);
            builder.setContentIntent(intent);
            final NotificationManager nm = (NotificationManager) getApplication().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            final int notificationId = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel("CHANNELID", title, NotificationManager.IMPORTANCE_HIGH));
            nm.notify(notificationId, builder.build());
        }
    }

    /**
     * Registers a one-shot alarm ten minutes ahead with the unchanged starting intent; snoozing at
     * 21:03 rings at 21:13. The request code is the reminderId already raised by the click, and
     * the next value is saved afterwards.
     */
    private void alarmSnooze() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);

        final Intent intent = getIntent();

        // Create a new PendingIntent and add it to the AlarmManager
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplication(), Preferences.getInstance().reminderId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager) getApplication().getSystemService(Activity.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        Preferences.getInstance().reminderId++;
        Preferences.getInstance().saveAll();
        Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.alarm_delayed_by_10_minutes),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Any exception while preparing the ringtone is logged, leaving the alarm silent. The
     * stream type must be set before prepare().
     */
    private void play() {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        player = new MediaPlayer();
        final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        try {
            player.setDataSource(getApplicationContext(), uri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();
            player.start();
        } catch (final Exception e) {
            Log.e("AlarmSoundGlucose", "alarm sound", e);
        }
    }

}
