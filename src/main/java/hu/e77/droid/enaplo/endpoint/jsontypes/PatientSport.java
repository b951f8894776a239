/*
 * Records one sport session as a row of the SPORT table, linking sport and intensity ids to a
 * start date and a duration. It carries the same sync_time, server_entry_id and deleted columns as
 * the other diary entries.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "SPORT")
public class PatientSport {

    @GsonIgnore
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int id;

    @SqlColumn(name = "patient_sport_id", order = 1, typeModifier = "NOT NULL")
    public int PatientSportId;

    /**
     * SportId and SportIntensityId are plain ints whose names match the keys of Sport and
     * SportIntensity. No foreign key is declared in the column modifiers.
     */
    @SqlColumn(name = "sport_id", order = 2, typeModifier = "NOT NULL")
    public int SportId;

    @SqlColumn(name = "sport_intensity_id", order = 3, typeModifier = "NOT NULL")
    public int SportIntensityId;

    @SqlColumn(name = "date", order = 4, typeModifier = "NOT NULL")
    public String SportBegin;

    @SqlColumn(name = "duration", order = 5, typeModifier = "NOT NULL")
    public double Duration;

    @SqlColumn(name = "sync_time", order = 6)
    public String syncTime;

    @SqlColumn(name = "server_entry_id", order = 7)
    public int serverEntryId;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 8, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
