/*
 * Provides the screen for recording a sport entry: a number, a sport type picked from the
 * SPORTNAME table, an intensity picked from radio buttons built from the stored SportIntensity
 * rows, and a date and time. The date and time live in static MainActivity fields that the glucose
 * and comment screens also read, so picking them here also relabels those screens' buttons, and
 * refreshUI redraws this screen's buttons from the same fields. Sport type and intensity choices
 * go to the Preferences singleton and are saved at once, and save reads them back from there.
 * mentes switches the OK button on after an edit and off after a successful save.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import hu.e77.droid.enaplo.AutoCompleteHelper;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.endpoint.jsontypes.SportIntensity;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.Calendar;
import java.util.Date;

public class AddSportFragment extends AddFragmentBase {

	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	/**
	 * Set in onAttach, then used for the support fragment manager and as the context for the
	 * message boxes in save.
	 */
	private FragmentActivity myContext;

	private String intensityname;
	private RadioGroup radioGroupIntensity;
	/**
	 * -1 until an intensity button is tapped in this view; afterwards it holds that button's
	 * SportIntensityId tag.
	 */
	private int selectedId = -1;
	EditText editTextPercSport;
	Button buttonAddSportOK, buttonAddSportCancel;
	/**
	 * Static, so these refer to the buttons of the most recently created view of this fragment.
	 */
	public static Button buttonDateSport, buttonTimeSport;

	TextView textViewSportType, textViewSportIntensity;

	final Preferences preferences = Preferences.getInstance();

	/**
	 * Calls MainActivity.initDates only when the user has not picked a date or time and the shared
	 * minute differs from the clock: selectedMinute 14 at 10:15 with userPicked false triggers it,
	 * while selectedMinute 15 does not.
	 */
	public AddSportFragment() {
		Calendar calendar = Calendar.getInstance();

		if (!((MainActivity.selectedMinute == calendar.get(Calendar.MINUTE)) || MainActivity.userPicked))

			MainActivity.initDates();

	}

	@Override
	public void onAttach(Activity activity) {
		myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_sport, container, false);

		mFragmentManager = myContext.getSupportFragmentManager();

		Calendar calendar = Calendar.getInstance();

		// A zero year counts as not yet set, so today's date is used instead.
		if (MainActivity.selectedYear != 0) {
			year = MainActivity.selectedYear;
			month = MainActivity.selectedMonth;
			day = MainActivity.selectedDay;
		} else {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DATE);
		}

		// A zero hour also counts as unset, so a shared time of 00:30 is replaced here by the
		// current hour and minute.
		if (MainActivity.selectedHour != 0) {
			hour = MainActivity.selectedHour;
			minute = MainActivity.selectedMinute;
		} else {
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}

		editTextPercSport = (EditText) v.findViewById(R.id.editTextPercSport);
		buttonDateSport = (Button) v.findViewById(R.id.buttonDateSport);
		buttonTimeSport = (Button) v.findViewById(R.id.buttonTimeSport);

		buttonAddSportOK = (Button) v.findViewById(R.id.buttonAddSportOK);
		buttonAddSportCancel = (Button) v.findViewById(R.id.buttonAddSportCancel);

		buttonDateSport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DatePickerDialog dpd = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int tyear, int tmonthOfYear, int tdayOfMonth) {

						AddSportFragment.this.year = tyear;
						AddSportFragment.this.month = tmonthOfYear;
						AddSportFragment.this.day = tdayOfMonth;
						MainActivity.selectedYear = tyear;
						MainActivity.selectedMonth = tmonthOfYear;
						MainActivity.selectedDay = tdayOfMonth;
						MainActivity.dateAlreadySelectedSport = true;
						MainActivity.userPicked = true;
						Calendar c = Calendar.getInstance();
						// Combines the new date with the shared hour and minute; seconds keep the
						// current clock value because the Calendar starts from now.
						c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
						Date date = c.getTime();
						// Relabels the glucose and comment screens' static date buttons so they
						// show the same date as this screen.
						AddGlucoseFragment.buttonDateGlucose.setText(DateTimeFormat.dateView.format(date));
						AddCommentFragment.btnCommentDate.setText(DateTimeFormat.dateView.format(date));
						refreshUI();
					}
				}, year, month, day);
				// Limits the picker to today or earlier; the time of day is not limited here.
				dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
				dpd.show();
				// Enables OK as soon as the picker opens, before any date is chosen.
				mentes(true);
			}
		});

		buttonTimeSport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TimePickerDialog tpd = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int thourOfDay, int tminute) {

						AddSportFragment.this.hour = thourOfDay;
						AddSportFragment.this.minute = tminute;
						MainActivity.selectedHour = thourOfDay;
						MainActivity.selectedMinute = tminute;
						MainActivity.hourAlreadySelectedSport = true;
						MainActivity.userPicked = true;
						Calendar c = Calendar.getInstance();
						c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
						Date date = c.getTime();
						// Relabels the glucose and comment screens' static time buttons so they
						// show the same time as this screen.
						AddGlucoseFragment.buttonTimeGlucose.setText(DateTimeFormat.timeView.format(date));
						AddCommentFragment.btnCommentTime.setText(DateTimeFormat.timeView.format(date));
						refreshUI();
					}
				}, hour, minute, DateFormat.is24HourFormat(v.getContext()));
				tpd.show();
				mentes(true);
			}
		});

		buttonAddSportOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
				closeKeyboard();
			}
		});

		buttonAddSportCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mentes(true);
				// Returns to the menu, then resets the shared date and time and clears userPicked,
				// so the constructor's check can call initDates again next time.
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.containerView, new MenuFragment()).commit();

				//actualizálta viszsza a dátumokat
				MainActivity.initDates();
				MainActivity.userPicked = false;

				closeKeyboard();
			}
		});

		textViewSportType = (TextView) v.findViewById(R.id.TextViewSportType);

		textViewSportType.setText(preferences.sportTypeName);

		AutoCompleteHelper.OnSelectListener onSportTypeSelect = new AutoCompleteHelper.OnSelectListener() {

			@Override
			public void select(Cursor c) {
				// Columns 0 and 1 are _id and sport_name, in the order the query below selects
				// them.
				preferences.sportTypeId = c.getInt(0);
				preferences.sportTypeName = c.getString(1);
				textViewSportType.setText(preferences.sportTypeName);
				preferences.saveAll(true);
				mentes(true);
			}
		};

		AutoCompleteHelper.setCucc(getActivity(), v, textViewSportType, "sport_name",
				"SELECT _id, sport_name FROM SPORTNAME WHERE sport_name LIKE '%{description}%' ORDER BY sport_name COLLATE LOCALIZED ASC",
				getResources().getString(R.string.choose_a_sport_activity), getResources().getString(R.string.sports_activities_selection), onSportTypeSelect);

		radioGroupIntensity = (RadioGroup) v.findViewById(R.id.radioGroupSportIntensity);

		DataBaseManager dbm = DataBaseManager.getInstance();

		// Builds one radio button per stored intensity row; the tag carries its SportIntensityId,
		// which the click handler reads back as an Integer.
		Cursor cursor = dbm.select(SportIntensity.class, null);

		while (cursor.moveToNext()) {
			SportIntensity intensity = new SportIntensity();

			DataBaseManager.ObjectFromCursor(intensity, cursor);

			final RadioButton radioButton = new RadioButton(v.getContext());
			radioButton.setPadding(0, 0, 0, 0);
			radioButton.setText(intensity.Intensity);
			radioButton.setTextColor(v.getResources().getColor(R.color.darkgray));
			radioButton.setTag(intensity.SportIntensityId);

			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedId = (Integer) v.getTag();
					preferences.sportIntensityId = selectedId;
					preferences.sportIntensityName = (String) radioButton.getText();
					preferences.saveAll(true);
					mentes(true);
				}
			});

			// RadioGroup gives each added button without an id a generated one, which lets save
			// detect a checked button through getCheckedRadioButtonId.
			radioGroupIntensity.addView(radioButton);

		}
		// Closed once every row has been turned into a button.
		cursor.close();

		
		return v;
	}
	
	private void closeKeyboard() {
		try {
			// Any exception, such as the one thrown when getCurrentFocus returns null, is caught
			// and only logged, so it cannot escape the button handlers.
			if (((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()) {
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void save() {
		// A blank or non-numeric entry leaves percent at 0, so it gets the same "enter a value"
		// message as an entered 0.
		int percent = 0;
		try {
			percent = Integer.parseInt(editTextPercSport.getText().toString());
		} catch (Exception e) {
		}
		// Checks run in order: the number, then sport type (0 means none chosen), then an
		// intensity button checked in this view; only the first failing check is reported.
		if (percent == 0) {
			MessageBox.show(myContext, getString(R.string.please_enter_a_value));
		} else if (preferences.sportTypeId == 0) {
			MessageBox.show(myContext, getString(R.string.choose_a_sport_activity));
		} else if (radioGroupIntensity.getCheckedRadioButtonId() == -1) {
			MessageBox.show(myContext, getString(R.string.choose_intensity));
		} else {
			Calendar calendar = Calendar.getInstance();

			// The timestamp comes from the shared MainActivity fields, not from this fragment's
			// own year to minute values, which onCreateView may have filled from the clock
			// instead.
			calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
			SaveValues.saveSport(id, calendar.getTime(), percent, preferences.sportTypeId, preferences.sportIntensityId);

			Toast.makeText(getActivity(), getResources().getString(R.string.successfully_recorded_the_sport), Toast.LENGTH_SHORT).show();
			// Greys out OK after a successful save until another edit calls mentes(true).
			mentes(false);
		}
	}

	private void badDate() {
		Toast.makeText(getActivity(), getResources().getString(R.string.future_date_can_not_be_saved), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws the date and time labels each time the fragment starts, picking up any change to
		// the shared MainActivity fields made while it was hidden.
		refreshUI();
	}

	void refreshUI() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
		Date d = calendar.getTime();
		buttonDateSport.setText(DateTimeFormat.dateView.format(d));
		buttonTimeSport.setText(DateTimeFormat.timeView.format(d));

	}
	
	/**
	 * Enables or disables OK and sets its background colour to match.
	 */
	private void mentes(boolean enabled){
		buttonAddSportOK.setEnabled(enabled);
		if (enabled){
			buttonAddSportOK.setBackgroundResource(R.color.buttondark);
		}else{
			buttonAddSportOK.setBackgroundResource(R.color.gray);
			
		}
	}
}
