/*
 * Binds rows of a joined diary cursor to list items and lets the user soft-delete an entry by
 * long-pressing one of its values. Each row carries a timestamp, glucose, carbohydrate, insulin,
 * sport and daily-note columns, plus integer flag columns. getItemViewType compares each row's
 * date with the previous row's, so a header layout is inflated at the start of each day. newView
 * chooses the layout and bindView fills texts, colours, icons and long-click listeners. A
 * long-press calls deleteItem with a table name and row id; it refuses device-measured data and
 * ketone glucose, shows the entry's details, asks twice, flags the row as deleted and notifies
 * onChangeListener. Column indices, drawables and the per-table gm descriptor map are prepared
 * once in the constructor and shared by both paths.
 */
package hu.e77.droid.enaplo;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.datatype.DiaryViewDateOnly;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiaryCursorAdapter extends CursorAdapter {
    /**
     * The context must be a FragmentActivity, because it is cast to one here and later used to
     * inflate the delete dialog's layout; any other Context type throws ClassCastException.
     */
    public DiaryCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c,  flags);
        myContext = (FragmentActivity) context;
        // gm maps each table name to a descriptor array. Element 0 is the column list spliced into
        // SELECT statements, 1 is a localized label, 2 is the unit suffix printed after the value,
        // and 3 is an extra column read for the note. DAILYINFO has only elements 0 and 1, so code
        // must not read index 2 or 3 for it.
        gm = new HashMap<String, String[]>() {{
            put("GLUCOSE",      new String[]{"glucose, low, high", myContext.getResources().getString(R.string.glucose_small), "mmol/l"});
            put("INSULIN",      new String[]{"insulin", myContext.getResources().getString(R.string.insulin_small), "Egység", "name"});
            put("CARBOHYDRATE", new String[]{"carbohydrate", myContext.getResources().getString(R.string.carbohydrate_small), "gramm", "note"});
            put("SPORT",        new String[]{"duration", myContext.getResources().getString(R.string.sport_activity), "perc", "sport_name"});
            put("DAILYINFO",        new String[]{"comment_text", myContext.getResources().getString(R.string.comment_text)});
        }};

        // Indices are resolved once against the cursor passed here, so any cursor bound later must
        // keep the same column names. getColumnIndex returns -1 for a missing column, and later
        // reads through such an index fail.
        index_date = c.getColumnIndex("date");
        index_marked = c.getColumnIndex("marked");
        index_premeal = c.getColumnIndex("pre_meal");
        index_postmeal = c.getColumnIndex("post_meal");
        index_fasting = c.getColumnIndex("fasting");
        index_ketone = c.getColumnIndex("ketone");
        index_sport = c.getColumnIndex("sport");
        index_sport_id = c.getColumnIndex("sport_id");
        index_carbohydrate_comment = c.getColumnIndex("carbohydrate_comment");
        index_glucose = c.getColumnIndex("glucose");
        index_is_low = c.getColumnIndex("low");
        index_is_high = c.getColumnIndex("high");
        index_is_normal = c.getColumnIndex("normal");
        index_is_result_validity = c.getColumnIndex("result_validity");
        index_glucose_id = c.getColumnIndex("glucose_id");
        index_insulin = c.getColumnIndex("insulin");
        index_insulin_id = c.getColumnIndex("insulin_id");
        index_carbohydrate = c.getColumnIndex("carbohydrate");
        index_carbohydrate_id = c.getColumnIndex("carbohydrate_id");
        index_duration = c.getColumnIndex("duration");
        index_default_comment_ids = c.getColumnIndex("default_comment_ids");
        index_daily_comment = c.getColumnIndex("daily_comment");
        index_daily_info_id = c.getColumnIndex("daily_info_id");
        index_measured_by_device = c.getColumnIndex("measured_by_device");


        mLayoutInflater = LayoutInflater.from(context);

        // Loaded once and handed to setIcon for every bound row, instead of being decoded on each
        // bind.
        iconMarked = ContextCompat.getDrawable(context, R.drawable.marked);
        iconPremeal = ContextCompat.getDrawable(context, R.drawable.pre_meal);
        iconPostmeal = ContextCompat.getDrawable(context, R.drawable.post_meal);
        iconFasting = ContextCompat.getDrawable(context, R.drawable.fasting);
        iconSport = ContextCompat.getDrawable(context, R.drawable.sport);
        iconInformation = ContextCompat.getDrawable(context, R.drawable.information);
    }

    private GlucoseRanges glucoseRanges;
    public void setGlucoseRanges(GlucoseRanges glucoseRanges) {
        this.glucoseRanges = glucoseRanges;
    }

    Date breakfastStart;
    Date breakfastStartBefore;
    public void setBreakfastStart(Date breakfastStart) {
        this.breakfastStart = breakfastStart;
        // Keeps a second copy of the start, shifted by BEFORE_OFFSET through
        // DateTimeFormat.dateOffset. It is recomputed on every call, so the pair always stays in
        // step.
        breakfastStartBefore = DateTimeFormat.dateOffset(breakfastStart, BEFORE_OFFSET);
    }

    Date dinnerStart;
    Date dinnerStartBefore;
    public void setDinnerStart(Date dinnerStart) {
        this.dinnerStart = dinnerStart;
        dinnerStartBefore = DateTimeFormat.dateOffset(dinnerStart, BEFORE_OFFSET);
    }

    Date lunchStart;
    Date lunchStartBefore;
    public void setLunchStart(Date lunchStart) {
        this.lunchStart = lunchStart;
        lunchStartBefore = DateTimeFormat.dateOffset(lunchStart, BEFORE_OFFSET);
    }

    Date breakfastEnd;
    Date breakfastEndAfter;
    public void setBreakfastEnd(Date breakfastEnd) {
        this.breakfastEnd = breakfastEnd;
        // End times pair with AFTER_OFFSET in the same way as starts pair with BEFORE_OFFSET.
        breakfastEndAfter = DateTimeFormat.dateOffset(breakfastEnd, AFTER_OFFSET);
    }

    Date dinnerEnd;
    Date dinnerEndAfter;
    public void setDinnerEnd(Date dinnerEnd) {
        this.dinnerEnd = dinnerEnd;
        dinnerEndAfter = DateTimeFormat.dateOffset(dinnerEnd, AFTER_OFFSET);
    }

    Date lunchEnd;
    Date lunchEndAfter;
    public void setLunchEnd(Date lunchEnd) {
        this.lunchEnd = lunchEnd;
        lunchEndAfter = DateTimeFormat.dateOffset(lunchEnd, AFTER_OFFSET);
    }

    /**
     * Offsets in milliseconds: -30 * 60 * 1000 = -1,800,000 and 120 * 60 * 1000 = 7,200,000. The
     * long literals keep the multiplication in long arithmetic.
     */
    static final long BEFORE_OFFSET = -30l * 60 * 1000;
    static final long AFTER_OFFSET = 120l * 60 * 1000;
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // getItemViewType moves the adapter's cursor through getItem, to position - 1 and then to
        // position. Because it ends on position, the cursor is back on the right row when
        // CursorAdapter calls bindView next. Header rows get the layout that includes a date
        // header.
        if (getItemViewType(cursor.getPosition()) == TYPE_NORMAL) return mLayoutInflater.inflate(R.layout.diary_item,parent,false);
        else                                                      return mLayoutInflater.inflate(R.layout.diary_item_with_header,parent,false);
    }

    /**
     * Shows the icon only for a non-null true flag and otherwise clears the image, which also
     * removes an icon left over in a recycled row. A null ImageView is skipped, so layouts without
     * a given icon slot are tolerated.
     */
    void setIcon(ImageView imageView, Boolean isValid, Drawable icon)
    {
        if (imageView != null) {
            if (isValid != null && isValid == true) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    Drawable iconMarked;
    Drawable iconPremeal;
    Drawable iconPostmeal;
    Drawable iconFasting;
    Drawable iconSport;
    Drawable iconInformation;

    Map<String, String[]> gm;

    /**
     * Rebuilt on every DAILYINFO deletion. Its order must match the numbering stored in
     * default_comment_ids.
     */
    String[] megjegyzesek;
    private FragmentActivity myContext;
    /**
     * Called from the long-press listeners. A row id of 0 returns before any query or dialog.
     * onChangeListener must be set before a deletion is confirmed, since the Yes handler calls it
     * unconditionally.
     */
    public  void deleteItem(final Context cntx, final int selectedRowId, final String TableName) {

        mFragmentManager = myContext.getSupportFragmentManager();
        if (selectedRowId == 0) return;

        final DataBaseManager db = DataBaseManager.getInstance();
        // Device-measured or ketone glucose entries only get an explanatory message and are never
        // offered for deletion. The same device check follows for CARBOHYDRATE and INSULIN, while
        // SPORT and DAILYINFO go straight to the dialog.
        if (TableName == "GLUCOSE") {
            Cursor cursor = db.query(String.format("SELECT measured_by_device, ketone from GLUCOSE WHERE _id=%d", selectedRowId));
            // The row with this id is expected to exist; column 0 is measured_by_device and column
            // 1 is ketone, both stored as integers where non-zero means set.
            cursor.moveToFirst();
            boolean measured_by_device = cursor.getInt(0) != 0;
            boolean ketone = cursor.getInt(1) != 0;
            cursor.close();
            if (measured_by_device) {
                MessageBox.show(cntx, cntx.getResources().getString(R.string.data_measured_with_device_do_not_delete));
                return;
            }
            if (ketone) {
                MessageBox.show(cntx, cntx.getResources().getString(R.string.data_measured_with_ketone_do_not_delete));
                return;
            }
        } else if (TableName == "CARBOHYDRATE") {
            Cursor cursor = db.query(String.format("SELECT measured_by_device from CARBOHYDRATE WHERE _id=%d", selectedRowId));
            cursor.moveToFirst();
            boolean measured_by_device = cursor.getInt(0) !=0;
            cursor.close();
            if (measured_by_device) {
                MessageBox.show(cntx, cntx.getResources().getString(R.string.data_measured_with_device_do_not_delete));
                return;
            }
        } else if (TableName == "INSULIN")
        {
            Cursor cursor = db.query(String.format("SELECT measured_by_device from INSULIN WHERE _id=%d", selectedRowId));
            cursor.moveToFirst();
            boolean measured_by_device = cursor.getInt(0) !=0;
            cursor.close();
            if (measured_by_device) {
                MessageBox.show(cntx, cntx.getResources().getString(R.string.data_measured_with_device_do_not_delete));
                return;
            }
        }

        // The outer dialog shows the entry's details with Delete and Cancel buttons. Delete opens
        // a second Yes/No prompt, and only Yes touches the database.
        AlertDialog.Builder ab = new AlertDialog.Builder(cntx);
        ab.setPositiveButton(cntx.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder Mb = new AlertDialog.Builder(cntx);
                Mb.setPositiveButton(cntx.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // soft delete: the row is flagged and marked for syncing
                        ContentValues c = new ContentValues();
                        c.put("sync_time", "none");
                        c.put("deleted", true);
                        // update returns the number of affected rows. Any result other than
                        // exactly one shows an empty alert, and the listener is notified in either
                        // case so the owner can re-query the list.
                        if (db.getDataBase().update(TableName, c, String.format("_id = %d", selectedRowId), null) != 1)
                        {
                            new AlertDialog.Builder(cntx).create().show();
                        }
                        onChangeListener.change();
                    }
                });
                Mb.setNegativeButton(cntx.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Mb.setMessage(cntx.getResources().getString(R.string.would_you_like_to_delete));
                Mb.create().show();
            }
        });
        ab.setNegativeButton(cntx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Cursor c = null;
        String date = null, data = null;
        if (TableName == "GLUCOSE") {
            try {
                // For GLUCOSE, gm[0] expands to three columns, so the query selects date, glucose,
                // low, high, low, high, result_validity. That is seven columns, which puts
                // result_validity at index 6 for glucoseToString. Any failure in the query or the
                // date parsing is swallowed, leaving date or data null.
                c = db.query(String.format("SELECT date, " + gm.get(TableName)[0] + ", low, high, result_validity from " + TableName + " WHERE _id=%d", selectedRowId));
                c.moveToFirst();
                // Converts the stored dateTimeIntellimed text into the dateTimeView display
                // pattern for the dialog.
                date = DateTimeFormat.dateTimeView.format(DateTimeFormat.dateTimeIntellimed.parse(c.getString(0)));
                data = Measurement.glucoseToString(c.getFloat(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getInt(6));
            } catch (Exception e) {
            }
        } else {
            try {
                c = db.query(String.format("SELECT date, " + gm.get(TableName)[0] + " from " + TableName + " WHERE _id=%d", selectedRowId));
                c.moveToFirst();
                date = DateTimeFormat.dateTimeView.format(DateTimeFormat.dateTimeIntellimed.parse(c.getString(0)));
                // Other tables show the raw value text with a decimal comma; for example, "12.5"
                // becomes "12,5".
                data = c.getString(1).replace(".", ",");
            } catch (Exception e) {
            }
        }
        c.close();

        String note = "";
        LayoutInflater li = LayoutInflater.from(myContext);
        // This custom layout holds up to three icons, which the branches below fill in before it
        // is attached to the outer dialog.
        View view = li.inflate(R.layout.diary_view_builder_message, null);

        ImageView imageView1 = (ImageView) view.findViewById(R.id.diary_view_builder_image);
        ImageView imageView2 = (ImageView) view.findViewById(R.id.diary_view_builder_image2);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.diary_view_builder_image3);
        if (TableName == "DAILYINFO")       {

            c = db.query(String.format("SELECT comment_text, default_comment_ids, date " +
                    "FROM DAILYINFO WHERE _id=%d", selectedRowId));
            c.moveToFirst();
            String daily_comment = c.getString(0);
            String comment_ids = c.getString(1);
            // default_comment_ids holds a JSON array of ints; NULL means no default comment.
            int[] comment_id_list = comment_ids == null ? new int[0] : gson.fromJson(comment_ids, int[].class);

            // Position i holds the text for stored id i + 1. So id 1 gives hypo_sense, id 3 gives
            // go_to_bed and id 12 gives headache; an id outside 1 to 12 throws
            // ArrayIndexOutOfBoundsException.
            megjegyzesek = new String[] {
                    cntx.getResources().getString(R.string.hypo_sense),
                    cntx.getResources().getString(R.string.not_hypo_sense),
                    cntx.getResources().getString(R.string.go_to_bed),
                    cntx.getResources().getString(R.string.missed_meal),
                    cntx.getResources().getString(R.string.party),
                    cntx.getResources().getString(R.string.alcohol),
                    cntx.getResources().getString(R.string.stress),
                    cntx.getResources().getString(R.string.tiredness),
                    cntx.getResources().getString(R.string.disease),
                    cntx.getResources().getString(R.string.allergy),
                    cntx.getResources().getString(R.string.menstruation),
                    cntx.getResources().getString(R.string.headache)
            };
            // default comment ids are 1-based
            for(int i=0; i< comment_id_list.length; i++) {
                // Each default comment gets its own line, followed by the free text. For example,
                // ids [3, 7] with the text "x" give go_to_bed, stress and "x" on three lines.
                note += megjegyzesek[comment_id_list[i]-1] + "\n";
            }
            note += daily_comment;
            // The message shows the date, the DAILYINFO label from gm and the note, separated by
            // blank lines; no unit is added here.
            ab.setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n\n%s", date, gm.get(TableName)[1], note));
            c.close();
        }
        else if (TableName == "CARBOHYDRATE") {
            // Re-reads the row only for the note column named by gm[3]; the date and value text
            // come from the earlier query.
            c = db.query(String.format("SELECT date, " + gm.get(TableName)[0] + ", " +  gm.get(TableName)[3] + " from " + TableName + " WHERE _id=%d", selectedRowId));
            c.moveToFirst();
            note = c.getString(2);
            ab.setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n\n%s %s", date, note, data, gm.get(TableName)[2] ));
            c.close();
            // Only the first icon slot is used for single-value tables; the other two stay empty.
            imageView1.setImageResource(R.drawable.szenhidrat_kek);
        }
        else if (TableName == "INSULIN") {
            // The LEFT JOIN keeps the insulin row even when ttt has no matching MEDICINES entry.
            // In that case the name is null and note stays the empty string.
            c = db.query(String.format("SELECT date, " + gm.get(TableName)[0] + ", m." +  gm.get(TableName)[3] + " from " + TableName + " i LEFT JOIN MEDICINES m ON i.ttt=m._id WHERE i._id=%d", selectedRowId));
            c.moveToFirst();
            String date_c = c.getString(0);
            String insulin_c = c.getString(1);
            String medicines_c = c.getString(2);
            note = medicines_c != null ? medicines_c : note;
            ab.setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n\n%s %s", date, note, data, gm.get(TableName)[2] ));
            c.close();
            imageView1.setImageResource(R.drawable.insulin_kek);
        }
        else if (TableName == "SPORT") {
            String sport_name, intensity;
            // Both joins are LEFT, so the row is still found when the sport name or intensity
            // lookup has no match.
            c = db.query(String.format("SELECT date, " + gm.get(TableName)[0] + ", sn." +  gm.get(TableName)[3] + ", si.sport_intensity from " + TableName + " s " +
                    "LEFT JOIN SPORTNAME sn ON s.sport_id=sn._id " +
                    "LEFT JOIN SPORTINTENSITY si ON s.sport_intensity_id=si._id " +
                    "WHERE s._id=%d", selectedRowId));
            c.moveToFirst();
            sport_name = c.getString(2);
            // The note is the intensity text with a fixed suffix, then a comma and the sport name.
            // data here holds the duration selected through gm[0].
            intensity = c.getString(3) + " intenzitású";

            note = intensity + ", " + sport_name;
            ab.setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n\n%s %s", date, note, data, gm.get(TableName)[2] ));
            c.close();
            imageView1.setImageResource(R.drawable.sport_kek);

        }
        else
        {
            // Reached for GLUCOSE and any table name not handled above. The flag columns are read
            // as strings and compared with "1".
            String pre_meal, post_meal, fasting, sport, marked, ketone;

            c = db.query(String.format("SELECT pre_meal, post_meal, fasting, sport, marked, ketone from " + TableName + " WHERE _id=%d", selectedRowId));
            c.moveToFirst();
            pre_meal = c.getString(0);
            post_meal = c.getString(1);
            fasting = c.getString(2);
            sport = c.getString(3);
            marked = c.getString(4);
            ketone = c.getString(5);

            // Single flags set only the first icon, and each later line overrides the earlier
            // ones. With fasting and marked both set, marked is shown until the pair checks below
            // run.
            if(pre_meal.equals("1"))imageView1.setImageResource(R.drawable.pre_meal);
            if(post_meal.equals("1"))imageView1.setImageResource(R.drawable.post_meal);
            if(fasting.equals("1"))imageView1.setImageResource(R.drawable.fasting);
            if(sport.equals("1"))imageView1.setImageResource(R.drawable.sport);
            if(marked.equals("1"))imageView1.setImageResource(R.drawable.marked);

            // icons for combinations of two and three flags
            if(pre_meal.equals("1") && sport.equals("1")){imageView1.setImageResource(R.drawable.pre_meal);imageView2.setImageResource(R.drawable.sport);}
            else if (pre_meal.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.pre_meal);imageView2.setImageResource(R.drawable.marked);}
            else if (post_meal.equals("1") && sport.equals("1")){imageView1.setImageResource(R.drawable.post_meal);imageView2.setImageResource(R.drawable.sport);}
            else if (post_meal.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.post_meal);imageView2.setImageResource(R.drawable.marked);}
            else if (fasting.equals("1") && sport.equals("1")){imageView1.setImageResource(R.drawable.fasting);imageView2.setImageResource(R.drawable.sport);}
            else if (fasting.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.fasting);imageView2.setImageResource(R.drawable.marked);}
            else if (sport.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.sport);imageView2.setImageResource(R.drawable.marked);}

            // The triple checks run last and override the pair results. With pre_meal, sport and
            // marked all "1", the pair step shows pre_meal and sport, and this line adds marked in
            // the third slot.
            if(pre_meal.equals("1") && sport.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.pre_meal);imageView2.setImageResource(R.drawable.sport);imageView3.setImageResource(R.drawable.marked);}
            else if (post_meal.equals("1") && sport.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.post_meal);imageView2.setImageResource(R.drawable.sport);imageView3.setImageResource(R.drawable.marked);}
            else if (fasting.equals("1") && sport.equals("1") && marked.equals("1")){imageView1.setImageResource(R.drawable.fasting);imageView2.setImageResource(R.drawable.sport);imageView3.setImageResource(R.drawable.marked);}

            String txt="";
            // Ketone measurements get an extra heading line between the date and the value. Both
            // variants end with the unit taken from gm[2].
            if (ketone.equals("1")) {txt = String.format(Locale.getDefault(), "%s\n\n%s %s", date + "\n\nKetonmérés", data, gm.get(TableName)[2]);}
            else txt = String.format(Locale.getDefault(), "%s\n\n%s %s", date, data, gm.get(TableName)[2]);

            ab.setMessage(txt);
            c.close();

        }
        // The icon layout is set on the created dialog before show, so it appears together with
        // the message and the buttons.
        AlertDialog alert = ab.create();
        alert.setView(view);
        alert.show();
    }

    FragmentManager mFragmentManager;

    /**
     * Fired after a confirmed deletion attempt, so the owner can refresh the cursor behind this
     * adapter.
     */
    public interface OnChangeListener {
        void change();
    }
    public OnChangeListener onChangeListener;

    /**
     * Replaces any earlier long-click listener on the view. Returning true consumes the long
     * press, so it does not also count as a normal click.
     */
    void setLongClickListener(View view, final String tableName, final int _id) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deleteItem(v.getContext(), _id, tableName);
                return true;
            }
        });
    }

    private final LayoutInflater mLayoutInflater;
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Views are looked up on every bind. Texts, colours and listeners are all rewritten,
        // because CursorAdapter reuses item views across rows.
        final TextView dateView = (TextView) view.findViewById(R.id.textViewDateDiary);
        final TextView timeView = (TextView) view.findViewById(R.id.textViewTimeDiary);
        final TextView glucoseView = (TextView) view.findViewById(R.id.textViewGlucoseDiary);
        final TextView carbohydrateView = (TextView) view.findViewById(R.id.textViewCarboHydrateDiary);
        final TextView insulinView = (TextView) view.findViewById(R.id.textViewInsulinDiary);
        final TextView sportView = (TextView) view.findViewById(R.id.textViewSportDiary);

        final ImageView imageViewMarked = (ImageView) view.findViewById(R.id.imageViewMarkedDiary);
        final ImageView imageViewPreMeal = (ImageView) view.findViewById(R.id.imageViewPreMealDiary);
        final ImageView imageViewPostMeal = (ImageView) view.findViewById(R.id.imageViewPostMealDiary);
        final ImageView imageViewFasting = (ImageView) view.findViewById(R.id.imageViewFastingDiary);
        final ImageView imageViewSport = (ImageView) view.findViewById(R.id.imageViewSportDiaryItem);

        final ImageView informationView = (ImageView) view.findViewById(R.id.imageViewDiaryInformation);

        glucoseView.setTextColor(Color.BLACK);

        Date date = null;
        try {
            // A parse failure is only logged and leaves date null.
            date = DateTimeFormat.dateTimeIntellimed.parse(cursor.getString(index_date));
        } catch (Exception e)
        {
            Log.e("tag", e.getMessage());
        }
        if (dateView != null) {
            dateView.setText(DateTimeFormat.dateView.format(date));
        }
        if (timeView != null) {
            timeView.setText(DateTimeFormat.timeView.format(date));
        }

        // Flags are integer columns where any non-zero value counts as set.
        boolean marked = cursor.getInt(index_marked) != 0;
        boolean pre_meal = cursor.getInt(index_premeal) != 0;
        boolean post_meal = cursor.getInt(index_postmeal) != 0;
        boolean sport = cursor.getInt(index_sport) != 0;
        boolean fasting = cursor.getInt(index_fasting) != 0;
        boolean ketone = cursor.getInt(index_ketone) != 0;

        boolean is_low = cursor.getInt(index_is_low) != 0;
        boolean is_high = cursor.getInt(index_is_high) != 0;
        boolean is_normal = cursor.getInt(index_is_normal) != 0;

        // Passed unchanged to glucoseToString together with the low and high flags.
        int is_result_validity = cursor.getInt(index_is_result_validity);

        boolean measured_by_device = cursor.getInt(index_measured_by_device) != 0;

        boolean information = false;
        if (glucoseView != null) {
            // Reset to black on white first, so a recycled view does not keep the previous row's
            // ketone border or range colour.
            glucoseView.setTextColor(Color.BLACK);
            glucoseView.setBackgroundColor(Color.WHITE);
            String glucoseViewText = null;
            if (!cursor.isNull(index_glucose)) {
                float glucose = cursor.getFloat(index_glucose);
                glucoseViewText = Measurement.glucoseToString(glucose, is_low, is_high, is_result_validity);
                if (ketone) {
                    // Ketone rows get an 8-pixel border in the ketone colour instead of range
                    // colouring. View.setBackground exists only from API 16 (Jelly Bean), so older
                    // systems get a filled background instead.
                    int strokeWidth = 8;
                    try {
                        ShapeDrawable border = new ShapeDrawable(new RectShape());
                        border.getPaint().setStyle(Paint.Style.STROKE);
                        border.getPaint().setStrokeWidth(strokeWidth);
                        border.getPaint().setColor(view.getResources().getColor(R.color.diaryketone));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            glucoseView.setBackground(border);
                        } else {
                            glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diaryketone));
                        }
                    } catch (NullPointerException e) {}
                } else {
                    try {
                        colorGlucose(glucoseView, view, glucose, is_low, is_high, is_normal, measured_by_device);
                    } catch (NullPointerException e) {

                    }
                }
                // The long-press deletes from GLUCOSE using the glucose_id column. Rows without
                // glucose clear the listener, so a recycled view cannot delete an entry from a
                // different row.
                setLongClickListener(glucoseView, "GLUCOSE", cursor.getInt(index_glucose_id));
            } else {
                glucoseViewText = null;
                glucoseView.setOnLongClickListener(null);
            }
            glucoseView.setText(glucoseViewText);
        }

        if (carbohydrateView != null) {
            String carbohydrateViewText;
            if (!cursor.isNull(index_carbohydrate)) {
                // Carbohydrate is shown with no decimals, rounded by the formatter; for example,
                // 12.6 shows as "13".
                carbohydrateViewText = String.format(Locale.getDefault(), "%.0f", cursor.getFloat(index_carbohydrate));
                setLongClickListener(carbohydrateView, "CARBOHYDRATE", cursor.getInt(index_carbohydrate_id));
            } else {
                carbohydrateViewText = null;
                carbohydrateView.setOnLongClickListener(null);
            }
            carbohydrateView.setText(carbohydrateViewText);
        }

        if (insulinView != null) {
            String insulinViewText;
            if (!cursor.isNull(index_insulin)) {
                float insulinValue = cursor.getFloat(index_insulin);
                // value % 1 == 0 detects a whole number. For example, 4.0 shows as "4" and 4.5 as
                // "4.5", using the locale's decimal separator.
                boolean isWholeNumber = insulinValue % 1 == 0;
                insulinViewText = (isWholeNumber ?
                        String.format(Locale.getDefault(), "%.0f", insulinValue) :
                        String.format(Locale.getDefault(), "%.1f", insulinValue));
                setLongClickListener(insulinView, "INSULIN", cursor.getInt(index_insulin_id));
            } else {
                insulinViewText = null;
                insulinView.setOnLongClickListener(null);
            }
            insulinView.setText(insulinViewText);
        }


        if (sportView != null) {
            String sportViewText = null;
            if (!cursor.isNull(index_duration)) {
                // Duration is shown as an integer. The long-press uses the sport_id column as the
                // SPORT row id.
                sportViewText = String.valueOf(cursor.getInt(index_duration));
                setLongClickListener(sportView, "SPORT", cursor.getInt(index_sport_id));
            } else {
                sportViewText = null;
                sportView.setOnLongClickListener(null);
            }
            sportView.setText(sportViewText);
        }

        if (informationView != null) {
            // The information icon appears when either the free comment or the default comment ids
            // are present. Its long-press deletes the DAILYINFO row identified by daily_info_id.
            if (!cursor.isNull(index_daily_comment) || !cursor.isNull(index_default_comment_ids)) {
                information = true;
                setLongClickListener(informationView, "DAILYINFO", cursor.getInt(index_daily_info_id));
            } else {
                informationView.setOnLongClickListener(null);
            }
        }
        // Icons are set last, because information only becomes true in the branch above.
        setIcon(imageViewMarked, marked, iconMarked);
        setIcon(imageViewPreMeal, pre_meal, iconPremeal);
        setIcon(imageViewPostMeal, post_meal, iconPostmeal);
        setIcon(imageViewSport, sport, iconSport);
        setIcon(imageViewFasting, fasting, iconFasting);
        setIcon(informationView, information, iconInformation);
    }

    /**
     * Flag precedence differs between the two branches. For device readings the checks are
     * separate ifs, so the last set flag wins: high over normal over low. For manual entries
     * else-if makes low win over normal over high. With no flag set, the white background from
     * bindView remains.
     */
    private void colorGlucose(TextView glucoseView, View view, float value, boolean is_low, boolean is_high, boolean is_normal, boolean measured_by_device)
    {
        // device readings get a filled background, manual entries a coloured border
        if(measured_by_device)
        {
            if (is_low) {
                glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diaryred));
            }
            if (is_normal) {
                glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diarygreen));
            }
            if (is_high) {
                glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diaryyellow));
            }
        } else {
            // Uses the same 8-pixel border as ketone rows; below API 16 it falls back to a fill of
            // the same colour.
            int strokeWidth = 8;
            ShapeDrawable border = new ShapeDrawable(new RectShape());
            border.getPaint().setStyle(Paint.Style.STROKE);
            border.getPaint().setStrokeWidth(strokeWidth);
            if (is_low) {
                border.getPaint().setColor(view.getResources().getColor(R.color.diaryred));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    glucoseView.setBackground(border);
                } else {
                    glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diaryred));
                }
            } else if (is_normal) {
                border.getPaint().setColor(view.getResources().getColor(R.color.diarygreen));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    glucoseView.setBackground(border);
                } else {
                    glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diarygreen));
                }
            } else if (is_high) {
                border.getPaint().setColor(view.getResources().getColor(R.color.diaryyellow));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    glucoseView.setBackground(border);
                } else {
                    glucoseView.setBackgroundColor(view.getResources().getColor(R.color.diaryyellow));
                }
            }
        }
    }

    /**
     * Column positions in the adapter's cursor, all filled in the constructor.
     */
    int index_date;
    int index_marked;
    int index_premeal;
    int index_postmeal;
    int index_fasting;
    int index_ketone;
    int index_sport;
    int index_sport_id;
    int index_carbohydrate_comment;
    int index_glucose;
    int index_is_low;
    int index_is_high;
    int index_is_normal;
    int index_is_result_validity;
    int index_glucose_id;
    int index_insulin;
    int index_insulin_id;
    int index_carbohydrate;
    int index_carbohydrate_id;
    int index_duration;
    int index_default_comment_ids;
    int index_daily_comment;
    int index_daily_info_id;
    int index_measured_by_device;

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    // a row gets a header when its day differs from the previous row's
    @Override
    public int getItemViewType(int position) {
        // The first row always gets a header. Otherwise the first 10 characters of the previous
        // and current date strings are compared, so every date must be at least 10 characters
        // long. getItem moves the shared cursor, and the final call leaves it on position.
        if(position == 0) return  TYPE_HEADER;
        DiaryViewDateOnly old = new DiaryViewDateOnly();
        DataBaseManager.ObjectFromCursor(old, (Cursor)getItem(position - 1));
        DiaryViewDateOnly current = new DiaryViewDateOnly();
        DataBaseManager.ObjectFromCursor(current, (Cursor)getItem(position));
        if (current.date.substring(0, 10).equals(old.date.substring(0,10))) return TYPE_NORMAL;
        else  return TYPE_HEADER;
    }
    /**
     * Parses the default_comment_ids JSON array in deleteItem.
     */
    private Gson gson = new Gson();

    /**
     * getItemViewType must return values from 0 to TYPE_COUNT - 1, as getViewTypeCount declares
     * two types.
     */
    private static final int  TYPE_HEADER       = 0;
    private static final int  TYPE_NORMAL    = 1;
    private static final int  TYPE_COUNT        = 2;
}
