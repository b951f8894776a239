/*
 * Shows an insulin reminder alarm that turns the screen on, appears over the lock screen, plays
 * the default alarm sound and offers snooze or stop. Stop resets the stored reminder minute, saves
 * it and closes the screen. Snooze does the same and also schedules this screen to open again ten
 * minutes later through AlarmManager. If neither button is pressed within a minute, a timer task
 * stops the sound, closes the screen and posts a missed-reminder notification. The button handlers
 * and the timer thread share two flags that decide whether that timeout still acts.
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

public class AlarmSoundInsulin extends Activity
{
    private MediaPlayer player;
    final Context context = this;
    Timer timer = new Timer();
    /**
     * Set only by snooze and read by the timeout task on the timer's own thread.
     */
    boolean stoppedByUser = false;
    /**
     * Cleared by either button, so a timeout that fires after a press posts no notification.
     */
    boolean notifNeeded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The alarm may start this screen in a new process, so the stored preferences are loaded.
        Preferences.getInstance().setContext(getApplicationContext()).loadAll(false).loadAll(true);
        // Window features must be requested before setContentView adds the content, so this call
        // stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_alarm_insulin);

        Button buttonAlarmSnooze = (Button)findViewById(R.id.buttonAlarmInsulinSnooze);
        buttonAlarmSnooze.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                notifNeeded = false;
                player.stop();
                // Both buttons reset the stored reminder minute to 0 and save it.
                Preferences.getInstance().insulinReminderMinute = 0;
                finish();
                stoppedByUser = true;
                // The id is raised here and again after scheduling. Starting from 5, the snooze
                // alarm uses 6 and 7 is saved, so each snooze gets a request code unlike the
                // earlier ones.
                Preferences.getInstance().reminderId++;
                Preferences.getInstance().saveAll();
                alarmSnooze();
            }
        });

        Button buttonAlarmStop = (Button)findViewById(R.id.buttonAlarmInsulinStop);
        buttonAlarmStop.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                notifNeeded = false;
                player.stop();
                Preferences.getInstance().insulinReminderMinute = 0;
                Preferences.getInstance().saveAll();
                finish();
                // Returning false leaves the touch unconsumed, so the button's default handling
                // still runs.
                return false;
            }
        });

        play();

        // Stop the alarm after one minute and leave a missed-reminder notification
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only snooze sets this. The stop button closes the screen, which cancels this
                // timer.
                if(!stoppedByUser) {
                    player.stop();
                    finish();
                    notifyThis("Dcont eNAPLÓ", "1 elmúlasztott inzulin emlékeztetője volt !");
                }
            }
        }, 60000);
    }

    /**
     * The player and the timer end with the screen, so the alarm does not ring on after the
     * screen is left with back or recreated.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        player.release();
        timer.cancel();
    }

    public void notifyThis(String title, String message)
    {
        if (!notifNeeded) return;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplication());
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.dcont100)
                .setContentTitle(title)
                .setChannelId("CHANNELID")
                .setContentText(message);

        Intent resultIntent = new Intent(getApplication(), AlarmSoundInsulin.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens this alarm screen again, which starts the sound again.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplication(), 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =(NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Creating the same channel id again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel("CHANNELID", title, NotificationManager.IMPORTANCE_HIGH));
        // With the fixed id 1, a later missed reminder replaces the earlier notification instead
        // of stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }

    private void alarmSnooze()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);

        // Reusing the intent that started this screen makes the snoozed alarm open it with the
        // same extras.
        Intent intent = getIntent();

        // FLAG_CANCEL_CURRENT cancels any pending intent with the same request code before
        // creating the new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), Preferences.getInstance().reminderId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even when the device is asleep. A snooze at 08:00
        // rings at 08:10.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        Preferences.getInstance().reminderId++;
        Preferences.getInstance().saveAll();
        Toast toast = Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.alarm_delayed_by_10_minutes) , Toast.LENGTH_LONG);
        toast.show();
    }

    private void play()
    {
        ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        player = new MediaPlayer();

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        try {
            player.setDataSource(getApplicationContext(), uri);
            // Playing on the alarm stream means the alarm volume applies, not the media volume.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();
            player.start();
        }
        catch (Exception ex)
        {
            Log.e("AlarmSoundInsulin", "alarm sound", ex);
        }
    }

}
