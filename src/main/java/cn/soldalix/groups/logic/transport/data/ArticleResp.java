/*
 * Maps a server reply about a reading article: the article with its questions, a single comment, a
 * page of comments and paging values. Nested types are filled from JSON by field: Article holds a
 * list of Question, and each Question holds a list of AnswerDetail options. Each option may carry
 * file infos, images and media. Most Question and AnswerDetail fields are private with no
 * accessor, so in this code only JSON binding sets them, and renaming one changes the key it
 * reads.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章数据
 */
public class ArticleResp extends BaseResp {

    public String studentId;

    public String msgId;

    public Article article;

    public ArticleComment note;

    public List<ArticleComment> notes;

    /**
     * currentPage and hasNextPage are plain ints, so a missing key leaves them at 0 rather than
     * null.
     */
    public int currentPage;

    public int hasNextPage;

    public static class Article {
        public Long id;

        public String title;

        public String theme;

        public String hardWords;

        public String content;

        /**
         * readed and noteCount arrive as strings, not numbers, so any arithmetic on them needs
         * parsing by the caller first.
         */
        public String readed;

        public String picture;

        public String articleLevel; // 文章级别

        public String msgId;

        public String noteCount;

        public List<Question> questions;
    }

    public static class Question {

        private Long id;

        private Long questionId;

        private String title;

        private String content;

        private String type;

        private List<AnswerDetail> options;

        /**
         * selected and isCorrect are strings rather than booleans; AnswerDetail only passes them
         * through its getters, without any conversion.
         */
        private String selected;

        public String serialNumber;

        private Integer score;

        private String isCorrect;

        private Integer joinCount;

        private List<Media> medias;

        private Long questionnaireId ;

        private Integer avgScore;

        private Integer selfAppraisalScore ;

        private String optionId ;

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Lets a caller attach options built locally, replacing whatever list deserialization set.
         */
        public void setOptions(List<AnswerDetail> options) {
            this.options = options;
        }

        public Long getId() {
            return id;
        }

        public List<AnswerDetail> getOptions() {
            return options;
        }
    }

    public static class AnswerDetail {

        private Long id;

        private Long questionId;

        private String numeralOrder;

        private String serialNumber;

        private String content;

        private String type;

        private ArrayList<FileData.FileItem> fileInfos;

        private Integer score;

        private String selected;

        private String isCorrect;

        private Integer proportion;

        private Integer joinCount;

        private ArrayList<Image> images;

        private List<Media> medias;

        private String percentage;

        private String unit;

        private Integer startValue;

        private Integer endValue;
        private String answerContent;

        public String getContent() {
            return content;
        }

        public String getIsCorrect() {
            return isCorrect;
        }

        public String getSelected() {
            return selected;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
