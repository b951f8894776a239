/*
 * Shows a dialog for creating a repeating reminder with a time, a set of weekdays and an optional
 * comment, and passes the result to a caller-supplied listener. showDialog removes any earlier
 * dialog with the same tag, stores the listener on the new instance and shows it. The two pickers
 * start at the current time, and refreshUI copies their values into hour and minute on start and
 * again just before OK builds the item. OK also bumps and saves the reminderId counter in
 * Preferences so the new item gets a fresh id, then calls the listener and dismisses.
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

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItem;
import hu.e77.droid.enaplo.ToggleColorButton;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.Calendar;

public class LongReminderDialogFragment extends DialogFragment {
	/**
	 * Used both to look up an earlier instance and to tag the new one, so a repeated showDialog
	 * call removes the dialog it finds under this tag before adding another.
	 */
	private static final String DIALOG_NAME = "Hosszútávú";

	/**
	 * Set only by showDialog, directly on the instance and not through arguments or saved state.
	 */
	private LongReminderListener longReminderListener;

	/**
	 * Called once per OK click with the finished item, before the dialog dismisses.
	 */
	public interface LongReminderListener {
		public void LongReminderSelected(ReminderItem reminderItem);
	}

	EditText editTextMegjegyzes;

	NumberPicker ora;
	NumberPicker perc;

	/**
	 * Start as the current time in onCreateView; refreshUI then overwrites them with whatever the
	 * pickers show.
	 */
	int hour, minute;

	/**
	 * The OK handler stores these seven toggles in days[0] to days[6] in declaration order, H
	 * first and V last.
	 */
	ToggleColorButton buttonH;
	ToggleColorButton buttonK;
	ToggleColorButton buttonSze;
	ToggleColorButton buttonCs;
	ToggleColorButton buttonP;
	ToggleColorButton buttonSzo;
	ToggleColorButton buttonV;
	Button buttonLongEmlekeztetoOK;
	Button buttonLongEmlekeztetoCancel;

	public static void showDialog(Activity activity,
			LongReminderListener longReminderListener) {
		FragmentManager fragmentManager = activity.getFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prevSave = fragmentManager.findFragmentByTag(DIALOG_NAME);
		if (prevSave != null) {
			ft.remove(prevSave);
		}
		// With a back stack entry, pressing back pops this transaction and closes the dialog.
		ft.addToBackStack(null);

		LongReminderDialogFragment dialog = new LongReminderDialogFragment();
		// Assigned before show, because onCreate runs after the transaction commits and checks
		// this field.
		dialog.longReminderListener = longReminderListener;
		dialog.show(ft, DIALOG_NAME);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to be called before the dialog is created, and onCreate is early enough for
		// that.
		setStyle(STYLE_NO_TITLE, 0);
		// Recreated by the system (e.g. after a rotation) it has no listener, and the activity
		// shows the menu again, so it closes.
		if (longReminderListener == null) dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.fragment_dialog_longreminder, container, false);

		Calendar c = Calendar.getInstance();

		// HOUR_OF_DAY gives 0 to 23, which matches the hour picker range set below.
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		editTextMegjegyzes = (EditText) v.findViewById(R.id.editTextMegjegyzesLongReminder);

		ora = (NumberPicker) v.findViewById(R.id.numberPickerEmlekeztetoOra);
		perc = (NumberPicker) v.findViewById(R.id.numberPickerEmlekeztetoPerc);

		buttonH = (ToggleColorButton) v.findViewById(R.id.buttonH);
		buttonK = (ToggleColorButton) v.findViewById(R.id.buttonK);
		buttonSze = (ToggleColorButton) v.findViewById(R.id.buttonSze);
		buttonCs = (ToggleColorButton) v.findViewById(R.id.buttonCs);
		buttonP = (ToggleColorButton) v.findViewById(R.id.buttonP);
		buttonSzo = (ToggleColorButton) v.findViewById(R.id.buttonSzo);
		buttonV = (ToggleColorButton) v.findViewById(R.id.buttonV);

		buttonLongEmlekeztetoOK = (Button) v.findViewById(R.id.buttonLongEmlekeztetoOK);
		buttonLongEmlekeztetoCancel = (Button) v.findViewById(R.id.buttonLongEmlekeztetoCancel);

		// Each range is set before its value, so the current time lands inside it.
		ora.setMinValue(0);
		ora.setMaxValue(23);
		ora.setValue(hour);

		perc.setMinValue(0);
		perc.setMaxValue(59);
		perc.setValue(minute);

		// Only minutes are zero-padded, for example 5 shows as "05". The hour picker shows 7 as
		// "7".
		perc.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});

		buttonLongEmlekeztetoOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pickers again so the item uses what the user dialled, not the values
				// read in onStart.
				LongReminderDialogFragment.this.refreshUI();

				ReminderItem item = new ReminderItem();

				// The counter is incremented and persisted before it is read. For example, 41
				// becomes 42, and 42 is the item's id.
				Preferences.getInstance().reminderId++;

				Preferences.getInstance().saveAll();

				item.id = Preferences.getInstance().reminderId;

				// An empty field falls back to the field's hint text as the comment.
				if (editTextMegjegyzes.getText().length() > 0) {
					item.comment = editTextMegjegyzes.getText().toString();
				} else {
					item.comment = editTextMegjegyzes.getHint().toString();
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

				LongReminderDialogFragment.this.longReminderListener.LongReminderSelected(item);

				LongReminderDialogFragment.this.dismiss();
			}
		});

		buttonLongEmlekeztetoCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LongReminderDialogFragment.this.dismiss();
			}
		});

		return v;
	}

	/**
	 * Copies the picker values into hour and minute. Nothing is written back to the views.
	 */
	private void refreshUI() {

		hour = ora.getValue();
		minute = perc.getValue();
	}

	@Override
	public void onStart() {
		// On the first start the pickers still hold the current time, so the fields keep that
		// value.
		super.onStart();
        refreshUI();
	}
}
