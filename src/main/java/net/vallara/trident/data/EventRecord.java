/*
 * Holds one stored event row: its database id, the event JSON text, and its insert time in
 * milliseconds.
 */
package net.vallara.trident.data;

public class EventRecord {
    public long id;
    public String json;

    public long timestamp;

    public EventRecord(long id, String json, long timestamp) {
        this.json = json;
        this.id = id;
        this.timestamp = timestamp;
    }


    @Override
    public boolean equals(Object o) {
        // Equal when same object or same id, ignoring JSON and timestamp.
        boolean result = super.equals(o);
        if (!result) {
            if (o instanceof EventRecord) {


                if (this.id == ((EventRecord) o).id) {
                    result = true;
                }
            }
        }

        return result;
    }
}
