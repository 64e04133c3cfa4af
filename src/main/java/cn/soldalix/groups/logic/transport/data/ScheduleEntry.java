/*
 * Request body for booking a place: date, start and end, place id and name, and a description,
 * filled by setters and sent as JSON through toJson, which prints the trace and returns null if
 * Gson throws. Every value is a string, including placeId, so no format is checked here.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 添加场地订场 <code>ScheduleEntry</code>
 */
public class ScheduleEntry {
    private String date;
    private String description;
    private String end;
    private String placeId;
    private String placeName;
    private String start;

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setStart(String start) {
        this.start = start;
    }
}
