/*
 * Describes one consumed-carbohydrate record as a row of the CARBOHYDRATE table, with each public
 * field tied to a column by name and position through its SqlColumn tag. The class has no
 * behaviour, so the code that reads these tags decides how rows are built and filled.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "CARBOHYDRATE")
public class ConsumedNutrition {
    /**
     * Local row key that the database fills through AUTOINCREMENT. It is kept apart from
     * ConsumedNutritionId, which has its own NOT NULL column.
     */
    @GsonIgnore
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int id;

    @SqlColumn(name = "device_id", order = 1)
    public long DeviceId;

    @SqlColumn(name = "consumed_nutrition_id", order = 2, typeModifier = "NOT NULL")
    public int ConsumedNutritionId;

    @SqlColumn(name = "date", order = 3, typeModifier = "NOT NULL")
    public String ConsumptionDate;

    @SqlColumn(name = "carbohydrate", order = 4, typeModifier = "NOT NULL")
    public double Carbohydrate;

    @SqlColumn(name = "note", order = 5)
    public String Note;

    @SqlColumn(name = "measured_by_device", order = 6)
    public boolean MeasuredByDevice;

    @SqlColumn(name = "sync_time", order = 7)
    public String syncTime;

    @SqlColumn(name = "server_entry_id", order = 8)
    public int serverEntryId;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 9, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
