/*
 * Response carrying a list of categories plus a flag string; both start null and are exposed
 * read-only through getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 订单、商品类别 返回参数实体类<br>
 * <p>
 */
@SuppressWarnings("all")
public class CategoryListResp2 extends BaseResp {
    private List<CategoryResp.Category> categorys;
    private String flag;

    public List<CategoryResp.Category> getCategorys() {
        return categorys;
    }

    public String getFlag() {
        return flag;
    }
}
