/*
 * Keeps the map payload as a raw Gson JsonObject, so callers read its keys untyped.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

/**
 * map
 */
public class MapResp extends BaseResp {
    public JsonObject map;
}
