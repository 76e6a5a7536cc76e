/*
 * Reads a UTF-8 JSON config file into a flat map. Values are kept as strings, except JSON arrays,
 * which stay as JSONArray objects. The path overload reads the whole file and passes the parsed
 * object to the JSONObject overload.
 */
package com.cyroza.engine.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// sdk.conf 解析: 一个 JSON 对象, 值按字符串取出, JSONArray 原样保留
public final class ConfParser {

    /**
     * Returns null and logs the path and error when the file can't be read or isn't a JSON object.
     */
    public Map parse(String path) {
        try {
            return parse(new JSONObject(new String(IoUtils.readBytes(new File(path)), "UTF-8")));
        } catch (IOException | JSONException e) {
            Logger.error("parse conf fail", path, e);
            return null;
        }
    }

    public Map parse(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.opt(key);
            // Nested objects, numbers and booleans become their String.valueOf text; for example,
            // the number 3 becomes "3".
            map.put(key, value instanceof JSONArray ? value : String.valueOf(value));
        }
        return map;
    }
}
