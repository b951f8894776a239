/*
 * Runs the drawer's sync against the diary service from TestSupport and checks both sides
 * afterwards: which entries the server holds and how local rows are linked to them. setUp signs in
 * and saves one row of every diary kind; each test then triggers sync through the drawer and waits
 * for its progress dialog to close. The tests cover upload with server ids written back, deletions
 * sent on a second sync, catalogue and preference downloads, and how a refused upload, download or
 * deletion ends the sync. KINDS pairs each local table with the server's entry kind, so loops over
 * it check all five kinds alike.
 */
package hu.e77.droid.enaplo.synchronisation;

import static hu.e77.droid.enaplo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.TestSupport;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServers;

/** Job 8: the full sync from the drawer (szinkronizalas) against the stand-in diary service. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** Local table and the server's kind of each diary entry the app records. */
    private static final String[][] KINDS = {{"GLUCOSE", "glucose"}, {"INSULIN", "medicine-intake"},
            {"CARBOHYDRATE", "meal"}, {"SPORT", "physical-activity"}, {"DAILYINFO", "feel"}};
    private StubServers servers;
    private MainActivity activity;
    private SQLiteDatabase db;

    /** A returning start with one row of every kind entered as the Add*Fragments save them. */
    @Before
    public void setUp() {
        TestSupport.freshProcess();
        servers = TestSupport.servers();
        TestSupport.signedIn(servers);
        // Built before the rows are saved, so the diary only has rows to show after the first
        // sync.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = DataBaseManager.getInstance().getDataBase();
        // One hour before now, so the entries count as past ones.
        Date when = new Date(System.currentTimeMillis() - 3600000L);
        // A hand-entered HI reading, as AddGlucoseFragment saves it.
        SaveValues.saveGlucose(0, when, 33, false, true, false, true, false, true, false, false, false, false, -1);
        // 211000001 is the medicine later expected among the patient's medicines after sync.
        SaveValues.saveInsulin(0, when, 4.5, 211000001);
        SaveValues.saveCarbohydrate(0, when, 40, "zabkása");
        SaveValues.saveSport(0, when, 30, 2, 3);
        SaveValues.saveDailyInfo(0, when, "[1, 3]", "jól");
    }

    @Test
    public void syncUploadsEveryKindStoresServerIdsAndSendsDeletions() {
        // Only on the server, so the first sync must download it.
        Map<String, Object> ketone = new HashMap<>();
        ketone.put("entryDate", DateTimeFormat.dateTimeIntellimed.format(new Date()));
        ketone.put("value", 0.6);
        int ketoneId = servers.diary().addEntry("ketone", ketone);

        sync();
        int[] ids = new int[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) {
            List<Map<String, Object>> onServer = servers.diary().entries(KINDS[i][1]);
            assertEquals(KINDS[i][1], 1, onServer.size());
            ids[i] = ((Number) onServer.get(0).get("id")).intValue();
            // Each local row now carries the id the server gave its entry, which is how later
            // deletions name it.
            assertEquals(KINDS[i][0], 1, count(KINDS[i][0] + " WHERE server_entry_id = " + ids[i]));
        }
        // A downloaded ketone entry is stored in GLUCOSE with ketone = 1, keyed by the server id
        // in measurement_id.
        assertEquals(1, count("GLUCOSE WHERE ketone = 1 AND measurement_id = " + ketoneId));
        assertEquals(1, count("MEDICINES WHERE _id = 211000002"));
        assertEquals(1, count("SPORTNAME WHERE _id = 2"));
        assertEquals(1, count("DEFAULTCOMMENT WHERE _id = 3"));
        assertEquals(1, count("THERAPEUTICDATA WHERE meal_time_type_id = 1"));
        assertEquals(1, count("GLUCOSERANGES WHERE low_range_postmeal = 5 AND high_range_postmeal = 10"));
        assertEquals(2, count("PATIENTMEDICINES WHERE used_medicine_id IN (211000001, 211000003)"));
        assertNotNull(Sync.glucoseDevices);
        // The preferences file holds the sync's results: the last sync date, the full-sync flag
        // and the diabetes type's name.
        SharedPreferences saved = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertNotNull(saved.getString("lastSyncDate", null));
        assertTrue(saved.getBoolean("fullSyncDone", false));
        assertEquals("1-es típus", saved.getString("diabetesTypeName", null));
        NavigationView drawer = activity.findViewById(R.id.navview);
        drawer.getMenu().performIdentifierAction(R.id.naploim, 0);
        ShadowLooper.idleMainLooper();
        ListView diary = activity.findViewById(R.id.listViewDiary);
        // ListView creates no children under Robolectric until populateItems is called.
        shadowOf(diary).populateItems();
        List<String> glucose = new ArrayList<>();
        for (int r = 0; r < diary.getChildCount(); r++)
            glucose.add(((TextView) diary.getChildAt(r).findViewById(R.id.textViewGlucoseDiary)).getText().toString());
        // The reading saved in setUp with value 33 is shown as HI.
        assertTrue(glucose.toString(), glucose.contains("HI"));

        // The diary's delete of one row of each kind, and a used medicine swapped on the
        // therapeutic data screen.
        for (int i = 0; i < KINDS.length; i++) {
            // sync_time "none" together with deleted true marks a row as a deletion the next sync
            // must send.
            ContentValues c = new ContentValues();
            c.put("sync_time", "none");
            c.put("deleted", true);
            db.update(KINDS[i][0], c, "server_entry_id = " + ids[i], null);
        }
        // synchronized = 0 marks these changes as pending for the next sync.
        db.execSQL("UPDATE PATIENTMEDICINES SET synchronized = 0, deleted = 1 WHERE used_medicine_id = 211000003");
        // Adds medicine 211000002 by copying its catalogue row from MEDICINES, still
        // unsynchronised.
        db.execSQL("INSERT INTO PATIENTMEDICINES (used_medicine_id, name, formulation, activeSubstance, available,"
                + " distributorId, distributorName, pharmaceuticalFormId, pharmaceuticalFormName, synchronized, deleted)"
                + " SELECT _id, name, formulation, activeSubstance, available, distributorId, distributorName,"
                + " pharmaceuticalFormId, pharmaceuticalFormName, 0, 0 FROM MEDICINES WHERE _id = 211000002");
        sync();
        for (String[] k : KINDS) assertEquals(k[1], 0, servers.diary().entries(k[1]).size());
        // The ketone entry was never deleted locally, so it stays on the server.
        assertEquals(1, servers.diary().entries("ketone").size());
        // Set equality, so the order the server returns the ids in does not matter.
        assertEquals(new LinkedHashSet<>(Arrays.asList(211000001, 211000002)), servers.diary().patientMedicineIds());
        assertEquals(2, count("PATIENTMEDICINES WHERE used_medicine_id IN (211000001, 211000002) AND deleted = 0"));
    }

    @Test
    public void aRefusedUploadStopsTheChainAndLeavesLastSyncDateUnset() {
        // With meal uploads refused, the glucose entry still reaches the server but
        // medicine-intake does not, so uploads go glucose, then meal, then medicine-intake, and
        // stop at the first refusal.
        servers.diary().refuse("POST", "/v1/patient/" + servers.diary().userId() + "/diary/meal");
        sync();
        assertEquals(1, servers.diary().entries("glucose").size());
        assertEquals(0, servers.diary().entries("medicine-intake").size());
        // The patient's medicines are never downloaded, since the chain has stopped before
        // reaching them.
        assertEquals(0, count("PATIENTMEDICINES"));
        assertNull(Preferences.getInstance().lastSyncDate);
        assertFalse(Preferences.getInstance().fullSyncDone);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.startsWith(activity.getString(R.string.error_in_sync)));
    }

    @Test
    public void aKetoneReadingKeptOfflineGoesUpAsKetone() {
        // server_entry_id 0 marks a row the server has not yet received.
        db.execSQL("INSERT INTO GLUCOSE (glucose, date, ketone, server_entry_id, deleted) VALUES (0.6, ?, 1, 0, 0)",
                new Object[]{DateTimeFormat.dateTimeIntellimed.format(new Date())});
        sync();
        assertEquals(1, servers.diary().entries("ketone").size());
        // The ketone goes up as a ketone entry, leaving the glucose kind with only setUp's
        // reading.
        assertEquals(1, servers.diary().entries("glucose").size());
        // After upload the row carries the server's id.
        assertEquals(1, count("GLUCOSE WHERE ketone = 1 AND server_entry_id > 0"));
    }

    @Test
    public void aRefusedDownloadEndsTheSyncWithTheErrorMessage() {
        String p = "/v1/patient/" + servers.diary().userId();
        for (String path : new String[]{p + "/diabetes-status", p + "/therapy/", p + "/diary/glucose", p + "/diary/ketone",
                p + "/therapy/glucose-range", "/v1/medicine", "/v1/diary/physical-activity-type", "/v1/diary/feel-type",
                p + "/diary/feel", p + "/diary/physical-activity", p + "/diary/meal", p + "/diary/medicine-intake",
                p + "/meter-device", p + "/medicine"}) {
            // Only one path is refused at a time; reset at the loop's end lifts the refusal before
            // the next one.
            servers.diary().refuse("GET", path);
            sync();
            assertTrue(path, ShadowAlertDialog.getLatestAlertDialog().isShowing());
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(path, message.startsWith(activity.getString(R.string.error_in_sync)));
            // Dismissing matters: if a later sync showed no dialog, the latest one would be this
            // dismissed one, and isShowing would fail the check.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            servers.diary().reset();
        }
    }

    @Test
    public void aRefusedDeletionLeavesTheDatabaseWritable() throws Exception {
        sync();
        // The first sync has given every row a server id, so the deletions below target real
        // entries.
        servers.diary().refuse("DELETE", "/v1/patient/" + servers.diary().userId() + "/diary/");
        for (String[] k : KINDS) {
            db.execSQL("UPDATE " + k[0] + " SET deleted = 1, sync_time = 'none'");
            sync();
            // The next write must not wait for the failed sync; another thread runs it, so that a
            // lock times out instead of hanging the test.
            FutureTask<Void> write = new FutureTask<>(() -> db.execSQL("DELETE FROM " + k[0]), null);
            // Daemon, so a thread still stuck on the lock cannot keep the JVM alive after the
            // test.
            Thread thread = new Thread(write);
            thread.setDaemon(true);
            thread.start();
            // Throws TimeoutException after 10 seconds if the failed sync still holds the
            // database.
            write.get(10, TimeUnit.SECONDS);
        }
    }

    /** The drawer's sync item; waits until the progress dialog is gone. */
    private void sync() {
        // The dialog is read straight after the click, so it must be the progress dialog the sync
        // shows at once.
        NavigationView drawer = activity.findViewById(R.id.navview);
        drawer.getMenu().performIdentifierAction(R.id.szinkronizalas, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The sync's work runs on other threads, so the dialog is polled until hidden.
        waitUntil("the sync", () -> !progress.isShowing());
    }

    /**
     * The argument is pasted after FROM, so it may hold a table name and a WHERE clause; COUNT(*)
     * always returns one row, even for an empty table.
     */
    private long count(String tableAndWhere) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, null);
        c.moveToFirst();
        long n = c.getLong(0);
        // Closed before returning, so no cursor is left open between queries.
        c.close();
        return n;
    }
}
