/*
 * Holds one located place, with its coordinates and its province, city, district and place text,
 * and converts it to and from JSON through the shared Gson instance.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;

public class Address {
    private static final String TAG = "Address";

    public double latitude;
    public double longtitude;
    public String address;
    public String province;
    public String city;
    public String district;
    public String place;

    public static Address parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, Address.class);
        } catch (Exception e) {
            // Any exception from parsing is logged with its throwable and becomes a null result,
            // so callers must check for null.
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
            return null;
        }
    }

    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }
}
