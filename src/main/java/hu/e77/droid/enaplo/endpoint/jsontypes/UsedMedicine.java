/*
 * Records one medicine dose as a row of the INSULIN table. Each row holds the TTT value,
 * application date, quantity and device-measured flag, along with the shared sync_time,
 * server_entry_id and deleted columns.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "INSULIN")
public class UsedMedicine {

    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    @GsonIgnore
    public int id;

    @SqlColumn(name = "device_id", order = 1)
    public long DeviceId;

    @SqlColumn(name = "used_medicine_id", order = 2, typeModifier = "NOT NULL")
    public int UsedMedicineId;

    @SqlColumn(name = "ttt", order = 3, typeModifier = "NOT NULL")
    public int TTT;

    @SqlColumn(name = "date", order = 4, typeModifier = "NOT NULL")
    public String ApplicationDate;

    /**
     * The Java name Quantity and the column name insulin differ, so SQL written by hand must use
     * insulin.
     */
    @SqlColumn(name = "insulin", order = 5, typeModifier = "NOT NULL")
    public double Quantity;

    @SqlColumn(name = "measured_by_device", order = 6)
    public boolean MeasuredByDevice;

    @SqlColumn(name = "sync_time", order = 7)
    public String syncTime;

    @SqlColumn(name = "server_entry_id", order = 8)
    public int serverEntryId;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 9, typeModifier = "DEFAULT 0")
    public boolean deleted;

    /**
     * LOWEST_VALUE and HIGHEST_VALUE are floats while Quantity is a double, and 0 and 99 are exact
     * in both types.
     */
    static public final float LOWEST_VALUE = 0;
    static public final float HIGHEST_VALUE = 99;
}
