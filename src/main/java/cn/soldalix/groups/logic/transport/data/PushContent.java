/*
 * Models a pushed exercise or lesson message: its ids, title, content, messages, questions and
 * course metadata such as subject, grade and version. It travels as a JSON string, built with
 * toJson and read back with parse. Both use the Gson instance from GsonUtil, and both return null
 * on failure without logging. The nested ScoreStats offers the same round trip but lets exceptions
 * propagate. Setters cover the ids, grade, subject, version, business type, questions and sender,
 * so a caller can assemble one locally before serializing it.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class PushContent {
    private Long msgId;

    private String title;

    private String content;

    private List<Message> messages;

    private Long fromUserId;

    private String url;

    private List<Question> questions;

    private Long id;

    private String remark;

    private Integer isCompletion;

    private String businessType;

    private Long courseId;          // 课程id

    private String describe; // 描述

    private Long subjectId; // 科目id

    private String subjectName; // 科目名称

    private Long gradeId; // 年级id

    private String gradeName; // 年级名称

    private Long versionId; // 版本id

    private String versionName; // 版本名称

    private Integer joinCount; // 参与人数

    private Boolean joinFlag; // 参与标志

    /**
     * Swallows every exception and returns null with no log, so a malformed string and a parse
     * that yields null look the same to callers.
     */
    public static PushContent parse(String jsonStr) {
        try {
            return GsonUtil.getGson().fromJson(jsonStr, PushContent.class);
        } catch (Exception ignored) {
        }
        return null;
    }

    public String getContent() {
        return content;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public String getDescribe() {
        return describe;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public Long getGradeId() {
        return gradeId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Long getId() {
        return id;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Integer getIsCompletion() {
        return isCompletion;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    /**
     * joinFlag is a boxed Boolean that stays null when the key is absent; this getter maps null to
     * false, so a missing flag reads as false instead of throwing on unboxing.
     */
    public boolean isJoinFlag() {
        return joinFlag == null ? false : joinFlag;
    }

    public static class ScoreStats {
        /**
         * ScoreStats fields are primitives, so absent keys read as 0 or false.
         */
        public int getScore;

        public int sumScore;

        public int defeatNumber;

        public boolean isOpen;

        /**
         * Unlike PushContent.parse, this does not catch, so a malformed string throws to the
         * caller.
         */
        public static ScoreStats parse(String jsonStr) {
            return GsonUtil.getGson().fromJson(jsonStr, ScoreStats.class);
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    /**
     * Both flags read as false when their keys are missing.
     */
    public static class AnswerSettings {
        public boolean openAnswer;

        public boolean openAnalysis;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public Long getMsgId() {
        return msgId;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public String getRemark() {
        return remark;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Long getVersionId() {
        return versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Like parse, hides any failure behind a null return.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception ignored) {
        }
        return null;
    }

    // Values the callers read and write by these names.
    private String answerInfo;
    private String number;
    private List<Message> postils;
    private Long praxisId;
    private String type;
    private Long userId;
    private String value;

    public String getAnswerInfo() {
        return answerInfo;
    }

    public String getNumber() {
        return number;
    }

    public List<Message> getPostils() {
        return postils;
    }

    public Long getPraxisId() {
        return praxisId;
    }

    /**
     * praxisId and userId have setters, so a caller can fill them in before serializing with
     * toJson.
     */
    public void setPraxisId(Long praxisId) {
        this.praxisId = praxisId;
    }

    public String getType() {
        return type;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getValue() {
        return value;
    }
}
