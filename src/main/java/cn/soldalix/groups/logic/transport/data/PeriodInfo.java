/*
 * A named period with begin and end times kept as raw strings. parseJson returns null on any Gson
 * failure without logging, while toJson returns an empty string on failure, so the two failure
 * signals differ.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class PeriodInfo {
    /**
     * Times are neither parsed nor checked; an end before the begin is stored as given.
     */
    private String beginTime;
    private String endTime;
    private String name;

    public static PeriodInfo parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, PeriodInfo.class);
        }catch (Exception e) {
            return null;
        }

    }
    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        }catch (Exception e) {
            return "";
        }
    }
}
