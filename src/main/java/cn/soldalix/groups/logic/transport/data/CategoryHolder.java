/*
 * Wraps a single category so it can be passed as one object with a category member.
 */
package cn.soldalix.groups.logic.transport.data;

public class CategoryHolder {
    private CategoryResp.Category category;

    public void setCategory(CategoryResp.Category category) {
        this.category = category;
    }
}
