/*
 * Exam seat and retake response in which every list is a public field. reexamVos nests ReexamData
 * within itself, so each entry can carry its own data, subjects and reexams lists.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 重考科目信息
 */
public class ReexamData extends BaseResp {
    public List<ExamSeatInfo> data; // 学生考试信息列表
    public List<ReexamData> reexamVos;   // 补考信息列表
    public List<ReexamData> getReexamVos() {
        return reexamVos;
    }
    public List<ExamSeatInfo> subjects; // 考试科目列表
    public List<ExamSeatInfo> reexams; // 重考列表
    public static class ExamSeatInfo {

        /**
         * Dates stay as strings from the reply; nothing here parses them.
         */
        public String endDate;   // 结束时间
        public String examPlaceName;   // 考场名称
        public String floorName;    // 教学楼名称
        public String startDate; // 开始时间
        public Integer subjectId;  // 科目id
        public String subjectName; // 科目名称
        public String seat;        // 场次位置
        public String gradeName;   // 年级名称
        public Long campusId; // 校区id
        public String campusName; // 校区名称
    }
}
