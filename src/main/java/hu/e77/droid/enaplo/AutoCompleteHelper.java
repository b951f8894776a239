/*
 * Wires a text view to a database-backed autocomplete dialog. setCucc opens the shared
 * DataBaseManager and builds a SimpleCursorAdapter. The adapter's filter provider puts the typed
 * text in place of "{description}" in the given SQL and runs it. A click on the text view shows
 * AutoCompleteDialogFragment with that adapter, and the cursor row the user picks is passed to the
 * OnSelectListener.
 */
package hu.e77.droid.enaplo;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.fragment.AutoCompleteDialogFragment;

public class AutoCompleteHelper {
    public static void setCucc(final Activity activity, View v, TextView textView, final String displayColumn, final String query, final String placeholder, final String title, final OnSelectListener onSelectListener) {
        final DataBaseManager db = DataBaseManager.getInstance();
        db.open();

        // The adapter starts with no cursor, so rows appear only after the filter provider has run
        // a query; each row binds displayColumn to the textItem view.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                v.getContext(),
                R.layout.item_auto_complete,
                null,
                new String[]{displayColumn},
                new int[]{R.id.textItem},
                0
        );


        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                // The text put back into the field is always column index 1 of the query result,
                // whatever displayColumn is.
                return cursor.getString(1);
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                try {
                    // Quotes are doubled so the typed text stays inside the SQL string literal
                    String _query = query.replace("{description}", constraint.toString().replace("'", "''"));
                    return db.query(_query);
                } catch (Exception e) {
                    // Any exception from the substitution or the query is swallowed, and null is
                    // returned as the filter result.
                    return null;
                }
            }
        });

        final SimpleCursorAdapter _adapter = adapter;

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            AutoCompleteDialogFragment.showDialog(activity, _adapter, placeholder, title, new AutoCompleteDialogFragment.OnItemSelectedListener() {
                @Override
                public void OnItemSelected(int position) {
                    if (onSelectListener != null) {
                        // position comes from the dialog list backed by this adapter, so getItem
                        // returns the Cursor moved to that row.
                        Cursor _cursor = (Cursor) _adapter.getItem(position);

                        onSelectListener.select(_cursor);
                    }
                }
            });
            }
        });
    }

    /**
     * Receives the cursor positioned on the selected row.
     */
    public interface OnSelectListener {
        void select(Cursor cursor);
    }
}
