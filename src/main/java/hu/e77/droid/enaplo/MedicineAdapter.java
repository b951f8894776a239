/*
 * List adapter with one row per MedicineItem. Each row holds the medicine name, a delete button,
 * an add-reminder button and a nested ListView of that medicine's reminders. newAdapter builds the
 * nested list with MedicineItemAdapter from the shared Preferences medicineReminderItems array,
 * keeping only entries with the row's medicine id. Adding a reminder through
 * MedicineDialogFragment appends to that array; deleting one from the nested list removes it by
 * its index in the whole array. Both paths save, rebuild the nested list and notify. Deleting a
 * medicine only asks for confirmation and passes the row position to OnMedicineDeleteListener.
 */
package hu.e77.droid.enaplo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.e77.droid.enaplo.fragment.MedicineDialogFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.Array;

import java.util.ArrayList;
import java.util.List;

public class MedicineAdapter extends ArrayAdapter<MedicineItem> {
    /**
     * These hold the views and medicine id of the row most recently bound in getView; newAdapter
     * reads them, so it acts on that row.
     */
    TextView textViewMedicineName;
    Button buttonMedicineTorles;
    Button buttonAddMedicineReminder;
    ListView listViewMedicineReminderItem;
    int medicineId;
    /**
     * Shared Preferences singleton that holds the reminder arrays read and written here.
     */
    Preferences preferences = Preferences.getInstance();

    public interface OnMedicineDeleteListener {
        void OnMedicineDelete(int position);
    }

    private MedicineAdapter.OnMedicineDeleteListener mOnMedicineDeleteListener;

    public MedicineAdapter(Context context, MedicineItem[] items, MedicineAdapter.OnMedicineDeleteListener mOnMedicineDeleteListener) {
        super(context, 0, items);
        this.mOnMedicineDeleteListener = mOnMedicineDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;

        // Recycled rows are reused as they are; only new ones are inflated from medicine_empty.
        if (listItemView == null)
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.medicine_empty, parent, false);

        listViewMedicineReminderItem = (ListView) listItemView.findViewById(R.id.listViewMedicineReminderItem);
        // medicineId and listViewMedicineReminderItem must be set before newAdapter runs, because
        // it reads both fields.
        medicineId = getItem(position).id;

        try {
            // If newAdapter throws, for example because medicineReminderItems is still null, the
            // row is shown without its reminder list and the message is logged.
            newAdapter();
        } catch (Exception ex) {
            Log.i("Medicines", ex.getMessage());
        }

        textViewMedicineName = (TextView) listItemView.findViewById(R.id.textViewMedicineName);
        buttonMedicineTorles = (Button) listItemView.findViewById(R.id.buttonMedicineTorles);
        buttonAddMedicineReminder = (Button) listItemView.findViewById(R.id.buttonAddMedicineReminder);

        final MedicineItem medicineItem = getItem(position);

        textViewMedicineName.setText(medicineItem.medicineName);

        buttonAddMedicineReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MedicineDialogFragment();
                // The dialog opens for this row's medicine id, and the chosen reminder comes back
                // through MedicineReminderSelected. The cast requires the adapter's context to be
                // an Activity.
                MedicineDialogFragment.showDialog((Activity) MedicineAdapter.this.getContext(), medicineItem.id, new MedicineDialogFragment.MedicineReminderListener() {
                    @Override
                    public void MedicineReminderSelected(MedicineReminderItem mri) {
                        // A null reminderItems is replaced by an empty array before saveAll(true)
                        // runs.
                        if (MedicineAdapter.this.preferences.reminderItems == null) {
                            MedicineAdapter.this.preferences.reminderItems = new ReminderItem[0];
                        }

                        MedicineAdapter.this.preferences.saveAll(true);

                        // addItem appends the new reminder to the shared array, saves it and
                        // refreshes the lists.
                        MedicineAdapter.this.addItem(mri);
                    }
                });
            }
        });

        buttonMedicineTorles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.medicine_delete))
                        .setMessage(getContext().getResources().getString(R.string.would_you_like_to_delete_the) + " " + medicineItem.medicineName + " " + getContext().getResources().getString(R.string.this_medicine))
                        .setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is this row's index in the adapter's items; removing
                                // the medicine is left to the listener.
                                mOnMedicineDeleteListener.OnMedicineDelete(position);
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

    /**
     * Appends mri to medicineReminderItems, creating an empty array first if it is null, then
     * saves, rebuilds the nested list and notifies so every row is bound again.
     */
    private void addItem(MedicineReminderItem mri) {
        if (this.preferences.medicineReminderItems == null)
            this.preferences.medicineReminderItems = new MedicineReminderItem[0];

        this.preferences.medicineReminderItems = Array.add(this.preferences.medicineReminderItems, mri);

        this.preferences.saveAll();

        newAdapter();
        notifyDataSetChanged();
    }

    private void newAdapter() {
        // The nested list shows the reminders with this row's medicine id; positions holds their
        // indices in the whole medicineReminderItems array.
        final List<Integer> positions = new ArrayList<Integer>();
        List<MedicineReminderItem> items = new ArrayList<MedicineReminderItem>();

        // Example: with reminder medicine ids [3, 5, 3] and medicineId 3, items gets entries 0 and
        // 2 and positions is [0, 2].
        for (int i = 0; i < preferences.medicineReminderItems.length; i++) {
            if (preferences.medicineReminderItems[i].medicineId == medicineId) {
                positions.add(i);
                items.add(preferences.medicineReminderItems[i]);
            }
        }

        MedicineItemAdapter medicineItemAdapter = new MedicineItemAdapter(getContext(), items.toArray(new MedicineReminderItem[0]),
                new MedicineItemAdapter.OnMedicineItemDeleteListener() {
                    @Override
                    public void OnMedicineItemDelete(int positionRI) {
                        // positionRI indexes the filtered items, and positions maps it back to the
                        // whole array; in the example above, 1 maps to 2.
                        removeReminderItem(positions.get(positionRI));
                    }
                });

        // The nested list gets a fixed height of 120 pixels per reminder: 3 reminders give 360,
        // and no reminders give height 0.
        listViewMedicineReminderItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, medicineItemAdapter.getCount() * 120));
        listViewMedicineReminderItem.setAdapter(medicineItemAdapter);
        listViewMedicineReminderItem.invalidate();
    }

    /**
     * pos indexes the whole preferences.medicineReminderItems array. The item is read before it is
     * removed.
     */
    private void removeReminderItem(int pos) {
        medicineItemDelete(this.preferences.medicineReminderItems[pos]);
        // Array.remove's result replaces the shared array, and it is saved right after.
        this.preferences.medicineReminderItems = Array.remove(this.preferences.medicineReminderItems, pos);
        this.preferences.saveAll();
        newAdapter();
        // notifyDataSetChanged binds every medicine row again, so each nested list is rebuilt from
        // the updated array.
        notifyDataSetChanged();
    }

    private void medicineItemDelete(MedicineReminderItem mri) {
        newAdapter();
    }
}
