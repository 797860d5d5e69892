// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * A JSON array becomes a list, an object a list of [key, value] lists, other values stay as
     * they are. Text that is not JSON throws JSONException.
     */
    public static Object getObjectFromJson(String jsonString) throws JSONException {
        return convert(new JSONTokener(jsonString).nextValue());
    }

    private static Object convert(Object value) throws JSONException {
        List<Object> items = new ArrayList<Object>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                items.add(convert(array.get(i)));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                items.add(YailList.makeList(Arrays.asList(key, convert(object.get(key)))));
            }
        } else {
            return value;
        }
        return YailList.makeList(items);
    }
}
