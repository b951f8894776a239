/*
 * Shows a modal, non-cancelable alert whose single OK button only dismisses it. The message-only
 * overload passes no title and icon 0, which shows no icon.
 */
package hu.e77.droid.enaplo.utils;

import android.app.AlertDialog;
import android.content.Context;

import hu.e77.droid.enaplo.R;

public class MessageBox {
    public static void show(Context context, String message) {
        show(context, null, message, 0);
    }
    public static void show(Context context, String title, String message, int icon){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
