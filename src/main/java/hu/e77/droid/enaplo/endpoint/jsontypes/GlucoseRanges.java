/*
 * Stores glucose target bounds in the GLUCOSERANGES table as five low/high pairs, one each for
 * fasting, pre-meal, post-meal, bed-time and casual readings. Unlike the record tables, it
 * declares no _id column and its column order starts at 1. It tracks sync state with a
 * synchronized flag rather than sync_time and server_entry_id.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "GLUCOSERANGES")
public class GlucoseRanges {

    /**
     * Nothing here checks that a low bound stays below its high bound. The pairs are plain doubles
     * and stay 0.0 when unset.
     */
    @SqlColumn(name = "low_range_fasting", order = 1)
    public double LowRangeFasting;

    @SqlColumn(name = "high_range_fasting", order = 2)
    public double HighRangeFasting;

    @SqlColumn(name = "low_range_premeal", order = 3)
    public double LowRangePreMeal;

    @SqlColumn(name = "high_range_premeal", order = 4)
    public double HighRangePreMeal;

    @SqlColumn(name = "low_range_postmeal", order = 5)
    public double LowRangePostMeal;

    @SqlColumn(name = "high_range_postmeal", order = 6)
    public double HighRangePostMeal;

    @SqlColumn(name = "low_range_bed_time", order = 7)
    public double LowRangeBedTime;

    @SqlColumn(name = "high_range_bed_time", order = 8)
    public double HighRangeBedTime;

    @SqlColumn(name = "low_range_casual", order = 9)
    public double LowRangeCasual;

    @SqlColumn(name = "high_range_casual", order = 10)
    public double HighRangeCasual;

    @GsonIgnore
    @SqlColumn(name = "synchronized", order = 11, typeModifier = "DEFAULT 0")
    public boolean synced;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 12, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
