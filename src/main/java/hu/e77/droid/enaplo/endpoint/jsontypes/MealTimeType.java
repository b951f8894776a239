/*
 * Maps a meal-time type to the MEALTIMETYPE table: an id, its type text and an is_required flag,
 * plus synchronized and deleted flags that default to 0 in the database.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "MEALTIMETYPE")
public class MealTimeType {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int Id;

    @SqlColumn(name = "type", order = 1)
    public String Type;

    @SqlColumn(name = "is_required", order = 2)
    public boolean IsRequired;

    @GsonIgnore
    @SqlColumn(name = "synchronized", order = 3, typeModifier = "DEFAULT 0")
    public boolean synced;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 4, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
