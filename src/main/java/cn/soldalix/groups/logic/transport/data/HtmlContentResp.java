/*
 * Response whose html field is kept as a raw Gson JsonObject, so callers read its members by key.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

/**
 * 作业加载自定义链接传参实体类<br>
 * <p>
 */
@SuppressWarnings("all")
public class HtmlContentResp extends BaseResp{
    private JsonObject html;

    public JsonObject getHtml() {
        return html;
    }
}
