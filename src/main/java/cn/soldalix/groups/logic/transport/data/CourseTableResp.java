/*
 * Holds timetable data, either one schedule in table or several in tables. A schedule is a grid:
 * datas is a list of rows, each a list of CourseEntry cells, kept beside the keys and titles
 * string lists.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.List;

public class CourseTableResp extends BaseResp {

    public List<CourseSchedule> tables;

    public CourseSchedule getTable() {
        return table;
    }

    public CourseSchedule table;

    public static class CourseSchedule {
        public String title;

        /**
         * Read as datas.get(row).get(column) to reach one CourseEntry.
         */
        public ArrayList<ArrayList<CourseEntry>> datas;
        public ArrayList<String> keys;
        public ArrayList<String> titles;

        public ArrayList<ArrayList<CourseEntry>> getDatas() {
            return datas;
        }

        public ArrayList<String> getTitles() {
            return titles;
        }

        public static class CourseEntry {
            public String teacherNames;

            /**
             * courseId, placeId and courseOrder are primitive ints, so an absent value reads as 0,
             * not null; id is a boxed Long and can be null.
             */
            public int courseId;

            public String course;

            public String courseName;

            public String place;

            public int placeId;

            public int courseOrder;

            public String groupId;

            public String type;

            public String color;

            public String start;

            public String end;

            public String createTime;

            public String modifyTime;

            public String status;

            public String week;

            public String groupName;

            public Long id;
        }
    }
}
