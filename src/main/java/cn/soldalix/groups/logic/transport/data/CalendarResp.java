/*
 * Wraps a list of duty times and converts it to and from JSON with the shared Gson instance; both
 * conversions print the stack trace and return null on error.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

public class CalendarResp {
    private List<DutyTime> dates;

    /**
     * The no-argument constructor leaves dates null until it is set or filled from JSON.
     */
    public CalendarResp() {
    }

    public static CalendarResp parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, CalendarResp.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<DutyTime> getDates() {
        return dates;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show up
     * here.
     */
    public void setDates(final List<DutyTime> datas) {
        this.dates = datas;
    }

    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
