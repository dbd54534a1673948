package com.lanlera.PhoneDoctorPlus.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads single fields from web-service replies. Nothing here throws: a null or invalid reply, a
 * missing key or a JSON null all read as "" (getField), -1 (getIntField) or -100 (getResultCode).
 * Nested objects and arrays come back as JSON text, so calls can be chained.
 */
public class JsonHelper {

    /** The key of the result code in every reply of the web service: 0 = success, negative = error. */
    public static final String KEY_RESULT_CODE = "RESULT_CODE";

    /** The result code for a reply that carries none (no network, invalid JSON). */
    public static final int RESULT_NO_REPLY = -100;

    public JsonHelper() {
    }

    private JSONObject parse(String json) {
        if (json == null) return null;
        try {
            Object value = new JSONTokener(json.trim()).nextValue();
            if (value instanceof JSONObject) return (JSONObject) value;
        } catch (Exception e) {
        }
        return null;
    }

    public String getField(String json, String key) {
        JSONObject obj = parse(json);
        if (obj == null || key == null) return "";
        Object value = obj.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject || value instanceof JSONArray) return value.toString();
        return String.valueOf(value);
    }

    /**
     * The field as an int; numbers in text ("12") and decimals (12.7 -> 12) are read too. A
     * missing or non-numeric field reads -1.
     */
    public int getIntField(String json, String key) {
        String value = getField(json, key);
        if (value.isEmpty()) return -1;
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getResultCode(String json) {
        JSONObject obj = parse(json);
        if (obj == null || !obj.has(KEY_RESULT_CODE)) return RESULT_NO_REPLY;
        try {
            return (int) Double.parseDouble(obj.get(KEY_RESULT_CODE).toString().trim());
        } catch (Exception e) {
            return RESULT_NO_REPLY;
        }
    }
}
