/*
 * Drives the main activity's drawer into the viewing screens, fills the local database and checks
 * what each screen shows: labels, toasts, dialogs, the pages the WebViews load and the JSON their
 * JavaScript bridge returns. setUp signs in and runs one full sync, so every test starts with the
 * server's therapy plan, ranges, catalogue, medicines and clinics already stored. The open helper
 * builds the activity on first use and reuses it, and page and search then work on that same
 * activity. A test opens a screen with open, moves to a tab with page, and reads values through
 * text, texts, loadedPage and bridgeData.
 */
package hu.e77.droid.enaplo;

import static hu.e77.droid.enaplo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.database.SaveValues;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.StubServers;

/** Jobs 15-20: statistics, charts, diagrams, therapeutic data, help and about, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ViewingScreensTest {
    private StubServers servers;
    /**
     * Null until the first open call builds it; page and search read its fragment managers, so
     * they only work after open.
     */
    private MainActivity activity;

    /** Signed in and synced with the stand-in server (therapy plan, ranges, catalogue, medicines, clinic). */
    @Before
    public void setUp() {
        TestSupport.freshProcess();
        servers = TestSupport.servers();
        TestSupport.signedIn(servers);
        // A one-element array lets the callback lambda write the result; null means the sync has
        // not answered yet.
        Boolean[] synced = {null};
        Sync.sync(RuntimeEnvironment.getApplication(), ok -> synced[0] = ok, 3);
        waitUntil("the sync", () -> synced[0] != null);
        assertTrue(synced[0]);
    }

    /**
     * Returns the view of the fragment the drawer item put into containerView, after the main
     * looper has run the pending transaction.
     */
    private View open(int drawerItem) {
        // Built once per test, so later calls switch screens in the same activity rather than
        // starting a fresh one.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navview);
        drawer.getMenu().performIdentifierAction(drawerItem, 0);
        // Without idling, the fragment transaction is still queued and findFragmentById would
        // return the previous screen or null.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView).getView();
    }

    /**
     * Keeps the current seconds and milliseconds, so two calls never give equal instants; the
     * assertions format only down to minutes or days. A negative daysAgo gives a future date, e.g.
     * at(-1, 0, 0) is midnight tomorrow.
     */
    private static Date at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    /**
     * Every flag except the pre-meal and post-meal ones is passed as false, and the last argument
     * as 0.
     */
    private static void glucose(Date when, double value, boolean preMeal, boolean postMeal) {
        SaveValues.saveGlucose(0, when, value, false, false, false, false, false, preMeal, postMeal, false, false, false, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Calls getData on the object registered under the JavaScript name "Android" through
     * reflection, as the page's script would. It then fails if any close-guard report has a stack
     * trace naming the bridge class, i.e. something the bridge opened was left open.
     */
    private static String bridgeData(WebView webView) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method getData = bridge.getClass().getMethod("getData");
        String data = (String) getData.invoke(bridge);
        // the bridge has closed its cursor
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(Arrays.toString(open.getStackTrace()).contains(bridge.getClass().getName()));
        return data;
    }

    /** The file name of the page the WebView loaded, after checking the app's assets hold it. */
    private static String loadedPage(WebView webView) throws Exception {
        // The shadow records the last URL passed to the WebView; the assertion message prints it
        // when it is not an asset URL.
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        // open throws if the assets hold no such file, so the test fails on a missing page; the
        // stream is only opened to prove the file exists.
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(prefix.length()));
        in.close();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Selecting a tab goes through the view pager; the page fragment is then found by the tag
     * FragmentPagerAdapter gives it, "android:switcher:" plus the pager id and position.
     */
    private Fragment page(View tabRoot, int position) {
        TabLayout tabs = tabRoot.findViewById(R.id.tabs);
        tabs.getTabAt(position).select();
        ShadowLooper.idleMainLooper();
        Fragment tabFragment = activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        return tabFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    @Test
    public void statisticsTabsShowCountAverageSdAndTheEstimates() {
        // 30 days of readings: 4.0 before, 8.0 after a meal and 12.0 at night.
        for (int day = 1; day <= 30; day++) {
            glucose(at(day, 8, 0), 4.0, true, false);
            glucose(at(day, 10, 0), 8.0, false, true);
            glucose(at(day, 20, 0), 12.0, false, false);
        }
        // Not counted: a ketone reading and a deleted reading.
        Measurement ketone = new Measurement();
        ketone.MeasurementDate = DateTimeFormat.dateTimeIntellimed.format(at(1, 9, 0));
        ketone.MeasurementValue = 3.0;
        ketone.isKetone = true;
        DataBaseManager.getInstance().insert(ketone);
        glucose(at(2, 9, 0), 20.0, false, false);
        // The 20.0 row is marked deleted directly in the table; were it or the ketone counted, a
        // tab with 18 readings would average (144 + 20) / 19 ≈ 8.63 instead of 8.0.
        DataBaseManager.getInstance().getDataBase().execSQL("UPDATE GLUCOSE SET deleted = 1 WHERE glucose = 20");

        View tabs = open(R.id.statisztika);
        // The tabs cover different spans and so count different readings, but each day adds one
        // 4.0, one 8.0 and one 12.0, so any span of whole days averages 8.0.
        String[] counts = {"18", "39"};
        for (int tab = 0; tab < counts.length; tab++) {
            View stats = page(tabs, tab).getView();
            assertEquals(counts[tab], text(stats, R.id.textViewMeresekSzamaErtek));
            assertEquals("8.0", text(stats, R.id.textViewAtlagErtek));
            // The spread around 8.0 is 4, 0 and 4 on every day, so the SD is sqrt((16 + 0 + 16) /
            // 3) = sqrt(10.67) ≈ 3.27, shown as 3.3.
            assertEquals("3.3", text(stats, R.id.textViewSzorasErtek)); // population SD
            // both over the last 30 days whatever the tab; 90 readings, type 1 (from the server): HKP 64.9 gives 2
            assertEquals("2", text(stats, R.id.textViewBHSZErtek));
            // a third before and a third after meals on 30 days: 3.5908 + 0.4279 * 8.0
            assertEquals("6.8-7.2", text(stats, R.id.textViewHba1cErtek));
        }
    }

    @Test
    public void chartShowsTheWeekOfTheNewestEntryWithBothPages() throws Exception {
        // Nine days ago, outside the week shown, so this 9.9 reading appears in neither page's
        // data.
        glucose(at(9, 7, 30), 9.9, false, false);
        glucose(at(8, 7, 30), 6.5, true, false);
        SaveValues.saveSport(0, at(4, 17, 0), 30, 1, 1);
        SaveValues.saveInsulin(0, at(2, 11, 55), 6, 211000001);
        SaveValues.saveCarbohydrate(0, at(2, 12, 0), 45, "ebéd");

        View chart = open(R.id.grafikon);
        // The newest entry is two days ago, so the range runs from eight days ago to two days ago,
        // seven days in all.
        assertEquals(DateTimeFormat.dateView.format(at(8, 0, 0)), text(chart, R.id.buttonFromDateChart));
        assertEquals(DateTimeFormat.dateView.format(at(2, 0, 0)), text(chart, R.id.buttonToDateChart));

        WebView webView = chart.findViewById(R.id.web_viewer);
        assertEquals("normal_chart.html", loadedPage(webView));
        SimpleDateFormat point = new SimpleDateFormat("MM.dd. HH:mm");
        // The bridge returns parallel arrays in time order: d holds the point labels and g, c, i
        // and s hold one value per point, null where that entry is of another kind.
        assertEquals("{\"d\":[\"" + point.format(at(8, 7, 30)) + "\",\"" + point.format(at(4, 17, 0)) + "\",\""
                        + point.format(at(2, 11, 55)) + "\",\"" + point.format(at(2, 12, 0)) + "\"],"
                        + "\"g\":[6.5,null,null,null],\"c\":[null,null,null,45],\"i\":[null,null,6,null],\"s\":[null,30,null,null]}",
                bridgeData(webView));

        // The model-day page places each glucose reading by its time of day: 07:30 gives x = 7 ×
        // 60 + 30 = 450 minutes, with y = 6.5.
        chart.findViewById(R.id.buttonModellnapChart).performClick();
        assertEquals("model_day_chart.html", loadedPage(webView));
        assertEquals("[{\"d\":\"" + new SimpleDateFormat("MM.dd").format(at(8, 0, 0)) + "\",\"x\":450,\"y\":6.5}]",
                bridgeData(webView));
    }

    /**
     * Clicks a date button, sets the latest dialog to the given day and confirms it; Calendar
     * months start at 0, as DatePickerDialog.updateDate expects.
     */
    private void pick(View chart, int button, Date date) {
        chart.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chartRefusesAFutureDateAndACrossedRange() {
        // The only entry is two days ago, so the chart's range runs from eight days ago to two
        // days ago.
        glucose(at(2, 8, 0), 6.5, false, false);
        View chart = open(R.id.grafikon);
        String from = text(chart, R.id.buttonFromDateChart);
        String to = text(chart, R.id.buttonToDateChart);

        // Tomorrow is refused as a date after today.
        pick(chart, R.id.buttonFromDateChart, at(-1, 0, 0));
        assertEquals("A dátum nem lehet későbbi a mai napnál!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Yesterday as start date is after the end date, two days ago.
        pick(chart, R.id.buttonFromDateChart, at(1, 0, 0));
        assertEquals("A kezdődátum nem lehet későbbi a záródátumnál!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Nine days ago as end date falls before the start date, eight days ago.
        pick(chart, R.id.buttonToDateChart, at(9, 0, 0));
        assertEquals("A kezdődátum nem lehet későbbi a záródátumnál!", ShadowToast.getTextOfLatestToast());

        // None of the three refused picks has changed either button.
        assertEquals(from, text(chart, R.id.buttonFromDateChart));
        assertEquals(to, text(chart, R.id.buttonToDateChart));
    }

    /**
     * Builds the JSON a pie's bridge returns, always in the order low, good, high.
     */
    private static String counts(int low, int good, int high) {
        return "[{\"name\":\"Alacsony\",\"y\":" + low + "},{\"name\":\"Megfelelő\",\"y\":" + good
                + "},{\"name\":\"Magas\",\"y\":" + high + "}]";
    }

    /**
     * The layout holds two WebViews: child 0 draws the pre-meal pie and child 1 the post-meal pie.
     */
    private void assertPies(View diagram, String preMeal, String postMeal) throws Exception {
        ViewGroup pies = diagram.findViewById(R.id.linearLayoutDiagramWebView);
        WebView pre = (WebView) pies.getChildAt(0);
        WebView post = (WebView) pies.getChildAt(1);
        assertEquals("circle_chart.html", loadedPage(pre));
        assertEquals("circle_chart2.html", loadedPage(post));
        assertEquals(preMeal, bridgeData(pre));
        assertEquals(postMeal, bridgeData(post));
    }

    @Test
    public void diagramsCountLowGoodAndHighReadingsOfTheMealWindow() throws Exception {
        // Server plan: breakfast 07:00-08:00, lunch 12:00-13:00; pre-meal 4-7, post-meal 5-10 mmol/l.
        glucose(at(1, 7, 10), 3.5, true, false);
        // With 3.5 and 7.5 this gives one low, one good and one high pre-meal breakfast reading
        // against 4-7.
        glucose(at(1, 7, 20), 6.0, true, false);
        glucose(at(3, 7, 15), 7.5, true, false);
        // Post-meal against 5-10: 9.0 is good and 12.0 high.
        glucose(at(3, 7, 50), 9.0, false, true);
        glucose(at(5, 7, 45), 12.0, false, true);
        // At 09:00, outside the breakfast window, so it is in no breakfast pie, not even on the
        // longer tab.
        glucose(at(1, 9, 0), 3.0, true, false);
        glucose(at(1, 12, 15), 5.5, true, false);
        // Post-meal at lunch: 4.0 is below 5, hence the lunch post-meal pie's single low.
        glucose(at(1, 12, 45), 4.0, false, true);
        // Ten days ago: outside the first tab, counted only on the second, where it raises the
        // pre-meal lows from 1 to 2.
        glucose(at(10, 7, 30), 2.5, true, false);

        View tabs = open(R.id.diagram);
        View week = page(tabs, 0).getView();
        // Breakfast is the meal shown before any radio button is clicked.
        assertPies(week, counts(1, 1, 1), counts(0, 1, 1));
        week.findViewById(R.id.radioButtonEbed).performClick();
        assertPies(week, counts(0, 1, 0), counts(1, 0, 0));

        assertPies(page(tabs, 1).getView(), counts(2, 1, 1), counts(0, 1, 1));
    }

    /**
     * Keeps only the TextView children, in layout order; other children are skipped, so the index
     * of an item depends on the TextViews before it.
     */
    private static List<String> texts(View root, int id) {
        ViewGroup group = root.findViewById(id);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) list.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return list;
    }

    /**
     * Opens the search dialog from the insulin label, types the text, waits until the adapter
     * holds exactly one match and picks it, so the typed text must match a single medicine.
     */
    private void search(View screen, String typed) {
        screen.findViewById(R.id.TextViewInsulin).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is a framework fragment, so it is looked up in getFragmentManager, not in the
        // support manager.
        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("AutoCompleteDialogFragment");
        AutoCompleteTextView field = dialog.getView().findViewById(R.id.autoCompleteTextView);
        field.setText(typed);
        // The adapter fills in the background, so the count is polled rather than read at once.
        waitUntil("the search", () -> field.getAdapter().getCount() == 1);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void therapeuticDataShowsThePlanAndEditsTheUsedMedicines() {
        View screen = open(R.id.terapiasadatok);
        // The clinics arrive after the screen is built, so the test waits until the doctors'
        // layout has children.
        waitUntil("the clinics", () -> ((ViewGroup) screen.findViewById(R.id.linearLayoutDoctors)).getChildCount() > 0);

        assertEquals("[Reggeli, Tízórai 1, Tízórai 2, Ebéd, Uzsonna 1, Uzsonna 2, Vacsora]",
                texts(screen, R.id.linearLayoutTerapiasAdatokName).toString());
        assertEquals("07:00", texts(screen, R.id.linearLayoutTerapiasAdatokTimeFrom).get(0));
        assertEquals("19:30", texts(screen, R.id.linearLayoutTerapiasAdatokTimeTo).get(6));
        // Meals without a carbohydrate amount show an empty entry, keeping the list aligned with
        // the seven meal names.
        assertEquals("[40 g, 20 g, , 60 g, 20 g, , 50 g]", texts(screen, R.id.linearLayoutTerapiasAdatokCarbohydrate).toString());
        assertEquals("6 E, 14 E", texts(screen, R.id.linearLayoutTerapiasAdatokInsulin).get(6));
        assertEquals("Étkezés előtti alsó határ", texts(screen, R.id.linearLayoutCelertekName).get(2));
        assertEquals("[4.0 mmol/l, 7.0 mmol/l, 4.0 mmol/l, 7.0 mmol/l, 5.0 mmol/l, 10.0 mmol/l, 6.0 mmol/l, 9.0 mmol/l, 4.0 mmol/l, 10.0 mmol/l]",
                texts(screen, R.id.linearLayoutCelertekValue).toString());
        assertEquals("1-es típus", texts(screen, R.id.linearLayoutDiabetesType).get(1));
        assertEquals("482913", texts(screen, R.id.linearLayoutPin2orDoctor).get(1));
        String doctors = texts(screen, R.id.linearLayoutDoctors).get(1);
        assertTrue(doctors, doctors.contains("Minta Városi Kórház") && doctors.contains("Dr. Minta Anna") && doctors.contains("Dr. Próba Béla"));
        // The first item is the heading; each medicine is followed by its X label.
        assertEquals("[Használt inzulinok, gyógyszerek: , Aszpart inzulin 100 NE/ml patron, X, Glargin inzulin 100 NE/ml toll, X]",
                texts(screen, R.id.linearLayoutUsedMedicines).toString());

        search(screen, "Metformin 5");
        assertEquals("[Aszpart inzulin 100 NE/ml patron, X, Glargin inzulin 100 NE/ml toll, X, Metformin 500 mg filmtabletta, X]",
                texts(screen, R.id.linearLayoutUsedMedicines).toString());

        // A second pick of a medicine already in the list shows an alert and stores nothing, so
        // the table keeps its three rows.
        search(screen, "Aszpart");
        assertEquals("Ez a gyógyszer már felvan véve !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, DataBaseManager.getInstance().query("SELECT * FROM PATIENTMEDICINES WHERE deleted = 0").getCount());

        // The view with id 211000003 is the X of that medicine; confirming the dialog removes it
        // from the list.
        screen.findViewById(211000003).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[Aszpart inzulin 100 NE/ml patron, X, Metformin 500 mg filmtabletta, X]",
                texts(screen, R.id.linearLayoutUsedMedicines).toString());
    }

    @Test
    public void therapeuticDataLeftAtOnceOrWithoutRangesAndClinicsBuildsTheRest() {
        // With no stored ranges, the screen must still build its other sections.
        DataBaseManager.getInstance().getDataBase().execSQL("DELETE FROM GLUCOSERANGES");
        // Every clinic request is refused, so the doctors' section gets the error text checked
        // below.
        servers.diary().refuse("GET", "/v1/patient/" + servers.diary().userId() + "/clinic/");
        open(R.id.fokepernyo);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navview)).getMenu();
        // opened and left before its download of the clinics is answered
        drawer.performIdentifierAction(R.id.terapiasadatok, 0);
        drawer.performIdentifierAction(R.id.fokepernyo, 0);
        boolean[] answered = {false};
        // SERIAL_EXECUTOR runs tasks one after another, so this marker runs only after the tasks
        // queued before it, the clinics' download among them.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered[0] = true);
        waitUntil("the clinics' answer", () -> answered[0]);
        ShadowLooper.idleMainLooper();

        View screen = open(R.id.terapiasadatok);
        waitUntil("the doctors", () -> ((ViewGroup) screen.findViewById(R.id.linearLayoutDoctors)).getChildCount() > 0);
        assertEquals("1-es típus", texts(screen, R.id.linearLayoutDiabetesType).get(1));
        // The refused clinics show the badServer text in place of the doctors.
        assertEquals(activity.getString(R.string.badServer), texts(screen, R.id.linearLayoutDoctors).get(1).trim());
    }

    @Test
    public void helpLoadsTheHelpPage() throws Exception {
        View help = open(R.id.sugo);
        // The help screen loads its page from the app's assets.
        assertEquals("help.html", loadedPage(help.findViewById(R.id.webViewSugo)));
    }

    @Test
    public void aboutShowsVersionPrivacyLinkLastSyncAndTheBuildAfterFiveTaps() {
        View about = open(R.id.nevjegy);
        assertTrue(text(about, R.id.textViewApplicationVersion).contains("Verzió: 2.977"));
        assertEquals("Utolsó szinkronizálás: " + Preferences.getInstance().lastSyncDate, text(about, R.id.textViewLastSync));

        // Tapping the privacy line starts a browser intent instead of a screen inside the app.
        about.findViewById(R.id.textViewAdatvedelmiesjoginyilatkozat).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.privacy-notice.example/info.aspx?sp=27", browser.getDataString());

        TextView version = about.findViewById(R.id.textViewApplicationVersion);
        ShadowToast.reset();
        // Four taps show no toast; ShadowToast.reset clears any earlier one first, so the null
        // proves none of the four made one.
        for (int i = 0; i < 4; i++) version.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The fifth tap shows the build toast.
        version.performClick();
        assertEquals("Build: 65 (2.977)", ShadowToast.getTextOfLatestToast());
    }
}
