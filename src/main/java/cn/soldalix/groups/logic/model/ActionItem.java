package cn.soldalix.groups.logic.model;

import com.google.gson.JsonElement;

/**
 * An action a message offers (an action card's button, a system message's click): its title,
 * the action (a page address, or a predefined action name) and its parameters as JSON. Gson fills
 * it from a message's actions list by these field names.
 */
public class ActionItem {

    private String title;
    private String action;
    /** An object, or the object's JSON text. */
    private JsonElement params;

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    /** The parameters of the action, a JSON object as text. */
    public String getParams() {
        if (params == null || params.isJsonNull()) {
            return null;
        }
        return params.isJsonPrimitive() ? params.getAsString() : params.toString();
    }
}
