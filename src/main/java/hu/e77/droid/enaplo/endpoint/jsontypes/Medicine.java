/*
 * Describes a medicine as a row of the MEDICINES table. It holds the name, formulation and active
 * substance, whether it is available, and the distributor and pharmaceutical form, each given both
 * as an id and as a name.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

@SqlTable(name = "MEDICINES")
public class Medicine {

    /**
     * TTT is the AUTOINCREMENT primary key of this table. No other column is declared NOT NULL, so
     * the text columns accept missing values.
     */
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int TTT;

    @SqlColumn(name = "name", order = 1)
    public String Name;

    @SqlColumn(name = "formulation", order = 2)
    public String Formulation;

    @SqlColumn(name = "activeSubstance", order = 3)
    public String ActiveSubstance;

    @SqlColumn(name = "activeSubstanceType", order = 4)
    public int ActiveSubstanceType;

    @SqlColumn(name = "available", order = 5)
    public boolean Available;

    @SqlColumn(name = "distributorId", order = 6)
    public int DistributorId;

    @SqlColumn(name = "distributorName", order = 7)
    public String DistributorName;

    @SqlColumn(name = "pharmaceuticalFormId", order = 8)
    public int PharmaceuticalFormId;

    @SqlColumn(name = "pharmaceuticalFormName", order = 9)
    public String PharmaceuticalFormName;
}
