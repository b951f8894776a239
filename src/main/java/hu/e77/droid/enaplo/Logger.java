/*
 * Writes debug messages to logcat under the DIARY tag and, on request, appends them with a
 * timestamp to dcont/log.txt on external storage. Each append opens, writes and closes the file,
 * so it needs no setup and can be called from anywhere.
 */
package hu.e77.droid.enaplo;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Logger {
    /**
     * Nyomkövetés Log fájlba
     *
     * @param msg
     */
    public static void log(String msg) {
        Log.d("DIARY", msg);
        AddLog(msg);
    }

    /**
     * Nyomkövetés Log fájlba bekapcsolható
     *
     * @param msg
     * @param insert
     */
    public static void log(String msg, Boolean insert) {
        Log.d("DIARY", msg);

        // Only true writes to the file; false keeps the message in logcat only.
        if (insert)
            AddLog(msg);
    }

    /**
     * Szöveg hozzáadása
     * a log.txt fájlhoz
     *
     * @param line
     */
    public static void AddLog(String line) {
        File path = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "dcont");

        try {
            // The result of mkdir is not checked; an exception here is only logged, and later
            // steps still run.
            if (!path.exists())
                path.mkdir();
        } catch (Exception e) {
            Log.d("DIARY", e.toString());
        }

        File file = new File(path, "/log.txt");
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d("DIARY", e.toString());
            }

        try {
            // HH is the 24-hour hour.
            CharSequence datum = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
            // FileWriter in append mode keeps earlier lines. Each call adds one line: the
            // timestamp, " | ", then the message.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

            try {
                buf.append(datum + " | " + line);
                buf.newLine();
            } finally {
                // Closing in finally flushes the buffer and releases the file even when append
                // throws.
                buf.close();
            }
        } catch (IOException e) {
            Log.d("DIARY", e.toString());
        }
    }
}
