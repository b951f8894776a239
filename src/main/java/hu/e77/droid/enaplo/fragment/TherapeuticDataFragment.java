/*
 * Builds a patient's therapy screen from the local database, preferences and a server call. The
 * screen holds per-meal time windows, carbohydrate and insulin amounts, glucose target values,
 * diabetes type, an optional PIN2, the used medicines with delete buttons, and the doctors.
 * onCreateView inflates the layout and enables the medicine search field by connectivity. It also
 * routes a search pick to AddItem, then starts an AsyncTask that downloads the doctors in the
 * background and builds every table on the UI thread. onPostExecute fills colors, paddingDp,
 * paddingTopBottom and linearLayoutUsedMedicines, which setText and refresh read. AddItem and
 * deleteItem change PATIENTMEDICINES and call refresh to redraw the medicine list.
 */
package hu.e77.droid.enaplo.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.e77.droid.enaplo.AutoCompleteHelper;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetDoctorsForPatient;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.DoctorPatient;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.network.CheckNetworkConnectionMode;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.MessageBox;
import hu.e77.droid.enaplo.utils.StringLoader;

import java.util.Locale;

public class TherapeuticDataFragment extends Fragment {
    /**
     * Screen density from the display metrics, used as a dp-to-pixel multiplier: at density 2.0,
     * 10 * paddingDp gives 20 px of left padding.
     */
    float paddingDp;
    /**
     * Vertical padding of each table cell in pixels, 2 dp times the density; it stays 0 until
     * onPostExecute sets it.
     */
    int paddingTopBottom;
    /**
     * Cell background colors from R.array.table_colors. Callers of setText pass indices 0 to 3, so
     * the array needs at least four entries.
     */
    int[] colors;
    /**
     * Filled by getPatientMedicines with one entry per row of its query. It drives both the
     * medicine list and the delete buttons.
     */
    PatientMedicines[] patientMedicines;
    /**
     * The MEDICINES row read by getSpecMedicine, which AddItem binds into its insert right
     * afterwards.
     */
    PatientMedicines selectedMedicine;
    /**
     * Container for the used-medicine list, assigned in onPostExecute. refresh depends on that
     * having happened.
     */
    LinearLayout linearLayoutUsedMedicines;

    /**
     * Set by the background download. onPostExecute treats null as an unreachable server and an
     * empty array as having no doctor.
     */
    DoctorPatient[] doctorPatients = null;

    View rootView;
    /**
     * Meal names from mealtype.sql; its length caps how many therapy rows are drawn.
     */
    String[] terEtkezNevek;

    /**
     * The medicine search field handed to AutoCompleteHelper. It is enabled only when a network is
     * present and Sync.isConnected also agrees.
     */
    TextView textViewInsulin;

