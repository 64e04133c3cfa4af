/*
 * Reads Gson JsonObject values with fallbacks, converts objects to string maps, tests text for
 * object shape, and joins words pulled from an org.json document. The typed getters go through
 * hasKey, so a null object or a missing key yields the default. A present key whose value is JSON
 * null or another type is handed to Gson's getAs* conversion. getStringOrDefault also treats JSON
 * null as absent, and getStringOrNull delegates to it with a null default.
 */
package cn.soldalix.groups.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Gson helpers. The get*Value getters fall back to the default only when the key is absent.
 */
public class JsonUtil {

    /**
     * Returns Gson's get result, which is null when the key is absent. The getters below guard it
     * with hasKey first.
     */
    public static JsonElement getElement(JsonObject json, String key) {
        return json.get(key);
    }

    /**
     * Returns null for null input or for any non-object element, such as an array or a primitive.
     */
    public static JsonObject toJsonObject(JsonElement json){
        if(json!=null&&json.isJsonObject()){
            return json.getAsJsonObject();
        }
        return null;
    }

    /**
     * The int default is boxed into the Integer result. A present value that is JSON null or
     * non-numeric text makes getAsInt throw instead of falling back.
     */
    public static Integer getIntValue(JsonObject json, String key, int defVal) {
        if (hasKey(json, key)) {
            return getElement(json, key).getAsInt();
        }
        return defVal;
    }

    /**
     * Unlike getIntValue, the default is a Long and may itself be null.
     */
    public static Long getLongValue(JsonObject json, String key, Long defVal) {
        if (hasKey(json, key)) {
            return getElement(json, key).getAsLong();
        }
        return defVal;
    }

    public static String getStringValue(JsonObject json, String key, String defVal) {
        if (hasKey(json, key)) {
            return getElement(json, key).getAsString();
        }
        return defVal;
    }

    public static Map<String, String> toStringMap(JsonObject json) {
        Map<String, String> map = new HashMap<>();
        if (!json.isJsonObject()) {
            return map;
        }
        Set<Map.Entry<String, JsonElement>> set = json.entrySet();
        JsonElement elem;
        for (Map.Entry<String, JsonElement> entry : set) {
            elem = entry.getValue();
            // Entries whose value is JSON null are skipped. For example, {"a":1,"b":null} gives
            // {a="1"}. A nested object value makes getAsString throw.
            if (elem == null || elem.isJsonNull()) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue().getAsString());
        }
        return map;
    }

    /**
     * 判断该文本是否为json对象格式(判断是否为{}形式)，不支持判断文本特殊包括的Html内容，应注意
     * @param jsonText 需要判断的文本
     */
    public static boolean isJsonObjectText(String jsonText){
        // Checks only that the trimmed text starts with '{' and ends with '}'. For example, "  {x}
        // " returns true even though it is not valid JSON.
        if(StringUtils.isEmpty(jsonText)){
            return false;
        }
        jsonText = jsonText.trim();
        if(jsonText.startsWith("{")&&jsonText.endsWith("}")){
            return true;
        }
        return false;
    }

    public static Boolean hasKey(JsonObject json, String key) {
        // Never returns null. It is false for a null object or a missing key, and true even when
        // the value is JSON null.
        return null != json && json.has(key);
    }

    /**
     * 获取 JSON 对象中指定 key 的字符串值，若不存在或为 null 则返回默认值。
     *
     * @param jsonObject   JSON 对象
     * @param key          要获取的 key
     * @param defaultValue 默认值，当 key 不存在或值为 null 时返回
     * @return 对应的字符串值或默认值
     */
    public static String getStringOrDefault(@NonNull JsonObject jsonObject, @NonNull String key, @Nullable String defaultValue) {
        // get(key) is called only after has(key) succeeds, so a missing key returns the default
        // instead of calling isJsonNull on null.
        if (jsonObject != null && jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) {
            String value = jsonObject.get(key).getAsString();
            return value != null ? value : defaultValue;
        }
        return defaultValue;
    }


    /**
     * 从给定的JSON字符串中提取所有单词，并将它们连接成一个字符串返回。
     *
     * @param json 包含一系列词汇的JSON字符串。
     *             这个JSON字符串应该按照特定的格式，其中包含一个“ws”数组，该数组中的每个元素都包含一个“cw”数组，
     *             取“cw”数组中第一个JSON对象的“w”字段作为单词。
     * @return 提取出的所有单词的连接字符串。如果解析过程中发生异常，则返回已成功解析的部分单词连接字符串。
     */
    public static String extractWords(String json) {
        // The builder sits outside the try so that words appended before a failure are still
        // returned. For example, {"ws":[{"cw":[{"w":"a"}]},{"cw":[]}]} yields "a", because the
        // second getJSONObject(0) throws.
        StringBuilder value = new StringBuilder();
        try {
            // 创建JSONTokener对象用于解析JSON字符串
            JSONTokener jsonTokener = new JSONTokener(json);
            // 获取整个JSON对象
            JSONObject jsonObject = new JSONObject(jsonTokener);
            // 获取“ws”数组，这个数组包含了所有单词的信息
            JSONArray ws = jsonObject.getJSONArray("ws");
            int len = ws.length();
            // 遍历“ws”数组中的每个元素
            for (int i = 0; i < len; i++) {
                JSONObject ws2 = ws.getJSONObject(i);
                // 获取“cw”数组，这个数组包含了每个单词的详细信息
                JSONArray cw = ws2.getJSONArray("cw");
                // Only the first entry of each cw array contributes a word.
                JSONObject cwj = cw.getJSONObject(0);
                // 提取单词值，并将它们连接起来
                String w = cwj.getString("w");
                value.append(w);
            }
        } catch (Exception e) {
            // 打印异常堆栈跟踪信息
            e.printStackTrace();
        }
        return value.toString();
    }

    public static JsonElement parseJson(String json) {
        // Malformed text makes Gson throw JsonSyntaxException, and this method does not catch it.
        return new JsonParser().parse(json);
    }

    public static String getStringOrNull(@NonNull JsonObject jsonObject, @NonNull String key) {
        return getStringOrDefault(jsonObject, key, null);
    }
}
