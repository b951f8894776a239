/*
 * Maps a patient's medicine to the PATIENTMEDICINES table, column by column in the stated order,
 * and also to JSON. The local id and the sync and delete flags are marked GsonIgnore.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "PATIENTMEDICINES")
public class PatientMedicines {
    @SqlColumn(name="_id", typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL", order = 0)
    @GsonIgnore
    public int id;
    /**
     * PostPatientMedicine sends only this field, as the ttt value.
     */
    @SqlColumn(name="used_medicine_id", order = 1)
    public int UsedMedicineId;
    @SqlColumn(name="name", order = 2)
    public String Name;
    @SqlColumn(name="formulation", order = 3)
    public String Formulation;
    @SqlColumn(name="activeSubstance", order = 4)
    public String ActiveSubstance;
    @SqlColumn(name="available", order = 5)
    public boolean Available;
    @SqlColumn(name="distributorId", order = 6)
    public int DistributorId;
    @SqlColumn(name="distributorName", order = 7)
    public String DistributorName;
    @SqlColumn(name="pharmaceuticalFormId", order = 8)
    public int PharmaceuticalFormId;
    @SqlColumn(name="pharmaceuticalFormName", order = 9)
    public String PharmaceuticalFormName;

    /**
     * Starts false in Java and 0 in the table, so new rows begin unsynchronised.
     */
    @SqlColumn(name = "synchronized", typeModifier = "DEFAULT 0", order = 10)
    @GsonIgnore
    public boolean synced = false;

    @GsonIgnore
    @SqlColumn(name = "deleted", typeModifier = "DEFAULT 0", order = 11)
    public boolean deleted;
}
