/*
 * List adapter for a fixed array of MedicineReminderItems, as MedicineAdapter builds for one
 * medicine. Each row shows the unit, the time, the selected weekdays, an on/off button and a
 * delete button. The items are the same objects held in the shared Preferences array, so toggling
 * changes the item's onoff flag in place before saveAll is called. Deletion asks for confirmation
 * and then reports the row position to the listener, which does the removal.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

public class MedicineItemAdapter extends ArrayAdapter<MedicineReminderItem> {
    /**
     * These hold the views of the row most recently bound in getView, and each call overwrites
     * them.
     */
    TextView textViewEgyseg;
    TextView textViewMedicineIdo;
    TextView textViewMedicineNapok;
    Button buttonTorles;

    public interface OnMedicineItemDeleteListener {
        void OnMedicineItemDelete(int position);
    }

    private MedicineItemAdapter.OnMedicineItemDeleteListener mOnMedicineItemDeleteListener;

    public MedicineItemAdapter(Context context, MedicineReminderItem[] items, OnMedicineItemDeleteListener mOnMedicineItemDeleteListener) {
        super(context, 0, items);
        this.mOnMedicineItemDeleteListener = mOnMedicineItemDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;

        // Recycled views are reused; only new ones are inflated from medicine_item.
        if (listItemView == null)
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.medicine_item, parent, false);

        textViewEgyseg = (TextView) listItemView.findViewById(R.id.textViewMedicineEgyseg);
        textViewMedicineIdo = (TextView) listItemView.findViewById(R.id.textViewMedicineEmlekeztetoIdo);
        textViewMedicineNapok = (TextView) listItemView.findViewById(R.id.textViewMedicineEmlekeztetoNap);
        // Kept as a local so each row's click handler refers to its own button.
        Button buttonMedicineONOFF = (Button) listItemView.findViewById(R.id.buttonMedicineONOFF);
        buttonTorles = (Button) listItemView.findViewById(R.id.buttonMedicineReminderTorles);

        final MedicineReminderItem medicineReminderItem = getItem(position);

        textViewEgyseg.setText(medicineReminderItem.unit);
        // The hour is not padded but the minute is: hour 8 and minute 5 give "8:05".
        textViewMedicineIdo.setText(medicineReminderItem.hour + ":" + String.format("%02d", medicineReminderItem.minute));

        // Indices 0 to 6 are checked in order, and each set label except index 6 gets a trailing
        // comma. Example: days 0 and 2 set give the M label, a comma, the W label and a comma.
        // days needs at least 7 entries.
        String nap = "";

        if (medicineReminderItem.days[0])
            nap += getContext().getResources().getString(R.string.M) + ",";

        if (medicineReminderItem.days[1])
            nap += getContext().getResources().getString(R.string.Tu) + ",";

        if (medicineReminderItem.days[2])
            nap += getContext().getResources().getString(R.string.W) + ",";

        if (medicineReminderItem.days[3])
            nap += getContext().getResources().getString(R.string.Th) + ",";

        if (medicineReminderItem.days[4])
            nap += getContext().getResources().getString(R.string.F) + ",";

        if (medicineReminderItem.days[5])
            nap += getContext().getResources().getString(R.string.Sa) + ",";

        if (medicineReminderItem.days[6])
            nap += getContext().getResources().getString(R.string.Su);

        textViewMedicineNapok.setText(nap);

        // The button shows this reminder's onoff value; the toggle switches and saves it.
        buttonMedicineONOFF.setBackgroundResource(medicineReminderItem.onoff ? R.drawable.emlekezteto_kek : R.drawable.emlekezteto_szurke);

        // The background is switched here directly, so the row needs no rebind; the flag change
        // then goes to the shared Preferences through saveAll.
        buttonMedicineONOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (medicineReminderItem.onoff) {
                    buttonMedicineONOFF.setBackgroundResource(R.drawable.emlekezteto_szurke);
                    medicineReminderItem.onoff = false;
                } else {
                    buttonMedicineONOFF.setBackgroundResource(R.drawable.emlekezteto_kek);
                    medicineReminderItem.onoff = true;
                }
                Preferences.getInstance().saveAll();
            }
        });

        buttonTorles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called only after the user confirms; Cancel just closes the
                // dialog.
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.reminder_delete))
                        .setMessage(getContext().getResources().getString(R.string.would_you_like_to_delete_the_reminder))
                        .setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position indexes the array this adapter was built from.
                                // MedicineAdapter maps it to its index in preferences and removes it.
                                mOnMedicineItemDeleteListener.OnMedicineItemDelete(position);
                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .create()
                        .show();
            }
        });

        return listItemView;
    }
}
