/*
 * Wraps a list of CategoryInfo entries, each naming a category and holding its
 * CategoryResp.Category children. The whole list converts to and from JSON with the Gson from
 * GsonUtil. parse and toJsonString both return null instead of throwing when Gson fails.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;

public class CategoryInfoResponse {

    public List<CategoryInfo> infos;

    /**
     * Any exception from Gson is swallowed without logging and turns into null. A null result can
     * therefore mean malformed JSON as well as a JSON null.
     */
    public static CategoryInfoResponse parse(String response) {

        CategoryInfoResponse resp;
        try {
            Gson gson = GsonUtil.getGson();
            resp = gson.fromJson(response, CategoryInfoResponse.class);
        } catch (Exception e) {
            resp = null;
        }
        return resp;
    }

    public List<CategoryInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<CategoryInfo> infos) {
        this.infos = infos;
    }

    public static class CategoryInfo {
        private Long id;
        private String name;
        private List<CategoryResp.Category> categories;
        private String type;

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<CategoryResp.Category> getCategories() {
            return categories;
        }

        public void setCategories(List<CategoryResp.Category> categories) {
            this.categories = categories;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * The empty catch leaves no trace of a failure; control falls through to the final return
     * null.
     */
    public String toJsonString() {
        try {
            Gson gson = GsonUtil.getGson();
            return gson.toJson(this);
        } catch (Exception e) {
        }
        return null;
    }
}
