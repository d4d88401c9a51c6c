/*
 * Stores events as JSON rows in a local SQLite table, so they can be read back oldest first as
 * EventRecord objects and then deleted by id. insertEvent first trims the table to its newest 3000
 * rows and then writes one row inside a transaction. deleteEvents removes rows by the ids carried
 * in the records that the readers returned. In debuggable builds, deleteEvents first copies each
 * deleted row whose NEED_TO_FIX is 0 into a second table with the same columns.
 */
package net.vallara.trident.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.common.utils.AppLogger;

public class EventDatabaseHelper extends SQLiteOpenHelper {
    private Context context = null;

    /**
     * Counts failed attempts to open the writable database during the current insertEvent call; it
     * is zeroed at the start of each insert and stored in ERROR_TIMES.
     */
    private int retryCount = 0;

    public EventDatabaseHelper(Context context) {
        // Schema version 1; onUpgrade makes no changes, so raising this number alone leaves
        // existing tables as they are.
        super(context, "ApTridentEvent.db", null, 1);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // EVENT_ID autoincrements, so ids follow insertion order while readers sort by TIMESTAMP;
        // NEED_TO_FIX and ERROR_TIMES default to 0 when an insert leaves them out, and the
        // declared type LONG gives TIMESTAMP numeric affinity in SQLite.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_APEVENTS" + " (" + "EVENT_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "AP_ID" + " INTEGER, " + "URL" + " TEXT, " + "EVENT_JSON" + " TEXT, " + "CONFIG_JSON" + " TEXT, " + "TIMESTAMP" + " LONG, " + "NEED_TO_FIX" + " INTEGER DEFAULT 0, " + "ERROR_TIMES" + " INTEGER DEFAULT 0, " + " CONSTRAINT " + "EVENT_ID_unique UNIQUE (" + "EVENT_ID" + ")" + ")");

        createIndex(sqLiteDatabase, "TABLE_APEVENTS", "EVENT_ID");

        // onCreate runs only when the database file is first created, so whether this table exists
        // depends on the build that created the file.
        if (AppLogger.checkDebuggable()) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_EVENTS_LOG_DEBUG" + " (" + "EVENT_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "AP_ID" + " INTEGER, " + "URL" + " TEXT, " + "EVENT_JSON" + " TEXT, " + "CONFIG_JSON" + " TEXT, " + "TIMESTAMP" + " LONG, " + "NEED_TO_FIX" + " INTEGER DEFAULT 0, " + "ERROR_TIMES" + " INTEGER DEFAULT 0, " + " CONSTRAINT " + "EVENT_ID_unique UNIQUE (" + "EVENT_ID" + ")" + ")");

            createIndex(sqLiteDatabase, "TABLE_APEVENTS", "EVENT_ID");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


    private void createIndex(SQLiteDatabase db, String tableName, String columnName) {
        StringBuilder indexBuilder = new StringBuilder();
        // For TABLE_APEVENTS and EVENT_ID this builds CREATE INDEX IF NOT EXISTS
        // TABLE_APEVENTS_EVENT_ID_index ON TABLE_APEVENTS(EVENT_ID); IF NOT EXISTS makes a repeat
        // call with the same pair do nothing.
        indexBuilder.append("CREATE INDEX IF NOT EXISTS ").append(tableName).append("_").append(columnName).append("_index").append(" ON ").append(tableName).append("(").append(columnName).append(");");
        db.execSQL(indexBuilder.toString());
    }


    // Keeps only the newest 3000 events once the table grows beyond that.
    private void trimEvents() {
        Cursor c = null;
        int eventCount = 0;
        try {
            // The count is checked in Java first, so a table at or below 3000 rows skips the
            // DELETE entirely.
            c = getReadableDatabase().rawQuery("SELECT COUNT(" + "EVENT_ID" + ") FROM " + "TABLE_APEVENTS", null);
            while (c.moveToNext()) {
                eventCount = c.getInt(0);
            }
        } catch (Exception e) {
            // A failed count leaves eventCount at 0, which skips trimming for this call.
            AppLogger.debug("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (eventCount > 3000) {
            StringBuilder sb = new StringBuilder();
            // The subquery orders rows newest first and skips the first 3000, and a LIMIT equal to
            // the full count then selects every older row; with 3200 rows it selects the 200
            // oldest by TIMESTAMP.
            sb.append("DELETE FROM TABLE_APEVENTS").append(" WHERE (SELECT COUNT(EVENT_ID) FROM TABLE_APEVENTS)> 3000").append(" AND EVENT_ID IN (SELECT EVENT_ID FROM TABLE_APEVENTS ORDER BY TIMESTAMP desc").append(" LIMIT (SELECT COUNT (EVENT_ID) FROM TABLE_APEVENTS) OFFSET 3000 ) ");

            try {
                getWritableDatabase().execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<EventRecord> getRecentEvents() {
        Cursor c = null;
        List<EventRecord> list = new ArrayList<EventRecord>();
        try {
            // Returns at most 60 rows, oldest TIMESTAMP first, so repeated read-then-delete cycles
            // drain the table from the oldest end in batches.
            c = getReadableDatabase().rawQuery("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM " + "TABLE_APEVENTS" + " ORDER BY TIMESTAMP LIMIT 60", null);
            while (c.moveToNext()) {
                EventRecord event = new EventRecord(c.getLong(c.getColumnIndex("EVENT_ID")), c.getString(c.getColumnIndex("EVENT_JSON")), c.getLong(c.getColumnIndex("TIMESTAMP")));
                list.add(event);
            }
        } catch (Exception e) {
            // On an error the rows read so far are returned, possibly an empty list, never null.
            AppLogger.debug("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public List<EventRecord> getAllEvents(int startIndex, String url) {
        Cursor c = null;
        List<EventRecord> list = new ArrayList<EventRecord>();
        try {
            // Same mapping as getRecentEvents but with no row limit, so every stored row is loaded
            // into memory at once.
            c = getReadableDatabase().rawQuery("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM " + "TABLE_APEVENTS" + " ORDER BY TIMESTAMP", null);
            while (c.moveToNext()) {
                EventRecord event = new EventRecord(c.getLong(c.getColumnIndex("EVENT_ID")), c.getString(c.getColumnIndex("EVENT_JSON")), c.getLong(c.getColumnIndex("TIMESTAMP")));
                list.add(event);
            }
        } catch (Exception e) {
            AppLogger.debug("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public void insertEvent(JsonObject eventItem) {
        // eventItem must hold an object member named event; only that inner object is stored as
        // EVENT_JSON.
        JsonObject event = eventItem.getAsJsonObject("event");
        boolean needToFix = false;
        if (event.has("needToFix")) {
            try {
                // If needToFix cannot be read as a boolean, the flag stays false.
                needToFix = event.get("needToFix").getAsBoolean();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        }

        SQLiteDatabase database = null;

        try {
            // Trimming runs before the new row is written, so the table can hold 3001 rows right
            // after an insert.
            trimEvents();
            retryCount = 0;

            // Retries until the database opens; the number of failed attempts is stored with the event.
            while (true) {
                try {
                    // The loop exits only once both the open and beginTransaction succeed;
                    // exceptions other than SQLException propagate out of insertEvent.
                    database = getWritableDatabase();
                    database.beginTransaction();
                    break;
                } catch (SQLException ignored) {
                    retryCount++;
                }

                try {
                    // Waits 10 ms between attempts, with no cap on the number of attempts.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                }
            }

            // Only positions 4 to 7 are bound, so AP_ID, URL and CONFIG_JSON at positions 1 to 3
            // are stored as NULL.
            SQLiteStatement statement = database.compileStatement("INSERT INTO " + "TABLE_APEVENTS" + "(" + "AP_ID" + "," + "URL" + "," + "CONFIG_JSON" + "," + "EVENT_JSON" + "," + "NEED_TO_FIX" + "," + "TIMESTAMP" + "," + "ERROR_TIMES" + ") values(?,?,?,?,?,?,?)");
            try {
                statement.bindString(4, event.toString());
                statement.bindLong(5, needToFix ? 1 : 0);
                statement.bindLong(6, System.currentTimeMillis());
                // For example, two SQLExceptions followed by a successful open store 2 here.
                statement.bindLong(7, retryCount);

                statement.executeInsert();
                statement.clearBindings();
            } catch (Exception e) {
                // A failed insert is only logged; the transaction is still marked successful
                // below, so it commits with no new row and the caller sees no exception.
                AppLogger.debug("insertEvent err:" + e.getMessage() + " json:" + event.toString());
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }


            database.setTransactionSuccessful();
        } finally {
            if (database != null) {
                // Commits if setTransactionSuccessful was reached and rolls back otherwise.
                database.endTransaction();
            }
        }
    }

    public void deleteEvents(List<EventRecord> list) {
        // The early return also keeps the trailing-comma removal below from running on an empty
        // builder.
        if (list == null || list.size() == 0) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (EventRecord e : list) {
            ids.append(e.id).append(",");
        }
        // Drops the final comma, so ids 4, 7 and 9 become 4,7,9, which is inlined into IN(...).
        ids.deleteCharAt(ids.length() - 1);

        SQLiteDatabase database = null;
        try {
            // Same open-and-begin retry loop as insertEvent, without counting attempts.
            while (true) {
                try {
                    database = getWritableDatabase();
                    database.beginTransaction();
                    break;
                } catch (SQLException e) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (AppLogger.checkDebuggable()) {
                // SELECT * depends on both tables having the same column order; because the copy
                // runs in the same transaction, an error here also undoes the delete.
                database.execSQL("INSERT INTO " + "TABLE_EVENTS_LOG_DEBUG" + " " + " SELECT * FROM " + "TABLE_APEVENTS" + " WHERE EVENT_ID IN(" + ids + ") AND NEED_TO_FIX=0");
            }
            database.execSQL("DELETE FROM " + "TABLE_APEVENTS" + " WHERE EVENT_ID IN(" + ids + ")");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are logged and swallowed; without setTransactionSuccessful the transaction
            // rolls back and the rows stay for a later attempt.
            AppLogger.debug("EventDBHelper.ignore:" + e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }


    public int getEventCount() {

        Cursor c = null;
        int count = 0;
        try {
            // A failed query returns 0, the same as an empty table.
            c = getReadableDatabase().rawQuery("SELECT COUNT(" + "EVENT_ID" + ") FROM " + "TABLE_APEVENTS", null);
            while (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            AppLogger.debug("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

}
