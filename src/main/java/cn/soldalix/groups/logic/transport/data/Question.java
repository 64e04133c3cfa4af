/*
 * Question record used for quizzes and question banks, which also nests sub-questions in
 * questions, student results in students and studentRecords, and answer options in options,
 * answers and answerItems. parse and toJson convert through the shared Gson instance and return
 * null on any exception without logging it. Several getters turn a missing boxed value into a
 * default: isShowAnswer reads true, getIsAnswer false, getUseCount 0 and getRightRate 0. getTitle
 * caches a trimmed copy of title in a transient field, which setTitle resets.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@SuppressWarnings("ALL")
public class Question {


    private String title;
    private String fromUserId;
    private Long id;
    private String type;

    /**
     * Boxed so that an absent value can be told apart; isShowAnswer turns null into true.
     */
    private Boolean isShowAnswer;   //0：折叠，1：不折叠,不传该参数，不知是否折叠
    private String parentId;
    private String createTime;

    private List<Media> medias;
    private Integer spaceCount;
    private Integer joinCount;

    private String describe;
    private String normalLogo;
    private String mergeLogo;
    private String status;
    /**
     * Cache for getTitle; transient, so Gson neither writes nor reads it and it starts null on
     * every parsed instance.
     */
    private transient String _TitleCache;
    private Integer score;
    private String explain;
    public String content;

    private Integer hot;
    private Integer useCount;
    private Integer categoryId;
    private String categoryName;
    private String difficulty;

    private String thumbLogo;
    private String mediaType;
    private String lastModifyTime;
    private String spendTime;
    private List<AnswerItem> options;
    private List<StudentRecord> students;
    /**
     * Sub-questions of the same type, so a question can nest others to any depth.
     */
    private List<Question> questions;
    public String points;
    private Float rightRate;
    private Integer isCorrent;
    private String rightAnswer;
    public String countdownTime;
    private String direction;
    private Boolean isAnswer;
    private List<QuestionData> datas;


    /**
     * Swallows any parse failure silently and returns null, as it also does for null input, so
     * callers must check the result.
     */
    public static Question parse(String json) {
        Question question = null;
        try {
            question = GsonUtil.getGson().fromJson(json, Question.class);
        } catch (Exception e) {
        }
        return question;
    }

    public boolean isShowAnswer() {
        // Unboxing a null Boolean would throw, so null is mapped to true before returning.
        return isShowAnswer == null ? true : isShowAnswer;
    }

    /**
     * Returned boxed, so it may be null, unlike getUseCount, which defaults to 0.
     */
    public Integer getSpaceCount() {
        return spaceCount;
    }

    public List<Media> getMedias() {
        return medias;
    }

    /**
     * Mapping null to 0 keeps the int return type from throwing on unboxing.
     */
    public int getUseCount() {
        return useCount == null ? 0 : useCount;
    }

    public Integer getJoinCount() {
        return joinCount;
    }

    /**
     * Returns null if Gson throws; _TitleCache is skipped because it is transient.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
        }
        return null;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Declared Boolean but never returns null: an unset isAnswer reads as false.
     */
    public Boolean getIsAnswer() {
        return isAnswer == null ? false : isAnswer;
    }

    /**
     * Returns the cached value once one exists; on the first call with a non-null title it runs
     * Utility.removeTrailingEmptyParagraphs and stores the result. A null title is returned as is
     * and not cached, so each call with null checks again. Only setTitle clears the cache, so the
     * title must be changed through it for later calls to see the new value.
     */
    public String getTitle() {
        if (_TitleCache != null) {
            return _TitleCache;
        }
        String title = this.title;
        if (title != null) {
            _TitleCache = Utility.removeTrailingEmptyParagraphs(title);
            title = _TitleCache;
        }
        return title;
    }

    public void setIsShowAnswer(Boolean isShowAnswer) {
        this.isShowAnswer = isShowAnswer;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getParentId() {
        return parentId;
    }

    public Long getId() {
        return id;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getNormalLogo() {
        return normalLogo;
    }

    public String getMergeLogo() {
        return mergeLogo;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getThumbLogo() {
        return thumbLogo;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * A null rightRate reads as 0; otherwise the Float is unboxed to float.
     */
    public float getRightRate() {
        return rightRate == null ? 0 : rightRate;
    }

    public void setOptions(List<AnswerItem> options) {
        this.options = options;
    }

    public String getDifficulty() {
        return difficulty;
    }

    /**
     * Takes a primitive, so once called, isAnswer can no longer be null.
     */
    public void setIsAnswer(boolean isAnswer) {
        this.isAnswer = isAnswer;
    }

    public String getDirection() {
        return direction;
    }

    public String getRightAnswer() {
        return rightAnswer;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public void setMergeLogo(String mergeLogo) {
        this.mergeLogo = mergeLogo;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public String getType() {
        return type;
    }

    public List<AnswerItem> getOptions() {
        return options;
    }

    public void setStudents(List<StudentRecord> students) {
        this.students = students;
    }

    public void setTitle(String title) {
        this.title = title;
        // Clearing the cache makes the next getTitle recompute from the new title.
        _TitleCache = null;
    }

    public Integer getIsCorrent() {
        return isCorrent;
    }

    public String getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(String spendTime) {
        this.spendTime = spendTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<QuestionData> getDatas() {
        return datas;
    }

    /**
     * Per-student result with setters only; rightRate here is an Integer, unlike the Float on
     * Question.
     */
    public static class StudentRecord {

        private String userId;
        private List<Media> medias;
        private Integer rightRate;
        private Integer score;

        public void setScore(Integer score) {
            this.score = score;
        }

        public void setRightRate(Integer rightRate) {
            this.rightRate = rightRate;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMedias(List<Media> medias) {
            this.medias = medias;
        }
    }


    /**
     * Non-static inner class, so an instance built in code needs an enclosing Question; it is a
     * key, value and type triple read by getter.
     */
    public class QuestionData {
        private String key;
        private String value;
        private String type;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }


    }

    public static class AnswerBundle {
        public List<AnswerRecord> answers;
    }
    /**
     * 答案内容
     */
    public static class AnswerRecord {
        public Long msgId;
        public Long userId;
        public Long questionId;
        public Long optionId;
        public String userName;

    }

    // Values the callers read and write by these names.
    private String answer;
    private List<ArticleResp.AnswerDetail> answerDetails;
    private List<AnswerItem> answerItems;
    private String answerJson;
    /**
     * answers and answerItems share the AnswerItem type with options but are separate lists;
     * setOptions, setAnswers and the answerItems getter each touch only their own field.
     */
    private List<AnswerItem> answers;
    private String catalogName;
    private Integer classId;
    private String className;
    private Boolean editable;
    private String number;
    private Integer position;
    /**
     * Separate from students, though both hold StudentRecord entries; setStudents and
     * setStudentRecords each fill only their own list.
     */
    private List<StudentRecord> studentRecords;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<ArticleResp.AnswerDetail> getAnswerDetails() {
        return answerDetails;
    }

    public void setAnswerDetails(List<ArticleResp.AnswerDetail> answerDetails) {
        this.answerDetails = answerDetails;
    }

    public List<AnswerItem> getAnswerItems() {
        return answerItems;
    }

    public String getAnswerJson() {
        return answerJson;
    }

    public List<AnswerItem> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AnswerItem> answers) {
        this.answers = answers;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setClassId(Integer classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public String getNumber() {
        return number;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setStudentRecords(List<StudentRecord> studentRecords) {
        this.studentRecords = studentRecords;
    }
}
