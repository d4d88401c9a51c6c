package net.vallara.common.analytics.loggers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.tormerio.app.framework.ApplicationState;
import com.tormerio.commons.config.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.autopilot.AutopilotEvent;
import net.vallara.common.utils.AppLogger;

/**
 * Sends events to Flurry. Events Flurry reports as failed are saved to a local SQLite table on a
 * background thread and replayed when a Flurry session starts.
 */
public class FlurryLogger {
    private boolean enabled = true;

    private FlurryEventStore eventStore;
    private boolean storeEnabled = true;

    private boolean sessionStarted;
    private String flurryKey;

    private Context context;
    private Handler handler;

    public FlurryLogger(Context context) {
        // When Flurry is unavailable, handler, eventStore and flurryKey stay null. Each public
        // method checks enabled or the key before touching them.
        enabled = isFlurryAvailable();

        if (enabled) {
            this.context = context;
            // All database work is posted to this one background thread, so inserts and flushes
            // never run at the same time.
            HandlerThread handlerThread = new HandlerThread("framework.flurry_logger", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            eventStore = new FlurryEventStore(context);

            flurryKey = ConfigManager.getString("libCommons", "Analytics", "FlurryKey");
            // The event store stays on when the config gives no value.
            storeEnabled = ConfigManager.getBoolean(true, new String[]{"libCommons", "Analytics", "EnableFlurryEventStore"});
            // With an empty key the agent is never built, and start() returns early, so no session
            // begins.
            if (TextUtils.isEmpty(flurryKey)) {
                AppLogger.error("FlurryLogger", "Flurry key is empty");
            } else {
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withLogLevel(Log.VERBOSE)
                        .withCaptureUncaughtExceptions(true)
                        .withListener(new FlurryAgentListener() {
                            @Override
                            public void onSessionStarted() {
                                // Stored events are replayed each time Flurry reports a session
                                // start.
                                flushStoredEvents();
                            }
                        })
                        .build(context, flurryKey);
            }
        }
    }

    private static boolean isFlurryAvailable() {
        boolean result = false;
        // Needs JELLY_BEAN or higher plus the Flurry class at runtime. The class-literal access
        // throws NoClassDefFoundError when the library is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                FlurryAgent.class.getName();
                result = true;
            } catch (NoClassDefFoundError error) {
            }
        }
        return result;
    }

    public void stop() {

        if (enabled) {
            // onEndSession is called only after start() has run. The flag is reset either way.
            if (sessionStarted) {
                FlurryAgent.onEndSession(context);
            } else {
                AppLogger.info("FlurryLogger", "!!!!!!!!!!!!!!!!!!!! stop() with isStarted as FALSE");
            }
            sessionStarted = false;
        }
    }

    /**
     * 方法名说明：开始记录Flurry数据
     */
    public void start(Context context) {
        // Checked before enabled. When Flurry is unavailable flurryKey is null, so this returns as
        // well.
        if (TextUtils.isEmpty(flurryKey)) {
            AppLogger.error("Flurry key is empty");
            return;
        }

        if (enabled) {
            FlurryAgent.onStartSession(context);
            // Any Throwable from Autopilot is caught, so it cannot keep the session flag from
            // being set.
            try {
                AutopilotEvent.onActive();
            }catch (Throwable e){
                AppLogger.error("FlurryLogger", "call AutopilotEvent.onActive failure");
            }
            sessionStarted = true;
        }

    }

    /**
     * 方法名说明：记录本地事件
     */
    public void logEvent(final String eventName,final Map<String, String> eventParams) {

        // Events with a null name are dropped.
        if (enabled && eventName != null) {
            FlurryEventRecordStatus flurryEventRecordStatus = FlurryAgent.logEvent(eventName, eventParams);
            AppLogger.info("FlurryLogger", "logEvent() " + flurryEventRecordStatus + ", event name = " + eventName);
            // Only kFlurryEventFailed leads to caching. Any other status counts as delivered.
            if (flurryEventRecordStatus == FlurryEventRecordStatus.kFlurryEventFailed && storeEnabled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The drop setting is read when the task runs on the background thread,
                        // not at logging time.
                        if (!ApplicationState.shouldDropFailedEvents()) {
                            AppLogger.info("FlurryLogger", "logEvent() cache a new FlurryItem, event id = " + eventName + ", value = " + String.valueOf(eventParams));
                            // Returns the new row id, -1 if the database can't be opened or the
                            // insert fails, and 0 if serialization fails.
                            long count = eventStore.insertEvent(eventName, eventParams);
                            AppLogger.info("FlurryLogger", "logEvent() insert flurry count = " + count);
                        }
                    }
                });
            }
        }
    }

    private void flushStoredEvents() {
        if (storeEnabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Comes back empty if the database cannot be opened.
                    HashMap<Long, FlurryEventStore.StoredEvent> eventHashMap = eventStore.loadStoredEvents();

                    if (eventHashMap.isEmpty()) {
                        AppLogger.info("FlurryLogger", "logStoredFlurry(), stored flurry list is empty");
                    } else {
                        // Read once per flush, so every row in one pass is treated alike.
                        boolean ignoreFailEvent = ApplicationState.shouldDropFailedEvents();
                        ArrayList<String> rowIdsRemove = new ArrayList<>();
                        for (Map.Entry<Long, FlurryEventStore.StoredEvent> entry: eventHashMap.entrySet()) {
                            long rowId = entry.getKey();
                            FlurryEventStore.StoredEvent event = entry.getValue();
                            FlurryEventRecordStatus status = FlurryAgent.logEvent(event.eventName, event.eventParams);
                            // failed events stay stored unless failures are to be dropped
                            if (ignoreFailEvent || status != FlurryEventRecordStatus.kFlurryEventFailed) {
                                // Ids are collected as strings and deleted together after the
                                // loop.
                                rowIdsRemove.add(String.valueOf(rowId));
                                AppLogger.info("FlurryLogger", "logStoredFlurry() status=" + status + " " + rowId + "=" + event.eventName);
                            }
                        }
                        eventStore.deleteEvents(rowIdsRemove);
                        AppLogger.info("FlurryLogger", "logStoredFlurry() success");
                    }

                }
            });
        }

    }

    private static class FlurryEventStore extends SQLiteOpenHelper {
        private static final String DB_NAME = "flurry.db";

        private static final String TABLE_NAME = "FlurryData";
        private static final String EVENT_NAME = "event_name";
        private static final String EVENT_VALUE = "event_value";

        FlurryEventStore(Context context) {
            super(context, DB_NAME, null, 1);
        }

        /**
         * Builds CREATE TABLE IF NOT EXISTS from a name-to-type map, with commas only between
         * columns. For example, two columns give "CREATE TABLE IF NOT EXISTS FlurryData
         * (event_name text, event_value blob);". Column order follows the map's iteration order.
         */
        private static void createTable(SQLiteDatabase db, String tableName, Map<String, String> columns) {
            StringBuilder createTableQuery = new StringBuilder();
            createTableQuery.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            int count = columns.size();
            int i = 0;
            for (String fieldName : columns.keySet()) {
                ++i;
                String fieldType = columns.get(fieldName);
                createTableQuery.append(fieldName).append(" ").append(fieldType);
                if (i < count) {
                    createTableQuery.append(", ");
                }
            }
            createTableQuery.append(");");
            db.execSQL(createTableQuery.toString());
        }

        private HashMap<Long, StoredEvent> readStoredEvents(SQLiteDatabase db) {
            HashMap<Long, StoredEvent> rst = new HashMap<>();
            Cursor cursor = null;
            try {
                // rowid is SQLite's implicit key. The table declares no id column of its own.
                String idColumnName = "rowid";
                cursor = db.query(TABLE_NAME, new String[] {idColumnName, EVENT_NAME, EVENT_VALUE}, null, null, null, null, null);
                if (cursor == null) {
                    return rst;
                }
                AppLogger.info("FlurryLogger", "getFlurryItems(), cursor count = " + cursor.getCount());
                while (cursor.moveToNext()) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(EVENT_VALUE)));
                    ObjectInputStream ois = null;
                    try {
                        ois = new ObjectInputStream(bais);
                        long id = cursor.getLong(cursor.getColumnIndex(idColumnName));
                        String eventName = cursor.getString(cursor.getColumnIndex(EVENT_NAME));
                        AppLogger.info("FlurryLogger", "id   " + id + "  eventName  " + eventName);
                        // Params are stored as a Java-serialized Map, so the cast depends on
                        // insertEvent having written one.
                        Map<String, String> eventParams = (Map<String, String>)ois.readObject();
                        rst.put(id, new StoredEvent(eventName, eventParams));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // an undeserializable row ends the read; the rows read so far are returned
                        break;
                    } catch (IOException e) {
                        // An IOException skips only this row and reading continues. That row is
                        // not in the result, so the flush never replays or deletes it.
                        e.printStackTrace();
                    } finally {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            bais.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return rst;
        }

        /**
         * Returns null when the database can't be opened. The failure is reported as a Flurry
         * event rather than thrown.
         */
        private SQLiteDatabase getDatabase() {
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
            } catch (Exception e) {
                Map<String, String> map = new HashMap<>();
                if (e != null) {
                    map.put("Exception", e.getMessage());
                }
                FlurryAgent.logEvent("FLURRYLOGGER_CANT_getWritableDatabase", map);
            }
            return database;
        }

        long insertEvent(String eventName, Map<String, String> eventValues) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_NAME, eventName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(eventValues);
                contentValues.put(EVENT_VALUE, baos.toByteArray());
            } catch (IOException e) {
                // A serialization failure returns 0 without touching the database.
                return 0;
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            long count = -1;
            SQLiteDatabase database;
            if ((database = getDatabase()) != null) {
                count = database.insert(TABLE_NAME, null, contentValues);
            }

            return count;
        }

        HashMap<Long, StoredEvent> loadStoredEvents() {
            HashMap<Long, StoredEvent> rst = new HashMap<>();
            SQLiteDatabase database;
            if ((database = getDatabase()) != null) {
                rst = readStoredEvents(database);
            }

            return rst;
        }

        /**
         * Ids are numeric strings built from long row ids and are concatenated straight into the
         * where clause.
         */
        void deleteEvents(ArrayList<String> rowIds) {
            if (rowIds == null || rowIds.isEmpty()) {
                return;
            }
            SQLiteDatabase database = null;
            try {
                if ((database = getDatabase()) != null) {
                    // All deletes commit together. An exception before setTransactionSuccessful
                    // rolls every one of them back.
                    database.beginTransaction();
                    for (String rowId : rowIds) {
                        database.delete(TABLE_NAME, "rowid = " + rowId, null);
                    }
                    database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                AppLogger.info("FlurryLogger", Log.getStackTraceString(e));
            } finally {
                if (database != null) {
                    try {
                        database.endTransaction();
                        // The helper reopens the database on the next getWritableDatabase call.
                        database.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table creation runs in a transaction, so a failure leaves no partial schema.
            db.beginTransaction();
            try {
                Map<String, String> columnTable = new HashMap<>();
                columnTable.put(EVENT_NAME, "text");
                columnTable.put(EVENT_VALUE, "blob");
                createTable(db, TABLE_NAME, columnTable);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private static class StoredEvent {
            private String eventName;
            private Map<String, String> eventParams;

            StoredEvent(String eventName, Map<String, String> eventParams) {
                this.eventName = eventName;
                this.eventParams = eventParams;
            }
        }
    }
}
