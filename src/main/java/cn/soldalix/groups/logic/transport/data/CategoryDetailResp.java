/*
 * Response whose payload is one category record, held in the data field and exposed through a
 * getter and a setter.
 */
package cn.soldalix.groups.logic.transport.data;

public class CategoryDetailResp extends BaseResp{
    public CategoryDetailResp() {
    }

    private CategoryResp.Category data;

    public CategoryResp.Category getData() {
        return data;
    }

    public void setData(CategoryResp.Category data) {
        this.data = data;
    }
}
