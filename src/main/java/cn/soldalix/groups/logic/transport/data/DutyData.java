package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DutyData {
    public List<DutyData.DutyDay> days;

    public static class DutyCell {
        public String avatar;
        public String createTime;
        public Integer itemType;
        public Integer mode;
        public String modifyTime;
        public String status;
        public DutyData.DutyDay target;
        public String userId;
        public String userName;
    }

    public static class DutyDay {
        public List<DutyData.DutyCell> cells;
        public String date;
        public String timeType;
        public String weekName;
    }
}
