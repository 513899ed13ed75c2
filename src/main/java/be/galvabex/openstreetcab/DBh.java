/*
 * SQLiteOpenHelper that, at schema version 1, creates the gpslog table of location fixes in a file
 * path chosen by the caller. Each row has a state flag that starts at 0, and an index on that flag
 * speeds up finding unsent rows.
 */
package be.galvabex.openstreetcab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBh extends SQLiteOpenHelper {

    public DBh(Context context, String Dbname) {
        super(context, Dbname, null, DATABASE_VERSION);
    }

    private static final int DATABASE_VERSION = 1;

    //индексы
    void CreateIndex (SQLiteDatabase db, String tbname, String field) {
        // The index name is built as table_field_idx, e.g. table gpslog and field state give
        // gpslog_state_idx.
        db.execSQL("CREATE INDEX " + tbname + "_" + field + "_idx ON "+ tbname + "(" + field + ");");

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table gpslog(" +
                "eid INTEGER primary key AUTOINCREMENT NOT NULL, " +
                "time_in_s int, " +
                "latitude float, " +
                "longitude float, " +
                "accuracy_in_m int, " +
                "trip_id int, " +
                "userid text, " +
                "speed float, " +
                "course float, " +
                "descr text, " +
                "state int default 0" +
                ");");
        // Serves sendDB's lookup of rows with state < 1 and its later update of sent rows.
        db.execSQL("CREATE INDEX fstate_idx ON gpslog (state);");
    }

    /**
     * Left empty; SQLite asks for an upgrade only when DATABASE_VERSION rises above the stored
     * version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

    }

}
