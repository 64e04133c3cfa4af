/*
 * Response holding one recording record, whose course, group, teacher, time and path fields are
 * all public Strings, plus an untyped list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RecordingData extends BaseResp {

    public RecordingInfo tc;

    public static class RecordingInfo {
        public String courseId;
        public String cover;
        public String endTime;
        public String fromUserId;
        public String fromUserName;
        public String groupId;
        public String groupName;
        public String id;
        public String msgId;
        public String path;
        public String recordingId;
        public String schoolId;
        public String startTime;
        public String teacherId;
        public String teacherName;
        public String templateId;
        public String courseName;
    }
    /**
     * Elements are typed as Object, so callers must check and cast each one.
     */
    public List<Object> datas;
}
