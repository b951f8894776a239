/*
 * Holds one daily-info entry as a row of the DAILYINFO table. Each entry pairs a date string with
 * comment data and a numeric value, plus the sync_time, server_entry_id and deleted columns that
 * other record types also carry.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

@SqlTable(name = "DAILYINFO")
public class DailyInfo {
    /**
     * The lowercase id is the database-assigned _id key, while Id maps to daily_info_id. The two
     * names differ only in case, so mixing them up touches the wrong column.
     */
    @GsonIgnore
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int id;

    @SqlColumn(name = "daily_info_id", order = 1, typeModifier = "NOT NULL")
    public int Id;

    @SqlColumn(name = "date", order = 2, typeModifier = "NOT NULL")
    public String DailyInfoDateTime;

    @SqlColumn(name = "default_comment_ids", order = 3, typeModifier = "NOT NULL")
    public String DefaultCommentIds;

    @SqlColumn(name = "comment_text", order = 4)
    public String CommentText;

    @SqlColumn(name = "value", order = 5)
    public double Value;

    @SqlColumn(name = "sync_time", order = 6)
    public String syncTime;

    @SqlColumn(name = "server_entry_id", order = 7)
    public int serverEntryId;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 8, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
