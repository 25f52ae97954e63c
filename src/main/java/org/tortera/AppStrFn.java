package org.tortera;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Null-safe string and JSON helpers used on every server response.
 */
public class AppStrFn {

    public static String replaceNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * "" when the object is null, lacks the key or holds JSON null there; otherwise the value as
     * text (an array or object gives its JSON text).
     */
    public static String replaceNull(JSONObject json, String key) {
        if (json == null || json.isNull(key)) return "";
        return String.valueOf(json.opt(key));
    }

    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNull(JSONObject json, String key) {
        return isNull(replaceNull(json, key));
    }

    public static Object hasObject(JSONObject json, String key) {
        return json == null ? null : json.opt(key);
    }

    public static void removeJson(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        for (String key : keys) json.remove(key);
    }

    public static String UrlEncode(String value) {
        try {
            return URLEncoder.encode(replaceNull(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