    /**
     * Appends one table cell to dest: a 15 dp TextView with the given gravity and the given left
     * and right padding in pixels. It adds paddingTopBottom above and below, the optional
     * long-click listener, bold when asked, and the background colors[colorNum]. colors must be
     * loaded before the first call.
     */
    void setText(ViewGroup dest, String strText, int gravity, int paddingLeft, int paddingRight, int colorNum, boolean bold, View.OnLongClickListener longClickListener) {

        TextView textView = new TextView(getContext());
        textView.setText(strText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setPadding(paddingLeft, paddingTopBottom, paddingRight, paddingTopBottom);
        textView.setGravity(gravity);
        textView.setOnLongClickListener(longClickListener);
        dest.addView(textView);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        textView.setBackgroundColor(colors[colorNum]);
    }

    /**
     * Runs sql/mealtype.sql and copies column 0 of each row into terEtkezNevek, in query order.
     * The array is sized by getCount, so every row has a slot. An exception is only logged, and
     * the array may then be unset or partly filled.
     */
    public void getTerapiasAdatokEtkezesNevek(View view) {
        String sql = StringLoader.loadString(getContext(), "sql/mealtype.sql");
        DataBaseManager dbManager = DataBaseManager.getInstance();

        try {
            dbManager.open();
            Cursor cursor = dbManager.query(sql);
            int dbSize = cursor.getCount();

            terEtkezNevek = new String[dbSize];

            int i = 0;
            while (cursor.moveToNext()) {
                terEtkezNevek[i++] = cursor.getString(0);
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("Exception:",e.getMessage());
        }
    }

    /**
     * Runs sql/patient_medicines.sql and builds one PatientMedicines per row, reading column 0 as
     * UsedMedicineId and column 1 as Name. The SQL file must keep that column order. Exceptions
     * are logged and leave patientMedicines as the query got it.
     */
    public void getPatientMedicines(View view) {
        String sql = StringLoader.loadString(getContext(), "sql/patient_medicines.sql");
        DataBaseManager dbManager = DataBaseManager.getInstance();

        try {
            dbManager.open();
            Cursor cursor = dbManager.query(sql);
            int dbSize = cursor.getCount();

            patientMedicines = new PatientMedicines[dbSize];

            int i = 0;
            while (cursor.moveToNext()) {

                PatientMedicines pm = new PatientMedicines();
                pm.UsedMedicineId = cursor.getInt(0);
                pm.Name = cursor.getString(1);
                patientMedicines[i++] = pm;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("Exception:",e.getMessage());
        }
    }

    /**
     * Delete buttons, one per listed medicine. Each button's view id is set to the medicine's
     * UsedMedicineId so its click handler can read the id back.
     */
    Button[] btnTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_therapeuticdata, container, false);

        MainActivity.fragmentekszama = 1;

        textViewInsulin = (TextView) rootView.findViewById(R.id.TextViewInsulin);

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewHeadLine);
        // Keeps the horizontal scrollbar from fading out, so the table visibly stays scrollable.
        horizontalScrollView.setScrollbarFadingEnabled(false);
        Preferences.getInstance();
        CheckNetworkConnectionMode internetTest = new CheckNetworkConnectionMode(getContext());
        // Both checks must pass to enable adding medicines. No mobile or Wi-Fi network, or a
        // failed Sync.isConnected, disables the field and shows a message in it instead.
        if(internetTest.isMobileNetworkAvailable()||internetTest.isWifiNetworkAvailable()){
            if (Sync.isConnected(getContext())) {
                textViewInsulin.setEnabled(true);
                textViewInsulin.setText("Gyógyszer hozzáadása ...");
            }
            else {
                textViewInsulin.setEnabled(false);
                textViewInsulin.setText("Nincs internet, gyógyszer hozzáadás nem elérhető.");
            }
        }else{
            textViewInsulin.setEnabled(false);
            textViewInsulin.setText("Nincs internet, gyógyszerhozzáadás nem elérhető.");
        }

        // The query selects _id first, which select() reads as column 0, and carries a
        // {description} placeholder inside the LIKE pattern.
        AutoCompleteHelper.setCucc(getActivity(), rootView,
                textViewInsulin,
                "name",
                "SELECT _id, name FROM MEDICINES WHERE name LIKE '%{description}%' ORDER BY name",
                getContext().getResources().getString(R.string.choose_an_insulin),
                getContext().getResources().getString(R.string.insulin_choosing), new AutoCompleteHelper.OnSelectListener() {
                    @Override
                    public void select(Cursor cur) {
                        // ID is the first column
                        int medica_id = cur.getInt(0);

                        // AddItem returns at once for id 0 and otherwise either inserts the
                        // medicine or reports that it is already listed.
                        AddItem(medica_id);

                        closeKeyboard();
                    }
                });

        // The server call runs in doInBackground, off the UI thread. All view building waits for
        // onPostExecute, which runs on the UI thread after the download returns.
        AsyncTask at = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Reads the static Sync.Accesstoken and Sync.userProfile, so these must already be
                // set when the task starts.
                GetDoctorsForPatient getDoctorsForPatient = new GetDoctorsForPatient(Sync.Accesstoken, Sync.userProfile);
                doctorPatients = getDoctorsForPatient.getData();
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A screen left before the clinics arrived has no views to build.
                if (!isAdded()) return;

                // Colors are loaded here, before any setText call in this method, because setText
                // indexes this array.
                TypedArray ta = getResources().obtainTypedArray(R.array.table_colors);
                colors = new int[ta.length()];
                for (int i = 0; i < ta.length(); i++) {
                    colors[i] = ta.getColor(i, 0);
                }

                // Example: density 1.5 gives (int) 3.0 = 3 px, and density 2.625 gives (int) 5.25
                // = 5 px, since the cast truncates.
                paddingDp = getResources().getDisplayMetrics().density;
                paddingTopBottom = (int) (2 * paddingDp);

                // Must run before the loop below, whose row count is terEtkezNevek.length.
                getTerapiasAdatokEtkezesNevek(rootView);

                DataBaseManager dbManager = DataBaseManager.getInstance();
                dbManager.open();

                String[] meal_names = terEtkezNevek;

                // Target-value labels come from one comma-separated string: a resource "A,B,C"
                // yields three labels and so three rows.
                String[] targetvalues = getResources().getString(R.string.targetvalue).split(",");

                LinearLayout linearLayoutTerapiasAdatokName = (LinearLayout) rootView.findViewById(R.id.linearLayoutTerapiasAdatokName);
                LinearLayout linearLayoutTerapiasAdatokTimeFrom = (LinearLayout) rootView.findViewById(R.id.linearLayoutTerapiasAdatokTimeFrom);
                LinearLayout linearLayoutTerapiasAdatokTimeTo = (LinearLayout) rootView.findViewById(R.id.linearLayoutTerapiasAdatokTimeTo);
                LinearLayout linearLayoutTerapiasAdatokCarbohydrate = (LinearLayout) rootView.findViewById(R.id.linearLayoutTerapiasAdatokCarbohydrate);
                LinearLayout linearLayoutTerapiasAdatokInsulin = (LinearLayout) rootView.findViewById(R.id.linearLayoutTerapiasAdatokInsulin);

                LinearLayout linearLayoutCelertekName = (LinearLayout) rootView.findViewById(R.id.linearLayoutCelertekName);
                LinearLayout linearLayoutCelertekValue = (LinearLayout) rootView.findViewById(R.id.linearLayoutCelertekValue);
                LinearLayout linearLayoutDiabetesType = (LinearLayout) rootView.findViewById(R.id.linearLayoutDiabetesType);
                LinearLayout linearLayoutPin2 = (LinearLayout) rootView.findViewById(R.id.linearLayoutPin2orDoctor);
                LinearLayout linearLayoutDoctors = (LinearLayout) rootView.findViewById(R.id.linearLayoutDoctors);

                linearLayoutUsedMedicines = (LinearLayout) rootView.findViewById(R.id.linearLayoutUsedMedicines);

                try {
                    String sql = StringLoader.loadString(rootView.getContext(), "sql/therapeutic.sql");
                    Cursor cursor = dbManager.query(sql);

                    int begin_index = cursor.getColumnIndex("begin");
                    int end_index = cursor.getColumnIndex("end");
                    int carbohydrate_index = cursor.getColumnIndex("carbohydrate");
                    int insulin_index = cursor.getColumnIndex("insulin");

                    // Meal name i is paired with the i-th row of therapeutic.sql, so both queries
                    // must return meals in the same order. Meals beyond the cursor's rows get no
                    // cells, and extra cursor rows are ignored.
                    for (int item = 0; item < terEtkezNevek.length; item++) {
                        if (cursor.moveToNext()) {

                            // Colors alternate with the row's parity and shift by column. Row 0
                            // uses colors[2], [1], [0], [1], [0] across name, from, to,
                            // carbohydrate and insulin. Row 1 uses [3], [2], [1], [2], [1], so
                            // neighbouring cells and rows differ.
                            setText(linearLayoutTerapiasAdatokName, meal_names[item], Gravity.LEFT, 0, 0, (item % 2) + 2, true, null);

                            String cellText = cursor.getString(begin_index);
                            if (cellText != null) {
                                // Keeps the first five characters, e.g. "07:30:00" becomes
                                // "07:30"; a non-null value must have at least five characters.
                                cellText = cellText.substring(0, 5);
                            }
                            setText(linearLayoutTerapiasAdatokTimeFrom, cellText, Gravity.CENTER, 0, 0, (item % 2) + 1, false, null);
                            cellText = cursor.getString(end_index);
                            if (cellText != null) {
                                cellText = cellText.substring(0, 5);
                            }
                            setText(linearLayoutTerapiasAdatokTimeTo, cellText, Gravity.CENTER, 0, 0, (item % 2) + 0, false, null);

                            cellText = cursor.getString(carbohydrate_index);
                            if (cellText != null) {
                                // Appends the unit, e.g. "45" becomes "45 g".
                                cellText = String.format(Locale.getDefault(), "%s g", cellText);
                            }
                            // A null value still gets an empty cell, so this column keeps one cell
                            // per meal and stays aligned with the name column.
                            if (cellText != null) {
                                setText(linearLayoutTerapiasAdatokCarbohydrate, cellText, Gravity.CENTER, 0, 0, (item % 2) + 1, false, null);
                            } else {
                                setText(linearLayoutTerapiasAdatokCarbohydrate, "", Gravity.CENTER, 0, 0, (item % 2) + 1, false, null);
                            }

                            cellText = cursor.getString(insulin_index);
                            // Same as the carbohydrate column: an empty cell stands in for null,
                            // keeping the rows aligned.
                            if (cellText != null) {
                                setText(linearLayoutTerapiasAdatokInsulin, cellText, Gravity.CENTER, 0, 0, (item % 2) + 0, false, null);
                            } else {
                                setText(linearLayoutTerapiasAdatokInsulin, "", Gravity.CENTER, 0, 0, (item % 2) + 0, false, null);
                            }
                        }
                    }

                    cursor.close();

                    // Only the first row is read. Column i is shown under label targetvalues[i],
                    // so the column order must match the comma list in R.string.targetvalue, and
                    // the row needs at least that many columns. With no row (before the first
                    // sync) the target values are left out.
                    sql = "SELECT * FROM GLUCOSERANGES";
                    cursor = dbManager.query(sql);
                    cursor.moveToFirst();
                    for(int i=0; cursor.getCount() > 0 && i< targetvalues.length; i++) {
                        Double cellvalue = cursor.getDouble(i);
                        String celertek = null;
                        if (cellvalue != null) {
                            // One decimal in the default locale, e.g. 6 becomes "6.0 mmol/l";
                            // locales with a decimal comma give "6,0 mmol/l".
                            celertek = String.format(Locale.getDefault(), "%.1f mmol/l", cellvalue);
                        }

                        // Label cells use colors[2] and [3], value cells colors[1] and [2],
                        // alternating by index like the table above.
                        setText(linearLayoutCelertekName, targetvalues[i], Gravity.LEFT, 0, 0, (i % 2) + 2, true, null);
                        setText(linearLayoutCelertekValue, celertek, Gravity.CENTER, 0, 0, (i % 2) + 1, false, null);
                    }
                    cursor.close();

                    TextView textView = new TextView(getContext());
                    textView.setText(getContext().getResources().getString(R.string.diabetestype));
                    textView.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    linearLayoutDiabetesType.addView(textView);

                    TextView textView2 = new TextView(getContext());
                    textView2.setText(Preferences.getInstance().diabetesTypeName);
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    // Left padding scales with density, while top and bottom padding are a fixed
                    // 10 px.
                    textView2.setPadding((int) (10 * paddingDp), 10, 0, 10);
                    linearLayoutDiabetesType.addView(textView2);

                    // The PIN2 heading and value appear only when a pin2Code is stored.
                    if (Preferences.getInstance().pin2Code != null){
                        TextView textView3 = new TextView(getContext());
                        textView3.setText(getContext().getResources().getString(R.string.pin2code));
                        textView3.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        linearLayoutPin2.addView(textView3);

                        TextView textView4 = new TextView(getContext());
                        textView4.setText(Preferences.getInstance().pin2Code);
                        textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        textView4.setPadding((int) (10 * paddingDp), 10, 0, 10);
                        linearLayoutPin2.addView(textView4);
                    }

                    // Reloads patientMedicines from the database right before the list is drawn.
                    getPatientMedicines(rootView);

                    TextView textViewMedicines = new TextView(getContext());
                    textViewMedicines.setText("Használt" +
                            " inzulinok, gyógyszerek: ");
                    textViewMedicines.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
                    textViewMedicines.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    linearLayoutUsedMedicines.addView(textViewMedicines);

                    // The button array is allocated only when there is at least one medicine; with
                    // none, the loop below does not run.
                    if (patientMedicines.length > 0)
                        btnTag = new Button[patientMedicines.length];

                    for (int p = 0; p < patientMedicines.length; p++) {
                        TextView textViewData = new TextView(getContext());
                        textViewData.setText(patientMedicines[p].Name);
                        textViewData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        textViewData.setPadding((int) (10 * paddingDp), 10, 0, 10);
                        linearLayoutUsedMedicines.addView(textViewData);

                        btnTag[p] = new Button(getContext());
                        // 80 by 80 in raw pixels, not dp, so the button's size on screen varies
                        // with density.
                        btnTag[p].setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(80, 80)));
                        btnTag[p].setText("X");
                        btnTag[p].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        // The view id carries the medicine's UsedMedicineId to the click handler
                        // below.
                        btnTag[p].setId(patientMedicines[p].UsedMedicineId);

                        linearLayoutUsedMedicines.addView(btnTag[p]);

                        btnTag[p].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v){
                                int _id = v.getId();
                                // Passes the button's context for the confirmation dialog, along
                                // with the id it read from getId.
                                deleteItem(v.getContext(), _id);
                            }
                        });

                    }


                    // Orvosok kiirasa
                    String html = "";
                    // Each patient entry is rendered as a bold name followed by one line per
                    // doctor. With no entries, a single "no doctor" line is shown instead; a failed
                    // download (null) says that the server could not be reached.
                    if (doctorPatients == null)
                        html += "<br>" + getString(R.string.badServer) + "<br/>";
                    // The null check sits in the loop condition, so a failed download skips the
                    // loop and only the server-error line is shown.
                    for (int i = 0; doctorPatients != null && i < doctorPatients.length; i++) {
                        html += "<br><b>" + doctorPatients[i].name + "</b><br/>";
                        // Each doctor of the current entry gets its own line under the entry's
                        // bold name.
                        for (int d = 0; d < doctorPatients[i].doctors.length; d++) {
                            html += "<br>" + doctorPatients[i].doctors[d].fullname + "<br/>";
                        }
                    }
                    if (doctorPatients != null && doctorPatients.length == 0) {
                        html += "<br>Önnek nincs kezelőorvosa<br/>";
                    }
                    TextView textDoctors = new TextView(getContext());
                    textDoctors.setText("Rendelők");
                    textDoctors.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
                    textDoctors.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    linearLayoutDoctors.addView(textDoctors);
                    textDoctors = new TextView(getContext());
                    // Html.fromHtml turns the built markup into styled text, rendering <b> as bold
                    // and <br> as line breaks.
                    textDoctors.setText(Html.fromHtml(html));
                    textDoctors.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    linearLayoutDoctors.addView(textDoctors);
                } catch (Exception e) {
                }
            }
        };

        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this task waits for any
        // task queued before it.
        at.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // Returned before the task finishes, so the tables appear only once onPostExecute has run.
        return rootView;
    }


    /**
     * Asks for confirmation, then marks every PATIENTMEDICINES row with this used_medicine_id as
     * deleted and not synchronized instead of removing it, and redraws the list. Id 0 is ignored.
     * checkMedExist counts only rows with deleted = 0, so a medicine deleted this way can be added
     * again.
     */
    public  void deleteItem(Context context, final int _id){

        final DataBaseManager dbManager = DataBaseManager.getInstance();
        if(_id == 0)
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setPositiveButton(
                context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues cv = new ContentValues();
                        cv.put("synchronized", false);
                        cv.put("deleted", true);
                        dbManager.getDataBase().update("PATIENTMEDICINES", cv, String.format("used_medicine_id = %d", _id), null);
                        refresh();
                    }
                }
        );
        alertDialog.setNegativeButton(
                context.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    // The No button does nothing beyond the dialog closing itself.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        alertDialog.setMessage(
                context.getResources().getString(R.string.would_you_like_to_delete));
        AlertDialog dialog = alertDialog.create();
        dialog.show();

    }

    /**
     * Reads the MEDICINES row with this _id into selectedMedicine by column position: columns 0 to
     * 3 and 5 to 9 are mapped. No match leaves a fresh empty object, and with several matches the
     * last one wins. Exceptions are logged only.
     */
    public void getSpecMedicine(int id_medicine) {

        DataBaseManager dbManager = DataBaseManager.getInstance();

        try {
            dbManager.open();

            String sql = String.format("SELECT * from MEDICINES WHERE _id=%d",id_medicine);
            Cursor cursor = dbManager.query(sql);

            selectedMedicine = new PatientMedicines();

            while (cursor.moveToNext()) {
                selectedMedicine = new PatientMedicines();
                selectedMedicine.UsedMedicineId = cursor.getInt(0);
                selectedMedicine.Name = cursor.getString(1);
                selectedMedicine.Formulation = cursor.getString(2);
                selectedMedicine.ActiveSubstance = cursor.getString(3);
                // column 4 is not used
                selectedMedicine.Available = cursor.getInt(5) > 0;
                selectedMedicine.DistributorId = cursor.getInt(6);
                selectedMedicine.DistributorName = cursor.getString(7);
                selectedMedicine.PharmaceuticalFormId = cursor.getInt(8);
                selectedMedicine.PharmaceuticalFormName = cursor.getString(9);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("Exception:",e.getMessage());
        }
    }

    /**
     * Returns true when at least one PATIENTMEDICINES row with this id has deleted = 0; rows
     * already marked deleted do not count.
     */
    public boolean checkMedExist(int used_medicine_id) {
        DataBaseManager dbManager = DataBaseManager.getInstance();

        dbManager.open();

        String sql = String.format("SELECT * FROM PATIENTMEDICINES " +
                "WHERE used_medicine_id=%d AND deleted = 0",used_medicine_id);

        Cursor cursor = dbManager.query(sql);

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;

    }

    /**
     * Id 0 is ignored. A medicine not yet listed is read from MEDICINES, inserted as active and
     * not yet synchronized, and the list is then redrawn. A duplicate instead shows a message box
     * and toggles the keyboard.
     */
    public void AddItem(int chosenMed_id){
        final DataBaseManager dbManager = DataBaseManager.getInstance();

        if(chosenMed_id == 0)
            return;

        if (!checkMedExist(chosenMed_id)){

            getSpecMedicine(chosenMed_id);

            SQLiteDatabase db = dbManager.getDataBase();

            SQLiteStatement insert = db.compileStatement("INSERT INTO PATIENTMEDICINES (used_medicine_id, name, formulation, activeSubstance, available, distributorId, distributorName, pharmaceuticalFormId, pharmaceuticalFormName, synchronized, deleted) VALUES (?,?,?,?,?,?,?,?,?,?,?)");

            // The transaction wraps the single insert. setTransactionSuccessful before
            // endTransaction is what commits it.
            db.beginTransaction();

            insert.bindLong(1, selectedMedicine.UsedMedicineId);
            // bindString does not accept null, so the selected medicine's text fields must all be
            // non-null here.
            insert.bindString(2, selectedMedicine.Name);
            insert.bindString(3, selectedMedicine.Formulation);
            insert.bindString(4, selectedMedicine.ActiveSubstance);
            insert.bindLong(5, selectedMedicine.Available ? 1 : 0);
            insert.bindLong(6, selectedMedicine.DistributorId);
            insert.bindString(7, selectedMedicine.DistributorName);
            insert.bindLong(8, selectedMedicine.PharmaceuticalFormId);
            insert.bindString(9, selectedMedicine.PharmaceuticalFormName);
            // synchronized 0 and deleted 0 mark the new row as active and not yet synchronized.
            insert.bindLong(10, 0);
            insert.bindLong(11, 0);

            insert.executeInsert();

            insert.clearBindings();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.releaseMemory();

            refresh();
        }
        else{
            MessageBox.show(getContext(),"Ez a gyógyszer már felvan véve !");
            closeKeyboard();
        }

    }

    /**
     * Empties the used-medicine container and adds back a name and an X button for each medicine
     * now in the database. It needs onPostExecute to have set linearLayoutUsedMedicines and
     * paddingDp first.
     */
    public void refresh(){
        linearLayoutUsedMedicines.removeAllViews();

        getPatientMedicines(rootView);

        if (patientMedicines.length > 0)
            btnTag = new Button[patientMedicines.length];


        for (int p = 0; p < patientMedicines.length; p++) {
            TextView textViewData = new TextView(getContext());
            textViewData.setText(patientMedicines[p].Name);
            textViewData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textViewData.setPadding((int) (10 * paddingDp), 10, 0, 10);
            linearLayoutUsedMedicines.addView(textViewData);

            // As in onPostExecute, the button's id is the medicine's UsedMedicineId, which the
            // click handler passes to deleteItem.
            btnTag[p] = new Button(getContext());
            btnTag[p].setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(80, 80)));
            btnTag[p].setText("X");
            btnTag[p].setId(patientMedicines[p].UsedMedicineId);
            linearLayoutUsedMedicines.addView(btnTag[p]);

            btnTag[p].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    int _id = v.getId();
                    deleteItem(v.getContext(), _id);
                }
            });

        }
    }

    /**
     * toggleSoftInput flips the keyboard state, hiding it when shown and showing it when hidden.
     * Any exception, such as no attached activity, is only printed.
     */
    private void closeKeyboard() {
        // toggles the soft keyboard
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false leaves a long press unconsumed, so default handling continues.
     */
    View.OnLongClickListener longClickListenerTime =  new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
}
