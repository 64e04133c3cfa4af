/*
 * Carries an evaluation reply: top-level title, year, category and flags, one appraisal and one
 * teacher comment, and lists of AssessItem for details, appraisals, relations, questions and
 * groups. AssessItem is the shared node type. It holds scores, units and user data, nests children
 * through childs and datas, orders itself by sort, and serializes itself to JSON through the
 * shared Gson instance. Only some fields have getters or setters; the rest have neither in this
 * class.
 */
package cn.soldalix.groups.logic.transport.data;

import android.support.annotation.NonNull;

import cn.soldalix.groups.utils.GsonUtil;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

public class EvaluateQuestions extends BaseResp {
    /**
     * appraisal holds one item and appraisals holds a list; both have a getter and a setter and
     * are independent of each other.
     */
    private AssessItem appraisal;

    private List<AssessItem> details;
    private List<AssessItem> appraisals;
    private List<AssessItem> relations;

    private String title;

    private String sumDetail;

    private String isFinish;

    private String year;

    private String cateName;

    private String categoryName;

    private String msgId;

    private AssessItem param;

    private String subjectName;

    /**
     * The elements of datas are plain Objects with no fixed type here. cateName, msgId, param,
     * subjectName and datas have no accessor in this class.
     */
    private List<Object> datas;

    private List<AssessItem> questions;
    private List<AssessItem> groups;
    private String flag;
    private AssessItem teacherComment;
    private String isWrite;

    public AssessItem getTeacherComment() {
        return teacherComment;
    }

    public void setTeacherComment(AssessItem teacherComment) {
        this.teacherComment = teacherComment;
    }

    public String getIsWrite() {
        return isWrite;
    }

    public List<AssessItem> getQuestions() {
        return questions;
    }

    public void setQuestions(List<AssessItem> questions) {
        this.questions = questions;
    }

    public List<AssessItem> getGroups() {
        return groups;
    }

    public String getFlag() {
        return flag;
    }

    public AssessItem getAppraisal() {
        return appraisal;
    }

    public void setAppraisal(AssessItem appraisal) {
        this.appraisal = appraisal;
    }

    public void setAppraisals(List<AssessItem> appraisals) {
        this.appraisals = appraisals;
    }

    public List<AssessItem> getAppraisals() {
        return appraisals;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<AssessItem> getDetails() {
        return details;
    }

    public String getIsFinish() {
        return isFinish;
    }

    public List<AssessItem> getRelations() {
        return relations;
    }

    public String getSumDetail() {
        return sumDetail;
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    /**
     * One node type is reused by every list and single item of the outer class. Its fields are
     * mostly Strings; contentId and userId are boxed Longs, and sort is a primitive int that
     * defaults to 0.
     */
    public static class AssessItem implements Comparable<AssessItem> {
        private Long contentId;
        /**
         * id is a String and contentId is a Long; each has its own getter and setter.
         */
        private String id;
        private String metaId;
        private String flag;
        private String result;
        private String grade;
        private String value;
        private String name;
        private String score;
        /**
         * scores is a list of strings kept beside the single score, and only score can be set.
         */
        private List<String> scores;
        private String unit;
        private String subject;
        private String type;
        private String appraisalType;
        private Long userId;
        private String userName;
        private String cardId;
        private String categoryId;
        /**
         * Maps a unit name to its score string. The getter returns this same map object, so a
         * caller's edits show up here, and it is null until filled.
         */
        private Map<String, String> unitScore;
        private String appraisalComment;

        /**
         * childs and datas both hold nested AssessItem lists, so items can form a tree; both are
         * read through getters only.
         */
        private List<AssessItem> childs;

        private String season;
        private String level;

        private List<AssessItem> datas;
        private String levelCategoryId;
        private String subjectCategoryId;
        private String subjectName;
        private String avatar;
        private String teacherComments;
        private String groupId;
        private String year;
        private String extension;
        /**
         * Expose takes effect only on a Gson built with excludeFieldsWithoutExposeAnnotation. In
         * that case sort would be the only field this class writes to JSON.
         */
        @Expose
        public int sort;

        // 按 sort 降序排列
        @Override
        public int compareTo(@NonNull AssessItem another) {
            // Returns -1 when this sort is larger, so Collections.sort puts higher values first:
            // sorts 3, 7, 5 come out 7, 5, 3. Equal sorts give 0. Comparing the values directly,
            // rather than subtracting them, cannot overflow.
            if (this.sort > another.sort) {
                return -1;
            } else if (this.sort == another.sort) {
                return 0;
            } else {
                return 1;
            }
        }

        public String getAppraisalComment() {
            return appraisalComment;
        }

        public void setContentId(Long contentId) {
            this.contentId = contentId;
        }

        public void setAppraisalComment(String appraisalComment) {
            this.appraisalComment = appraisalComment;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getCardId() {
            return cardId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<AssessItem> getChilds() {
            return childs;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public Long getContentId() {
            return contentId;
        }

        public void setSubjectCategoryId(String subjectCategoryId) {
            this.subjectCategoryId = subjectCategoryId;
        }

        public List<AssessItem> getDatas() {
            return datas;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public String getExtension() {
            return extension;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getScore() {
            return score;
        }

        public List<String> getScores() {
            return scores;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }

        public Map<String, String> getUnitScore() {
            return unitScore;
        }

        public Long getUserId() {
            return userId;
        }

        public String getValue() {
            return value;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setMetaId(String metaId) {
            this.metaId = metaId;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setResult(String result) {
            this.result = result;
        }

        /**
         * Nested childs and datas are written as nested JSON. If Gson throws, the stack trace is
         * printed and null is returned.
         */
        public String toJsonString() {
            String result = null;
            try {
                result = GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Both are public and read or written directly, outside the accessor pattern the other
         * fields use.
         */
        public Long firstLevelId;
        public Long secondLevelId;
    }
}
