package cn.soldalix.groups.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON object helpers.
 */
public class JsonUtils {

    /** The object in the text; null when the text is empty or not a JSON object. */
    public static JsonObject parseObject(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            FileLogger.errorWithThrowable("JsonUtils", "parseObject error", e);
            return null;
        }
    }

    /** The member's text, or the default when the object or member is missing or null. */
    public static String getString(JsonObject object, String name, String defaultValue) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return defaultValue;
        }
        JsonElement element = object.get(name);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
