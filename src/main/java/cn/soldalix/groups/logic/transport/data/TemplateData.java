/*
 * Response for templates: it may carry content text, one Template, category lists and media. A
 * Template holds its metadata entries and its categories, and each TemplateCategory holds child
 * TemplateSubCategory entries, giving three levels: template, category and sub-category. The
 * response has two category lists, categories and categorys, each filled from the JSON key of that
 * name.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TemplateData extends BaseResp {

    private String content;
    private Template template;
    private List<Template.TemplateCategory> categories;
    /**
     * getCategorys returns this list, not categories above, so a response that sends its list
     * under categories leaves this one null.
     */
    private List<Template.TemplateCategory> categorys;
    private List<Media> medias;

    public List<Template.TemplateCategory> getCategorys() {
        return categorys;
    }

    public String getContent() {
        return content;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public Template getTemplate() {
        return template;
    }


    /**
     * Static nested, so a template can be built without a response; many of its fields are only
     * set by Gson and only some have getters.
     */
    public static class Template {

        private Long id;
        private String groupId;
        private String createTime;
        private String extensionType;
        private Long fromUserId;
        private String status;
        /**
         * Primitive int, so 0 when absent, while metadata and categories keep their scores as
         * strings and sub-categories as Float.
         */
        private int score;
        private String modifyTime;
        private String type;
        private Long useCount;
        private String extension;
        private String title;

        /**
         * Either list is null when the JSON has no such key.
         */
        private List<TemplateMetaData> metaDatas;
        private List<TemplateCategory> categories;

        public List<TemplateCategory> getCategories() {
            return categories;
        }

        public String getExtension() {
            return extension;
        }

        public String getExtensionType() {
            return extensionType;
        }

        public List<TemplateMetaData> getMetaDatas() {
            return metaDatas;
        }

        public int getScore() {
            return score;
        }

        public String getTitle() {
            return title;
        }

        /**
         * One metadata entry read through key, obj, name and score; its score is a string.
         */
        public static class TemplateMetaData {
            private Long id;
            private Long userId;
            private String createTime;
            private String modifyTime;
            private String key;
            private String obj;
            private String status;
            private String metaType;
            private String name;
            private String score;

            public String getKey() {
                return key;
            }
            public String getObj() {
                return obj;
            }
            public String getName() {
                return name;
            }
            public String getScore() {
                return score;
            }
        }

        /**
         * A category level whose id, parentId, name, score, isChild, serialNumber, value and last
         * flag can be set by callers as well as read, while its child list is read only.
         */
        public static class TemplateCategory {
            private Long id;
            private Long parentId;
            private String categoryId;
            private String name;
            private String pinyin;
            private String modifyTime;
            private String createTime;
            /**
             * A primitive boolean, so false when absent; Gson maps it to the JSON key isLast while
             * the accessors are named setLast and isLast.
             */
            private boolean isLast;
            private String status;
            private String type;
            private String score;
            /**
             * A string, not a boolean, so callers compare its text.
             */
            private String isChild;
            private String serialNumber;
            private String value;

            private Long userId;
            private Long sort;
            private Long msgCount;

            /**
             * Null when the JSON lists no children.
             */
            private List<TemplateSubCategory> childs;


            public List<TemplateSubCategory> getChilds() {
                return childs;
            }

            public void setId(Long id) {
                this.id = id;
            }

            public void setCategoryId(String categoryId) {
                this.categoryId = categoryId;
            }

            public void setLast(boolean last) {
                isLast = last;
            }

            public Long getId() {
                return id;
            }

            public void setIsChild(String isChild) {
                this.isChild = isChild;
            }

            public String getIsChild() {
                return isChild;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public void setScore(String score) {
                this.score = score;
            }

            public String getScore() {
                return score;
            }

            public Long getParentId() {
                return parentId;
            }

            public void setParentId(Long parentId) {
                this.parentId = parentId;
            }

            public String getSerialNumber() {
                return serialNumber;
            }

            public void setSerialNumber(String serialNumber) {
                this.serialNumber = serialNumber;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public boolean isLast() {
                return isLast;
            }


            /**
             * Lowest level of the tree; only score and scoreTotal have setters, the rest comes
             * from JSON.
             */
            public static class TemplateSubCategory {
                private Long id;
                private Long parentId;
                private String name;
                private String pinyin;
                private String modifyTime;
                private String createTime;
                private String status;
                private String type;
                private Long userId;
                private Long sort;
                private Long msgCount;
                /**
                 * Float and Integer wrappers, so both are null until set or parsed.
                 */
                private Float score;
                private Integer scoreTotal;
                private String serialNumber;
                private String value;


                public Long getId() {
                    return id;
                }

                public Long getParentId() {
                    return parentId;
                }

                public void setScore(Float score) {
                    this.score = score;
                }

                public void setScoreTotal(Integer scoreTotal) {
                    this.scoreTotal = scoreTotal;
                }

                public String getName() {
                    return name;
                }

                public Float getScore() {
                    return score;
                }

                public Integer getScoreTotal() {
                    return scoreTotal;
                }

                public String getSerialNumber() {
                    return serialNumber;
                }

                public String getValue() {
                    return value;
                }
            }
        }
    }
}
