/*
 * Paged response with subject entries and ExamResultData resources. ResourceQuery is the matching
 * request, holding the page, extension type and subject id set by callers.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ResourceData extends BaseResp {

    private Integer page;
    /**
     * Untyped list, so Gson fills it with generic maps, lists and values.
     */
    private List<Object> subjects;
    private List<ExamResultData> resources;
    private Long ts;

    public Integer getPage() {
        return page;
    }

    public List<ExamResultData> getResources() {
        return resources;
    }

    public List<Object> getSubjects() {
        return subjects;
    }

    /**
     * Static nested, so a query can be built without a response.
     */
    public static class ResourceQuery {

        /**
         * Primitive, so the page is 0 when not set.
         */
        private int page;
        private String extensionType;
        private String subjectId;

        public void setPage(int page) {
            this.page = page;
        }

        public void setExtensionType(String extensionType) {
            this.extensionType = extensionType;
        }

        public void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }
    }
}
