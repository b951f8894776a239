/*
 * Builds a form for recording a daily comment: twelve toggle icons in two rows of six, a free-text
 * note, and date and time buttons. The chosen date and time live in static MainActivity fields;
 * the pickers write there, update AddSportFragment's buttons and redraw this form through
 * refreshUI. Saving goes through saveData in the base class, which calls save() only for a time
 * not in the future; save() passes the checked toggles as 1-based numbers, with the note, to
 * SaveValues.saveDailyInfo. Toggling, tapping the note or opening a picker re-enables the save
 * button; a successful save greys it out.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ToggleCommentIconButton;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.utils.Array;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AddCommentFragment extends AddFragmentBase {
    /**
     * Free-text note, read from the EditText in save() and stored together with the checked
     * toggles.
     */
    String egyebMegjegyzes;
    EditText editTextCommentMegjegyzes;
    /**
     * Public and static, so the reference is replaced each time onCreateView runs; its text is
     * written by refreshUI.
     */
    public static Button btnCommentDate;
    public static Button btnCommentTime;
    /**
     * Save button; mentes switches both its enabled state and its background colour.
     */
    Button btnCommentMentes;
    Button btnCommentMegse;
    TextView[] textViewElsoSorSzoveg;
    TextView[] textViewMasodikSorSzoveg;
    /**
     * Twelve captions loaded in onCreateView. Half its length gives the six columns of each row,
     * and its order matches the two icon arrays, so index k in all three belongs to the same item.
     */
    String[] megjegyzesek;

    // Fragment
    FragmentManager mFragmentManager;
    /**
     * Set in onAttach; onCreateView needs it to get the support FragmentManager that the cancel
     * button uses.
     */
    private FragmentActivity myContext;
    FragmentTransaction mFragmentTransaction;

    /**
     * Passed to setImageOn, while megjegyzesekIkonokOff goes to setImageOff; both arrays must keep
     * the length and order of megjegyzesek.
     */
    int[] megjegyzesekIkonokOn = {R.drawable.hypo_sense_k,
            R.drawable.not_hypo_sense_k,
            R.drawable.go_to_bed_k,
            R.drawable.missed_meal_k,
            R.drawable.party_k,
            R.drawable.alcohol_k,
            R.drawable.stress_k,
            R.drawable.tiredness_k,
            R.drawable.disease_k,
            R.drawable.allergy_k,
            R.drawable.menstruation_k,
            R.drawable.headache_k};
    int[] megjegyzesekIkonokOff = {R.drawable.hypo_sense,
            R.drawable.not_hypo_sense,
            R.drawable.go_to_bed,
            R.drawable.missed_meal,
            R.drawable.party,
            R.drawable.alcohol,
            R.drawable.stress,
            R.drawable.tiredness,
            R.drawable.disease,
            R.drawable.allergy,
            R.drawable.menstruation,
            R.drawable.headache};

    /**
     * First-row toggles hold items 0 to 5 and the second-row array holds items 6 to 11, so
     * second-row index i is item i + 6.
     */
    ToggleCommentIconButton[] toggleCommentIconButtonElsoSor;
    ToggleCommentIconButton[] toggleCommentIconButtonMasodikSor;


    /**
     * Calls MainActivity.initDates only when the stored minute no longer equals the clock's minute
     * and the user has not picked a date or time; a picked value is kept however old it is.
     */
    public AddCommentFragment() {
        Calendar cal = Calendar.getInstance();
        if ((MainActivity.selectedMinute != cal.get(Calendar.MINUTE))
                && !MainActivity.userPicked) {
            MainActivity.initDates();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity is not a FragmentActivity.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_comment, container, false);

        Calendar c = Calendar.getInstance();

        // The local fields only give the pickers their starting values; a stored year of 0 counts
        // as no selection, so today's date is used.
        if (MainActivity.selectedYear != 0) {
            year = MainActivity.selectedYear;
            month = MainActivity.selectedMonth;
            day = MainActivity.selectedDay;
        } else {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // A stored hour of 0 also counts as unset, so a selected hour of 0 is replaced, together
        // with its minute, by the current hour and minute.
        if (MainActivity.selectedHour != 0) {
            hour = MainActivity.selectedHour;
            minute = MainActivity.selectedMinute;
        } else {
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        megjegyzesek = new String[]{getResources().getString(R.string.hypo_sense),
                getResources().getString(R.string.not_hypo_sense),
                getResources().getString(R.string.go_to_bed),
                getResources().getString(R.string.missed_meal),
                getResources().getString(R.string.party),
                getResources().getString(R.string.alcohol),
                getResources().getString(R.string.stress),
                getResources().getString(R.string.tiredness),
                getResources().getString(R.string.disease),
                getResources().getString(R.string.allergy),
                getResources().getString(R.string.menstruation),
                getResources().getString(R.string.headache)};

        // Each row gets half of the items: 12 / 2 = 6 slots per array.
        toggleCommentIconButtonElsoSor = new ToggleCommentIconButton[megjegyzesek.length / 2];
        textViewElsoSorSzoveg = new TextView[megjegyzesek.length / 2];

        toggleCommentIconButtonMasodikSor = new ToggleCommentIconButton[megjegyzesek.length / 2];
        textViewMasodikSorSzoveg = new TextView[megjegyzesek.length / 2];

        mFragmentManager = myContext.getSupportFragmentManager();

        // Pixels per dp; every size below is a dp value times this factor, e.g. 80 dp at density
        // 2.0 gives a 160 px toggle.
        float scale = getResources().getDisplayMetrics().density;

        btnCommentDate = (Button) view.findViewById(R.id.buttonDateComment);
        btnCommentTime = (Button) view.findViewById(R.id.buttonTimeComment);
        btnCommentMentes = (Button) view.findViewById(R.id.buttonAddCommentOK);
        btnCommentMegse = (Button) view.findViewById(R.id.buttonAddCommentCancel);
        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollViewAddComment);
        scrollView.setScrollbarFadingEnabled(false);

        LinearLayout layoutElso = (LinearLayout) view.findViewById(R.id.linearLayoutElsoSor);
        LinearLayout layoutMasodik = (LinearLayout) view.findViewById(R.id.linearLayoutMasodikSor);
        // Each pass builds one column in each row: the first row gets item i and the second row
        // item i + 6, so i = 2 places items 2 and 8, tagged commentIcon2 and commentIcon8.
        for (int i = 0; i < megjegyzesek.length / 2; i++) {
            // The toggle is 80 dp square with 10 dp side margins; the caption is 90 by 35 dp with
            // 5 dp side margins.
            LinearLayout.LayoutParams lpToggleCommentIcon = new LinearLayout.LayoutParams((int) (80 * scale), (int) (80 * scale));
            lpToggleCommentIcon.setMargins((int) (10 * scale), 0, (int) (10 * scale), 0);
            LinearLayout.LayoutParams lpCommentText = new LinearLayout.LayoutParams((int) (90 * scale), (int) (35 * scale));
            lpCommentText.setMargins((int) (5 * scale), 0, (int) (5 * scale), 0);

            // Vertical column holding the toggle above its caption; it is added to layoutElso only
            // after both children are in it.
            LinearLayout layoutElsoSor = new LinearLayout(getContext());
            layoutElsoSor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutElsoSor.setOrientation(LinearLayout.VERTICAL);

            layoutElsoSor.setPadding(0, 0, 0, 0);
            toggleCommentIconButtonElsoSor[i] = new ToggleCommentIconButton(getContext());
            toggleCommentIconButtonElsoSor[i].setImageOff(megjegyzesekIkonokOff[i]);
            toggleCommentIconButtonElsoSor[i].setImageOn(megjegyzesekIkonokOn[i]);

            toggleCommentIconButtonElsoSor[i].setLayoutParams(lpToggleCommentIcon);
            toggleCommentIconButtonElsoSor[i].setTag("commentIcon" + i);
            toggleCommentIconButtonElsoSor[i].setChecked(false);
            toggleCommentIconButtonElsoSor[i].setGravity(Gravity.CENTER);
            // A szöveges kiiratás kikapcsolása:
            toggleCommentIconButtonElsoSor[i].setText("");
            toggleCommentIconButtonElsoSor[i].setTextOn("");
            toggleCommentIconButtonElsoSor[i].setTextOff("");

            layoutElsoSor.addView(toggleCommentIconButtonElsoSor[i]);
            textViewElsoSorSzoveg[i] = new TextView(getContext());
            textViewElsoSorSzoveg[i].setText(megjegyzesek[i]);
            textViewElsoSorSzoveg[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textViewElsoSorSzoveg[i].setTag("commentText" + i);
            textViewElsoSorSzoveg[i].setGravity(Gravity.CENTER);

            textViewElsoSorSzoveg[i].setLayoutParams(lpCommentText);
            layoutElsoSor.addView(textViewElsoSorSzoveg[i]);
            layoutElso.addView(layoutElsoSor);

            LinearLayout layoutMasodikSor = new LinearLayout(getContext());
            layoutMasodikSor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutMasodikSor.setOrientation(LinearLayout.VERTICAL);

            layoutMasodikSor.setPadding(0, 0, 0, 0);
            toggleCommentIconButtonMasodikSor[i] = new ToggleCommentIconButton(getContext());
            // The offset i + 6 picks the icon pair and, further down, the caption of items 6 to
            // 11.
            toggleCommentIconButtonMasodikSor[i].setImageOff(megjegyzesekIkonokOff[i + megjegyzesek.length / 2]);
            toggleCommentIconButtonMasodikSor[i].setImageOn(megjegyzesekIkonokOn[i + megjegyzesek.length / 2]);
            toggleCommentIconButtonMasodikSor[i].setLayoutParams(lpToggleCommentIcon);
            toggleCommentIconButtonMasodikSor[i].setTag("commentIcon" + (i + megjegyzesek.length / 2));
            toggleCommentIconButtonMasodikSor[i].setChecked(false);
            toggleCommentIconButtonMasodikSor[i].setGravity(Gravity.CENTER);
            // A szöveges kiiratás kikapcsolása:
            toggleCommentIconButtonMasodikSor[i].setText("");
            toggleCommentIconButtonMasodikSor[i].setTextOn("");
            toggleCommentIconButtonMasodikSor[i].setTextOff("");

            layoutMasodikSor.addView(toggleCommentIconButtonMasodikSor[i]);

            // Any change, checking or unchecking, re-enables the save button, including after a
            // successful save has disabled it.
            toggleCommentIconButtonElsoSor[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mentes(true);
                }
            });

            toggleCommentIconButtonMasodikSor[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mentes(true);
                }
            });

            textViewMasodikSorSzoveg[i] = new TextView(getContext());
            textViewMasodikSorSzoveg[i].setText(megjegyzesek[i + megjegyzesek.length / 2]);
            textViewMasodikSorSzoveg[i].setTag("commentText" + (i + megjegyzesek.length / 2));
            textViewMasodikSorSzoveg[i].setLayoutParams(lpCommentText);
            textViewMasodikSorSzoveg[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textViewMasodikSorSzoveg[i].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textViewMasodikSorSzoveg[i].setLayoutParams(new LinearLayout.LayoutParams((int) (90 * scale), (int) (35 * scale)));
            layoutMasodikSor.addView(textViewMasodikSorSzoveg[i]);
            layoutMasodik.addView(layoutMasodikSor);
        }
        editTextCommentMegjegyzes = (EditText) view.findViewById(R.id.editTextCommentMegjegyzes);

        // Clicking the note field re-enables the save button, so an edited note can be saved
        // again.
        editTextCommentMegjegyzes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mentes(true);
            }
        });

        btnCommentDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The dialog starts at the local year, month and day; the month is 0-based, as in
                // Calendar.
                DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                AddCommentFragment.this.year = year;
                                AddCommentFragment.this.month = monthOfYear;
                                AddCommentFragment.this.day = dayOfMonth;
                                // The shared fields are written too, because refreshUI, saveData
                                // and save() read only MainActivity's fields, never the local
                                // ones.
                                MainActivity.selectedYear = year;
                                MainActivity.selectedMonth = monthOfYear;
                                MainActivity.selectedDay = dayOfMonth;
                                // Ha megadta a dátumot a sport fragmentből is, akkor az is frissül:
                                MainActivity.dateAlreadySelectedComment = true;
                                // With userPicked set, the constructor of a later instance no
                                // longer calls initDates.
                                MainActivity.userPicked = true;

                                Calendar cal = Calendar.getInstance();

                                cal.set(MainActivity.selectedYear,
                                        MainActivity.selectedMonth,
                                        MainActivity.selectedDay,
                                        MainActivity.selectedHour,
                                        MainActivity.selectedMinute);
                                Date date = cal.getTime();
                                // Writes straight into AddSportFragment's static date button, so
                                // that screen shows the new date without rebuilding.
                                AddSportFragment.buttonDateSport.setText(DateTimeFormat.dateView.format(date));

                                refreshUI();
                            }
                        }, year, month, day);

                // Days after today cannot be picked, but a later time on today still can; saveData
                // then rejects it.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
                // Runs as soon as the dialog opens, before any date is chosen, so dismissing the
                // dialog still leaves saving enabled.
                mentes(true);
            }
        });

        btnCommentTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog tpd = new TimePickerDialog(v.getContext(),
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfDay) {
                                AddCommentFragment.this.hour = hourOfDay;
                                AddCommentFragment.this.minute = minuteOfDay;
                                MainActivity.selectedHour = hourOfDay;
                                MainActivity.selectedMinute = minuteOfDay;
                                // Ha megadta a dátumot a sport fragmentből is, akkor az is frissül:
                                MainActivity.hourAlreadySelectedComment = true;
                                MainActivity.userPicked = true;

                                Calendar cal = Calendar.getInstance();

                                cal.set(MainActivity.selectedYear,
                                        MainActivity.selectedMonth,
                                        MainActivity.selectedDay,
                                        MainActivity.selectedHour,
                                        MainActivity.selectedMinute);
                                Date date = cal.getTime();
                                AddSportFragment.buttonTimeSport.setText(DateTimeFormat.timeView.format(date));

                                refreshUI();
                            }
                        }, hour, minute, DateFormat.is24HourFormat(v.getContext()));
                tpd.show();
                mentes(true);
            }
        });

        btnCommentMentes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // saveData checks the date first and calls save() only when it is not in the
                // future; the keyboard is closed either way.
                saveData();
                closeKeyboard();
            }
        });

        btnCommentMegse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces this screen with the menu in R.id.containerView, then resets the shared
                // date and clears userPicked, so a later instance starts from what initDates sets
                // instead of this pick.
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.containerView,
                        new MenuFragment()).commit();

                // A dátum és idő beállításait újra beállítjuk, ha kimentünk.
                MainActivity.initDates();
                MainActivity.userPicked = false;

                closeKeyboard();
            }
        });

        return view;
    }

    private void closeKeyboard() {
        try {
            // Hides the keyboard only while an input field accepts text; getCurrentFocus can
            // return null, and any exception from this is caught and printed instead of ending the
            // click handler.
            if (((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true enables the save button on the dark background, false disables it on grey; false is set
     * only after save() has stored a comment.
     */
    private void mentes(boolean flag) {
        btnCommentMentes.setEnabled(flag);

        if (flag) {
            btnCommentMentes.setBackgroundResource(R.color.buttondark);
        } else {
            btnCommentMentes.setBackgroundResource(R.color.gray);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws date and time from MainActivity's fields each time the fragment starts, so
        // values changed while it was stopped appear.
        refreshUI();
    }

    private void refreshUI() {
        Calendar cal = Calendar.getInstance();

        cal.set(MainActivity.selectedYear,
                MainActivity.selectedMonth,
                MainActivity.selectedDay,
                MainActivity.selectedHour,
                MainActivity.selectedMinute);
        Date date = cal.getTime();

        btnCommentDate.setText(DateTimeFormat.dateView.format(date));
        btnCommentTime.setText(DateTimeFormat.timeView.format(date));
    }

    @Override
    public void save() {
        egyebMegjegyzes = editTextCommentMegjegyzes.getText().toString();

        Integer[] comments = new Integer[]{};
        int commentsSize = megjegyzesek.length / 2;
        // Stored numbers are 1-based: first-row slot i gives i + 1 and second-row slot i gives i +
        // 1 + 6, so the first-row slot 0 and the second-row slot 2 give 1 and 9. Array.add
        // receives them in loop order, with the rows interleaved.
        for (int i = 0; i < commentsSize; i++) {
            if (toggleCommentIconButtonElsoSor[i].isChecked()) {
                comments = Array.add(comments, i + 1);
            }
            if (toggleCommentIconButtonMasodikSor[i].isChecked()) {
                comments = Array.add(comments, i + 1 + commentsSize);
            }
        }

        // This bracketed, comma-separated string is what saveDailyInfo receives as the comment.
        String comment = Arrays.toString(comments);

        // With no toggle checked, comments stays the empty initial array, which prints as "[]",
        // length 2; nothing is saved and the save button stays enabled.
        if (comment.length() == 2) {
            // Ha nem választ ki egyetlen gombot sem:
            Toast.makeText(getActivity(), getResources().getString(R.string.unsuccessfully_recorded_the_comment), Toast.LENGTH_SHORT).show();
        } else {
            Calendar cal = Calendar.getInstance();
            // The five-argument set keeps the clock's seconds and milliseconds, unlike saveData,
            // which sets seconds to 0, so the stored date carries the current second.
            cal.set(MainActivity.selectedYear,
                    MainActivity.selectedMonth,
                    MainActivity.selectedDay,
                    MainActivity.selectedHour,
                    MainActivity.selectedMinute);
            Date date = cal.getTime();
            // id comes from setId in the base class, 0 if never set, and is passed on unchanged.
            SaveValues.saveDailyInfo(id, date, comment, egyebMegjegyzes);
            Toast.makeText(getActivity(), getResources().getString(R.string.successfully_recorded_the_comment), Toast.LENGTH_SHORT).show();
            mentes(false);
        }
    }

}
