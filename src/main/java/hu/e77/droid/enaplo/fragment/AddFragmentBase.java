/*
 * Base for entry screens: holds an id set through a chainable setter plus local date fields, and
 * saveData lets a subclass's save() run only when the date in MainActivity's static fields is not
 * later than now, else shows a toast.
 */
package hu.e77.droid.enaplo.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;

import java.util.Calendar;
import java.util.Date;

public abstract class AddFragmentBase extends Fragment {
    public int id = 0;
    int year;
    int month;
    int day;
    int hour;
    int minute;

    public AddFragmentBase setId(int id) {
        this.id = id;
        return this;
    }

    public void saveData() {
        Date dCurrentDate = new Date(System.currentTimeMillis());

        Calendar calBejegyzes = Calendar.getInstance();
        calBejegyzes.set(MainActivity.selectedYear,
                MainActivity.selectedMonth,
                MainActivity.selectedDay,
                MainActivity.selectedHour,
                MainActivity.selectedMinute,
                0);
        Date date = calBejegyzes.getTime();

        // Ha nem a jövőbeli dátumra szeretnénk menteni, akkor enged menteni:
        if (date.compareTo(dCurrentDate) <= 0) {
            save();
        } else {
            badDate();
        }
    }

    private void badDate() {
        Toast.makeText(getActivity(), getResources().getString(R.string.future_date_can_not_be_saved), Toast.LENGTH_SHORT).show();
    }

    public abstract void save();

}
