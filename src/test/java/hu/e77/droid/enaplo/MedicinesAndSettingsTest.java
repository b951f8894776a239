package hu.e77.droid.enaplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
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
        ContentValues medicine = new ContentValues();
        medicine.put("_id", 212000001);
        medicine.put("name", "Metformin 500 mg filmtabletta");
        DataBaseManager.getInstance().getDataBase().insert("MEDICINES", null, medicine);

        View screen = RemindersTest.drawer(activity, R.id.gyogyszerek);
        assertEquals("Gyógyszereim", activity.toolbar.getTitle().toString());
        pickMedicine(activity, screen);
        ListView list = screen.findViewById(R.id.listViewMedicine);
        View row = list.getChildAt(0);
        assertEquals("Metformin 500 mg filmtabletta", ((TextView) row.findViewById(R.id.textViewMedicineName)).getText().toString());
        pickMedicine(activity, screen);
        assertEquals("Ez a gyógyszer már fel van véve!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        row.findViewById(R.id.buttonAddMedicineReminder).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = activity.getFragmentManager().findFragmentByTag("Gyógyszer").getView();
        dialog.findViewById(R.id.buttonMedicineReminderOK).performClick();
        assertEquals("Kérem, adja meg az egységet!", ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getInstance().medicineReminderItems);
        ((EditText) dialog.findViewById(R.id.editTextMedicineUnit)).setText("1 tabletta");
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMedicineEmlekeztetoOra)).setValue(8);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMedicineEmlekeztetoPerc)).setValue(0);
        dialog.findViewById(R.id.buttonV).performClick();
        dialog.findViewById(R.id.buttonMedicineReminderOK).performClick();
        ShadowLooper.idleMainLooper();

        ListView reminders = list.getChildAt(0).findViewById(R.id.listViewMedicineReminderItem);
        View reminder = reminders.getChildAt(0);
        assertEquals("1 tabletta", ((TextView) reminder.findViewById(R.id.textViewMedicineEgyseg)).getText().toString());
        assertEquals("8:00", ((TextView) reminder.findViewById(R.id.textViewMedicineEmlekeztetoIdo)).getText().toString());
        assertEquals("V", ((TextView) reminder.findViewById(R.id.textViewMedicineEmlekeztetoNap)).getText().toString());
        assertEquals(212000001, Preferences.getInstance().medicineReminderItems[0].medicineId);

        reminder.findViewById(R.id.buttonMedicineReminderTorles).performClick();
        confirm();
        assertEquals(0, Preferences.getInstance().medicineReminderItems.length);
        list.getChildAt(0).findViewById(R.id.buttonMedicineTorles).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, Preferences.getInstance().medicineItems.length);
    }

    @Test
    public void settingsSwitchesAreSavedAndReadBackAtTheNextStart() {
        View options = RemindersTest.drawer(TestSupport.returningStartOffline(), R.id.beallitasok);
        assertSwitches(options, false, true, true);
        options.findViewById(R.id.switchMobilNet).performClick();
        options.findViewById(R.id.switchAutoSync).performClick();
        options.findViewById(R.id.switchBLERequest).performClick();

        TestSupport.freshProcess();
        options = RemindersTest.drawer(TestSupport.returningStartOffline(), R.id.beallitasok);
        assertSwitches(options, true, false, false);
    }

    private static void assertSwitches(View options, boolean mobileData, boolean autoSync, boolean bluetooth) {
        assertEquals(mobileData, ((Switch) options.findViewById(R.id.switchMobilNet)).isChecked());
        assertEquals(autoSync, ((Switch) options.findViewById(R.id.switchAutoSync)).isChecked());
        assertEquals(bluetooth, ((Switch) options.findViewById(R.id.switchBLERequest)).isChecked());
    }

    /** The new-medicine button's search dialog: type, wait for the suggestions, pick the first. */
    private static void pickMedicine(MainActivity activity, View screen) {
        screen.findViewById(R.id.buttonUjGyogyszer).performClick();
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView field = activity.getFragmentManager().findFragmentByTag("AutoCompleteDialogFragment")
                .getView().findViewById(R.id.autoCompleteTextView);
        field.setText("Metf");
        TestSupport.waitUntil("the medicine suggestions", () -> field.getAdapter().getCount() > 0);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
