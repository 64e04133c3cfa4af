package cn.soldalix.groups.logic.model;

import com.google.gson.JsonElement;

/**
 * A link action carried in a message as JSON: what to open ("action") and its arguments ("data"),
 * whose shape depends on the action.
 */
public class MessageAction {

    private String action;
    private JsonElement data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
