package cn.soldalix.groups.utils;

import com.google.gson.Gson;

/**
 * One shared Gson.
 */
public class GsonHolder {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static Gson get() {
        return GSON;
    }
}
