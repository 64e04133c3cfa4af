/*
 * Homework payload carried as JSON: a category, a message id, answer lists and nested homeworks,
 * all filled through setters. Homework refers to itself through homeworks and items, so one object
 * can carry a tree of homeworks. Answer holds one user's answer with its value, score, chosen
 * option and extension, and is used for both datas and ratings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class Homework {
    private Long categoryId;
    /**
     * datas and ratings share the Answer type; each is serialized under its own name.
     */
    private List<Answer> datas;
    private Long msgId;
    private List<Homework> homeworks;
    private List<Answer> ratings;

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setDatas(List<Answer> datas) {
        this.datas = datas;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setHomeworks(List<Homework> homeworks) {
        this.homeworks = homeworks;
    }

    public void setRatings(List<Answer> ratings) {
        this.ratings = ratings;
    }

    /**
     * Static nested, so answers can be built without a Homework and added to either list.
     */
    public static class Answer {
        private String value;
        /**
         * The score is kept as a string, not a number.
         */
        private String score;
        /**
         * answerMsgId has only a setter, so its value is written into JSON but not read back
         * through this class.
         */
        private Long answerMsgId;
        private Long userId;
        private Long optionId;
        private String optionValue;
        private String extension;
        private String userName;

        public String getExtension() {
            return extension;
        }
        public void setAnswerMsgId(Long answerMsgId) {
            this.answerMsgId = answerMsgId;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public Long getOptionId() {
            return optionId;
        }

        public void setOptionId(Long optionId) {
            this.optionId = optionId;
        }

        public void setOptionValue(String optionValue) {
            this.optionValue = optionValue;
        }

        public String getOptionValue() {
            return optionValue;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getScore() {
            return score;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Long getUserId() {
            return userId;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getUserName() {
            return userName;
        }

        public String getValue() {
            return value;
        }
    }

    // Values the callers read and write by these names.
    private List<Homework> items;

    public void setItems(List<Homework> items) {
        this.items = items;
    }
}
