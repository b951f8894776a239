/*
 * Runs the screen for recording an insulin or medicine dose. The entry's date and time are read
 * from and written back to MainActivity's static selection fields. The medicine spinner is filled
 * from the PATIENTMEDICINES table, two number pickers build the dose in steps of 0.5, and buttons
 * set or clear short reminders. Opening a date or time dialog, rendering a picker value or
 * choosing a medicine enables the OK button through mentes(true), and a successful save disables
 * it again through mentes(false). Reminder state lives in Preferences and in ReminderItemShort,
 * keyed by Integer.MAX_VALUE-1, -2 and -3 for insulin, glucose and carbohydrate.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import hu.e77.droid.enaplo.IFragmentRefresh;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItemShort;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddInsulinFragment extends AddFragmentBase implements IFragmentRefresh, AdapterView.OnItemSelectedListener {

    /**
     * One shared Preferences instance: onItemSelected writes the chosen medicine id and name here,
     * and save reads the id back.
     */
    final Preferences preferences = Preferences.getInstance();
    private OnFragmentInteractionListener mListener;
    Button buttonCancelInsulin,buttonAddEmlekeztetoInsulin;
    FragmentTransaction mFragmentTransaction;
    FragmentManager mFragmentManager;

    private FragmentActivity myContext;
    /**
     * Seconds from the last reminder dialog choice (reminderMinute*60), kept per reminder kind.
     */
    private int glucoseEmlekeztetoPerc;
    private int insulinEmlekeztetoPerc;
    private int carbohydrateEmlekeztetoPerc;
    NumberPicker  numberPickerMajorInsulin, numberPickerMinorInsulin;
    TextView textViewEmlekeztetoGlucosePerc, textViewEmlekeztetoCarbohydratePerc,textViewEmlekeztetoInsulinPerc;
    ImageView imageViewGlucoseReminder,imageViewCarbohydrateReminder, imageViewInsulinReminder;
    Spinner spinnerSelectedInsulin;
    /**
     * Public and static, so other classes can reach these buttons without a fragment reference;
     * each onCreateView overwrites them with the newest view's buttons.
     */
    public static Button buttonAddInsulinOK,buttonDateInsulin, buttonTimeInsulin;
    /**
     * Built from spinnerDataMap.values() and used as the spinner's item list, so position i here
     * is the i-th entry of that map's iteration order.
     */
    String spinnerArray[];
    /**
     * Maps used_medicine_id to medicine name; getMapKey turns a spinner position back into an id
     * by walking this same map, so it must not change between loading and selection.
     */
    Map<Integer, String> spinnerDataMap = new HashMap<>();


    /**
     * Resets MainActivity's shared date selection to now when its stored minute differs from the
     * current minute, unless the user has already picked a date or time.
     */
    public AddInsulinFragment() {

        Calendar calendar = Calendar.getInstance();
        if (MainActivity.selectedMinute!=calendar.get(Calendar.MINUTE) && !MainActivity.userPicked ) {
            MainActivity.initDates();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Kept because onCreateView needs the support FragmentManager and save shows its message
        // box on this context.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Calendar calendar = Calendar.getInstance(); 
        
         // A selectedYear of 0 means nothing is stored yet, so today's date is used instead.
         if (MainActivity.selectedYear!=0){
            year = MainActivity.selectedYear;
            month = MainActivity.selectedMonth;
            day = MainActivity.selectedDay;}
        else {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Likewise, a selectedHour of 0 takes the current hour and minute.
        if (MainActivity.selectedHour!=0){
            hour = MainActivity.selectedHour;
            minute = MainActivity.selectedMinute;
            }
        else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        View myFragmentView = inflater.inflate(R.layout.fragment_add_insulin, container, false);

        mFragmentManager = myContext.getSupportFragmentManager();
        spinnerSelectedInsulin = (Spinner) myFragmentView.findViewById(R.id.spinnerSelectedInsulin);
        spinnerSelectedInsulin.setOnItemSelectedListener(this);
        // Must run after the listener is set, because installing the adapter leads to an
        // onItemSelected call for the first medicine.
        loadSpinnerData();

        buttonDateInsulin = (Button) myFragmentView.findViewById(R.id.buttonDateInsulin);
        buttonTimeInsulin = (Button) myFragmentView.findViewById(R.id.buttonTimeInsulin);

        buttonAddInsulinOK = (Button) myFragmentView.findViewById(R.id.buttonAddInsulinOK);
        buttonCancelInsulin = (Button) myFragmentView.findViewById(R.id.buttonAddInsulinCancel);
        buttonAddEmlekeztetoInsulin = (Button) myFragmentView.findViewById(R.id.buttonAddEmlekeztetoInsulin);
        imageViewGlucoseReminder = (ImageView) myFragmentView.findViewById(R.id.imageViewGlucoseReminder);
        textViewEmlekeztetoGlucosePerc = (TextView) myFragmentView.findViewById(R.id.textViewEmlekeztetoGlucosePerc);
        imageViewInsulinReminder = (ImageView) myFragmentView.findViewById(R.id.imageViewInsulinReminder);
        textViewEmlekeztetoInsulinPerc = (TextView) myFragmentView.findViewById(R.id.textViewEmlekeztetoInsulinPerc);
        imageViewCarbohydrateReminder = (ImageView) myFragmentView.findViewById(R.id.imageViewCarbohydrateReminder);
        textViewEmlekeztetoCarbohydratePerc = (TextView) myFragmentView.findViewById(R.id.textViewEmlekeztetoCarbohydratePerc);
        // Shows the three reminder icons and texts from the values saved in Preferences.
        emlekeztetoVizsgalat();



        buttonDateInsulin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(v.getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int
                                    year, int monthOfYear, int dayOfMonth) {
                                // Both this fragment's fields and MainActivity's static fields are
                                // updated, so save, refreshUI and the carbohydrate screen all see
                                // the new date.
                                AddInsulinFragment.this.year = year;
                                AddInsulinFragment.this.month = monthOfYear;
                                AddInsulinFragment.this.day = dayOfMonth;

                                MainActivity.selectedYear = year;
                                MainActivity.selectedMonth = monthOfYear;
                                MainActivity.selectedDay = dayOfMonth;
                                MainActivity.dateAlreadySelectedInsulin = true;
                                MainActivity.userPicked = true;

                                Calendar calendar = Calendar.getInstance();
                                // Combines the new date with the shared hour and minute;
                                // Calendar.set leaves seconds and milliseconds at the current
                                // time.
                                calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
                                Date date = calendar.getTime();
                                // Keeps the carbohydrate screen's static date button in step with
                                // the shared selection.
                                AddCarbohydrateFragment.buttonDateCarbohydrate.setText(DateTimeFormat.dateView.format(date));

                                refreshUI();
                            }
                        }, year, month, day);


                // Blocks days after today in the picker, so a future date cannot be chosen here.
                dpd.getDatePicker().setMaxDate(System.currentTimeMillis());

                    dpd.show();
                // Runs right after the dialog opens, before the user picks anything, so OK is
                // enabled even if the dialog is cancelled.
                mentes(true);
                }
        });

        buttonTimeInsulin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog tpd = new TimePickerDialog(v.getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int
                                    hour, int minute) {
                                AddInsulinFragment.this.hour = hour;
                                AddInsulinFragment.this.minute = minute;

                                // Shared hour and minute feed save, refreshUI and the carbohydrate
                                // time button below.
                                MainActivity.selectedHour = hour;
                                MainActivity.selectedMinute = minute;
                                MainActivity.hourAlreadySelectedInsulin = true;
                                MainActivity.userPicked = true;

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
                                Date date = calendar.getTime();
                                AddCarbohydrateFragment.buttonTimeCarbohydrate.setText(DateTimeFormat.timeView.format(date));

                                refreshUI();
                            }
                        }, hour, minute, DateFormat.is24HourFormat(v.getContext()));


                    tpd.show();
                mentes(true);
                }
        });


        numberPickerMajorInsulin = (NumberPicker) myFragmentView.findViewById(R.id.numberPickerMajorInsulin);
        numberPickerMinorInsulin = (NumberPicker) myFragmentView.findViewById(R.id.numberPickerMinorInsulin);

