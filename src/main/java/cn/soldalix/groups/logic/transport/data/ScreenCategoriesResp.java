/*
 * Response holding a list of categories typed as VScreenSpacesResp.Category, exposed by getter and
 * setter; the list is null until set.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 获取分类接口返回参数实体类<br>
 * <p>
 */
@SuppressWarnings({"ALL", "UnusedDeclaration"})
public class ScreenCategoriesResp extends BaseResp {

    private List<VScreenSpacesResp.Category> categories = null;
    public List<VScreenSpacesResp.Category> getCategories() {
        return categories;
    }

    public void setCategories(List<VScreenSpacesResp.Category> categories) {
        this.categories = categories;
    }

}
