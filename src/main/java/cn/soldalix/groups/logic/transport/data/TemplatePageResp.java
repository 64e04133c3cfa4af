/*
 * Holds one page of templates, with currentPage and hasNextPage, under the BaseResp fields. Each
 * Template carries its categories, content, extension, score and type. A Template can be turned
 * into JSON and back through the Gson instance from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 模板列表
 */
public class TemplatePageResp extends BaseResp {


    /**
     * These paging values are boxed Integers, unlike the int paging fields in the other page
     * replies, so they are null when absent and unboxing them can throw.
     */
    private Integer currentPage;

    private Integer hasNextPage;

    private List<Template> templates;


    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public static class Template {


        public List<CategoryResp.Category> categories;

        private String content;

        private int fromUserId;

        private String extension;

        private String extensionType;

        private String groupId;

        private Long id;

        private Integer score;

        private String title;

        private String type;


        /**
         * Returns null after printing the stack trace when parsing throws.
         */
        public static Template parse(String jsonStr) {
            try {
                return GsonUtil.getGson().fromJson(jsonStr, Template.class);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return null;
        }

        public String getContent() {
            return content;
        }

        public Long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return null;
        }

    }
}
