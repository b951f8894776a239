/*
 * A form for recording one blood glucose reading: a date and time, a whole and a tenths number
 * picker, meal, sport and marked toggles, and short reminders for glucose, insulin and
 * carbohydrate. The chosen date and time live in static fields on MainActivity, so the Sport and
 * Carbohydrate forms show the same moment, and their static buttons are updated when a value is
 * picked here. Any edit enables the OK button through mentes(true); save() writes the reading
 * through SaveValues and disables OK again until the next edit. Reminder state is kept in the
 * Preferences singleton and scheduled through ReminderItemShort under three fixed ids.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import hu.e77.droid.enaplo.IFragmentRefresh;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItemShort;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Calendar;
import java.util.Date;

public class AddGlucoseFragment extends AddFragmentBase implements IFragmentRefresh {
	public static final String ALARM_ACTION = "ACTION_NEXT_ALARM_CLOCK_CHANGED";

	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	/**
	 * Set in onAttach; onCreateView reads its fragment manager, so attach must come before view
	 * creation.
	 */
	private FragmentActivity myContext;
	Button buttonAddGlucoseCancel;
	Button buttonAddGlucoseOK;
	Button buttonAddEmlekezteto;
	/**
	 * Static so the date and time labels can be reached without a reference to this fragment
	 * instance.
	 */
	public static Button buttonDateGlucose;
	public static Button buttonTimeGlucose;
	NumberPicker numberPickerMajorGlucose;
	NumberPicker numberPickerMinorGlucose;
	ToggleButton toggleButtonMarked;
	ToggleButton toggleButtonPostMeal;
	ToggleButton toggleButtonPremeal;
	ToggleButton toggleButtonSport;
	ToggleButton toggleButtonFasting;
	ImageView imageViewGlucoseReminder;
	ImageView imageViewInsulinReminder;
	TextView textViewEmlekeztetoGlucosePerc;
	TextView textViewEmlekeztetoInsulinPerc;
	ImageView imageViewCarbohydrateReminder;
	TextView textViewEmlekeztetoCarbohydratePerc;
	/**
	 * Holds seconds, not minutes: the reminder dialog's minute count is multiplied by 60 before it
	 * is stored here.
	 */
	private int glucoseEmlekeztetoPerc;
	private int insulinEmlekeztetoPerc;
	private int carbohydrateEmlekeztetoPerc;

	/**
	 * Resets the shared dates only when the user has not picked a time and the stored minute no
	 * longer matches the clock. For example, with selectedMinute 14, the clock at 17 and
	 * userPicked false, initDates runs; at minute 14 nothing changes.
	 */
	public AddGlucoseFragment() {
		// Ha a felhasználó nem választott időpontot, és a tárolt perc elavult, újraindítja a dátumokat
		Calendar c = Calendar.getInstance();
		if (MainActivity.selectedMinute != c.get(Calendar.MINUTE) && !MainActivity.userPicked) {
			MainActivity.initDates();
		}
	}

	/**
	 * The cast fails with a ClassCastException if the host activity is not a FragmentActivity.
	 */
	public void onAttach(Activity activity) {
		this.myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_glucose, container, false);
		Calendar c = Calendar.getInstance();
		// A year of 0 marks the shared date as unset, and today's date is used instead.
		if (MainActivity.selectedYear != 0) {
			year = MainActivity.selectedYear;
			month = MainActivity.selectedMonth;
			day = MainActivity.selectedDay;
		} else {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		// An hour of 0 also counts as unset, so a stored midnight hour is replaced by the current
		// hour and minute.
		if (MainActivity.selectedHour != 0) {
			hour = MainActivity.selectedHour;
			minute = MainActivity.selectedMinute;
		} else {
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
		}
		mFragmentManager = myContext.getSupportFragmentManager();
		buttonDateGlucose = (Button) rootView.findViewById(R.id.buttonDateGlucose);
		buttonTimeGlucose = (Button) rootView.findViewById(R.id.buttonTimeGlucose);
		buttonAddGlucoseOK = (Button) rootView.findViewById(R.id.buttonAddGlucoseOK);
		buttonAddGlucoseCancel = (Button) rootView.findViewById(R.id.buttonAddGlucoseCancel);
		buttonAddEmlekezteto = (Button) rootView.findViewById(R.id.buttonAddEmlekeztetoGlucose);
		imageViewGlucoseReminder = (ImageView) rootView.findViewById(R.id.imageViewGlucoseReminder);
		textViewEmlekeztetoGlucosePerc = (TextView) rootView.findViewById(R.id.textViewEmlekeztetoGlucosePerc);
		imageViewInsulinReminder = (ImageView) rootView.findViewById(R.id.imageViewInsulinReminder);
		textViewEmlekeztetoInsulinPerc = (TextView) rootView.findViewById(R.id.textViewEmlekeztetoInsulinPerc);
		imageViewCarbohydrateReminder = (ImageView) rootView.findViewById(R.id.imageViewCarbohydrateReminder);
		textViewEmlekeztetoCarbohydratePerc = (TextView) rootView.findViewById(R.id.textViewEmlekeztetoCarbohydratePerc);
		// Must run after the reminder views above are found, because it sets their visibility and
		// text.
		emlekeztetoVizsgalat();
		buttonDateGlucose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog pd = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
						// setzse a varibles
						year = selectedYear;
						month = selectedMonth;
						day = selectedDay;
						MainActivity.selectedYear = selectedYear;
						MainActivity.selectedMonth = selectedMonth;
						MainActivity.selectedDay = selectedDay;
						MainActivity.dateAlreadySelectedGlucoz = true;
						MainActivity.userPicked = true;
						Calendar c = Calendar.getInstance();
						// Seconds and milliseconds are left at the current time; only year through
						// minute come from the shared fields.
						c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
						Date dateTime = c.getTime();
						// Mirrors the new date onto the Sport and Carbohydrate forms through their
						// static buttons.
						AddSportFragment.buttonDateSport.setText(DateTimeFormat.dateView.format(dateTime));
						AddCarbohydrateFragment.buttonDateCarbohydrate.setText(DateTimeFormat.dateView.format(dateTime));
						refreshUI();
					}
				}, year, month, day);
				// Caps the picker at the current moment, so no future day can be chosen.
				pd.getDatePicker().setMaxDate(System.currentTimeMillis()); // nem új napot
				pd.show();
				// Enables OK as soon as the dialog opens, before any date is confirmed.
				mentes(true);
			}
		});
		buttonTimeGlucose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog pd = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
						// setzse a varibles
						hour = selectedHour;
						minute = selectedMinute;
						MainActivity.selectedHour = selectedHour;
						MainActivity.selectedMinute = selectedMinute;
						MainActivity.hourAlreadySelectedGlucoz = true;
						MainActivity.userPicked = true;
						Calendar c = Calendar.getInstance();
						c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
						Date dateTime = c.getTime();
						AddSportFragment.buttonTimeSport.setText(DateTimeFormat.timeView.format(dateTime));
						AddCarbohydrateFragment.buttonTimeCarbohydrate.setText(DateTimeFormat.timeView.format(dateTime));
						refreshUI();
					}
				}, hour, minute, DateFormat.is24HourFormat(v.getContext()));
				pd.show();
				mentes(true);
			}
		});
		toggleButtonMarked = (ToggleButton) rootView.findViewById(R.id.toggleButtonMarked);
		toggleButtonPostMeal = (ToggleButton) rootView.findViewById(R.id.toggleButtonAftermeal);
		toggleButtonPremeal = (ToggleButton) rootView.findViewById(R.id.toggleButtonBeforeMeal);
		toggleButtonSport = (ToggleButton) rootView.findViewById(R.id.toggleButtonSport);
		toggleButtonFasting = (ToggleButton) rootView.findViewById(R.id.toggleButtonFasting);
		// Fasting, before meal and after meal exclude each other: checking one clears the other
		// two. Unchecking one leaves the others as they are.
		toggleButtonFasting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonFasting.isChecked()) {
					toggleButtonPostMeal.setChecked(false);
					toggleButtonPremeal.setChecked(false);
				}
				mentes(true);
			}
		});
		toggleButtonPremeal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonPremeal.isChecked()) {
					toggleButtonPostMeal.setChecked(false);
					toggleButtonFasting.setChecked(false);
				}
				mentes(true);
			}
		});
		toggleButtonPostMeal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonPostMeal.isChecked()) {
					toggleButtonPremeal.setChecked(false);
					toggleButtonFasting.setChecked(false);
				}
				mentes(true);
			}
		});
		toggleButtonMarked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mentes(true);
			}
		});
		toggleButtonSport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mentes(true);
			}
		});
		// Major holds whole units and minor the tenths, so the defaults below give 5.4. Major 0
		// and 33 are shown as LO and HI by the formatter.
		numberPickerMajorGlucose = (NumberPicker) rootView.findViewById(R.id.numberPickerMajorGlucose);
		numberPickerMinorGlucose = (NumberPicker) rootView.findViewById(R.id.numberPickerMinorGlucose);
		numberPickerMajorGlucose.setMinValue(0);
		numberPickerMajorGlucose.setMaxValue(33);
		numberPickerMajorGlucose.setValue(5);
		numberPickerMinorGlucose.setMinValue(0);
		numberPickerMinorGlucose.setMaxValue(9);
		// setMinMax is only called on a change, so the minor range starts at 0..9 here whatever
		// the default major value is.
		numberPickerMinorGlucose.setValue(4);
		numberPickerMajorGlucose.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// OK is enabled before the minor range is adjusted for the new major value.
				mentes(true);
				setMinMax();
			}
		});
		numberPickerMinorGlucose.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mentes(true);
				setMinMax();
			}
		});
		numberPickerMajorGlucose.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				Log.i("KKQ", "AddGlucoseFragment.java  numberPickerMajorGlucose.setFormatter: " + value);
				// Maps 0 to LO, 33 to HI and 1..32 to their plain digits; every call is logged.
				if (value < 1)
					return "LO";
				else if (value > 32)
					return "HI";
				else
					return String.format("%d", value);
			}
		});
		// Tapping a reminder icon cancels it: it hides the icon, clears the text, zeroes the
		// stored value, saves the preferences and stops the reminder by its fixed id.
		imageViewInsulinReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewInsulinReminder.setVisibility(View.INVISIBLE);
				textViewEmlekeztetoInsulinPerc.setText("");
				Preferences.getInstance().insulinReminderMinute = 0;
				Preferences.getInstance().saveAll();
				// az inzulin emlékeztető egyedi azonosítója
				ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE - 1);
			}
		});
		imageViewGlucoseReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewGlucoseReminder.setVisibility(View.INVISIBLE);
				textViewEmlekeztetoGlucosePerc.setText("");
				Preferences.getInstance().glucoseReminderMinute = 0;
				Preferences.getInstance().saveAll();
				// a vércukor emlékeztető egyedi azonosítója
				ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE - 2);
			}
		});
		imageViewCarbohydrateReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewCarbohydrateReminder.setVisibility(View.INVISIBLE);
				textViewEmlekeztetoCarbohydratePerc.setText("");
				Preferences.getInstance().carbohydrateReminderMinute = 0;
				Preferences.getInstance().saveAll();
				// a szénhidrát emlékeztető egyedi azonosítója
				ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE - 3);
			}
		});
		buttonAddEmlekezteto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReminderDialogFragment dialog = new ReminderDialogFragment();
				// Only the first true flag is handled, in the order glucose, insulin,
				// carbohydrate, so one call schedules at most one reminder.
				dialog.showDialog(getActivity(), new ReminderDialogFragment.ShortReminderListener() {
					@Override
					public void ShortReminderSelected(boolean glucose, boolean carbohydrate, boolean insulin, int minut) {
						if (glucose) {
							imageViewGlucoseReminder.setVisibility(View.VISIBLE);
							textViewEmlekeztetoGlucosePerc.setVisibility(View.VISIBLE);
							// For example, 15 minutes becomes 900, which is stored in the
							// preference and passed to Fut.
							glucoseEmlekeztetoPerc = (minut * 60);
							Preferences.getInstance().glucoseReminderMinute = glucoseEmlekeztetoPerc;
							ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE - 2, glucoseEmlekeztetoPerc);
							textViewEmlekeztetoGlucosePerc.setText(Preferences.getInstance().glucoseReminderTime);
						} else if (insulin) {
							imageViewInsulinReminder.setVisibility(View.VISIBLE);
							textViewEmlekeztetoInsulinPerc.setVisibility(View.VISIBLE);
							insulinEmlekeztetoPerc = (minut * 60);
							Preferences.getInstance().insulinReminderMinute = insulinEmlekeztetoPerc;
							ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE - 1, insulinEmlekeztetoPerc);
							textViewEmlekeztetoInsulinPerc.setText(Preferences.getInstance().insulinReminderTime);
						} else if (carbohydrate) {
							imageViewCarbohydrateReminder.setVisibility(View.VISIBLE);
							textViewEmlekeztetoCarbohydratePerc.setVisibility(View.VISIBLE);
							carbohydrateEmlekeztetoPerc = (minut * 60);
							Preferences.getInstance().carbohydrateReminderMinute = carbohydrateEmlekeztetoPerc;
							ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE - 3, carbohydrateEmlekeztetoPerc);
							textViewEmlekeztetoCarbohydratePerc.setText(Preferences.getInstance().carbohydrateReminderTime);
						}
						// Preferences are saved even when no flag was set and nothing changed.
						Preferences.getInstance().saveAll();
					}
				});
			}
		});
		buttonAddGlucoseOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed only after the data is handed off for saving.
				saveData();
				closeKeyboard();
			}
		});
		buttonAddGlucoseCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel replaces the form with the menu and resets the shared dates and the
				// picked flag, so the next form starts from the current time.
				mentes(true);
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.containerView, new MenuFragment()).commit();
				MainActivity.initDates();
				MainActivity.userPicked = false;
				closeKeyboard();
			}
		});
		return rootView;
	}

	/**
	 * Hides the soft keyboard only when an input method is accepting text; any failure is printed
	 * and never reaches the caller.
	 */
	private void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isAcceptingText()) {
				// getCurrentFocus can return null, and the catch below
				// absorbs that along with any other failure.
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void save() {
		Log.i("KKQ", "AddGlucoseFragment.java save numberPickerMajorGlucose value" + (numberPickerMajorGlucose.getValue() * 10) + numberPickerMinorGlucose.getValue());
		Calendar c = Calendar.getInstance();
		// The timestamp comes from the shared MainActivity fields, not from this fragment's hour
		// and minute fields.
		c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
		// The value is (major × 10 + minor) / 10 as a double: major 5 and minor 4 give 54 / 10 =
		// 5.4. The two flags after it are true when major is 0 (LO) or 33 (HI).
		SaveValues.saveGlucose(id,
				c.getTime(),
				(double) ((numberPickerMajorGlucose.getValue() * 10) + numberPickerMinorGlucose.getValue()) / 10,
				numberPickerMajorGlucose.getValue() < 1,
				numberPickerMajorGlucose.getValue() > 32,
				false,
				toggleButtonMarked.isChecked(),
				toggleButtonSport.isChecked(),
				toggleButtonPremeal.isChecked(),
				toggleButtonPostMeal.isChecked(),
				toggleButtonFasting.isChecked(),
				false,
				false,
				-1);
		Toast.makeText(getActivity(), getResources().getString(R.string.successfully_recorded_the_glucose_value), Toast.LENGTH_SHORT).show();
		// OK stays disabled until the next edit, so the same reading is not saved twice in a row.
		mentes(false);
	}

	/**
	 * Shows a short toast saying that a future date cannot be saved.
	 */
	private void badDate() {
		Toast.makeText(getActivity(), getResources().getString(R.string.future_date_can_not_be_saved), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the readable range at 1.7 to 32.0 between LO and HI. At major 0 or 33 the minor picker
	 * is hidden and fixed at 0. At major 1 it allows only 7..9, and at major 32 only 0.
	 * NumberPicker moves the current value into a narrowed range, so going from 2.4 to major 1
	 * reads 1.7.
	 */
	private void setMinMax() {
		if (numberPickerMajorGlucose.getValue() < 1) {
			numberPickerMinorGlucose.setVisibility(View.INVISIBLE);
			numberPickerMinorGlucose.setMinValue(0);
			numberPickerMinorGlucose.setMaxValue(0);
		} else if (numberPickerMajorGlucose.getValue() > 32) {
			numberPickerMinorGlucose.setVisibility(View.INVISIBLE);
			numberPickerMinorGlucose.setMinValue(0);
			numberPickerMinorGlucose.setMaxValue(0);
		} else {
			numberPickerMinorGlucose.setVisibility(View.VISIBLE);
			if (numberPickerMajorGlucose.getValue() == 1) {
				numberPickerMinorGlucose.setMinValue(7);
				numberPickerMinorGlucose.setMaxValue(9);
			} else if (numberPickerMajorGlucose.getValue() == 32) {
				numberPickerMinorGlucose.setMinValue(0);
				numberPickerMinorGlucose.setMaxValue(0);
			} else {
				numberPickerMinorGlucose.setMinValue(0);
				numberPickerMinorGlucose.setMaxValue(9);
			}
		}
	}

	/**
	 * Refreshes the labels each time the fragment becomes visible, so a date or time picked on
	 * another form shows here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		refreshUI();
	}

	/**
	 * Formats the shared date and time into the two button labels using the app's date and time
	 * formats.
	 */
	void refreshUI() {
		Calendar c = Calendar.getInstance();
		c.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
		Date dateTime = c.getTime();
		buttonDateGlucose.setText(DateTimeFormat.dateView.format(dateTime));
		buttonTimeGlucose.setText(DateTimeFormat.timeView.format(dateTime));
	}

	/**
	 * Called through IFragmentRefresh; it only rebuilds the reminder indicators while the fragment
	 * is resumed, when its views exist.
	 */
	@Override
	public void refresh() {
		if (isResumed()) {
			emlekeztetoVizsgalat();
		}
	}

	/**
	 * Enables or disables OK and sets its background to match, dark when enabled and gray when
	 * disabled.
	 */
	private void mentes(boolean isenable) {
		buttonAddGlucoseOK.setEnabled(isenable);
		if (isenable) {
			buttonAddGlucoseOK.setBackgroundResource(R.color.buttondark);
		} else {
			buttonAddGlucoseOK.setBackgroundResource(R.color.gray);
		}
	}

	/**
	 * For each reminder, a stored value above 0 shows its icon and time text; otherwise the icon
	 * is hidden and the text cleared. Only the icons' visibility is changed here, not the text
	 * views'.
	 */
	private void emlekeztetoVizsgalat() {
		if (Preferences.getInstance().insulinReminderMinute > 0) {
			imageViewInsulinReminder.setVisibility(View.VISIBLE);
			textViewEmlekeztetoInsulinPerc.setText(Preferences.getInstance().insulinReminderTime);
		} else {
			imageViewInsulinReminder.setVisibility(View.INVISIBLE);
			textViewEmlekeztetoInsulinPerc.setText("");
		}
		if (Preferences.getInstance().glucoseReminderMinute > 0) {
			imageViewGlucoseReminder.setVisibility(View.VISIBLE);
			textViewEmlekeztetoGlucosePerc.setText(Preferences.getInstance().glucoseReminderTime);
		} else {
			imageViewGlucoseReminder.setVisibility(View.INVISIBLE);
			textViewEmlekeztetoGlucosePerc.setText("");
		}
		if (Preferences.getInstance().carbohydrateReminderMinute > 0) {
			imageViewCarbohydrateReminder.setVisibility(View.VISIBLE);
			textViewEmlekeztetoCarbohydratePerc.setText(Preferences.getInstance().carbohydrateReminderTime);
		} else {
			imageViewCarbohydrateReminder.setVisibility(View.INVISIBLE);
			textViewEmlekeztetoCarbohydratePerc.setText("");
		}
	}
}
