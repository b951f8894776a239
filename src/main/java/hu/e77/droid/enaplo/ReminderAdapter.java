/*
 * List adapter for regular ReminderItems. Each row shows the comment, the time and the selected
 * weekdays. Its delete button passes the row position straight to OnReminderDeleteListener with no
 * confirmation, and removal and refresh are left to the listener.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

/**
 * Rendszeres emlékeztetők adapter.
 */
public class ReminderAdapter extends ArrayAdapter<ReminderItem> {

    public interface OnReminderDeleteListener {
        void OnReminderDelete(int position);
    }

    private OnReminderDeleteListener mOnReminderDeleteListener;

    /**
     * Adapter konstruktor
     * @param context
     * @param reminderitems
     * @param onReminderDeleteListener
     */
    public ReminderAdapter(Context context, ReminderItem[] reminderitems, OnReminderDeleteListener onReminderDeleteListener) {
        super(context, 0, reminderitems);
        mOnReminderDeleteListener = onReminderDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View listItemView = convertView;
        // Recycled rows are reused and only new ones are inflated from reminder_item; every view
        // is filled again below either way.
        if (listItemView == null)
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.reminder_item, parent, false);

            TextView textViewRendszeresEmlekeztetoMegjegyzes = (TextView) listItemView.findViewById(R.id.textViewRendszeresEmlekeztetoMegjegyzes);
            TextView textViewRendszeresEmlekeztetoIdo = (TextView) listItemView.findViewById(R.id.textViewRendszeresEmlekeztetoIdo);
            TextView textViewRendszeresEmlekeztetoNap = (TextView) listItemView.findViewById(R.id.textViewRendszeresEmlekeztetoNap);
            Button buttonRendszeresEmlekeztetoTorles = (Button) listItemView.findViewById(R.id.buttonRendszeresEmlekeztetoTorles);

            final ReminderItem ri = getItem(position);
            textViewRendszeresEmlekeztetoMegjegyzes.setText(ri.comment);
            // %2d pads the hour with a space and %02d pads the minute with a zero, so 7 and 5 give
            // " 7:05".
            textViewRendszeresEmlekeztetoIdo.setText(String.format("%2d:%02d", ri.hour, ri.minute));

            // Labels are added in index order 0 to 6, each except index 6 followed by a comma; if
            // only index 6 is set, the text is just the Su label.
            String nap = "";

            if (ri.days[0]) nap += getContext().getResources().getString(R.string.M)+",";
            if (ri.days[1]) nap += getContext().getResources().getString(R.string.Tu)+",";
            if (ri.days[2]) nap += getContext().getResources().getString(R.string.W)+",";
            if (ri.days[3]) nap += getContext().getResources().getString(R.string.Th)+",";
            if (ri.days[4]) nap += getContext().getResources().getString(R.string.F)+",";
            if (ri.days[5]) nap += getContext().getResources().getString(R.string.Sa)+",";
            if (ri.days[6]) nap += getContext().getResources().getString(R.string.Su);

            textViewRendszeresEmlekeztetoNap.setText(nap);

            buttonRendszeresEmlekeztetoTorles.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is captured at each bind, so the listener gets this row's index
                    // into reminderitems.
                    mOnReminderDeleteListener.OnReminderDelete(position);

                }
            });

        return listItemView;
    }
}
