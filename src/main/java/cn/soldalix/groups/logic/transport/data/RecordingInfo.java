/*
 * Holds one recording's metadata: ids for the recording, place, subject, teacher, cell and
 * template, group and subject names, a watch URL, a path, start and end times, a status and a list
 * of categories. Some fields have only a setter, such as subjectId and teacherId, others only a
 * getter, such as watchUrl, path and status, and placeId has neither. toJsonString and parse
 * convert it to and from JSON, each returning null on failure.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class RecordingInfo {

    private Long recordingId;
    private Long placeId;
    private Long subjectId;
    private String subjectName;
    private Long teacherId;
    private String teacherName;
    private String groupId;
    private String groupName;
    private Long cellId;
    private Long templateId;
    private String watchUrl;
    private String path;
    private String remark;
    private String endTime;
    private String startTime;
    private String status;


    /**
     * Category list stored as given by setDatas and returned as the same reference by getDatas.
     */
    private List<CategoryResp.Category> datas;


    public String getWatchUrl() {
        return watchUrl;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDatas(List<CategoryResp.Category> datas) {
        this.datas = datas;
    }

    public List<CategoryResp.Category> getDatas() {
        return datas;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setRecordingId(Long recordingId) {
        this.recordingId = recordingId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTeacherId(Long teacherId) {
        this.teacherId = teacherId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    public String getRemark() {
        return remark;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    public String getStartTime() {
        return startTime;
    }
    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getStatus() {
        return status;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Prints the stack trace and returns null if serialization throws, so callers must check for
     * null.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an instance from JSON; malformed input prints a stack trace and yields null, and a
     * null src also gives null.
     */
    public static RecordingInfo parse(String src) {
        try {
            return GsonUtil.getGson().fromJson(src, RecordingInfo.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }



}
