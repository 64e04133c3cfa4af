/*
 * Holds the result of an attendance lookup: roll types, each holding its locations, plus a flat
 * list of items. Every member is a public field, read and written directly without accessors.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 查询考勤点的宿舍信息
 */
public class AttendanceRollResponse extends BaseResp {

    public List<AttendanceRollType> workAttendanceRollTypes;
    public List<AttendanceItem> data;
    public String groupId;


    // 列表
    public static class AttendanceRollType {
        public String name;
        public String type;
        public String groupId;
        public String disable;
        public List<AttendanceLocation> typeList;
    }

    // 列表详情
    public static class AttendanceLocation {
        public Long id;
        public String name;
        public Long schoolId;
        public String type;
        public String childType;
        public String addr;
        public String latitude;
        public String longitude;
        /**
         * A primitive, so it reads 0 when never set; latitude and longitude are kept as strings,
         * not numbers.
         */
        public int limitScope;
        public String groupId;
        public String createTime;
    }

    // 楼层列表
    public static class AttendanceItem {
        public String title;
        public String name;
        public String type;
        public Long id;
        public String modifyTime;
    }
}
