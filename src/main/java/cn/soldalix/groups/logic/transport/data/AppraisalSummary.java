/*
 * Holds one appraisal form and the people appraised under it, as a response that extends BaseResp.
 * Appraisal carries the form's title, its two flags and its questions. AppraisalOption is a single
 * recursive type that serves as a question, as a question's choices and as the answers stored on
 * each AppraisalTarget, so answers are read with the same getters as questions.
 * Appraisal.toJsonString turns the form back into JSON through the shared Gson from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

public class AppraisalSummary extends BaseResp {

    private Appraisal appraisal;
    private List<AppraisalTarget> targetList;

    public Appraisal getAppraisal() {
        return appraisal;
    }

    public List<AppraisalTarget> getTargetList() {
        return targetList;
    }

    public static class Appraisal {

        public String title;
        private String selfAppraisal;
        private String selfVisible;
        private Integer id;

        private List<AppraisalOption> questions;

        public List<AppraisalOption> getQuestions() {
            return questions;
        }

        public void setQuestions(List<AppraisalOption> questions) {
            this.questions = questions;
        }

        /**
         * True only when selfAppraisal is exactly "1". A value that StringUtils.isEmpty reports as
         * empty returns false before equals runs, and any other text, such as "0" or "true", also
         * gives false.
         */
        public boolean isSelfAppraisal() {

            if (StringUtils.isEmpty(selfAppraisal)) {
                return false;
            }

            return selfAppraisal.equals("1") ? true : false;
        }

        /**
         * Same rule as isSelfAppraisal, applied to selfVisible: only "1" gives true.
         */
        public boolean isSelfVisible() {

            if (StringUtils.isEmpty(selfVisible)) {
                return false;
            }

            return selfVisible.equals("1") ? true : false;
        }

        public static class AppraisalOption {
            public String remark;
            private String type;
            private String title;
            /**
             * A list of the same type, so a question's choices are AppraisalOption objects too,
             * and each can hold options of its own.
             */
            private List<AppraisalOption> options;
            /**
             * A primitive, so it reads 0 when never set, unlike the nullable Integer scores on
             * AppraisalTarget.
             */
            private int score;
            private String content;
            public String userId;
            private String name;
            public Long id ;
            private Long optionId; // 选项id
            private Long questionId;// 题目id
            private Long projectId;// 项目id

            public String getContent() {
                return content;
            }

            public Long getOptionId() {
                return optionId;
            }

            public Long getQuestionId() {
                return questionId;
            }

            public int getScore() {
                return score;
            }
        }

        /**
         * Serializes this Appraisal, nested questions included. If Gson throws, the stack trace is
         * printed and null is returned, so callers must handle a null string.
         */
        public String toJsonString() {
            try {
                Gson gson = GsonUtil.getGson();
                return gson.toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    public static class AppraisalTarget {
        /**
         * Boxed, so getAvgScore, getJoinCount and totalScore can be null, while the int id and
         * userId read 0 when unset.
         */
        private Integer avgScore;
        private int id;
        private int userId;
        private String groupId;
        private String appraisalTitle;
        private Integer totalScore;
        private Integer joinCount;
        private String name;
        private String avatar;
        private List<Appraisal.AppraisalOption> answers;
        private List<Appraisal.AppraisalOption> selfAnswers;


        public List<Appraisal.AppraisalOption> getAnswers() {
            return answers;
        }

        public String getAvatar() {
            return avatar;
        }

        public Integer getAvgScore() {
            return avgScore;
        }

        public int getId() {
            return id;
        }

        public Integer getJoinCount() {
            return joinCount;
        }

        public String getName() {
            return name;
        }

        public int getUserId() {
            return userId;
        }
    }
}
