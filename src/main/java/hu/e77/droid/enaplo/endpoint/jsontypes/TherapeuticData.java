/*
 * Holds therapy settings for a meal time as a row of THERAPEUTICDATA: a meal time type id, begin
 * and end times, and carbohydrate, insulin and basal insulin amounts. Like GlucoseRanges, it
 * tracks sync state with a synchronized flag rather than a sync time.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "THERAPEUTICDATA")
public class TherapeuticData {

    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int TherapeuticDataId;

    @SqlColumn(name = "meal_time_type_id", order = 1)
    public int MealTimeTypeId;

    @SqlColumn(name = "meal_time_begin", order = 2)
    public String MealTimeBegin;

    @SqlColumn(name = "meal_time_end", order = 3)
    public String MealTimeEnd;

    /**
     * Carbohydrate and both insulin values are stored as strings here, unlike the double amounts
     * in ConsumedNutrition and UsedMedicine, so any arithmetic on them needs parsing first.
     */
    @SqlColumn(name = "carbohydrate", order = 4)
    public String Carbohydrate;

    @SqlColumn(name = "insulin", order = 5)
    public String Insulin;

    @SqlColumn(name = "basal_insulin", order = 6)
    public String BasalInsulin;

    @GsonIgnore
    @SqlColumn(name = "synchronized", order = 7, typeModifier = "DEFAULT 0")
    public boolean synced;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 8, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
