/*
 * Drives each recording page of MainActivity under Robolectric and checks the row it writes. A
 * test seeds the lookups a page reads from the local database, opens the page through its menu
 * button, sets pickers, text and toggles, presses OK and reads the rows back. setUp resets static
 * app state and performs a signed-in returning start, so every test begins at the menu with the
 * user's database selected. click idles the main looper after each tap so fragment transactions
 * and posted work finish before the next step. rows flattens a query into pipe-joined strings, and
 * selectedTime builds the expected date column from MainActivity's shared selection.
 */
package hu.e77.droid.enaplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.jsontypes.Sport;
import hu.e77.droid.enaplo.endpoint.jsontypes.SportIntensity;
import hu.e77.droid.enaplo.fragment.SportIntensityDialogFragment;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-13: each recording page (MenuFragment button -> TabFragment page) saves its row on OK. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The activity from the returning start; click and view look views up in it, so they only
     * reach views of the page currently shown.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // freshProcess must run first: it closes the database and clears singletons and statics,
        // so rows and selections from an earlier test cannot leak into this one.
        TestSupport.freshProcess();
        activity = TestSupport.returningStart(TestSupport.servers());
    }

    @Test
    public void insulinPageSavesTheDoseOfTheMedicinePicked() {
        // The ids seeded here are what the INSULIN row's ttt column stores for the chosen
        // medicine.
        insertMedicine(211000001, "Aszpart inzulin");
        insertMedicine(211000003, "Glargin inzulin");
        click(R.id.buttonGoToInsulin);

        // The medicine is chosen by its displayed text rather than by a fixed position, and the
        // looper is idled so the selection listener runs before OK is pressed.
        Spinner medicines = view(R.id.spinnerSelectedInsulin);
        for (int i = 0; i < medicines.getCount(); i++)
            if (medicines.getItemAtPosition(i).equals("Glargin inzulin")) medicines.setSelection(i);
        ShadowLooper.idleMainLooper();
        // Major 7 with minor 1 is expected to be saved as the dose 7.5 in the assertion below.
        this.<NumberPicker>view(R.id.numberPickerMajorInsulin).setValue(7);
        this.<NumberPicker>view(R.id.numberPickerMinorInsulin).setValue(1);
        click(R.id.buttonAddInsulinOK);

        // Expected columns are date, medicine id and dose; the date is the shared selection
        // because no time was picked on the page.
        assertEquals(Arrays.asList(selectedTime() + "|211000003|7.5"), rows("SELECT date, ttt, insulin FROM INSULIN"));
    }

    @Test
    public void carbohydratePageSavesGramsAndNote() {
        click(R.id.buttonGoToCarbohydrate);
        this.<NumberPicker>view(R.id.numberPickerCarbohydrate).setValue(45);
        this.<TextView>view(R.id.editTextAddCarbohydrateComment).setText("Rántott hús");
        click(R.id.buttonCarbohydrateOK);

        assertEquals(Arrays.asList(selectedTime() + "|45|Rántott hús"),
                rows("SELECT date, carbohydrate, note FROM CARBOHYDRATE"));
    }

    @Test
    public void aTimeLaterThanNowIsRefused() throws InterruptedException {
        // 23:59 must still lie ahead when OK is pressed.
        while (LocalTime.now().isAfter(LocalTime.of(23, 58))) Thread.sleep(1000);
        // After the wait, 23:59 is still ahead of the current time, so picking it puts the
        // selection in the future of today.
        click(R.id.buttonGoToCarbohydrate);
        click(R.id.buttonTimeCarbohydrate);
        // The time button opens a TimePickerDialog; its positive button applies the picked hour
        // and minute to the page's selection.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 59);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        click(R.id.buttonCarbohydrateOK);

        // The save is refused with a toast and, as the next line checks, no row is written.
        assertEquals(activity.getString(R.string.future_date_can_not_be_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("SELECT * FROM CARBOHYDRATE").size());
    }

    @Test
    public void glucosePageSavesValueAndToggles_HiAtTheTopEnd() {
        click(R.id.buttonGoToGlucose);
        NumberPicker major = view(R.id.numberPickerMajorGlucose);
        NumberPicker minor = view(R.id.numberPickerMinorGlucose);
        // Major 6 and minor 3 give the first row's glucose 6.3.
        major.setValue(6);
        minor.setValue(3);
        click(R.id.toggleButtonBeforeMeal);
        click(R.id.toggleButtonMarked);
        click(R.id.buttonAddGlucoseOK);
        // Fasting turns before-meal off; the top end of the picker (shown as HI, minor hidden at 0)
        click(R.id.toggleButtonFasting);
        // Major 33 with minor 0 is the picker's top end, saved as 33 with high set.
        major.setValue(33);
        minor.setValue(0);
        click(R.id.buttonAddGlucoseOK);

        // rows joins columns in this order, so the expected strings below follow it.
        String columns = "date, glucose, low, high, result_validity, pre_meal, post_meal, fasting, marked, sport, measured_by_device";
        // Traced: the first row is 6.3, low 0, high 0, result_validity 2, pre_meal 1, fasting 0,
        // marked 1; the second is 33 with high 1 and result_validity 3, pre_meal 0 because fasting
        // turned it off, fasting 1, and marked still 1 from the first save.
        assertEquals(Arrays.asList(selectedTime() + "|6.3|0|0|2|1|0|0|1|0|0", selectedTime() + "|33|0|1|3|0|0|1|1|0|0"),
                rows("SELECT " + columns + " FROM GLUCOSE ORDER BY _id"));
    }

    @Test
    public void sportPageRefusesEmptyMinutesThenSavesMinutesTypeAndIntensity() {
        // Sports and intensities get ids 1 to 3 in array order, so "Futás" has id 2 and "közepes"
        // id 2, the two ids the SPORT row is expected to hold.
        DataBaseManager db = DataBaseManager.getInstance();
        String[] sports = {"Séta", "Futás", "Úszás"}, levels = {"alacsony", "közepes", "magas"};
        for (int i = 0; i < 3; i++) {
            Sport sport = new Sport();
            sport.SportId = i + 1;
            sport.SportName = sports[i];
            db.insert(sport);
            SportIntensity intensity = new SportIntensity();
            intensity.SportIntensityId = i + 1;
            intensity.Intensity = levels[i];
            db.insert(intensity);
        }
        click(R.id.buttonGoToSport);

        // OK with the minutes field empty shows an alert dialog instead of saving.
        click(R.id.buttonAddSportOK);
        assertEquals(activity.getString(R.string.please_enter_a_value),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        this.<TextView>view(R.id.editTextPercSport).setText("40");
        // Tapping the sport type opens a dialog holding an AutoCompleteTextView for the search.
        click(R.id.TextViewSportType);
        AutoCompleteTextView search = ShadowDialog.getLatestDialog().findViewById(R.id.autoCompleteTextView);
        // a tap on the field: the drop-down takes the room its focus listener measures
        search.clearFocus();
        search.requestFocus();
        // AutoCompleteTextView filtering runs off the main thread, so waitUntil idles the looper
        // until the adapter holds exactly the one match.
        search.setText("fut");
        TestSupport.waitUntil("the activity types found", () -> search.getAdapter().getCount() == 1);
        search.showDropDown();
        // Advances the main looper's clock by 100 ms so work posted with a delay while the
        // drop-down shows runs before the item is clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Picking the match fills the type text and fills the radio group with intensities in id
        // order, so child 1 is the second seeded level.
        assertEquals("Futás", this.<TextView>view(R.id.TextViewSportType).getText().toString());
        RadioGroup intensities = view(R.id.radioGroupSportIntensity);
        assertEquals("közepes", ((RadioButton) intensities.getChildAt(1)).getText().toString());
        intensities.getChildAt(1).performClick();
        click(R.id.buttonAddSportOK);

        // Duration 40 minutes, sport id 2 and intensity id 2, as seeded above.
        assertEquals(Arrays.asList(selectedTime() + "|40|2|2"),
                rows("SELECT date, duration, sport_id, sport_intensity_id FROM SPORT"));
    }

    @Test
    public void sportIntensityDialogRecreatedByTheSystemCloses() {
        // The callback is empty because the dialog is never answered; the assertion expects the
        // fragment gone after recreation rather than restored.
        SportIntensityDialogFragment.showDialog(activity, (id, name) -> { });
        ShadowLooper.idleMainLooper();
        assertNull(RemindersTest.recreated(activity).getFragmentManager().findFragmentByTag("SportIntensityDialog"));
    }

    @Test
    public void commentPageRefusesNoIconThenSavesIconsOfBothRowsAndNote() {
        click(R.id.buttonGoToComment);
        this.<TextView>view(R.id.editTextCommentMegjegyzes).setText("Hosszú nap");
        // A note alone is not enough: with no icon selected, OK reports failure and writes no
        // DAILYINFO row.
        click(R.id.buttonAddCommentOK);
        assertEquals(activity.getString(R.string.unsuccessfully_recorded_the_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("SELECT * FROM DAILYINFO").size());

        // Icon and caption stand together in each column: hypo sense (1) in the first row,
        // tiredness (8) second in the second row.
        ViewGroup first = ((ViewGroup) this.<ViewGroup>view(R.id.linearLayoutElsoSor).getChildAt(0));
        // Each column is a group whose child 0 is the clickable icon and child 1 its caption,
        // which the next two assertions check before clicking.
        ViewGroup second = ((ViewGroup) this.<ViewGroup>view(R.id.linearLayoutMasodikSor).getChildAt(1));
        assertEquals(activity.getString(R.string.hypo_sense), ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.tiredness), ((TextView) second.getChildAt(1)).getText().toString());
        first.getChildAt(0).performClick();
        second.getChildAt(0).performClick();
        click(R.id.buttonAddCommentOK);

        assertEquals(activity.getString(R.string.successfully_recorded_the_comment), ShadowToast.getTextOfLatestToast());
        // default_comment_ids is stored as the text "[1, 8]", the first row's item before the
        // second row's.
        assertEquals(Arrays.asList(selectedTime() + "|[1, 8]|Hosszú nap"),
                rows("SELECT date, default_comment_ids, comment_text FROM DAILYINFO"));
    }

    /**
     * Sets only the id and name and inserts through the database singleton, so it must run after
     * setUp's sign-in has selected the user's database.
     */
    private void insertMedicine(int usedMedicineId, String name) {
        PatientMedicines medicine = new PatientMedicines();
        medicine.UsedMedicineId = usedMedicineId;
        medicine.Name = name;
        DataBaseManager.getInstance().insert(medicine);
    }

    /**
     * Idling after the tap lets the click's fragment transactions and posted work finish, so the
     * next lookup sees the new page.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The generic return lets callers assign to a typed variable; where the result is used
     * directly, the call needs the explicit this.<T>view form.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The date and time the pages save with: the shared selection, now unless picked. */
    private static String selectedTime() {
        // selectedMonth is zero-based, so 0 is printed as "01"; Locale.ROOT keeps the digits ASCII
        // whatever the default locale.
        return String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d", MainActivity.selectedYear,
                MainActivity.selectedMonth + 1, MainActivity.selectedDay, MainActivity.selectedHour, MainActivity.selectedMinute);
    }

    /**
     * Package-private so other tests can reuse it; every column is read with getString, so numbers
     * come back in SQLite's text form, such as 7.5 or 33, a null column appends "null", and an
     * empty result gives an empty list.
     */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DataBaseManager.getInstance().query(sql)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Only the first column is written without a leading "|".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