// Numberpickerhez beallitjuk a minimum es maximum erteket
        numberPickerMajorInsulin.setMinValue(0);
        // The major picker holds whole units from 0 to 99 and starts at 2.
        numberPickerMajorInsulin.setMaxValue(99);
        numberPickerMajorInsulin.setValue(2);

        
// Numberpickerhez beallitjuk a minimum es maximum erteket
        numberPickerMinorInsulin.setMinValue(0);
        // The minor picker holds raw values 0 to 9, but only whether each value is even or odd
        // matters: see the formatter and save.
        numberPickerMinorInsulin.setMaxValue(9);
        numberPickerMinorInsulin.setValue(0);


        numberPickerMajorInsulin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Formatting happens whenever the picker draws a value, so this also enables the
                // OK button.
                mentes(true);
                return String.format("%d", value);


            }
        });



        numberPickerMinorInsulin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                mentes(true);
                // Displays only 0 or 5: raw 0, 2, 4, 6, 8 show "0", and raw 1, 3, 5, 7, 9 show
                // "5". For example, raw 7 gives 7%2=1, shown as "5".
                value = value%2;

                return String.format("%d", value*5);


            }

        });

        // Clearing the insulin reminder hides its icon, zeroes the stored minutes, saves
        // Preferences and passes ReminderItemShort the same id (MAX_VALUE-1) that Fut used when it
        // was set.
        imageViewInsulinReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewInsulinReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoInsulinPerc.setText("");
                Preferences.getInstance().insulinReminderMinute = 0;
                Preferences.getInstance().saveAll();

                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-1);

            }
        });


        // Same clearing for the glucose reminder, with id MAX_VALUE-2.
        imageViewGlucoseReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewGlucoseReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoGlucosePerc.setText("");
                Preferences.getInstance().glucoseReminderMinute = 0;
                Preferences.getInstance().saveAll();

                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-2);

            }
        });

        // Same clearing for the carbohydrate reminder, with id MAX_VALUE-3.
        imageViewCarbohydrateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                imageViewCarbohydrateReminder.setVisibility(View.INVISIBLE);
                textViewEmlekeztetoCarbohydratePerc.setText("");
                Preferences.getInstance().carbohydrateReminderMinute = 0;
                Preferences.getInstance().saveAll();

                ReminderItemShort.getInstance().Leallit(Integer.MAX_VALUE-3);

            }
        });


        buttonAddEmlekeztetoInsulin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ReminderDialogFragment dialog = new ReminderDialogFragment();
                dialog.showDialog(AddInsulinFragment.this.getActivity(), new ReminderDialogFragment.ShortReminderListener() {
                    @Override
                    public void ShortReminderSelected(boolean GlucoseChecked, boolean CarbohydrateChecked, boolean InsulinChecked, int reminderMinute) {

                        // Only the first checked kind, in the order glucose, insulin,
                        // carbohydrate, is set up; any other checked boxes are ignored in this
                        // call.
                        if (GlucoseChecked) {
                            imageViewGlucoseReminder.setVisibility(View.VISIBLE);
                            textViewEmlekeztetoGlucosePerc.setVisibility(View.VISIBLE);
                            // Converts the dialog's value by multiplying by 60; for example 15
                            // gives 900, which is stored in Preferences and passed to Fut with the
                            // glucose id.
                            glucoseEmlekeztetoPerc = reminderMinute*60;
                            Preferences.getInstance().glucoseReminderMinute = glucoseEmlekeztetoPerc;

                            ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE-2,glucoseEmlekeztetoPerc);

                            // The displayed time comes from Preferences.glucoseReminderTime, which
                            // is not set in this method.
                            textViewEmlekeztetoGlucosePerc.setText(Preferences.getInstance().glucoseReminderTime);

                        }
                        else if (InsulinChecked) {
                            imageViewInsulinReminder.setVisibility(View.VISIBLE);
                            textViewEmlekeztetoInsulinPerc.setVisibility(View.VISIBLE);
                            insulinEmlekeztetoPerc = reminderMinute*60;
                            Preferences.getInstance().insulinReminderMinute = insulinEmlekeztetoPerc;
                            ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE-1,insulinEmlekeztetoPerc);


                            textViewEmlekeztetoInsulinPerc.setText(Preferences.getInstance().insulinReminderTime);

                        }
                        else if (CarbohydrateChecked) {
                            imageViewCarbohydrateReminder.setVisibility(View.VISIBLE);
                            textViewEmlekeztetoCarbohydratePerc.setVisibility(View.VISIBLE);
                            carbohydrateEmlekeztetoPerc = reminderMinute*60;
                            Preferences.getInstance().carbohydrateReminderMinute = carbohydrateEmlekeztetoPerc;

                            ReminderItemShort.getInstance().Fut(Integer.MAX_VALUE-3,carbohydrateEmlekeztetoPerc);


                            textViewEmlekeztetoCarbohydratePerc.setText(Preferences.getInstance().carbohydrateReminderTime);

                        }

                        // Saves Preferences even when no box was checked.
                        Preferences.getInstance().saveAll();
                    }
                });
            }
        });

        buttonAddInsulinOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty spinner means no medicines are stored, so a message box is shown
                // instead of saving.
                if(spinnerSelectedInsulin.getCount()==0){
                    MessageBox.show(getContext(),"Nincs inzulin/gyógyszer megadva!\nA használt készítményeket a Terápia menüpontban lehet megadni");
                }
                else {saveData();
                    closeKeyboard();}
            }
        });

        buttonCancelInsulin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables OK, leaves for MenuFragment, and resets the shared date selection so
                // the next entry starts from the current time.
                buttonAddInsulinOK.setEnabled(true);

                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView, new MenuFragment()).commit();

                MainActivity.initDates();
                MainActivity.userPicked = false;
                closeKeyboard();


            }
        });


        numberPickerMajorInsulin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()

        {
            @Override
            public void onValueChange (NumberPicker picker,int oldVal, int newVal){

            // Each change of either picker reapplies the minor picker's range through setMinMax.
            setMinMax();
        }


        });


        numberPickerMinorInsulin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()

                                                           {
                                                               @Override
                                                               public void onValueChange (NumberPicker picker,int oldVal, int newVal){

                                                                   setMinMax();
                                                               }
                                                           }

        );



        return myFragmentView;
    }

    /**
     * Reads all non-deleted rows of PATIENTMEDICINES (the LIKE pattern has nothing between its
     * wildcards) into spinnerDataMap and shows them in the spinner.
     */
    private void loadSpinnerData() {

        spinnerDataMap= new HashMap<>();
        DataBaseManager dbm = DataBaseManager.getInstance();
        // Opens the shared DataBaseManager before the query runs.
        dbm.open();

            String keyword = "%" + "" + "%";

            String selectQuery = "SELECT _id, used_medicine_id, name " +
                    "FROM PATIENTMEDICINES " +
                    "WHERE name LIKE " + "\'" + keyword + "\'" + " AND deleted = 0 ORDER BY name";

            // Any exception during the query or the loop is swallowed, so the spinner gets
            // whatever rows were read before it, possibly none.
            try {
                Cursor c = dbm.query(selectQuery);
                c.moveToFirst();

                int used_medicine_id = 0;
                String used_medicine_name = "";


                for (int i = 0; i < c.getCount(); i++) {
                    for (int j = 0; j < c.getColumnNames().length; j++) {
                        // Column 1 is used_medicine_id and column 2 is the name; the inner loop
                        // rereads the same two columns of the current row on each pass.
                        used_medicine_id = c.getInt(1);
                        used_medicine_name = c.getString(2);
                    }

                    // A repeated used_medicine_id overwrites the earlier name, so each id shows
                    // once in the spinner.
                    spinnerDataMap.put(used_medicine_id, used_medicine_name);
                    c.moveToNext();
                }

                c.close();
            } catch (Exception ex) {

            }

        // The spinner's order follows the HashMap's iteration order, not the query's ORDER BY
        // name.
        spinnerArray = spinnerDataMap.values().toArray(new String[spinnerDataMap.size()]);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectedInsulin.setAdapter(adapter);

    }
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

        // Turns the selected position into a medicine id by walking spinnerDataMap in the same
        // order that built spinnerArray.
        int used_medicine = getMapKey(spinnerSelectedInsulin.getSelectedItemPosition());
        String used_medicine_name = spinnerSelectedInsulin.getSelectedItem().toString();
        preferences.usedMedicineTTT = used_medicine;
        preferences.usedMedicineName = used_medicine_name;
        // Saving right away lets save read the chosen id from Preferences.
        preferences.saveAll(true);
        mentes(true);

        }



    /**
     * Returns the key of the position-th entry in spinnerDataMap's iteration order; for example,
     * position 2 returns the third entry's id. A position at or beyond the map's size leaves the
     * result null.
     */
    private Integer getMapKey(int position) {
        Integer GetResult = null;

        int itemPosition = 0;
        for (Map.Entry<Integer, String> entry : spinnerDataMap.entrySet())
        {
            if (position == itemPosition)
            {
                GetResult = entry.getKey();
            }
            itemPosition++;
        }
        return GetResult;
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    private  void closeKeyboard(){
        // Hides the soft keyboard only when the input method is taking text. Any exception, such
        // as when no view has focus, is printed and ignored.
        try {if (((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText())
        {((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);}}
        catch (Exception e) {e.printStackTrace();}

    }


    @Override
    public void save() {
        if (preferences.usedMedicineTTT  == 0) {
            MessageBox.show(myContext, getResources().getString(R.string.choose_an_insulin));
        } else {
           Calendar calendar = Calendar.getInstance();
            calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
            // The dose is (major*10 + minor%2*5)/10 as a float. For example, major 2 and minor 3
            // give (20+5)/10 = 2.5, and major 99 with minor 0 gives 99.0. The date comes from
            // MainActivity's static fields, not this fragment's own.
            SaveValues.saveInsulin(id, calendar.getTime(), (float) (numberPickerMajorInsulin.getValue() *10 + numberPickerMinorInsulin.getValue()%2*5)/10,preferences.usedMedicineTTT);
            Toast.makeText(getActivity(), getResources().getString(R.string.successfully_recorded_the_insulin_value), Toast.LENGTH_SHORT).show();
            // Disables OK after recording, until another picker, dialog or spinner action enables
            // it again.
            mentes(false);
        }
    }

    private void badDate() {
        Toast.makeText(getActivity(), getResources().getString(R.string.future_date_can_not_be_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Enables or disables the OK button and gives it a matching dark or gray background.
     */
    private void mentes(boolean mentes) {
        buttonAddInsulinOK.setEnabled(mentes);
        if(mentes){buttonAddInsulinOK.setBackgroundResource(R.color.buttondark);}
        else {buttonAddInsulinOK.setBackgroundResource(R.color.gray);}

    }

    /**
     * Syncs each reminder icon and text with Preferences: a stored minute value above 0 shows the
     * icon and the saved time text, while 0 hides the icon and blanks the text.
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
    /**
     * Forwards the Uri to the host only when the host implements OnFragmentInteractionListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mListener null, so onButtonPressed does
        // nothing for them.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void refresh() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
        Date date = calendar.getTime();
        buttonDateInsulin.setText(DateTimeFormat.dateView.format(date));
        buttonTimeInsulin.setText(DateTimeFormat.timeView.format(date));
        if (isResumed()) emlekeztetoVizsgalat();
    }


    /**
     * Sets the minor picker's range from the major value: at 99 the minor picker is held at 0, so
     * the largest dose is 99.0, and any other value in range allows 0 to 9. Values outside 0 to 99
     * hide the minor picker.
     */
    void setMinMax() {
        if (numberPickerMajorInsulin.getValue() < 0) {
            numberPickerMinorInsulin.setVisibility(View.INVISIBLE);

        } else if (numberPickerMajorInsulin.getValue() > 99) {
            numberPickerMinorInsulin.setVisibility(View.INVISIBLE);

        } else {
            numberPickerMinorInsulin.setVisibility(View.VISIBLE);
            if (numberPickerMajorInsulin.getValue() == 0) {
                    numberPickerMinorInsulin.setMinValue(0);
                    numberPickerMinorInsulin.setMaxValue(9);
            } else if (numberPickerMajorInsulin.getValue() == 99) {

                numberPickerMinorInsulin.setMinValue(0);
                numberPickerMinorInsulin.setMaxValue(0);

            } else {
                numberPickerMinorInsulin.setMinValue(0);
                numberPickerMinorInsulin.setMaxValue(9);
            }
        }
    }
    @Override
    public void onStart(){
        super.onStart();

        // Shows the shared date and time each time the fragment starts, since another screen may
        // have changed them.
        refreshUI();
    }

    /**
     * Formats MainActivity's shared date and time into the two buttons. Unlike refresh, it leaves
     * the reminder views alone.
     */
    void refreshUI(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(MainActivity.selectedYear, MainActivity.selectedMonth, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
        Date date = calendar.getTime();
        buttonDateInsulin.setText(DateTimeFormat.dateView.format(date));
        buttonTimeInsulin.setText(DateTimeFormat.timeView.format(date));


    }
    /**
     * Lets the hosting activity receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri it received.
         */
        void onFragmentInteraction(Uri uri);
    }

}
