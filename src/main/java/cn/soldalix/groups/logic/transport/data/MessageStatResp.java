/*
 * Message statistics response: a reference to the message, read-user lists, score headers and
 * rows, and homework content rows. getReadUsers chooses between two read-user lists, and the score
 * rows normalise missing option names.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

@SuppressWarnings("unused")
public class MessageStatResp extends BaseResp {
    /**
     * Public, unlike most fields here, so the message id is read as message.id without a getter.
     */
    public MessageRef message;
    private String extension;
    /**
     * Fallback list for getReadUsers when readed is null or empty; scores has no accessor.
     */
    private List<ReadUser> users;
    private List<ReadUser> scores;
    private List<String> titles; // 成绩管理，表头
    /**
     * Public and also exposed by getRelations, so it can be read either way.
     */
    public List<ScoreUser> relations; // 成绩名单，分数信息
    private List<ScoreUser> homeworkDatas; // 作品内容
    private List<ReadUser> readed;

    public String getExtension() {
        return extension;
    }

    public List<ScoreUser> getHomeworkDatas() {
        return homeworkDatas;
    }

    public List<ScoreUser> getRelations() {
        return relations;
    }

    public List<String> getTitles() {
        return titles;
    }

    /**
     * 获取已读用户
     *
     * @return 已读用户，为空时返回 users
     */
    public List<ReadUser> getReadUsers() {
        // Local copy of the field so the null and empty checks work on one reference.
        List<ReadUser> readed = this.readed;
        // Readed wins only when it has at least one entry: readed [a] returns [a], while readed []
        // or null returns users, which may itself be null.
        if (readed != null && !readed.isEmpty()) {
            return this.readed;
        } else {
            return users;
        }
    }

    /**
     * Holds only the message id, read through the public id field.
     */
    public static class MessageRef {
        public String id;
    }

    /**
     * Adds avatar, name, mobile and score to the inherited read-status user; only mobile has a
     * getter and setter.
     */
    public static class ReadUser extends ReadStatusResp.ReadStatusUser {
        private String userAvatar;
        private String userName;
        private String mobile;
        private Integer score;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    /**
     * One score or homework row for a user. Numeric fields are primitives, so absent values read
     * as 0, not null.
     */
    public static class ScoreUser {
        private Long id;
        private String type;
        /**
         * The only public field in this class; it is also returned by getUserId.
         */
        public Long userId;
        private int msgId;
        private String name;
        private String mobile;
        private String avatar;
        private String optionName;
        private String parentOptionName;
        private int parentScore;
        private int score;
        private int teacherScore; // 老师评分
        private String scoreType; // 成绩类型
        private String setScore;
        private String groupId;

        public String getAvatar() {
            return avatar;
        }

        public String getMobile() {
            return mobile;
        }

        public int getMsgId() {
            return msgId;
        }

        public String getName() {
            return name;
        }

        /**
         * Unlike the other getters, these two route the raw value through StringUtils.nullToEmpty
         * instead of returning the field as is.
         */
        public String getOptionName() {
            return StringUtils.nullToEmpty(optionName);
        }

        public String getParentOptionName() {
            return StringUtils.nullToEmpty(parentOptionName);
        }

        public int getParentScore() {
            return parentScore;
        }

        public String getScoreType() {
            return scoreType;
        }

        public String getSetScore() {
            return setScore;
        }

        public Long getUserId() {
            return userId;
        }

        /**
         * scoreType and setScore are the only writable fields, so callers can adjust a row's score
         * type and set score after parsing.
         */
        public void setScoreType(String scoreType) {
            this.scoreType = scoreType;
        }

        public void setSetScore(String setScore) {
            this.setScore = setScore;
        }

    }

}
