/*
 * Drives the medicine and settings screens through their views, checking what the app keeps in
 * Preferences and what it reads back after TestSupport.freshProcess. Catalogue entries go straight
 * into the MEDICINES table, and pickMedicine then adds them through the search dialog.
 * reminderDialog, addReminder and assertOwnReminder work the per-medicine reminder dialog and its
 * list. Every test starts with freshProcess, and the persistence checks call it again mid-test
 * before loading Preferences, so only saved values count.
 */
package hu.e77.droid.enaplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 and 24: the medicine list with its reminders, and the settings switches. */
@RunWith(RobolectricTestRunner.class)
public class MedicinesAndSettingsTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void medicineListAddsFromTheCatalogueRefusesDuplicatesAndEmptyUnitsAndDeletesAfterConfirmation() {
        MainActivity activity = TestSupport.returningStartOffline();
        catalogue(212000001, "Metformin 500 mg filmtabletta");
        catalogue(212000002, "Gliklazid 30 mg tabletta");

        View screen = RemindersTest.drawer(activity, R.id.gyogyszerek);
        assertEquals("Gyógyszereim", activity.toolbar.getTitle().toString());
        // Typing a prefix and picking the first suggestion adds the medicine as list row 0.
        pickMedicine(activity, screen, "Metf");
        ListView list = screen.findViewById(R.id.listViewMedicine);
        assertEquals("Metformin 500 mg filmtabletta", ((TextView) list.getChildAt(0).findViewById(R.id.textViewMedicineName)).getText().toString());
        // Picking the same medicine a second time shows a toast and still leaves a single row.
        pickMedicine(activity, screen, "Metf");
        assertEquals("Ez a gyógyszer már fel van véve!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        // Reopened with a medicine and no reminder: no message box.
        ShadowAlertDialog.reset();
        screen = RemindersTest.drawer(activity, R.id.gyogyszerek);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pickMedicine(activity, screen, "Glik");
        // The list is looked up again because the screen was reopened and the old reference
        // belongs to the earlier view.
        list = screen.findViewById(R.id.listViewMedicine);

        // Row 0 is still Metformin, because new picks are appended; the reminder's medicine id
        // left at the end confirms this.
        View dialog = reminderDialog(activity, list.getChildAt(0));
        // Saving with an empty unit is refused with a toast and stores no reminder.
        dialog.findViewById(R.id.buttonMedicineReminderOK).performClick();
        assertEquals("Kérem, adja meg az egységet!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Preferences.getInstance().medicineReminderItems.length);
        addReminder(dialog, "1 tabletta", 8);
        // Row 1 is Gliklazid, which gets its own reminder at 20:00.
        addReminder(reminderDialog(activity, list.getChildAt(1)), "2 tabletta", 20);

        // Each row lists only its own reminder; a list shared between rows would show two. Hour 8
        // with minute 0 is displayed as 8:00, without a leading zero.
        View reminder = assertOwnReminder(list.getChildAt(0), "1 tabletta");
        assertEquals("8:00", ((TextView) reminder.findViewById(R.id.textViewMedicineEmlekeztetoIdo)).getText().toString());
        assertEquals("V", ((TextView) reminder.findViewById(R.id.textViewMedicineEmlekeztetoNap)).getText().toString());
        // Each on/off button switches off its own reminder, and that is saved.
        reminder.findViewById(R.id.buttonMedicineONOFF).performClick();
        assertOwnReminder(list.getChildAt(1), "2 tabletta").findViewById(R.id.buttonMedicineONOFF).performClick();
        // Reloading proves the off states were saved and not only changed in memory. Both must be
        // off, one for each button.
        Preferences.getInstance().loadAll(false);
        assertFalse(Preferences.getInstance().medicineReminderItems[0].onoff || Preferences.getInstance().medicineReminderItems[1].onoff);
        // Deleting Gliklazid's reminder after confirmation leaves only Metformin's, with id
        // 212000001.
        assertOwnReminder(list.getChildAt(1), "2 tabletta").findViewById(R.id.buttonMedicineReminderTorles).performClick();
        confirm();
        assertEquals(1, Preferences.getInstance().medicineReminderItems.length);
        assertEquals(212000001, Preferences.getInstance().medicineReminderItems[0].medicineId);

        // Deleting the Metformin row also drops its reminder: once reloaded, only 212000002
        // remains and there are no reminders.
        list.getChildAt(0).findViewById(R.id.buttonMedicineTorles).performClick();
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.freshProcess();
        // The state is read back through setContext and loadAll after freshProcess, not from the
        // instance the screen used.
        Preferences saved = Preferences.getInstance().setContext(RuntimeEnvironment.getApplication()).loadAll(false);
        assertEquals(212000002, saved.medicineItems[0].id);
        assertEquals(0, saved.medicineReminderItems.length);
    }

    @Test
    public void scrollingTheMedicineListBindsRowsWithoutReportingADataChange() {
        MainActivity activity = TestSupport.returningStartOffline();
        // Twenty medicines are set directly in Preferences before the screen opens, enough for
        // scrolling to bind new rows.
        Preferences.getInstance().medicineItems = new MedicineItem[20];
        for (int i = 0; i < 20; i++) {
            MedicineItem medicine = Preferences.getInstance().medicineItems[i] = new MedicineItem();
            medicine.id = i + 1;
            medicine.medicineName = "Gyógyszer " + i;
        }
        ListView list = RemindersTest.drawer(activity, R.id.gyogyszerek).findViewById(R.id.listViewMedicine);
        // A one-element array lets the anonymous observer increment the counter.
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Scrolling 400 pixels makes the list bind the rows that come into view. A
        // notifyDataSetChanged during binding would raise the counter above 0.
        list.scrollListBy(400);
        assertEquals(0, changes[0]);
    }

    @Test
    public void medicineReminderDialogRecreatedByTheSystemCloses() {
        MainActivity activity = TestSupport.returningStartOffline();
        catalogue(212000001, "Metformin 500 mg filmtabletta");
        View screen = RemindersTest.drawer(activity, R.id.gyogyszerek);
        pickMedicine(activity, screen, "Metf");
        reminderDialog(activity, ((ListView) screen.findViewById(R.id.listViewMedicine)).getChildAt(0));
        // After RemindersTest.recreated, the new activity must hold no fragment with the reminder
        // dialog's tag.
        assertNull(RemindersTest.recreated(activity).getFragmentManager().findFragmentByTag("Gyógyszer"));
    }

    @Test
    public void settingsSwitchesAreSavedAndReadBackAtTheNextStart() {
        View options = RemindersTest.drawer(TestSupport.returningStartOffline(), R.id.beallitasok);
        // First-run defaults are mobile data off, auto sync on and the Bluetooth request on; one
        // click on each switch flips all three.
        assertSwitches(options, false, true, true);
        options.findViewById(R.id.switchMobilNet).performClick();
        options.findViewById(R.id.switchAutoSync).performClick();
        options.findViewById(R.id.switchBLERequest).performClick();

        // A fresh process and a new start read the switches back, so each click must have been
        // saved.
        TestSupport.freshProcess();
        options = RemindersTest.drawer(TestSupport.returningStartOffline(), R.id.beallitasok);
        assertSwitches(options, true, false, false);
    }

    private static void assertSwitches(View options, boolean mobileData, boolean autoSync, boolean bluetooth) {
        assertEquals(mobileData, ((Switch) options.findViewById(R.id.switchMobilNet)).isChecked());
        assertEquals(autoSync, ((Switch) options.findViewById(R.id.switchAutoSync)).isChecked());
        assertEquals(bluetooth, ((Switch) options.findViewById(R.id.switchBLERequest)).isChecked());
    }

    private static void catalogue(int id, String name) {
        ContentValues medicine = new ContentValues();
        medicine.put("_id", id);
        medicine.put("name", name);
        // Inserts the row with the _id and name columns that pickMedicine later finds by typing a
        // prefix of the name.
        DataBaseManager.getInstance().getDataBase().insert("MEDICINES", null, medicine);
    }

    /** The new-medicine button's search dialog: type, wait for the suggestions, pick the first. */
    private static void pickMedicine(MainActivity activity, View screen, String typed) {
        screen.findViewById(R.id.buttonUjGyogyszer).performClick();
        ShadowLooper.idleMainLooper();
        // The search dialog is a platform fragment found by its tag, hence getFragmentManager
        // rather than the support manager.
        AutoCompleteTextView field = activity.getFragmentManager().findFragmentByTag("AutoCompleteDialogFragment")
                .getView().findViewById(R.id.autoCompleteTextView);
        field.setText(typed);
        // Suggestions arrive asynchronously, so the test waits for at least one before picking.
        TestSupport.waitUntil("the medicine suggestions", () -> field.getAdapter().getCount() > 0);
        // The item listener is called directly for position 0 with null views, so the app must
        // take the pick from the position alone.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static View reminderDialog(MainActivity activity, View medicineRow) {
        medicineRow.findViewById(R.id.buttonAddMedicineReminder).performClick();
        ShadowLooper.idleMainLooper();
        // The reminder dialog is also a platform fragment, tagged Gyógyszer, and its view holds
        // the fields that addReminder fills.
        return activity.getFragmentManager().findFragmentByTag("Gyógyszer").getView();
    }

    /** Fills the reminder dialog for Sundays at the hour and saves it. */
    private static void addReminder(View dialog, String unit, int hour) {
        ((EditText) dialog.findViewById(R.id.editTextMedicineUnit)).setText(unit);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMedicineEmlekeztetoOra)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMedicineEmlekeztetoPerc)).setValue(0);
        // The hour and minute are set first; buttonV then picks the day that the list shows as V.
        dialog.findViewById(R.id.buttonV).performClick();
        dialog.findViewById(R.id.buttonMedicineReminderOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The medicine row lists just one reminder, with this unit; returns its view. */
    private static View assertOwnReminder(View medicineRow, String unit) {
        ListView reminders = medicineRow.findViewById(R.id.listViewMedicineReminderItem);
        // The count is checked before the child is read, so a row that lists two reminders fails
        // here instead of passing on its first one.
        assertEquals(1, reminders.getAdapter().getCount());
        View reminder = reminders.getChildAt(0);
        assertEquals(unit, ((TextView) reminder.findViewById(R.id.textViewMedicineEgyseg)).getText().toString());
        return reminder;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
