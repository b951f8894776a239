/*
 * Turns one asset into a String, either fully or by throwing, with the stream always closed.
 */
package hu.e77.droid.enaplo.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text asset (SQL scripts, HTML pages) into a String.
 */
public class StringLoader {

    /**
     * Returns the whole asset decoded as UTF-8, never null. A missing or unreadable asset throws
     * an unchecked exception that wraps the IOException.
     */
    public static String loadString(Context context, String assetPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All bytes are decoded at once, so a multi-byte character split across two chunks
            // stays whole.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Asset could not be read: " + assetPath, e);
        } finally {
            // The finally block closes the stream after success or failure. A failed close is only
            // printed and does not replace the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
