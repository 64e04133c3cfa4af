/*
 * Parses a name and content pair from JSON and exposes both through getters only.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class NamedContent {
    private String name;
    private String content;
    public String getContent() {
        return content;
    }
    public String getName() {
        return name;
    }

    /**
     * Returns null when Gson throws on malformed input, and also for a null json.
     */
    public static NamedContent parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, NamedContent.class);
        } catch (Exception e) {
            return null;
        }
    }
}
