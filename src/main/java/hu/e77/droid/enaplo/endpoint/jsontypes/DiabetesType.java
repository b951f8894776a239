/*
 * Maps a diabetes type name to the DIABETESTYPE table, with Id as a PRIMARY KEY without
 * AUTOINCREMENT and the name declared NOT NULL.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

@SqlTable(name = "DIABETESTYPE")
public class DiabetesType {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int Id;

    @SqlColumn(name = "diabetes_type_name", order = 1, typeModifier = "NOT NULL")
    public String DiabetesTypeName;
}
