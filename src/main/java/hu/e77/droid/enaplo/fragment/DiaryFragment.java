/*
 * Lists diary entries from the sql/diary.sql query through a DiaryCursorAdapter, and hands that
 * adapter the meal begin/end times and the first glucose-range row read from the database. The
 * query text is loaded with the context saved in onAttach. requery owns the single open diary
 * cursor: each call closes the previous one before running the query again. The adapter's change
 * callback and a broadcast refresh both go through refreshData to swap in a fresh cursor.
 */
package hu.e77.droid.enaplo.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hu.e77.droid.enaplo.DiaryCursorAdapter;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;

import java.text.ParseException;
import java.util.Date;

public class DiaryFragment extends BroadcastRefreshFragment {


    DiaryCursorAdapter diaryCursorAdapter;
    DataBaseManager db;
    String query;
    /**
     * The diary cursor currently given to the adapter; it is null before the first query or after
     * a failed one.
     */
    Cursor cursor = null;
    /**
     * Saved in onAttach, which runs before onCreateView needs it to load the query text.
     */
    private Context context;


    public DiaryFragment() {
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    // Closes the previous diary cursor and runs the diary query again.
    Cursor requery() {
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
            cursor = null;
        }
        try {
            // If the query throws, the error is logged and null is returned, so the adapter is
            // given no cursor.
            cursor = db.query(query);
        } catch (Exception e) {
            Log.e("Exception:", e.getMessage());
        }
        return cursor;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        query = StringLoader.loadString(context,  "sql/diary.sql");
        MainActivity.fragmentekszama = 1;
        View v = inflater.inflate(R.layout.fragment_diary, container, false);
        ListView listView = (ListView) v.findViewById(R.id.listViewDiary);
        Context context = v.getContext();

        // The database must be open before requery() runs the diary query.
        db = DataBaseManager.getInstance();
        db.open();
        diaryCursorAdapter = new DiaryCursorAdapter(context, requery(), 0);
        listView.setAdapter(diaryCursorAdapter);
        String q = StringLoader.loadString(context, "sql/therapeutic.sql");

        // This local cursor shadows the field, so closing it below leaves the adapter's diary
        // cursor open.
        Cursor cursor = db.query(q);

        int columnType = cursor.getColumnIndex("type");
        int columnEnd = cursor.getColumnIndex("end");
        int columnStart = cursor.getColumnIndex("begin");
        while (cursor.moveToNext()) {
            try {
                Date date;
                String type;
                if (!cursor.isNull(columnEnd)) {
                    type = cursor.getString(columnType).toLowerCase();

                    // Parsed as in DiagramFragment: the first five characters are parsed, the type
                    // is matched in lower case, and a ParseException skips the rest of the row;
                    // the results go to the adapter instead of to fields.
                    date = DateTimeFormat.timeView.parse(cursor.getString(columnEnd).substring(0,5));
                    switch (cursor.getString(columnType).toLowerCase()) {
                        case "reggeli": diaryCursorAdapter.setBreakfastEnd(date);
                            break;
                        case "ebéd": diaryCursorAdapter.setLunchEnd(date);
                            break;
                        case "vacsora": diaryCursorAdapter.setDinnerEnd(date);
                            break;
                    }
                }
                if (!cursor.isNull(columnStart)) {

                    date = DateTimeFormat.timeView.parse(cursor.getString(columnStart).substring(0,5));
                    switch (cursor.getString(columnType).toLowerCase()) {
                        case "reggeli": diaryCursorAdapter.setBreakfastStart(date);
                            break;
                        case "ebéd": diaryCursorAdapter.setLunchStart(date);
                            break;
                        case "vacsora": diaryCursorAdapter.setDinnerStart(date);
                            break;
                    }
                }

            } catch (ParseException e) {
            }

        }
        cursor.close();
        // Any failure here is ignored without logging, and the adapter then gets no glucose ranges
        // from this fragment.
        try (Cursor res = db.query("SELECT * FROM GLUCOSERANGES")) {
            res.moveToFirst();
            GlucoseRanges gr = new GlucoseRanges();
            DataBaseManager.ObjectFromCursor(gr, res);
            diaryCursorAdapter.setGlucoseRanges(gr);
        } catch (Exception e) {
        }

        // Whenever the adapter calls change(), the diary query runs again and the list shows the
        // new rows.
        diaryCursorAdapter.onChangeListener = new DiaryCursorAdapter.OnChangeListener() {
            @Override
            public void change() {
                refreshData();
            }
        };
        return v;
    }
    public void refreshData() {
        // requery() has already closed the old cursor before the adapter switches to the new one.
        diaryCursorAdapter.changeCursor(requery());
        diaryCursorAdapter.notifyDataSetChanged();
    }
    @Override
    public void onReceiveBroadcastRefresh() {
        refreshData();
    }
}
