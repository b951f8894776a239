/*
 * Maps a sport's id to its name in the SPORTNAME table, with the id as a PRIMARY KEY without
 * AUTOINCREMENT and the name declared NOT NULL.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

@SqlTable(name = "SPORTNAME")
public class Sport {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int SportId;

    @SqlColumn(name = "sport_name", order = 1, typeModifier = "NOT NULL")
    public String SportName;
}
