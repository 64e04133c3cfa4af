/*
 * Response listing the time slots of a schedule, each with an id, a section index, a name and
 * start and end values.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TimeData extends BaseResp {

    private List<TimeSlot> times;

    public List<TimeSlot> getTimes() {
        return times;
    }

    public static class TimeSlot {

        /**
         * A Long wrapper, so null when absent.
         */
        private Long sectionIndex;
        /**
         * start and end are kept as strings; nothing here turns them into times or checks their
         * order.
         */
        private String end;
        private Long schoolId;
        private Long id;
        private String createTime;
        private String name;
        private String modifyTime;
        private String status;
        private String type;
        private String start;

        public Long getId() {
            return id;
        }

        public String getEnd() {
            return end;
        }

        public String getName() {
            return name;
        }

        public Long getSectionIndex() {
            return sectionIndex;
        }

        public String getStart() {
            return start;
        }
    }
}
