/*
 * Drives the diary screen under Robolectric against seven entries spread over two days, then reads
 * the list back as text. setUp must run first: it starts a returning user, marks a full sync as
 * done and inserts the entries, so both tests see the same data. shown() turns every laid-out row
 * into one string of labelled values and icon names, which the tests compare in order. The delete
 * test then checks both the GLUCOSE table, through RecordingTest.rows, and the refreshed list.
 */
package hu.e77.droid.enaplo;

import static hu.e77.droid.enaplo.RecordingTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: the diary lists the entries newest first under day headers; long-press deletes. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    private MainActivity activity;

    @Before
    public void setUp() throws ParseException {
        // Runs before anything touches Preferences or the database, because the lines below write
        // to both.
        TestSupport.freshProcess();
        activity = TestSupport.returningStart(TestSupport.servers());
        // as a completed full sync leaves them
        Preferences pref = Preferences.getInstance();
        pref.lastSyncDate = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
        pref.fullSyncDone = true;
        pref.saveAll();

        // The entries are inserted oldest first, so the expected newest-first order must come from
        // the diary itself. The glucose rows differ in their boolean flags and last argument, and
        // the expected rows show which icons those flags produce.
        SaveValues.saveGlucose(0, at("2026-03-01T07:30"), 5.4, false, false, false, false, false, true, false, false, false, false, -1);
        SaveValues.saveInsulin(0, at("2026-03-01T07:35"), 6, 211000001);
        SaveValues.saveCarbohydrate(0, at("2026-03-01T07:40"), 40, "Zabkása");
        SaveValues.saveGlucose(0, at("2026-03-02T12:00"), 7.8, false, false, false, false, false, false, false, false, false, true, 3);
        SaveValues.saveSport(0, at("2026-03-02T17:00"), 30, 2, 2);
        SaveValues.saveDailyInfo(0, at("2026-03-02T17:30"), "[7]", "Vizsga");
        // The expected row and the delete test's dialog show this reading as HI rather than as a
        // number.
        SaveValues.saveGlucose(0, at("2026-03-02T18:00"), 33, false, true, false, true, false, false, false, false, false, false, -1);
    }

    @Test
    public void drawerDiaryListsTheEntriesNewestFirstUnderTheirDays() {
        NavigationView drawer = activity.findViewById(R.id.navview);
        // Opens the diary through the navigation drawer menu. Idling the main looper lets the
        // fragment switch and the list binding finish before any view is read.
        drawer.getMenu().performIdentifierAction(R.id.naploim, 0);
        ShadowLooper.idleMainLooper();

        // Only the first row of each day carries the date header; later rows of the same day show
        // just the time. This way each day's header appears once, above its newest entry.
        assertEquals(Arrays.asList(
                "2026.03.02. 18:00 glucose=HI marked",
                "17:30 comment",
                "17:00 sport=30",
                "12:00 glucose=7.8",
                "2026.03.01. 07:40 carbohydrate=40",
                "07:35 insulin=6",
                "07:30 glucose=5.4 pre-meal"), shown());

        // A row without a comment, bound to the comment row's recycled view, offers no delete.
        ListView list = activity.findViewById(R.id.listViewDiary);
        // The adapter is asked for position 2, the sport row, with child 1 passed in, which is the
        // view already bound to the comment row. A long-click listener left over from the comment
        // row would make performLongClick return true.
        View recycled = list.getAdapter().getView(2, list.getChildAt(1), list);
        assertFalse(recycled.findViewById(R.id.imageViewDiaryInformation).performLongClick());
    }

    @Test
    public void longPressDeletesAManualReadingButNotAMeasuredOne() {
        activity.findViewById(R.id.buttonNaplo).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listViewDiary);
        // populateItems lays out the ListView's children so getChildAt returns bound rows.
        shadowOf(list).populateItems();

        // Row 0 is the newest entry, the HI reading. Long-pressing its value opens a details
        // dialog, and that dialog's positive button leads to a delete confirmation.
        assertTrue(list.getChildAt(0).findViewById(R.id.textViewGlucoseDiary).performLongClick());
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2026.03.02. 18:00\n\nHI mmol/l", message(details));
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.would_you_like_to_delete), message(sure));
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Deletion keeps the row in GLUCOSE with deleted=1, and its sync_time reads none while the
        // untouched rows hold null. Ordering by date descending lines the rows up with the seeded
        // times.
        assertEquals(Arrays.asList("33|1|none", "7.8|0|null", "5.4|0|null"),
                rows("SELECT glucose, deleted, sync_time FROM GLUCOSE ORDER BY date DESC"));
        // The comment row is now first, and it carries the day header that the deleted row held
        // before.
        assertEquals("2026.03.02. 17:30 comment", shown().get(0));

        // The meter's reading (now third on the list) stays.
        list.getChildAt(2).findViewById(R.id.textViewGlucoseDiary).performLongClick();
        // Long-pressing the 12:00 reading, which has a different last seed argument, gives this
        // message instead of the delete flow.
        assertEquals(activity.getString(R.string.data_measured_with_device_do_not_delete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Date at(String date) throws ParseException {
        // A string that doesn't match this format throws ParseException, which fails setUp before
        // any test runs.
        return DateTimeFormat.dateTimeIntellimed.parse(date);
    }

    private static String message(AlertDialog dialog) {
        // Reads the body from the platform message view, because AlertDialog has no getter for its
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The diary's rows as shown: day header, time, the values and the icons. */
    private List<String> shown() {
        ListView list = activity.findViewById(R.id.listViewDiary);
        shadowOf(list).populateItems();
        // values and labels are parallel arrays. The date and time cells add bare text, while a
        // glucose cell holding 5.4 adds glucose=5.4.
        int[] values = {R.id.textViewDateDiary, R.id.textViewTimeDiary, R.id.textViewGlucoseDiary,
                R.id.textViewCarboHydrateDiary, R.id.textViewInsulinDiary, R.id.textViewSportDiary};
        String[] labels = {"", "", "glucose=", "carbohydrate=", "insulin=", "sport="};
        // icons and iconLabels are also parallel. An icon counts whenever its ImageView holds a
        // drawable, whatever the view's visibility.
        int[] icons = {R.id.imageViewPreMealDiary, R.id.imageViewPostMealDiary, R.id.imageViewFastingDiary,
                R.id.imageViewMarkedDiary, R.id.imageViewSportDiaryItem, R.id.imageViewDiaryInformation};
        String[] iconLabels = {"pre-meal", "post-meal", "fasting", "marked", "sport", "comment"};
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are read, so rows outside the visible area would
        // not appear in the result.
        for (int r = 0; r < list.getChildCount(); r++) {
            View row = list.getChildAt(r);
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                TextView value = row.findViewById(values[i]);
                // A text field missing from a row is skipped, just like an empty one.
                if (value != null && value.getText().length() > 0) parts.add(labels[i] + value.getText());
            }
            for (int i = 0; i < icons.length; i++)
                if (((ImageView) row.findViewById(icons[i])).getDrawable() != null) parts.add(iconLabels[i]);
            // Parts are joined by single spaces, giving strings such as 07:30 glucose=5.4
            // pre-meal.
            rows.add(String.join(" ", parts));
        }
        return rows;
    }
}
