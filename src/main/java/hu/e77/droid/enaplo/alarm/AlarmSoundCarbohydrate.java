/*
 * Rings a full-screen alarm for the carbohydrate reminder. onCreate loads preferences, shows the
 * screen, plays the alarm tone and starts a one-minute timer. Both buttons stop the tone, clear
 * carbohydrateReminderMinute in preferences and close the screen; snooze also schedules the same
 * intent again ten minutes later. If neither button is pressed within the minute, the timer closes
 * the screen and posts a missed-reminder notification, unless a button has cleared notifNeeded.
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

public class AlarmSoundCarbohydrate extends Activity {

    final Context context = this;


    private MediaPlayer player;
    boolean stoppedByUser = false;
    Timer timer = new Timer();

    /**
     * Cleared by either button. notifyThis posts nothing once it is false.
     */
    boolean notifNeeded = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm may start this screen in a new process, so the stored preferences are loaded.
        Preferences.getInstance().setContext(getApplicationContext()).loadAll(false).loadAll(true);

        // The window feature request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_alarm_carbohydrate);


        Button buttonAlarmSnooze = findViewById(R.id.buttonAlarmCarbohydrateSnooze);
        // The zeroed minute is stored by the saveAll call below. reminderId is raised and saved
        // here, then raised and saved again inside alarmSnooze after use, so it moves by two per
        // snooze. Starting from 5, the alarm is registered with request code 6 and 7 is saved.
        buttonAlarmSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                notifNeeded = false;
                player.stop();
                Preferences.getInstance().carbohydrateReminderMinute = 0;
                finish();
                stoppedByUser = true;
                Preferences.getInstance().reminderId++;
                Preferences.getInstance().saveAll();
                alarmSnooze();
            }
        });

        Button buttonAlarmStop = findViewById(R.id.buttonAlarmCarbohydrateStop);
        // Fires on the first touch event. The minute is cleared and saved before finish(), and
        // returning false lets the button handle the touch as usual.
        buttonAlarmStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                notifNeeded = false;
                player.stop();
                Preferences.getInstance().carbohydrateReminderMinute = 0;
                Preferences.getInstance().saveAll();
                finish();
                stoppedByUser = true;
                return false;
            }
        });
        play();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // stoppedByUser is true after either button, and then the task does nothing.
                // Otherwise it stops the tone, closes the screen and calls notifyThis.
                if (!stoppedByUser) {
                    player.stop();
                    finish();
                    notifyThis("Dcont eNAPLÓ", "1 elmúlasztott szénhidrát emlékeztetője volt !");
                }
            }
        };
        // 60 000 ms. The timer is cancelled in onDestroy, so the task never runs once the screen
        // is destroyed.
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
            final Intent notificationIntent = new Intent(getApplication(), AlarmSoundCarbohydrate.class);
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
     * Registers a one-shot alarm ten minutes from now with the unchanged starting intent; 12:20
     * becomes 12:30. The current reminderId is the request code.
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
        Toast.makeText(getApplication(), "Ébresztő elhalasztva 10 perccel!", Toast.LENGTH_LONG).show();
    }

    /**
     * Failures while loading or starting the ringtone are logged. The screen still appears,
     * silent.
     */
    private void play() {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        player = new MediaPlayer();
        final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        try {
            player.setDataSource(getApplicationContext(), uri);
            // The stream type must be set before prepare().
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();
            player.start();
        } catch (final Exception e) {
            Log.e("AlarmSoundCarbohydrate", "alarm sound", e);
        }
    }

}
