/*
 * Runs as a ContentProvider that is driven only through call(). Lifecycle calls keep a count of
 * started activities. Log calls turn the extras into JSON rows in the event database, and setter
 * calls change in-memory ids and an enabled flag. When the count falls to zero, a background task
 * posts the stored events in batches to the configured URL and deletes each batch once its post
 * succeeds. The count, the ids and the flag live only in memory and start over with the process.
 */
package net.vallara.trident.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tormerio.commons.config.ConfigManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.vallara.common.http.connection.HttpConnection;
import net.vallara.common.utils.AppLogger;
import net.vallara.trident.data.EventDatabaseHelper;
import net.vallara.trident.data.EventRecord;
import net.vallara.trident.data.InstallationInfo;
import net.vallara.trident.request.HttpTask;

/**
 * Receives TridentLogger's calls: stores the logged events in SQLite and, when the app goes to the background,
 * posts them in batches to the config's libTrident.UploadURL; uploaded events are deleted, failed ones kept.
 */
public class TridentProvider extends ContentProvider {

    private EventDatabaseHelper database;
    /**
     * Uses one worker thread, so uploads run one after another and never overlap; a stop that
     * reaches zero during an upload queues another upload.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Counts starts minus stops. After two starts and one stop the count is 1 and nothing happens;
     * the second stop brings it to 0 and queues an upload.
     */
    private int startedActivities = 0;
    /**
     * Checked only when an event is logged: turning it off drops new events but leaves stored ones
     * to be uploaded.
     */
    private volatile boolean enabled = true;
    /**
     * Stamped into each event when it is built, so a later change does not alter events already
     * stored; null until it is set.
     */
    private volatile String advertisingId;
    private volatile String customerUserId;

    public static Uri getLifecycleUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".trident/lifecycle");
    }

    public static Uri getCallUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".trident/call");
    }

    @Override
    public boolean onCreate() {
        database = new EventDatabaseHelper(getContext());
        return true;
    }

    // Returns a bundle for every handled call: TridentLogger's caller calls again while the answer is null.
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "CALL_ON_ACTIVITY_START":
                startedActivities++;
                break;
            case "CALL_ON_ACTIVITY_STOP":
                startedActivities--;
                if (startedActivities == 0) {
                    // The upload does network and database work, so it runs on the executor rather
                    // than on the calling thread.
                    uploadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            uploadEvents();
                        }
                    });
                }
                break;
            case "CALL_LOG_APP_EVENT":
                if (enabled) {
                    database.insertEvent(buildEvent(extras));
                }
                break;
            case "CALL_SET_ADVERTISING_ID":
                // A missing key gives null, which clears the stored id.
                advertisingId = extras.getString("EXTRA_KEY_ADVERTISING_ID_VALUE");
                break;
            case "CALL_SET_CUSTOMER_USERID":
                customerUserId = extras.getString("EXTRA_KEY_CUSTOMER_USERID_VALUE");
                break;
            case "CALL_SET_ENABLED":
                // A missing key gives false, which turns logging off.
                enabled = extras.getBoolean("EXTRA_KEY_ENABLED_VALUE");
                break;
            default:
                return null;
        }
        return new Bundle();
    }

    /**
     * Example result:
     * {"event":{"name":"open","value":2.0,"timestamp":...,"advertising_id":null,"customer_user_id":null}}.
     * Gson writes unset ids and a missing name as JSON null.
     */
    private JsonObject buildEvent(Bundle extras) {
        JsonObject event = new JsonObject();
        event.addProperty("name", extras.getString("EXTRA_KEY_EVENT_NAME"));
        if (extras.containsKey("EXTRA_KEY_EVENT_VALUE")) {
            // getDouble returns 0.0 when the value was put as another type, such as an int.
            event.addProperty("value", extras.getDouble("EXTRA_KEY_EVENT_VALUE"));
        }
        if (extras.containsKey("EXTRA_KEY_META_JSON")) {
            // Malformed JSON makes parseString throw JsonSyntaxException, which leaves call()
            // before the event is inserted.
            event.add("meta", JsonParser.parseString(extras.getString("EXTRA_KEY_META_JSON")));
        }
        if (extras.containsKey("EXTRA_KEY_EXTRA_JSON")) {
            event.add("extra", JsonParser.parseString(extras.getString("EXTRA_KEY_EXTRA_JSON")));
        }
        // Records the time of logging, not the time of upload.
        event.addProperty("timestamp", System.currentTimeMillis());
        event.addProperty("advertising_id", advertisingId);
        event.addProperty("customer_user_id", customerUserId);

        JsonObject eventItem = new JsonObject();
        eventItem.add("event", event);
        return eventItem;
    }

    /**
     * Posts batches until the table is empty or a post fails. A failed batch stays stored and is
     * retried at the next transition to zero started activities.
     */
    private void uploadEvents() {
        List<EventRecord> events = database.getRecentEvents();
        while (!events.isEmpty() && postEvents(events)) {
            database.deleteEvents(events);
            List<EventRecord> next = database.getRecentEvents();
            // deleteEvents logs its errors and returns: don't post the same batch again
            if (next.equals(events)) {
                break;
            }
            events = next;
        }
    }

    private boolean postEvents(List<EventRecord> events) {
        Context context = getContext();
        JsonArray eventArray = new JsonArray();
        for (EventRecord record : events) {
            // Each stored JSON string is parsed back into a tree, so the array holds objects
            // rather than escaped strings.
            eventArray.add(JsonParser.parseString(record.json));
        }
        JsonObject body = new JsonObject();
        body.addProperty("package", context.getPackageName());
        body.addProperty("installation_id", InstallationInfo.getInstance().getInstallationId(context));
        body.addProperty("device_id", InstallationInfo.getInstance().getDeviceId(context));
        body.add("events", eventArray);

        HttpTask task = new HttpTask(ConfigManager.getString("libTrident", "UploadURL"), HttpConnection.HttpMethod.POST);
        task.addHeader("Content-Type", "application/json");
        task.setBody(body.toString());
        task.start();
        // isSuccess is read right after start, so this method relies on start completing the
        // request before it returns.
        if (!task.isSuccess()) {
            AppLogger.debug("TridentProvider", "upload failed: " + task.getStatusCode() + " " + task.getError());
        }
        return task.isSuccess();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
