/*
 * Record mapped to the USER_INFO table, with an autoincrementing, non-null primary key _id and a
 * Date column named last_sync.
 */
package hu.e77.droid.enaplo.datatype;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

import java.util.Date;

@SqlTable(name = "USER_INFO")
public class UserInfo {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int id;

    @SqlColumn(name = "last_sync", order = 1)
    public Date last_sync;
}
