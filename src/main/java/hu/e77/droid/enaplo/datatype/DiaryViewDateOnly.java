/*
 * Row shape holding only the date column, at order 0.
 */
package hu.e77.droid.enaplo.datatype;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;

public class DiaryViewDateOnly {
    public DiaryViewDateOnly(){

    }

    @SqlColumn(name = "date", order = 0)
    public String date;
}
