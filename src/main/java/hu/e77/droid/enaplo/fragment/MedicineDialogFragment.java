/*
 * Shows a dialog for a recurring medicine reminder with a time, weekdays and a required unit, and
 * passes it to a caller-supplied listener tied to the medicine id given to showDialog. showDialog
 * replaces any dialog with the same tag, puts the listener on the instance and records the
 * medicine id in a static field. The pickers start at the current time, and refreshUI copies them
 * into hour and minute on start and on OK. OK takes a new id from the persisted reminderId
 * counter, builds an enabled item, calls the listener and dismisses, unless the unit field is
 * empty.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import hu.e77.droid.enaplo.MedicineReminderItem;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ToggleColorButton;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.Calendar;

public class MedicineDialogFragment extends DialogFragment {
	private static final String DIALOG_NAME = "Gyógyszer";

	/**
	 * Static, so it is shared by all instances and holds the value from the most recent showDialog
	 * call.
	 */
	private static int medicineId;

	/**
	 * Not kept across recreation; onCreate dismisses an instance that has none.
	 */
	private MedicineReminderListener medicineReminderListener;

	public interface MedicineReminderListener {
		public void MedicineReminderSelected(MedicineReminderItem reminderItem);
	}

	int hour, minute;

	NumberPicker ora;
	NumberPicker perc;

	String unit;

	ToggleColorButton buttonH;
	ToggleColorButton buttonK;
	ToggleColorButton buttonSze;
	ToggleColorButton buttonCs;
	ToggleColorButton buttonP;
	ToggleColorButton buttonSzo;
	ToggleColorButton buttonV;

	EditText editTextMedicineUnit;

	Button buttonMedicineDialogReminderOK;
	Button buttonMedicineDialogReminderCancel;

	public static void showDialog(Activity activity, int medicineId, MedicineReminderListener medicineReminderListener) {
		FragmentManager fragmentManager = activity.getFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prevSave = fragmentManager.findFragmentByTag(DIALOG_NAME);
		if (prevSave != null) {
			ft.remove(prevSave);
		}
		ft.addToBackStack(null);

		MedicineDialogFragment dialog = new MedicineDialogFragment();
		dialog.medicineReminderListener = medicineReminderListener;
		dialog.show(ft, DIALOG_NAME);

		// Assigned after show, which is fine because show only commits a transaction and the value
		// is read only when OK is clicked.
		MedicineDialogFragment.medicineId = medicineId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Recreated by the system (e.g. after a rotation) it has no listener, and the activity
		// shows the menu again, so it closes.
		if (medicineReminderListener == null) dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_dialog_medicinereminder, container, false);

		editTextMedicineUnit = (EditText) v.findViewById(R.id.editTextMedicineUnit);

		buttonMedicineDialogReminderOK = (Button) v.findViewById(R.id.buttonMedicineReminderOK);
		buttonMedicineDialogReminderCancel = (Button) v.findViewById(R.id.buttonMedicineReminderCancel);

		Calendar c = Calendar.getInstance();

		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		unit = editTextMedicineUnit.getText().toString();

		ora = (NumberPicker) v.findViewById(R.id.numberPickerMedicineEmlekeztetoOra);
		perc = (NumberPicker) v.findViewById(R.id.numberPickerMedicineEmlekeztetoPerc);

		buttonH = (ToggleColorButton) v.findViewById(R.id.buttonH);
		buttonK = (ToggleColorButton) v.findViewById(R.id.buttonK);
		buttonSze = (ToggleColorButton) v.findViewById(R.id.buttonSze);
		buttonCs = (ToggleColorButton) v.findViewById(R.id.buttonCs);
		buttonP = (ToggleColorButton) v.findViewById(R.id.buttonP);
		buttonSzo = (ToggleColorButton) v.findViewById(R.id.buttonSzo);
		buttonV = (ToggleColorButton) v.findViewById(R.id.buttonV);

		// Each range is set before its value, so the current hour and minute fall inside it.
		ora.setMinValue(0);
		ora.setMaxValue(23);
		ora.setValue(hour);

		perc.setMinValue(0);
		perc.setMaxValue(59);
		perc.setValue(minute);

		// Pads minutes to two digits, for example 7 becomes "07".
		perc.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});

		buttonMedicineDialogReminderOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pickers so the item reflects the values the user dialled.
				MedicineDialogFragment.this.refreshUI();

				MedicineReminderItem item = new MedicineReminderItem();

				// The counter is increased and saved before the unit check below. A click rejected
				// for an empty unit still uses up an id.
				Preferences.getInstance().reminderId++;

				Preferences.getInstance().saveAll();

				item.id = Preferences.getInstance().reminderId;

				// An empty unit shows a message and returns, so the dialog stays open and the
				// listener is not called.
				if (editTextMedicineUnit.getText().length() > 0) {
					item.unit = editTextMedicineUnit.getText().toString();
				} else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_give_the_unit), Toast.LENGTH_LONG).show();
					return;
				}

				item.hour = hour;
				item.minute = minute;

				item.days[0] = buttonH.isChecked();
				item.days[1] = buttonK.isChecked();
				item.days[2] = buttonSze.isChecked();
				item.days[3] = buttonCs.isChecked();
				item.days[4] = buttonP.isChecked();
				item.days[5] = buttonSzo.isChecked();
				item.days[6] = buttonV.isChecked();

				// A new reminder starts switched on.
				item.onoff = true;

				// Links the reminder to the medicine passed to the latest showDialog call.
				item.medicineId = medicineId;

				// The listener runs before dismiss, while the dialog's views still exist.
				MedicineDialogFragment.this.medicineReminderListener.MedicineReminderSelected(item);

				MedicineDialogFragment.this.dismiss();
			}
		});

		buttonMedicineDialogReminderCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MedicineDialogFragment.this.dismiss();
			}
		});

		return v;
	}

	private void refreshUI() {
		hour = ora.getValue();
		minute = perc.getValue();
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshUI();
	}
}
