/*
 * Maps an intensity label to its id in the SPORTINTENSITY table, with the id as a PRIMARY KEY and
 * the label declared NOT NULL.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

@SqlTable(name = "SPORTINTENSITY")
public class SportIntensity {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int SportIntensityId;

    @SqlColumn(name = "sport_intensity", order = 1, typeModifier = "NOT NULL")
    public String Intensity;
}
