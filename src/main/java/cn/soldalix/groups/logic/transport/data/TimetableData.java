/*
 * Timetable response: a list of days, each with its cells, every field public and without
 * accessors. A cell extends TypedItem and has a target field typed as a day.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TimetableData extends BaseResp {
    public List<TimetableDay> days;

    public static class TimetableDay {
        public List<TimetableCell> cells;

        public String createTime;

        public String date;

        public String groupId;

        /**
         * Days use int ids and school ids while cells use Long, so an absent day id is 0 but an
         * absent cell id is null.
         */
        public int id;

        public String modifyTime;

        public int schoolId;

        public String status;

        public String timeType;

        public int week;

        public String weekName;

        public String weekType;
    }

    public static class TimetableCell extends TypedItem {
        public String createTime;

        public TimetableDay target;

        public Long id;

        public Integer mode;

        public String modifyTime;

        public String parentId;

        public String status;

        public String userId;

        public String userName;

        public String avatar;

        public String date;
    }
}
