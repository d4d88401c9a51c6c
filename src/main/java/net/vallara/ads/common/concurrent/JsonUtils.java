/*
 * Turns JSON text into plain Java collections. Objects become HashMaps and arrays become
 * ArrayLists, recursively, and other values stay as the org.json scalars they parse to. A failure
 * while converting a level makes that level null instead of throwing.
 */
package net.vallara.ads.common.concurrent;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * On error the whole list becomes null; a nested map or list that failed to convert is stored
     * as a null element instead.
     */
    private static List<Object> convertArray(JSONArray array) {
        List<Object> list = null;
        try {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    list.add(convertObject((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    list.add(convertArray((JSONArray) item));
                } else {
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public static Map<String, Object> parseJsonMap(String json) {
        // Null or empty text and malformed JSON all return null; a top level that is not an
        // object, such as an array, fails in the JSONObject constructor and also returns null.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return convertObject(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Map<String, Object> convertObject(JSONObject jsonObject) {
        Map<String, Object> map = null;
        try {
            Iterator<String> iterator = jsonObject.keys();
            map = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A JSON null arrives as JSONObject.NULL, not as Java null, and is stored
                // unchanged.
                Object item = jsonObject.get(key);
                if (item instanceof JSONObject) {
                    map.put(key, convertObject((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    map.put(key, convertArray((JSONArray) item));
                } else {
                    map.put(key, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }
}
