/*
 * Builds and drives the screen for recording a carbohydrate amount with a date, time and optional
 * comment, and for starting or cancelling short reminders. The chosen date and time live in static
 * fields of MainActivity, which this fragment reads when its view is built and writes whenever the
 * user picks a new value. Those same picks are also pushed to the date and time buttons of the
 * insulin and glucose screens, so all three forms show one shared moment. Reminder state is kept
 * in the Preferences singleton and started or stopped through ReminderItemShort, while
 * emlekeztetoVizsgalat redraws the three reminder icons from that stored state. mentes toggles the
 * OK button: edits enable it, and a finished save disables it.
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

import hu.e77.droid.enaplo.IFragmentRefresh;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItemShort;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Calendar;
import java.util.Date;

public class AddCarbohydrateFragment extends AddFragmentBase implements IFragmentRefresh {

    /**
     * Static so that the insulin and glucose screens can write the shared date and time into this
     * form's buttons. Each onCreateView reassigns them to the newest view.
     */
    public static Button buttonDateCarbohydrate;
    public static Button buttonTimeCarbohydrate;
    Button buttonAddEmlekeztetoCarbohydrate;

    Button buttonCarbohydrateOK, buttonCarbohydrateCancel;
    NumberPicker numberPickerCarbohydrate;
    TextView textViewComment;

    /**
     * Assigned in onAttach, which runs before onCreateView, where it supplies the support fragment
     * manager used by the Cancel button.
     */
    private FragmentActivity myContext;

    ImageView imageViewInsulinReminder;
    ImageView imageViewGlucoseReminder;
    ImageView imageViewCarbohydrateReminder;
    TextView textViewEmlekeztetoGlucosePerc;
    TextView textViewEmlekeztetoInsulinPerc;
    TextView textViewEmlekeztetoCarbohydratePerc;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    /**
     * Hold the delay chosen in the reminder dialog multiplied by 60, which is the value passed to
     * Fut and stored in Preferences.
     */
    private int glucoseEmlekeztetoPerc;
    private int insulinEmlekeztetoPerc;
    private int carbohydrateEmlekeztetoPerc;

    public AddCarbohydrateFragment() {
        super();
        Calendar curTime = Calendar.getInstance();
        // Calls initDates only when the shared minute differs from the current clock minute and
        // the user has not picked a value. A shared time that still matches the current minute, or
        // any value the user chose, is left as it is.
        if (!(MainActivity.selectedMinute == curTime.get(Calendar.MINUTE)) && !MainActivity.userPicked) {
            MainActivity.initDates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mostani adatok
        Calendar curTime = Calendar.getInstance();
        // A selectedYear of 0 is treated as "nothing stored", so the form falls back to today's
        // date.
        if (MainActivity.selectedYear != 0) {
            year = MainActivity.selectedYear;
            month = MainActivity.selectedMonth;
            day = MainActivity.selectedDay;
        } else {
            year = curTime.get(Calendar.YEAR);
            month = curTime.get(Calendar.MONTH);
            day = curTime.get(Calendar.DAY_OF_MONTH);
        }
        // The hour is checked the same way, so a stored hour of 0 also falls back to the current
        // hour and minute, even when the stored minute is not 0.
        if (MainActivity.selectedHour != 0) {
            hour = MainActivity.selectedHour;
            minute = MainActivity.selectedMinute;
        } else {
            hour = curTime.get(Calendar.HOUR_OF_DAY);
            minute = curTime.get(Calendar.MINUTE);
        }


        View view = inflater.inflate(R.layout.fragment_add_carbohydrate, container, false);
        mFragmentManager = myContext.getSupportFragmentManager();

        buttonDateCarbohydrate = (Button) view.findViewById(R.id.buttonDateCarbohydrate);
        buttonTimeCarbohydrate = (Button) view.findViewById(R.id.buttonTimeCarbohydrate);
        buttonCarbohydrateOK = (Button) view.findViewById(R.id.buttonCarbohydrateOK);
        buttonCarbohydrateCancel = (Button) view.findViewById(R.id.buttonCarbohydrateCancel);
        buttonAddEmlekeztetoCarbohydrate = (Button) view.findViewById(R.id.buttonAddEmlekeztetoCarbohydrate);

        imageViewGlucoseReminder = (ImageView) view.findViewById(R.id.imageViewGlucoseReminder);
        textViewEmlekeztetoGlucosePerc = (TextView) view.findViewById(R.id.textViewEmlekeztetoGlucosePerc);

        imageViewInsulinReminder = (ImageView) view.findViewById(R.id.imageViewInsulinReminder);
        textViewEmlekeztetoInsulinPerc = (TextView) view.findViewById(R.id.textViewEmlekeztetoInsulinPerc);

        imageViewCarbohydrateReminder = (ImageView) view.findViewById(R.id.imageViewCarbohydrateReminder);
        textViewEmlekeztetoCarbohydratePerc = (TextView) view.findViewById(R.id.textViewEmlekeztetoCarbohydratePerc);


        //Init Reminders
        emlekeztetoVizsgalat();

        buttonDateCarbohydrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked date goes both to this fragment's fields, which seed the next
                        // dialog, and to MainActivity, which save and refreshUI read.
                        AddCarbohydrateFragment.this.year = year;
                        AddCarbohydrateFragment.this.month = monthOfYear;
                        AddCarbohydrateFragment.this.day = dayOfMonth;
                        MainActivity.selectedYear = year;
                        MainActivity.selectedMonth = monthOfYear;
                        MainActivity.selectedDay = dayOfMonth;
                        MainActivity.dateAlreadySelectedCH = true;
                        MainActivity.userPicked = true;
                        Calendar selectedDate = Calendar.getInstance();
                        // The time part comes from the shared hour and minute, not from this
                        // fragment's own fields. Calendar.set leaves seconds and milliseconds at
                        // their current values, which the date-only format does not show.
                        selectedDate.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
                        Date d = selectedDate.getTime();
                        // Writes into the other screens' static buttons, so those fields must
                        // already point to views when a date is picked.
                        AddInsulinFragment.buttonDateInsulin.setText(DateTimeFormat.dateView.format(d));
                        AddGlucoseFragment.buttonDateGlucose.setText(DateTimeFormat.dateView.format(d));
                        refreshUI();
                    }
                }, year, month, day);
                // limit to not show dates from the future
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                // show does not block, so the next line enables the OK button as soon as the
                // dialog opens, even if the user then dismisses it without choosing a date.
                dialog.show();
                mentes(true);
            }
        });

        buttonTimeCarbohydrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteIn) {
                        // Same flow as the date picker, except that only the time text is copied
                        // to the insulin and glucose buttons. hourAlreadySelectedCH is set instead
                        // of dateAlreadySelectedCH.
                        AddCarbohydrateFragment.this.hour = hourOfDay;
                        AddCarbohydrateFragment.this.minute = minuteIn;
                        MainActivity.selectedHour = hourOfDay;
                        MainActivity.selectedMinute = minuteIn;
                        MainActivity.hourAlreadySelectedCH = true;
                        MainActivity.userPicked = true;
                        Calendar selectedDate = Calendar.getInstance();
                        selectedDate.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
                        Date d = selectedDate.getTime();
                        AddInsulinFragment.buttonTimeInsulin.setText(DateTimeFormat.timeView.format(d));
                        AddGlucoseFragment.buttonTimeGlucose.setText(DateTimeFormat.timeView.format(d));
                        refreshUI();
                    }
                }, hour, minute, android.text.format.DateFormat.is24HourFormat(v.getContext()));
                dialog.show();
                mentes(true);
            }
        });

        numberPickerCarbohydrate = (NumberPicker) view.findViewById(R.id.numberPickerCarbohydrate);
        // The range is 0 to 300 with a starting value of 30, so a freshly built form offers 30
        // before any input.
        numberPickerCarbohydrate.setMinValue(0);
        numberPickerCarbohydrate.setMaxValue(300);
        numberPickerCarbohydrate.setValue(30);
        numberPickerCarbohydrate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Any change in the amount re-enables saving, and setMinMax reapplies the same 0
                // to 300 bounds.
                mentes(true);
                setMinMax();
            }
        });
        numberPickerCarbohydrate.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Uses the default locale, so digits follow the device's number format.
                return String.format("%d", value);
            }
        });


        textViewComment = (TextView) view.findViewById(R.id.editTextAddCarbohydrateComment);
        // Only a click on the comment field re-enables saving. Typing is not observed here.
        textViewComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mentes(true);
            }
        });

        // reminder ids: insulin 2147483646, glucose 2147483645, carbohydrate 2147483644
        imageViewInsulinReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling a reminder hides its icon and clears its text, which is the same
                // state emlekeztetoVizsgalat shows for a stored value of 0. It then saves the
                // zeroed preference and stops the reminder with the matching ID.
                imageViewInsulinReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoInsulinPerc.setText("");
                Preferences.getInstance().insulinReminderMinute = 0;
                Preferences.getInstance().saveAll();
                ReminderItemShort.getInstance().Leallit(ReminderItemShort.insulinID);
            }
        });

        imageViewGlucoseReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewGlucoseReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoGlucosePerc.setText("");
                Preferences.getInstance().glucoseReminderMinute = 0;
                Preferences.getInstance().saveAll();
                ReminderItemShort.getInstance().Leallit(ReminderItemShort.glucoseID);
            }
        });

        imageViewCarbohydrateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewCarbohydrateReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoCarbohydratePerc.setText("");
                Preferences.getInstance().carbohydrateReminderMinute = 0;
                Preferences.getInstance().saveAll();
                ReminderItemShort.getInstance().Leallit(ReminderItemShort.carbohydrateID);
            }
        });

        buttonAddEmlekeztetoCarbohydrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {   //Dialog objektum létrehozása
                new ReminderDialogFragment();
                // show dialog to add reminder
                ReminderDialogFragment.showDialog(getActivity(),
                        new ReminderDialogFragment.ShortReminderListener() {
                            @Override
                            public void ShortReminderSelected(boolean glucose, boolean carbohydrate, boolean insulin, int minutesDelay) {
                                //Glucose emlékeztet? beállítása
                                if (glucose) {
                                    imageViewGlucoseReminder.setVisibility(View.VISIBLE);
                                    textViewEmlekeztetoGlucosePerc.setVisibility(View.VISIBLE);
                                    // The delay is multiplied by 60 before it is stored and passed
                                    // to Fut. For example, a delay of 15 gives 900.
                                    glucoseEmlekeztetoPerc = minutesDelay * 60;
                                    Preferences.getInstance().glucoseReminderMinute = glucoseEmlekeztetoPerc;
                                    ReminderItemShort.getInstance().Fut(ReminderItemShort.glucoseID, glucoseEmlekeztetoPerc);
                                    // The label text is read from Preferences after Fut has been
                                    // called, not computed here.
                                    textViewEmlekeztetoGlucosePerc.setText(Preferences.getInstance().glucoseReminderTime);
                                } else { //Insulin emlékeztető beállítása
                                    if (insulin) { //Insulin emlékeztet? eltárolása
                                        imageViewInsulinReminder.setVisibility(View.VISIBLE);
                                        textViewEmlekeztetoInsulinPerc.setVisibility(View.VISIBLE);
                                        insulinEmlekeztetoPerc = minutesDelay * 60;
                                        Preferences.getInstance().insulinReminderMinute = insulinEmlekeztetoPerc;
                                        ReminderItemShort.getInstance().Fut(ReminderItemShort.insulinID, insulinEmlekeztetoPerc);

                                        textViewEmlekeztetoInsulinPerc.setText(Preferences.getInstance().insulinReminderTime);
                                    } else {
                                        if (carbohydrate) {
                                            //Szénhidrát emlékeztet? beállítása
                                            imageViewCarbohydrateReminder.setVisibility(View.VISIBLE);
                                            textViewEmlekeztetoCarbohydratePerc.setVisibility(View.VISIBLE);
                                            carbohydrateEmlekeztetoPerc = minutesDelay * 60;
                                            Preferences.getInstance().carbohydrateReminderMinute = carbohydrateEmlekeztetoPerc;
                                            ReminderItemShort.getInstance().Fut(ReminderItemShort.carbohydrateID, carbohydrateEmlekeztetoPerc);

                                            textViewEmlekeztetoCarbohydratePerc.setText(Preferences.getInstance().carbohydrateReminderTime);
                                        }
                                    }
                                }
                                // Runs for every callback, including one where no branch matched.
                                // In that case nothing has changed and the stored values are
                                // written back unchanged.
                                Preferences.getInstance().saveAll();
                            }
                        });
            }
        });


        buttonCarbohydrateOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveData comes from AddFragmentBase. The keyboard is closed after it returns.
                saveData();
                closeKeyboard();
            }
        });

        buttonCarbohydrateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the form re-enables OK, swaps the container to the menu, and resets the
                // shared date so the next form starts from initDates. Clearing userPicked lets the
                // constructor reset the date again later.
                mentes(true);
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, new MenuFragment()).commit();
                MainActivity.initDates();
                MainActivity.userPicked = false;
                closeKeyboard();
            }
        });

        return view;
    }

    private void closeKeyboard() {
        try {
            // Every exception is caught and printed. For example, when getCurrentFocus returns
            // null, the resulting NullPointerException is logged and the keyboard stays as it is.
            InputMethodManager l_inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding is only attempted while an editor is accepting text.
            if (l_inputManager.isAcceptingText())
                l_inputManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void save() {
        Calendar selectedDate = Calendar.getInstance();
        // The timestamp is built from MainActivity's shared fields, not from this fragment's year,
        // month, day, hour and minute. It therefore reflects the latest pick from any of the three
        // screens.
        selectedDate.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);

        // id comes from AddFragmentBase and is passed through unchanged together with the picker
        // value and the comment text.
        SaveValues.saveCarbohydrate(id, selectedDate.getTime(), numberPickerCarbohydrate.getValue(), textViewComment.getText().toString());
        Toast.makeText(getActivity(), getResources().getString(R.string.successfully_recorded_the_carbohydrate_value), Toast.LENGTH_SHORT).show();
        // Disabling OK after a successful save stops the same entry from being submitted twice
        // until an edit re-enables it.
        mentes(false);
    }

    private void badDate() {
        // Shows a localized message saying that a future date cannot be saved.
        Toast.makeText(getActivity(), getResources().getString(R.string.future_date_can_not_be_saved), Toast.LENGTH_SHORT).show();
    }

    void setMinMax() {
        // Resets the picker bounds to the same 0 to 300 range set in onCreateView.
        numberPickerCarbohydrate.setMinValue(0);
        numberPickerCarbohydrate.setMaxValue(300);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on start makes the buttons show the shared date and time, which another
        // screen may have changed while this one was stopped.
        refreshUI();
    }

    void refreshUI() {
        Calendar selectedDate = Calendar.getInstance();
        // An unset shared date of all zeros would be formatted as whatever Calendar makes of year
        // 0, so this method relies on initDates or a pick having filled the fields.
        selectedDate.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
        Date d = selectedDate.getTime();
        buttonDateCarbohydrate.setText(DateTimeFormat.dateView.format(d));
        buttonTimeCarbohydrate.setText(DateTimeFormat.timeView.format(d));
    }

    @Override
    public void refresh() {
        // if visible then refresh reminder buttons
        if (isResumed())
            emlekeztetoVizsgalat();
    }

    private void mentes(boolean b) {
        // The enabled state and the background colour change together, so a grey button is always
        // a disabled one.
        buttonCarbohydrateOK.setEnabled(b);
        if (b) {
            buttonCarbohydrateOK.setBackgroundResource(R.color.buttondark);
        } else {
            buttonCarbohydrateOK.setBackgroundResource(R.color.gray);
        }
    }

    /**
     * Initialize reminder text items
     */
    private void emlekeztetoVizsgalat() {

        // Insulin reminder
        if (Preferences.getInstance().insulinReminderMinute > 0) {
            // A stored value above 0 means the reminder is active. For example, 900 shows the icon
            // and the stored time text, while 0 or less hides it. INVISIBLE keeps the icon's space
            // in the layout, so the text views do not shift.
            imageViewInsulinReminder.setVisibility(View.VISIBLE);
            textViewEmlekeztetoInsulinPerc.setText(Preferences.getInstance().insulinReminderTime);
        } else {
            imageViewInsulinReminder.setVisibility(View.INVISIBLE);
            textViewEmlekeztetoInsulinPerc.setText("");
        }

        // Glucose reminder
        if (Preferences.getInstance().glucoseReminderMinute > 0) {
            imageViewGlucoseReminder.setVisibility(View.VISIBLE);
            textViewEmlekeztetoGlucosePerc.setText(Preferences.getInstance().glucoseReminderTime);
        } else {
            imageViewGlucoseReminder.setVisibility(View.INVISIBLE);
            textViewEmlekeztetoGlucosePerc.setText("");
        }

        // Carbohydrate reminder
        if (Preferences.getInstance().carbohydrateReminderMinute > 0) {
            // Same rule as the insulin and glucose reminders above, applied to
            // carbohydrateReminderMinute and its own icon and label.
            imageViewCarbohydrateReminder.setVisibility(View.VISIBLE);
            textViewEmlekeztetoCarbohydratePerc.setText(Preferences.getInstance().carbohydrateReminderTime);
        } else {
            imageViewCarbohydrateReminder.setVisibility(View.INVISIBLE);
            textViewEmlekeztetoCarbohydratePerc.setText("");
        }
    }

}
