/*
 * Maps a fixed comment text to the DEFAULTCOMMENT table, keyed by CommentId, which is declared
 * PRIMARY KEY without the AUTOINCREMENT used by the record tables.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;

@SqlTable(name = "DEFAULTCOMMENT")
public class DefaultComment {
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY")
    public int CommentId;

    @SqlColumn(name = "comment_text", order = 1, typeModifier = "NOT NULL")
    public String CommentText;
}
