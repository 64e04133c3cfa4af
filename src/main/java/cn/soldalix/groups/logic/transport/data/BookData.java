/*
 * Book data moves between JSON text and objects through the shared Gson instance. A BookData
 * response carries either a single book, a book list, rank entries or virtual-screen entries, and
 * static parseJson and instance toJsonString convert the whole object. The nested Book has its own
 * parseJson and toJsonString, so a single book can be stored or passed on as a string on its own.
 * Each conversion catches any exception, prints it and returns a fallback value instead of
 * throwing.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class BookData extends BaseResp {

    private Book book;//         图书信息

    private List<Book> books;//         图书列表

    /**
     * Untyped elements. Gson turns JSON objects in such a list into generic maps rather than typed
     * objects, so readers must cast.
     */
    private List<Object> userRanks;

    /**
     * Readable only through getVscreens. No setter exists.
     */
    private List<VScreen> vscreens;

    /**
     * Returns null when parsing throws for any reason, so callers must null-check the result
     * before use.
     */
    public static BookData parseJson(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, BookData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Book getBook() {
        return book;
    }

    /**
     * Replaces the single book, for example before re-serializing with toJsonString.
     */
    public void setBook(Book book1) {
        book = book1;
    }

    public List<Book> getBooks() {
        return books;
    }

    public List<VScreen> getVscreens() {
        return vscreens;
    }

    /**
     * On failure returns an empty string, while Book.toJsonString returns null. Callers of each
     * must check for the matching fallback.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only the id and name can be read. schoolId has no accessor.
     */
    public static class VScreen {
        private String vscreenId;
        private String name;
        private Long schoolId;

        public String getName() {
            return name;
        }

        public String getVscreenId() {
            return vscreenId;
        }
    }

    /**
     * Some fields are only written (fromUserId, schoolId, sourceType, targetCode, vscreenId) and
     * some only read. Fields with neither setter nor getter, such as status or readedCount, reach
     * this object only through JSON parsing.
     */
    public static class Book {

        private String author;//            作者
        private Long fromUserId;
        private String status;
        private String bookConcern;
        private String bookName;//            书名
        private String createTime;//            创建时间
        private Integer reviewCount;//            评论数
        private Long id;//            ID
        private String sourceType;
        private String targetCode;
        private String vscreenId;
        private String modifyTime;// 修改时间
        private Long gradeId;//            年级ID
        private Long schoolId;//            学校ID
        private String content;
        private String name;
        private String description;//            图书简介
        private String logo;//            图书封面
        private String isbn;//            图书登记号
        /**
         * Boxed Float, so a missing price stays null and getPrice can return null.
         */
        private Float price;//            图价格
        private Integer pageCount;//            页数
        private String publishingYear;//            出版年份
        private String publishingDate;//            出版时间
        private Long categoryId;//            图书分类
        private Long donateId;
        private Integer readedCount;
        private Integer borrowCount;//            借阅数量
        private String borrowText;//            借阅文本信息
        private String backText;//            归还文本信息
        private Integer isOverdue;//            是否逾期
        private String borrowStatus;

        /**
         * Same contract as the outer parseJson: any exception is printed and null is returned.
         */
        public static Book parseJson(String jsonString) {
            try {
                return GsonUtil.getGson().fromJson(jsonString, Book.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getAuthor() {
            return author;
        }

        public void setFromUserId(Long fromUserId1) {
            fromUserId = fromUserId1;
        }

        public void setAuthor(String author1) {
            author = author1;
        }

        public String getBookConcern() {
            return bookConcern;
        }

        public void setId(Long id1) {
            id = id1;
        }

        public void setIsbn(String isbn1) {
            isbn = isbn1;
        }

        public String getBookName() {
            return bookName;
        }

        public void setSchoolId(Long schoolId1) {
            schoolId = schoolId1;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getContent() {
            return content;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public Long getId() {
            return id;
        }

        public void setTargetCode(String targetCode) {
            this.targetCode = targetCode;
        }

        public String getIsbn() {
            return isbn;
        }

        public void setVscreenId(String vscreenId) {
            this.vscreenId = vscreenId;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public Integer getPageCount() {
            return pageCount;
        }

        public Float getPrice() {
            return price;
        }

        public String getPublishingDate() {
            return publishingDate;
        }

        public String getPublishingYear() {
            return publishingYear;
        }

        /**
         * Returns null, not an empty string, when serialization throws.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }
}
