/*
 * Schedule response for places. Each time slot has a start, an end, a count and a period, and it
 * nests SubscribeSlot entries for places and further TimeSlot entries, alongside a top-level list
 * of subscriptions.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PlaceScheduleResp extends BaseResp {

    public List<TimeSlot> datas;
    public List<SubscribeSlot> subscribes;

    public static class TimeSlot {
        public String start;
        public String end;
        /**
         * count is a primitive int and reads 0 when absent, whereas periodId is boxed and stays
         * null.
         */
        public int count;
        public Integer periodId;
        public String period;
        public List<SubscribeSlot> places;
        public List<TimeSlot> selectTimes;
    }

    public static class SubscribeSlot {
        public String startTime;

        public String endTime;

        public Long placeId;

        public String placeName;

        public String date;
    }

}
