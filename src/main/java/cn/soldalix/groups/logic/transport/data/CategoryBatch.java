/*
 * Collects CategoryResp.Category entries under one category id and one group id.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class CategoryBatch {
    public String categoryId;
    public String groupId;
    public ArrayList<CategoryResp.Category> datas;

    public CategoryBatch() {

    }

    /**
     * Creates the list on the first add, so datas stays null until something is added and readers
     * must expect null.
     */
    public void addData(CategoryResp.Category data) {
        if(datas == null){
            datas = new ArrayList<CategoryResp.Category>();
        }
        datas.add(data);
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
